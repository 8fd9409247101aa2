/*
 * Matches strokes gathered in an input template against stored templates, and manages those
 * templates. Templates load from a folder at construction and are held both in a name-keyed map
 * and in a flat list; addTemplate and removeTemplate update both, and the store on disk. recognize
 * scores the input against every template and keeps one result per name. It rejects everything
 * when the best score exceeds the matcher's threshold; otherwise it rescales scores against the
 * best and drops those below threshold.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Shape;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class Recognizer {
    private static final Logger logger = Logger.getLogger(Recognizer.class.getName());
    private String name = null;
    /**
     * Strokes accumulate here through addStroke until clearInput empties them.
     */
    private Template input = new Template("_input_object");
    /**
     * Minimum rescaled value kept by filterByThreshold; results exactly at the threshold are kept.
     */
    private float threshold = .5f;
    /**
     * Holds the same Template objects as templates, grouped by name, and is used to find index-0
     * overrides and the next free index.
     */
    private HashMap<String, ArrayList<Template>> templatesByName = new HashMap<String, ArrayList<Template>>();
    private ArrayList<Template> templates = new ArrayList<Template>();

    /**
     * Both collections are filled from the same loaded objects, so later removals by identity work
     * on both.
     */
    public Recognizer(String packageName, File directory) {
        this.name = packageName;

        templatesByName = TemplateLoader.loadTemplates(directory);
        for (ArrayList<Template> outerTemplates : templatesByName.values()) {
            for (Template t : outerTemplates) {
                templates.add(t);
            }
        }
    }

    public void setThreshold(float val) {
        threshold = val;
    }

    public void addStroke(Shape stroke) {
        input.addStroke(stroke);
    }

    public void clearInput() {
        input.clearStrokes();
    }

    /**
     * Never returns null. The list is empty when the input has no usable strokes, no templates
     * exist, or the best score fails the matcher's reject threshold.
     */
    public ArrayList<RecognitionResult> recognize(MatchMode mode) {
        ArrayList<RecognitionResult> retval = null;
        long start = System.currentTimeMillis();

        // remove strokes with at most one point
        removeShortStrokes();

        // Short strokes are removed first, so an input made only of single points counts as empty
        // here.
        if ((input.getStrokeCount() != 0) && templates.size() != 0) {
            ArrayList<RecognitionResult> unfiltered = new ArrayList<RecognitionResult>();
            HashMap<String, ArrayList<RecognitionResult>> filteredByName = new HashMap<String, ArrayList<RecognitionResult>>();

            // copy of the input, used for corner analysis and the results
            Template copy = new Template(input);

            long t3 = System.currentTimeMillis();
            logger.fine("algorithm init time " + (t3 - start));

            // 1. Construct a Gesture object from the input points.
            // done already and kept in input

            // 2. Call algorithm to get a result.
            TemplateMatcher matchAlgo;
            if (mode == MatchMode.DIRECTIONAL) {
                matchAlgo = new DirectionalMatcher();
            } else if (mode == MatchMode.DOLLAR_P) {
                matchAlgo = new DollarPMatcher();
            } else {
                // template defined mode falls back to $P
                matchAlgo = new DollarPMatcher();
            }

            // corner count of the input, used for analysis and logging
            int inputCorners = logCorners(copy.getStrokes());
            System.out.println("Template name: " + copy.getName()
                    + ", Num corners: " + inputCorners);
            long t4 = System.currentTimeMillis();
            logger.fine("corner detection find + init time " + (t4 - start));

            long templateStart = 0;
            long templateMatchTime = 0;
            for (Template reference : templates) {
                if (reference.getCornerCount() != inputCorners) {
                    // corner counts are not used to filter templates
                }
                templateStart = System.currentTimeMillis();
                // The live input is scored, not the copy; DollarPMatcher changes the input's
                // ordered flag and rebuilds its cache.
                float score = matchAlgo.score(input, reference);
                long templateEndTime = System.currentTimeMillis();
                long templateTimeDiff = templateEndTime - templateStart;
                logger.fine("template calc time " + reference.getName()
                        + reference.getIndex() + " time: "
                        + (templateTimeDiff) + "score: " + score);
                templateMatchTime += templateTimeDiff;
                RecognitionResult rr = new RecognitionResult(copy, reference,
                        score);
                unfiltered.add(rr);
                // The first template of the same name with index 0 becomes the override; if none
                // has index 0, no override is set.
                for (Template override : templatesByName.get(reference
                        .getName())) {
                    if (override.getIndex() == 0) {
                        rr.setOverride(override);
                        break;
                    }
                }

                String referenceName = reference.getName();
                if (filteredByName.containsKey(referenceName)) {
                    filteredByName.get(referenceName).add(rr);
                } else {
                    ArrayList<RecognitionResult> newList = new ArrayList<RecognitionResult>();
                    newList.add(rr);
                    filteredByName.put(referenceName, newList);
                }

            }

            // 3. Find the lowest score for each gesture name
            ArrayList<RecognitionResult> lowestScoresPerName = new ArrayList<RecognitionResult>();
            for (ArrayList<RecognitionResult> filtered : filteredByName
                    .values()) {
                Collections.sort(filtered, new ScaleComparator());
                lowestScoresPerName.add(filtered.get(0));
            }

            // 4. find the best overall score and see if it's below the
            // algorithm reject threshold.
            Collections.sort(lowestScoresPerName, new ScaleComparator());
            // globalBest is the value getScale returns for the first element after sorting with
            // ScaleComparator.
            float globalBest = lowestScoresPerName.get(0).getScale();
            System.out.println("Score: " + globalBest);
            // DirectionalMatcher's threshold is Float.MAX_VALUE, so any of its scores up to that
            // value passes; DollarPMatcher's threshold is 4.0.
            if (globalBest <= matchAlgo.getRejectThreshold()) {
                // passed the rejection test, scale & prepare the result
                for (RecognitionResult rr : lowestScoresPerName) {
                    // Each value becomes globalBest divided by its own score, so the best result
                    // gets 1. For example, a best of 2.0 and a score of 4.0 give 0.5, which a
                    // threshold of 0.5 keeps.
                    rr.setScale(globalBest / rr.getScale());
                }
                // Removes entries in place and returns the same list.
                retval = filterByThreshold(lowestScoresPerName);
            } else {
                retval = new ArrayList<RecognitionResult>();
            }
            long stop = System.currentTimeMillis();
            logger.fine("Gesture matching time: " + (stop - start)
                    + " template match time: " + templateMatchTime);
        } else {
            retval = new ArrayList<RecognitionResult>();
        }

        return retval;
    }

    /**
     * Returns a new set, so callers can change it without affecting the map.
     */
    public Set<String> getTemplateNames() {
        return new HashSet<String>(this.templatesByName.keySet());
    }

    public void addTemplate(String inputName, boolean closed, boolean ordered,
                            boolean directional, boolean reversable) {
        // A reversable template always gets index 0, so it is written to name_0.json and each new
        // one overwrites that file. Other templates take the smallest free index from 1 up.
        int newIndex = 0;
        if (!reversable) {
            newIndex = nextIndexFor(inputName);
        }

        // grab everything we need to save right now - copy it out so we don't
        // have to worry about the Recognizer object

        ArrayList<Shape> shapes = Shape.copyAll(input.getStrokes());
        // Runs corner detection on the copied shapes, so points that detection inserts do not
        // reach the input strokes.
        int cornerCount = logCorners(shapes);
        Template template = new Template(inputName, newIndex, shapes,
                cornerCount, closed, ordered, directional, reversable);

        // first save it internal to the recognizer
        if (templatesByName.containsKey(inputName)) {
            templatesByName.get(inputName).add(template);
        } else {
            ArrayList<Template> newList = new ArrayList<Template>();
            newList.add(template);
            templatesByName.put(inputName, newList);
        }

        // now add to the list
        templates.add(template);

        // now save it to disk
        TemplateStore.saveTemplate(name, template);
    }

    /**
     * Removal matches by identity because Template does not override equals. The file is deleted
     * only when removeFile is true.
     */
    public void removeTemplate(RecognitionResult bestMatch, boolean removeFile) {
        Template ref = bestMatch.getReference();

        // remove from map
        ArrayList<Template> sameNameTemplates = templatesByName.get(ref
                .getName());
        sameNameTemplates.remove(ref);

        // remove from collection
        templates.remove(ref);

        // delete file
        if (removeFile) {
            TemplateStore.deleteTemplate(name, ref);
        }
    }

    /**
     * Returns the smallest index from 1 upward that no template of that name uses; existing
     * indices 0, 1, 2 and 4 give 3, and an unknown name gives 1.
     */
    private int nextIndexFor(String inputName) {
        int retval = 1;
        ArrayList<Template> templateArray = templatesByName.get(inputName);
        if (templateArray != null) {
            while (true) {
                boolean foundNext = true;
                for (Template t : templateArray) {
                    if (retval == t.getIndex()) {

                        foundNext = false;
                        break;
                    }

                }
                if (foundNext) {
                    break;
                }
                retval++;
            }
        } else {
            retval = 1;
        }

        return retval;
    }

    private ArrayList<RecognitionResult> filterByThreshold(
            ArrayList<RecognitionResult> lowestScoresPerName) {
        Iterator<RecognitionResult> rri = lowestScoresPerName.iterator();
        while (rri.hasNext()) {
            if (rri.next().getScale() < threshold) {
                rri.remove();
            }
        }
        return lowestScoresPerName;
    }

    /**
     * Edits the input's own stroke list, which getStrokes returns directly, dropping strokes with
     * zero or one point.
     */
    private void removeShortStrokes() {
        if (input.getStrokeCount() > 0) {
            for (Iterator<Shape> s = input.getStrokes().iterator(); s.hasNext(); ) {
                Shape stroke = s.next();
                if (stroke.getPoints().size() <= 1) {
                    s.remove();
                }
            }
        }
    }

    /**
     * Detects corners on the last stroke only and logs the tally at fine level; the returned value
     * stays -1 whatever the tally is.
     */
    private int logCorners(ArrayList<Shape> shapes) {
        int retval = -1;

        int strokeIndex = shapes.size() - 1;
        if (strokeIndex >= 0) {
            Shape s = shapes.get(strokeIndex);
            CornerDetector cd = new CornerDetector(s, 1.0f);
            Tally t = cd.detect();
            if (t != null) {
                logger.fine("close " + t.done + " number of corner: " + t.count);
            }
        }
        return retval;
    }
}
