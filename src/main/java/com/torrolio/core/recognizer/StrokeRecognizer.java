/*
 * Turns one freehand stroke into a Template for the line, arrow, elbow, zigzag or closed shape it
 * most resembles, or null when nothing fits. recognize drives the work: resample walks the stroke
 * in steps of one hundredth of its bounding-box diagonal, findCorners picks corners from runs of
 * tight spans and totals the perimeter, classify branches on the corner count and the mean corner
 * angle, and populateResult copies sample points and box size into the template. The steps share
 * instance fields rather than passing values: points, corners, perimeter, minPoint/maxPoint and
 * shape are filled by earlier steps and read by later ones. Several length limits are multiples of
 * unit, while the 75 and 100 perimeter floors of the closed-shape builders are absolute.
 */
package com.torrolio.core.recognizer;

import com.torrolio.core.gesture.Corner;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.Geometry.CompassPoint;
import com.torrolio.core.graphics.geometry.Geometry.Orientation;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.PathShape;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.json.DiagramJson;

import java.util.ArrayList;

//
// Analyze a freehand stroke to produce a recognized template.
//
// The strategy is rather simple:
//  - Resample the stroke at regular intervals
//  - Find corners
//  - Hand off to the appropriate recognizer
//
//  Corners are found by first detecting short spans
//  (shorter than the average span length).
//
//  Next, we choose a "corner" as the point in each run of
//  short spans with the smallest span.
//
//  Corners lying almost on the straight line between their
//  neighbours are dropped.
//
// The remaining corners are then passed to one of the recognizers,
// by #corners.
//
public class StrokeRecognizer {

    /**
     * Resampled copy of the stroke, filled by resample; every position held in a Corner is an
     * index into this list, and populateResult hands this same list to the template.
     */
    private ArrayList<Point> points;

    private ShapeType           primitiveType;
    /**
     * Corners in stroke order, found by findCorners; later steps change this list in place
     * (storing angle and curvature, removing a repeated last corner), and the same list is passed
     * to the templates.
     */
    private ArrayList <Corner>  corners = new ArrayList<>();

    /**
     * Shape built by the last classification step; recognize's short-stroke branch passes it on
     * while it is still null.
     */
    private Shape       shape = null;
    /**
     * Scale for the length limits: a stroke must measure more than 20·unit, hook and tail tests
     * use 30·unit, and the Z and goal-post tests use 60·unit.
     */
    private float       unit = 1;

    /**
     * Bounding box of the raw stroke, set by boundingDiagonal during resample and used for the
     * size and centre of every ellipse and named shape.
     */
    private Point       maxPoint = new Point(0, 0);
    private Point       minPoint = new Point(0, 0);
    /**
     * Sum of corner-to-corner distances plus the last corner to the final sample, added up by
     * findCorners; it starts at 0 and is never reset.
     */
    private double      perimeter = 0;

    /**
     * Template being built; classify assigns it in most branches, and classifyClosed assigns it
     * directly instead of returning it.
     */
    Template            result = null;

    Polyline            stroke;

    /**
     * Only stores its arguments; all analysis waits for recognize, which also inserts the
     * resampled points into the stroke's own point list.
     */
    public StrokeRecognizer(Polyline stroke, float unit) {
        this.stroke = stroke;
        this.points = new ArrayList<>();
        this.unit = unit;
    }

    private boolean resample() {

        double distance;
        double accumulated = 0;
        Point a;
        Point b;
        Point returned;

        int len = stroke.getPoints().size();
        // The first sample is a copy, while each interpolated sample below is a single object held
        // by both points and the stroke's list.
        points.add(stroke.getPoints().get(0).copy());

        // Compute the desired segment length
        double segLen = boundingDiagonal() / 100;

        // Insert a point wherever the walked length reaches the segment length
        for (int i = 1; i < len; i++) {
            // b is the previous stroke point and a the current one, so after an insertion at i the
            // next pass measures from the new sample to the same original point.
            a = stroke.getPoints().get(i);
            b = stroke.getPoints().get(i - 1);
            distance = Geometry.distance(b, a);
            // t is the fraction of this segment still needed to complete segLen: with accumulated
            // 0.5, segLen 2 and distance 3, t is 0.5 and the sample lands halfway along the
            // segment.
            if (accumulated + distance >= segLen) {
                double t = (segLen - accumulated) / distance;
                float x = (float) (b.getX() + (a.getX() - b.getX()) * t);
                float y = (float) (b.getY() + (a.getY() - b.getY()) * t);
                returned = new Point(x, y);
                points.add(returned);
                // Inserting the sample at index i and growing len makes the walk resume from the
                // sample itself, so one long segment yields several evenly spaced samples. For
                // segLen 2 and a stroke (0,0)→(5,0) the samples are (0,0), (2,0) and (4,0), and
                // the leftover length 1 adds nothing. The stroke's first and last points keep
                // their places.
                stroke.getPoints().add(i, returned);
                len++;
                accumulated = 0;
            } else {
                accumulated += distance;
            }
        }
        // At least 7 samples are needed, because findCorners measures each span from three samples
        // before to three samples after.
        return points.size() > 6;
    }

    //
    // Compute bounding box of the points
    //
    private double boundingDiagonal() {

        // Besides returning the diagonal, this stores the box corners in minPoint and maxPoint;
        // the samples resample inserts later lie on existing segments, so the box stays valid.
        float minX = Float.POSITIVE_INFINITY, maxX;
        float minY = Float.POSITIVE_INFINITY, maxY;

        maxX = maxY = Float.NEGATIVE_INFINITY;

        for (Point p : stroke.getPoints()) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        minPoint = new Point(minX, minY);
        maxPoint = new Point(maxX, maxY);

        return Geometry.distance(new Point(maxX, maxY), new Point(minX, minY));
    }


    private void findCorners() {

        // A short span between the samples three before and three after an index marks a tight
        // turn; the first three and last three entries of dist stay 0.
        int len = points.size();

        //
        // Find small segments
        //
        double[] dist = new double[len];
        double total = 0;

        // Only indices 3 to len-4 get a span, so the mean divides by len-6 entries, which
        // resample's minimum of 7 samples keeps at 1 or more.
        for (int i = 3; i < len - 3; i++) {
            dist[i] = Geometry.distance(points.get(i-3), points.get(i+3));
            total += dist[i];
        }
        double mean = total / (len - 6);

        //
        // Within each run of short spans, keep the point with the smallest span
        //
        double minAngle = -1;
        // minAngle holds the smallest span of the run still open (a distance, not an angle), and
        // -1 means no run is open.
        int minAngleIdx = 0, i;

        // Because dist[0..2] are 0, whenever the mean is positive a run opens at index 0 and its
        // minimum stays there (equal zeros do not replace it), so the first corner is then at
        // position 0. A run still open when the loop ends adds no corner, so the trailing zeros
        // and any run touching them never make one.
        for (i = 0; i < dist.length; ++i) {
            if (dist[i] < mean ) {
                if (minAngle == -1) {
                    minAngle = dist[i];
                    minAngleIdx = i;
                } else if (minAngle > dist[i]) {
                    minAngle = dist[i];
                    minAngleIdx = i;
                }
            } else {
                // A run closes at the first span at or above the mean, and its smallest span
                // becomes the corner.
                if (minAngle > -1) {
                    corners.add(new Corner(minAngleIdx, points.get(minAngleIdx)));
                }
                minAngle = -1.0;
            }
        }

        // Compute the perimeter
        int cornersLength=corners.size();

        // The perimeter runs from corner to corner and then to the last sample, without the part
        // before the first corner. With no corners it stays 0, which fails recognize's minimum
        // length.
        if (corners.size() > 0) {

            if (corners.size() > 1) {
                for (i = 0; i < cornersLength-1; i++) {
                    perimeter += Geometry.distance(corners.get(i).point,
                            corners.get(i+1).point);
                }
            }
            perimeter += Geometry.distance(corners.get(cornersLength-1).point,
                    points.get(len-1));
        }

        //
        // Drop corners that lie almost on the line between their neighbours,
        // and remember the angle at each corner
        //
        Corner prev;
        Corner next;

        // Each corner is judged against its neighbours: the first wraps round to the last corner
        // as its predecessor, and the last uses the final sample as its successor.
        if (corners.size() > 1) {
            for (i = 0; i < corners.size(); i++) {
                if (i <= 0)
                    prev = corners.get(corners.size() - 1);
                else
                    prev = corners.get(i - 1);
                Point a = prev.point;
                Point refitMidPoint = corners.get(i).point;
                if (i <= corners.size() - 2)
                    next = corners.get(i+1);
                else {
                    // Temporary neighbour for the last corner; it is not added to the list.
                    next = new Corner(points.size() - 1, points.get(points.size() - 1));
                }
                Point b = next.point;
                double refitDist = Geometry.distance(a, b);
                double distProxy = Geometry.distance(a, refitMidPoint);
                double nextProxy = Geometry.distance(refitMidPoint, b);
                double refitAngle = Geometry.angleAt(a, refitMidPoint, b);
                // The angle is stored before the keep test, so corners ahead of a removed corner
                // keep angles measured with the removed one as a neighbour.
                corners.get(i).angle = refitAngle;
                double newdist = distProxy + nextProxy;
                // refitDist / newdist is at most 1 by the triangle inequality and is above .95
                // when the corner lies nearly on the line from a to b; for a=(0,0), mid=(50,1),
                // b=(100,0) it is about .9998. Such a corner survives only if the chord exceeds
                // 30% of the perimeter, neither leg is under 30% of the other, and the angle is
                // below 2.7.
                if (refitDist / newdist > .95) {
                    if (!(refitDist / perimeter > .30 &&
                            distProxy / nextProxy > .30 &&
                            nextProxy / distProxy > .30 &&
                            refitAngle < 2.7)) {
                        // Stepping i back re-examines the same index, which now holds the next
                        // corner, with the removed corner's predecessor as its prev.
                        corners.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Fills the sample-based fields of result: origin is the middle sample, and minPoint/maxPoint
     * are the samples at 25% and 75% of the list, not box corners; with 40 samples the indices are
     * 20, 10 and 30. Width, height and center come from the bounding box, and result.points
     * receives the points list itself. Any origin set during classification is replaced here, and
     * recognize calls this only when result is non-null and points is not empty.
     */
    private void populateResult () {
        int mid =points.size()/2;
        result.origin = points.get(mid);
        int qrtr1 = (int) (points.size()*.25);
        result.minPoint = points.get(qrtr1);
        int qrtr2 = (int) (points.size()*.75);
        result.maxPoint = points.get(qrtr2);
        result.width = maxPoint.x-minPoint.x;
        result.height = maxPoint.y-minPoint.y;
        result.center.x = (minPoint.x+result.width/2);
        result.center.y = (minPoint.y+result.height/2);

        result.points = points;
    }

    //
    // Recognize a stroke and convert it into a template.
    //
    public Template recognize() {

        // Fewer than two points gives neither a segment to resample nor a line to measure.
        if (stroke.getPoints().size() < 2) {
            return null;
        }

        // Normal path, with at least 7 samples. All state here builds up in fields, so a second
        // call on the same instance would add to points, corners and perimeter.
        if (resample()) {
            findCorners();
            // A corner perimeter under 20·unit is too small to classify.
            if (perimeter < unit * 20) {
                return null;
            }

            classify();

            // classify can leave result null, for instance when makeResult matches no kind or a
            // perimeter floor rejects a closed shape.
            if (result != null && points.size() > 0) {
                populateResult();
                if (result.kind == Template.Kind.Shape) {

                }
            }

        } else {

            // Fallback for too few samples: only the straight distance between the raw end points
            // decides, and it must exceed 20·unit. These are still the original end points, since
            // resample inserts samples only before points that are already in the list.
            final float lineMargin = unit * 20;

            Point startPoint = stroke.getPoints().get(0).copy();
            Point endPoint = stroke.getPoints().get(stroke.getPoints().size()-1).copy();
            float linelength= Geometry.distance(startPoint, endPoint);

            if (linelength > lineMargin) {
                ArrayList<Point> linePoints = new ArrayList<>(2);
                linePoints.add(startPoint);
                linePoints.add(endPoint);
                Template.Role orientation = detectLineType(linePoints);
                // shape is still null at this point, and the template gets no corners; its origin
                // is the midpoint of the ends and its role comes from detectLineType.
                result = new Template(Template.Kind.Line, shape, null);
                result.role = orientation;
                result.length = linelength;
                result.origin = Geometry.midpoint(startPoint, endPoint);
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Chooses the template from the corner count and norm, the mean corner angle divided by a
     * right angle: four corners of π/2 give sum 2π and norm 2π/(4·π/2) = 1, and sharper corners
     * lower it. Low norm sends many branches to the zigzag Color template, closed strokes go to
     * the shape builders, and the rest go to makeResult. The outcome is written to result, shape
     * and primitiveType rather than returned.
     */
    public void classify() {

        // Calculate the sum of the corner angles and normalize
        double sum = 0;
        double norm;
        for (Corner c : corners)
            sum += c.angle;

        norm = sum / (corners.size() * Math.PI / 2);

        switch (corners.size()) {
            case 1:
                //
                // A single corner: treat the stroke as a straight line
                //
                ArrayList pointList = new ArrayList(2);
                // A single corner yields a straight two-point Polyline from the first to the last
                // sample, with its role from detectLineType and its length from the corner
                // perimeter.
                pointList.add(points.get(0));
                pointList.add(points.get(points.size() - 1));
                shape = new Polyline(pointList);
                primitiveType = ShapeType.LINE;
                Template.Role orientation = detectLineType(pointList);

                result = new Template(Template.Kind.Line, shape, corners);
                result.role = orientation;
                result.length = (float) perimeter;
                result.curvy = isCurvy();
                break;
            case 2:
                result = makeResult(corners);
                break;
            case 3:
                // isOpen is true when the ends are far apart, so !isOpen() selects strokes
                // whose ends meet.
                if (!isOpen()) {

                    //
                    // Finally, a triangle for closed shapes
                    //
                    primitiveType = ShapeType.TRIANGLE;
                    result = makeTriangle(corners);
                } else if (norm < .3){
                    // An open three-corner stroke with norm under .3 has very sharp corners and
                    // becomes a zigzag; populateResult later replaces this origin with the middle
                    // sample.
                    primitiveType = ShapeType.ZIGZAG;
                    result = new Template(Template.Kind.Color, shape, corners);
                    result.origin = stroke.getPoints().get(0);
                } else {
                    result = makeResult(corners);
                }
                break;
            case 4:
                // An open four-corner stroke is split on norm alone; a closed one becomes a quad
                // when its angles add up to more than π, which for four corners means norm above
                // .5.
                if (isOpen()) {
                    if (norm < .5) {
                        primitiveType = ShapeType.ZIGZAG;
                        result = new Template(Template.Kind.Color, shape, corners);
                        result.origin = stroke.getPoints().get(0);
                    } else {
                        result = makeResult(corners);
                    }
                } else if (sum > Math.PI) {
                    result = makeQuad(corners);
                } else if (norm < .5) {
                    primitiveType = ShapeType.ZIGZAG;
                    result = new Template(Template.Kind.Color, shape, corners);
                    result.origin = stroke.getPoints().get(0);
                } else {
                    result = makeResult(corners);
                    }
                break;
            case 5:
            case 6:
            case 7:
                // Closed strokes with five to seven wide corners go to classifyClosed, which sets
                // result itself and always returns null, so its return value is ignored here. If
                // its perimeter floor of 100 rejects the stroke, result stays null.
                if (!isOpen() && norm > .7) {
                    classifyClosed (corners);
                } else if (norm < .5) {
                        primitiveType = ShapeType.ZIGZAG;
                        result = new Template(Template.Kind.Color, shape, corners);
                        result.origin = stroke.getPoints().get(0);
                } else {
                    result = makeResult(corners);
                }
                break;
            default:
                // Eight or more corners that close up with norm above .9 are taken as a circle
                // drawn in one pass and sized to the bounding box.
                if (!isOpen() && norm > .9) {

                    // A one-pass circle
                    float sw = maxPoint.getX()-minPoint.getX();
                    float sh = maxPoint.getY()-minPoint.getY();

                    shape = createEllipse(new Point(minPoint.getX()+sw/2,
                            minPoint.getY()+sh/2), sw, sh);
                    primitiveType = ShapeType.ROUND;
                    result = new Template(Template.Kind.Shape, shape, corners);
                }
                else if (norm < .5) {
                    primitiveType = ShapeType.ZIGZAG;
                    // This zigzag uses the Template constructor without a corner list.
                    result = new Template(Template.Kind.Color, shape);
                    result.origin = stroke.getPoints().get(0);
                }
                else {
                    result = makeResult(corners);
                }
        }
    }

    /**
     * Every round result is built here, centred on center with the box width and height.
     */
    private Ellipse createEllipse(Point center, float w, float h) {
        return (new Ellipse(center, w, h));
    }

    //
    // True unless the end points lie close together compared to the
    // length of the stroke
    //
    private boolean isOpen() {
        boolean result = false;

        float closureDistance = 60 * unit;
        double lineDistance = Geometry.distance(points.get(0), points.get(points.size()-1));
        double pathDistance = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            pathDistance += Geometry.distance(points.get(i), points.get(i+1));
        }
        // ratio is the end-to-end distance over the path length along the samples, and below .18
        // the stroke counts as closed. On a path of 400, ends 50 apart give .125 (closed) and ends
        // 100 apart give .25 (open).
        double ratio = lineDistance/pathDistance;
        if (ratio < .18) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    //
    // Prepare lines and arrows.
    // Skip a short hook at either end of the stroke, keep the corners that
    // turn sharply enough, then classify by the number of kept corners.
    //
    private Template makeResult(ArrayList<Corner> corners) {
        // closureDistance is the 30·unit hook limit; quarterAngle, obtuseAngle, endAngle and
        // openAngle equal π/4, 3π/4, 11π/16 and 5π/8.
        float closureDistance = unit *30;
        final double quarterAngle = 0.7853981633974483;
        final double obtuseAngle = 2.356194490192345;
        final double endAngle = 2.1598449493429825;
        final double openAngle = 1.9634954084936207;
        int cornersLen = corners.size();
        int segment1 = 0;
        int curCorner = 0;
        Point lineStart = points.get(0).copy();
        Point lineEnd = points.get(points.size() - 1).copy();
        ArrayList<Corner> finalcorners = new ArrayList<>();

        Template theResult;

        // Hook trimming needs at least two corners; otherwise the line starts at the first sample.
        if (corners.size() > 1) {
            // When the first corner is at sample 0, as findCorners gives whenever the mean span is
            // positive, the first leg runs from corner 0 to corner 1. It is compared with the leg
            // after corner 1, which ends at corner 2, or at the stroke end when there are only two
            // corners.
            if (corners.get(0).position == 0) {
                //
                // The stroke starts on a corner: if the first leg is short
                // compared to the next one, start the line at the second corner.
                //
                Point next;
                if (corners.size() == 2)
                    next = lineEnd;
                else
                    next = corners.get(2).point;

                float corner0to1 = Geometry.distance(corners.get(0).point, corners.get(1).point);
                float corner1to2 = Geometry.distance(corners.get(1).point, next);
                double cornerA = Geometry.angleAt(corners.get(0).point, corners.get(1).point, next);
                // A first leg under closureDistance is dropped when it is under 16% of the next
                // leg, or under 33% with a sharp turn (angle below .5) at corner 1. With unit 1, a
                // leg of 10 before a leg of 100 gives ratio .1 and is dropped, so the line and the
                // loop below both start at corner 1.
                if (corner0to1 < closureDistance && corner0to1/corner1to2 < .16F) {
                    lineStart = corners.get(1).point.copy();
                    segment1 = corners.get(1).position;
                    curCorner = 1;
                } else if (corner0to1 < closureDistance && cornerA < .5 && corner0to1/corner1to2 < .33F) {
                    lineStart = corners.get(1).point.copy();
                    segment1 = corners.get(1).position;
                    curCorner = 1;
                } else {
                    curCorner = 0;
                    segment1 = 0;
                }

            } else {

                //
                // A short leg before the first corner is a hook:
                // start the line at that corner instead
                //
                Point secondCorner = corners.get(1).point;
                // Here the first corner lies after the start, so the leg from the start to corner
                // 0 gets the same test; when it is dropped the line starts at corner 0, while
                // curCorner stays 0.
                float corner0to1 = Geometry.distance(corners.get(0).point, lineStart);
                float corner0to2 = Geometry.distance(corners.get(0).point, secondCorner);
                double cornerA = Geometry.angleAt(lineStart, corners.get(0).point, secondCorner);

                if (corner0to1 < closureDistance && corner0to1 / corner0to2 < .16F) {
                    lineStart = corners.get(0).point.copy();
                    segment1 = corners.get(0).position;
                } else if (corner0to1 < closureDistance && cornerA < .5 && corner0to1/corner0to2 < .33F) {
                    lineStart = corners.get(0).point.copy();
                    segment1 = corners.get(0).position;
                }
            }
        }

        float[] segmentLength = new float[cornersLen];

        ArrayList <Point> linePoints = new ArrayList<>();
        linePoints.add(lineStart);

        finalcorners.add(new Corner(segment1, lineStart));

        //
        // Keep every corner that turns sharply enough
        //
        int    sharpCornerCount = 0;
        double segmentAngleSum = 0;
        int    cornersCount=0;
        double scoreToCorner;

        // Walks every corner but the last. A corner is kept when the angle lineStart–corner–next
        // corner is under 3π/4, and lineStart then moves to it, so the corner after a skipped one
        // is judged from the last kept point. Kept angles under π/4 count as sharp, and
        // segmentAngleSum totals all kept angles.
        for (; curCorner < cornersLen - 1; curCorner++) {
            scoreToCorner = Geometry.angleAt(lineStart,
                    corners.get(curCorner).point,
                    corners.get(curCorner + 1).point);
            if (scoreToCorner < obtuseAngle) {
                linePoints.add(new Point(corners.get(curCorner).point.getX(),
                        corners.get(curCorner).point.getY()));
                lineStart = corners.get(curCorner).point.copy();
                finalcorners.add(corners.get(curCorner));
                cornersCount++;
                segmentAngleSum += scoreToCorner;
                if (scoreToCorner < quarterAngle)
                    sharpCornerCount++;
            }
        }

        // Process the final corner or use the endpoint here
        if (corners.size() > 1) {
            // The last corner is judged against the stroke end: tailLength is its distance to the
            // end, and lastLegLength its distance from the last kept point.
            float tailLength = Geometry.distance(lineEnd,
                    corners.get(corners.size() - 1).point);
            float lastLegLength = Geometry.distance(corners.get(corners.size()-1).point,
                    lineStart);

            double scoreToCornerEnd = Geometry.angleAt(lineEnd,
                    corners.get(corners.size() - 1).point,
                    lineStart);

            // A tail under closureDistance and under 16% of the last leg is a wobble, so the line
            // runs straight to the end and the last corner is dropped. With a sharp angle and a
            // ratio under 33% the tail is a hook, and the line ends at the last corner instead.
            // Neither case adds to cornersCount.
            if (tailLength < closureDistance && tailLength/lastLegLength < .16F) {
                linePoints.add(new Point(lineEnd.getX(),
                        lineEnd.getY()));
                finalcorners.add(new Corner(points.size() - 1, lineEnd));
            } else if (tailLength < closureDistance && scoreToCornerEnd < .5 && tailLength/lastLegLength < .33F) {
                linePoints.add(new Point(corners.get(corners.size()-1).point.getX(),
                        corners.get(corners.size()-1).point.getY()));
                finalcorners.add(corners.get(corners.size()-1));
            } else {
                // Otherwise the last corner is kept when its angle is under 11π/16, and the line
                // always ends at the final sample.
                if (scoreToCornerEnd < endAngle) {
                    linePoints.add(new Point(corners.get(corners.size() - 1).point.getX(),
                            corners.get(corners.size() - 1).point.getY()));
                    finalcorners.add(corners.get(corners.size() - 1));
                    Point artifactLastPoint = corners.get(corners.size()-1).point.copy();
                    segmentAngleSum += scoreToCornerEnd;
                    cornersCount++;
                    if (scoreToCornerEnd < quarterAngle)
                        sharpCornerCount++;
                }
                linePoints.add(new Point (lineEnd.getX(),
                        lineEnd.getY()));
                finalcorners.add(new Corner (points.size() - 1, lineEnd));
            }
        }

        //
        // Measure how curvy the stroke is between its corners
        //
        double spanSum = 0;
        int linePointCount = linePoints.size();
        double curvature;
        // curvature adds spanAngle over each corner-to-corner span and the span from the last
        // corner to the end; the span before the first corner is left out. With fewer than two
        // corners, wholeAngle measures the whole stroke.
        if (corners.size() > 1) {
            for (int i = 0; i < corners.size() - 1; i++) {
                spanSum += spanAngle(corners.get(i).position, corners.get(i + 1).position);
            }
            curvature = spanAngle(corners.get(corners.size() - 1).position, points.size() - 1) + spanSum;
        } else {
            curvature = wholeAngle();
        }

        // Number of turns between horizontal and vertical legs of the simplified line.
        int rightAngleCount = countAxisTurns(linePoints);
        boolean curvy;
        // With one kept corner (three points) a line is curvy above .35, or above .25 with a wide
        // corner when it has an axis turn, and otherwise isCurvy decides. Longer lines are curvy
        // above .6, and between .22 and .6 they count as straight when every interior point is an
        // axis turn.
        if (linePointCount == 3 && curvature > 0.2) {
            if (curvature > 0.35) {
                curvy = true;
            } else if (rightAngleCount > 0) {
                double cornerAngle = Geometry.angleAt(linePoints.get(0), linePoints.get(1), linePoints.get(2));
                curvy = curvature > 0.25 && cornerAngle > openAngle;
            } else {
                curvy = isCurvy();
            }
        } else if (linePointCount > 3 && curvature > 0.6) {
            curvy = true;
        } else if (linePointCount >= 3 && curvature > 0.22) {
            if (rightAngleCount >= linePointCount - 2) {
                curvy = false;
            } else {
                curvy = isCurvy();
            }
        } else if (linePointCount < 3 && curvature > 0.22) {
            curvy = true;
        } else {
            curvy = false;
        }

        // shape becomes the simplified Polyline, and each template below gets the original corner
        // list and the middle sample as origin.
        shape = new Polyline(linePoints);
        int mid = points.size() / 2;

        // The kind follows the number of kept corners: one gives an arrow, none a line, two a Z,
        // zigzag or elbow, and more a stair, curved elbow or zigzag, or null when none match.
        if (cornersCount == 1) {
            theResult = new Template(Template.Kind.Arrow, shape, corners);
            theResult.length = (float) perimeter;
            theResult.curvy = curvy;
            theResult.origin = points.get(mid).copy();
        } else if (cornersCount == 2) {

            // Test for a Z shape
            if (perimeter > unit * 60 && isRectangular(linePoints)) {
                theResult = new Template(Template.Kind.InspectZ, shape, corners);
                theResult.length = (float) perimeter;
                theResult.curvy = curvy;
                theResult.origin = points.get(mid).copy();
            }

            else if ((linePoints.size() > 3 && !curvy && sharpCornerCount >= linePoints.size()-2) ||
                    (linePoints.size() > 3 && !curvy && segmentAngleSum < (linePoints.size()-2) * quarterAngle)) {
                // Two corners with straight legs count as a zigzag when every kept corner is under
                // π/4 or the kept angles average under π/4.
                theResult = new Template(Template.Kind.Color, shape, corners);
                theResult.length = (float) perimeter;
                theResult.curvy = curvy;
                theResult.origin = points.get(mid).copy();
            } else if (linePoints.size() == 4 && rightAngleCount == 2) {
                // Four points with two axis turns form a bracket-like elbow, and detectBracketType
                // picks its role.
                Template.Role orientation = detectBracketType(linePoints);
                theResult = new Template(Template.Kind.DoubleElbow, shape, corners);
                theResult.role = orientation;
                theResult.length = (float) perimeter;
                theResult.curvy = curvy;
                theResult.origin = points.get(mid).copy();
            } else {
                theResult = new Template(Template.Kind.DoubleElbow, shape, corners);
                theResult.length = (float) perimeter;
                theResult.curvy = curvy;
                theResult.origin = points.get(mid).copy();
            }
        } else if (cornersCount == 0) {
            theResult = new Template(Template.Kind.Line, shape, corners);
            theResult.role = detectLineType(linePoints);
            theResult.length = (float) perimeter;
            theResult.curvy = curvy;
            theResult.origin = points.get(mid).copy();
        } else if (cornersCount > 2 && linePoints.size() == rightAngleCount + 2) {
            // Finally see if it's a stair shape
            theResult = new Template(Template.Kind.Stair, shape, corners);
            // A stair needs every interior point of the line to be an axis turn, that is
            // rightAngleCount equal to the point count minus two; curvy is not assigned for this
            // kind.
            theResult.length = (float) perimeter;
            theResult.origin = points.get(mid).copy();
        } else if (cornersCount > 2 && curvy) {
            theResult = new Template(Template.Kind.DoubleElbow, shape, corners);
            theResult.length = (float) perimeter;
            theResult.curvy = curvy;
            theResult.origin = points.get(mid).copy();
        } else if (linePoints.size() > 3 &&
                !curvy && sharpCornerCount >= linePoints.size()-2) {
            theResult = new Template(Template.Kind.Color, shape, corners);
            theResult.length = (float) perimeter;
            theResult.curvy = curvy;
            theResult.origin = points.get(mid).copy();
        } else {
            theResult = null;
        }
        return theResult;
    }

    /**
     * True only for exactly four points whose legs are horizontal (any of the three horizontal
     * orientations), then Forward, then horizontal again.
     */
    private boolean isRectangular(ArrayList<Point> points) {
        boolean retval = false;

        // Verify that the 4 points go horizontal, forward, then horizontal again
        if (points.size() == 4) {
            Geometry.Orientation orient = Geometry.getOrientation(points.get(0),
                    points.get(1));
            if (orient == Geometry.Orientation.Horizontal ||
                    orient == Geometry.Orientation.HorizontalBackward ||
                    orient == Geometry.Orientation.HorizontalForward) {
                orient = Geometry.getOrientation(points.get(1),
                        points.get(2));
                if (orient == Geometry.Orientation.Forward) {
                    orient = Geometry.getOrientation(points.get(2),
                            points.get(3));
                    if (orient == Geometry.Orientation.Horizontal ||
                            orient == Geometry.Orientation.HorizontalBackward ||
                            orient == Geometry.Orientation.HorizontalForward) {
                        retval = true;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Builds a closed three-corner shape: an ellipse when the corners lie on a curve, otherwise an
     * upright or upside-down named triangle sized to the bounding box. The perimeter floor of 75
     * is absolute and gives null. The division by 3 requires exactly three corners, which both
     * callers supply, makeQuad after dropping a fourth.
     */
    private Template makeTriangle(ArrayList<Corner> corners) {

        Template theResult = null;

        if (perimeter < 75) {
            return null;
        }

        if (isRound(corners)) {

            float sw = maxPoint.getX()-minPoint.getX();
            float sh = maxPoint.getY()-minPoint.getY();

            shape = createEllipse(new Point(minPoint.getX()+sw/2,
                    minPoint.getY()+sh/2), sw, sh);
            primitiveType = ShapeType.ROUND;
            theResult = new Template(Template.Kind.Shape, shape, corners);
        } else {
            ArrayList<Point> points = new ArrayList<>();
            float centerY = 0;

            for (Corner c : corners) {
                points.add(c.point);
                centerY += c.point.getY();
            }

            //
            // Take the normal triangle when at least two corners are below
            // the average height, otherwise the upside-down one
            //
            centerY /= 3;

            int cornersBelowCenter = 0;
            for (Corner c : corners) {
                if (c.point.getY() > centerY)
                    cornersBelowCenter++;
            }

            float sw = maxPoint.getX()-minPoint.getX();
            float sh = maxPoint.getY()-minPoint.getY();
            Point center = new Point(minPoint.getX()+sw/2, minPoint.getY()+sh/2);

            // With corner y values 10, 90 and 90 the mean is about 63.3 and two corners have
            // larger y, so the plain triangle is chosen, whose template has its base at y 50 and
            // its apex at y -50.
            if (cornersBelowCenter >= 2) {
                //
                // A normal triangle
                //
                shape = createNamedShape("triangle", center, sw, sh);
            } else {
                //
                // An upside-down triangle
                //
                shape = createNamedShape("rtriangle", center, sw, sh);
            }
            theResult = new Template(Template.Kind.Shape, shape, corners);
        }

        return theResult;
    }

    /**
     * Builds a closed four-corner shape: a triangle when the last corner nearly returns to the
     * first, an ellipse when the corners lie on a curve, and otherwise a diamond, one of two
     * parallelograms or a box chosen from the compass directions of the four edges, including the
     * closing edge from corner 3 back to corner 0. The perimeter floor of 100 is absolute and
     * gives null, and at least four corners are needed.
     */
    private Template makeQuad (ArrayList<Corner> corners) {
        int len = corners.size();
        Template theTemplate = null;

        if (perimeter < 100) {
            return null;
        }

        //
        // When the stroke ends near its start, the last corner repeats
        // the first one: treat it as a triangle
        //
        double closureRatio =
                Geometry.distance(corners.get(0).point, corners.get(len-1).point)/perimeter;

        // A gap between the first and last corner under 10% of the perimeter means the last corner
        // repeats the first; unless the first edge is Vertical, that corner is removed from the
        // list passed in (the corners field when called from classify), and a triangle is built.
        if (closureRatio < .1 &&
                Geometry.getOrientation(corners.get(0).point, corners.get(1).point) != Geometry.Orientation.Vertical ) {
            corners.remove(len-1);
            return makeTriangle(corners);
        }

        // Size and centre come from the stroke's bounding box, not from the corner positions.
        float sw = maxPoint.getX()-minPoint.getX();
        float sh = maxPoint.getY()-minPoint.getY();
        Point center = new Point(minPoint.getX()+sw/2, minPoint.getY()+sh/2);

        if (isRound(corners)) {
            shape = createEllipse(center, sw, sh);
            primitiveType = ShapeType.ROUND;
            theTemplate = new Template(Template.Kind.Shape, shape, corners);
        }
        else {
            CompassPoint Dir1 = Geometry.getCompassDirection(corners.get(0).point, corners.get(1).point);
            CompassPoint Dir2 = Geometry.getCompassDirection(corners.get(1).point, corners.get(2).point);
            CompassPoint Dir3 = Geometry.getCompassDirection(corners.get(2).point, corners.get(3).point);
            CompassPoint Dir4 = Geometry.getCompassDirection(corners.get(3).point, corners.get(0).point);
            ArrayList<Point> cornersList = new ArrayList<>();

            for (Corner co : corners)
                cornersList.add(co.point);

            ArrayList<CompassPoint> directions = new ArrayList<>(3);
            directions.add(Dir1);
            directions.add(Dir2);
            directions.add(Dir3);
            directions.add(Dir4);

            int diagonal = 0; // SW, NE
            int vertical = 0; // N, S
            int horizontal = 0; // E, W
            int other = 0; // remaining directions

            // Edges are counted as N/S, E/W, SW/NE or other. Three or more slanted edges make a
            // diamond, and two horizontal edges with two SW/NE or two other slanted edges pick the
            // forward or reverse parallelogram; directions E, SW, W, NE give horizontal 2 and
            // diagonal 2, so an fparallelogram.
            for (CompassPoint direction: directions) {
                if (direction.equals(CompassPoint.N) || direction.equals(CompassPoint.S))
                    vertical ++;
                else if (direction.equals(CompassPoint.E) || direction.equals((CompassPoint.W)))
                    horizontal ++;
                else if (direction.equals((CompassPoint.SW)) || direction.equals(CompassPoint.NE))
                    diagonal++;
                else  // remaining directions
                    other++;
            }


            if (diagonal+other >= 3) {
                shape = createNamedShape("diamond", center, sw, sh);
                theTemplate = new Template(Template.Kind.Shape, shape, corners);
            } else if (horizontal == 2 && diagonal == 2) {
                shape = createNamedShape("fparallelogram", center, sw, sh);
                theTemplate = new Template(Template.Kind.Shape, shape, corners);
            } else if (horizontal == 2 && other == 2) {
                shape = createNamedShape("rparallelogram", center, sw, sh);
                theTemplate = new Template(Template.Kind.Shape, shape, corners);
            } else {
                shape = createNamedShape("box", center, sw, sh);
                theTemplate = new Template(Template.Kind.Shape, shape, corners);
            }
        }
        return theTemplate;
    }

    //
    // Is the shape roughly a circle or ellipse.
    // If the curvature between the corners adds up high enough, assume
    // a round shape.
    //
    private boolean isRound(ArrayList<Corner> corners) {
        boolean retval = false;

        int cornerCount = corners.size();
        double curvatureSum = 0;

        // Only inner corners add a term, with no wrap-around: three corners give one curvatureAt
        // term, tested against .35, more corners are tested against .65, and two or fewer corners
        // are never round.
        for (int i = 1; i < cornerCount -1; i++) {
            curvatureSum += curvatureAt(corners.get(i-1),
                    corners.get(i),
                    corners.get(i+1));
        }

        if (corners.size() == 3 && curvatureSum > .35)
            retval = true;
        else if (corners.size() > 3 && curvatureSum > .65)
            retval = true;

        return (retval);
    }

    //
    // Curvature of the stroke between two point indices
    //
    private double spanAngle (int cornerA, int cornerB) {
        // Measures the bend at the sample halfway between the two indices, for example middle 25
        // for 10 and 40, using angleAt's comparison of near and far views.
        int   middle = cornerA + (cornerB-cornerA)/2;
        double angle = 0;

        angle += angleAt(cornerA, middle, cornerB);
        return angle;
    }

    /**
     * Same bend measure as spanAngle, taken over the whole stroke from the first sample to the
     * last with the middle sample as apex.
     */
    private double wholeAngle () {
        int   cornerB = points.size()-1;
        int   middle = (cornerB-0)/2;
        double angle = 0;

        angle += angleAt(0, middle, cornerB);
        return angle;
    }

    /**
     * Whole-stroke bend as in wholeAngle, curvy above .22; with 101 samples it weighs samples 0,
     * 50, 100 against 30, 50, 70.
     */
    private boolean isCurvy() {
        int   cornerB = points.size()-1;
        int   middle = (cornerB-0)/2;
        double angle = 0;

        angle += angleAt(0, middle, cornerB);
        return angle > .22;
    }

    //
    // Classify a closed stroke with five to seven corners.
    // The template is stored in result.
    //
    private Template classifyClosed(ArrayList<Corner> corners) {

        // Below a perimeter of 100 nothing is set, and result stays as it was.
        if (perimeter < 100) {
            return null ;
        }

        float sw = maxPoint.getX()-minPoint.getX();
        float sh = maxPoint.getY()-minPoint.getY();
        Point center = new Point(minPoint.getX()+sw/2, minPoint.getY()+sh/2);

        int len = corners.size();

        // Curvature is stored on inner corners only, and the totals below also cover only the
        // inner corners.
        computeCurvature(corners);

        float curvatureTotal = 0;
        int lowCurvatureCount = 0;
        int sharpCorners = 0;
        // lowCurvatureCount counts inner corners under .29, which sit between straight legs; if
        // there are none, every inner corner lies on a curve and the shape becomes an ellipse.
        for (int i = 1; i < corners.size()-1; i++) {
            curvatureTotal += corners.get(i).curvature;
            if (corners.get(i).curvature < .29F) {
                lowCurvatureCount++;
            }
            if (corners.get(i).angle < 1.36F) {
                sharpCorners++;
            }
        }
        if (corners.get(0).angle < 1.36F)
            sharpCorners++;
        if (corners.get(corners.size()-1).angle < 1.36F)
            sharpCorners++;

        if (lowCurvatureCount == 0) {
            shape = createEllipse(center, sw, sh);
            primitiveType = ShapeType.ROUND;
            result = new Template(Template.Kind.Shape, shape, corners);
        } else {
            float rightAngleLegLength = 0;
            float previousLegLength = 0;
            int linearSegments = 0;
            Orientation cachedOrientation = null;
            Orientation thisOrientation;
            float thisLength;

            float closureLength = Geometry.distance(corners.get(0).point, corners.get(len-1).point);

            //
            // Add up the straight legs that meet another leg at about a right angle
            //
            for (int i = 0; i < len-1; i++) {
                // Each leg leaving a low-curvature corner that meets the previous straight leg at
                // a right angle adds both leg lengths, so a leg between two right angles counts
                // twice: legs H 100, V 50, H 100 give 150 + 150 = 300 and linearSegments 2.
                if (corners.get(i).curvature < .29F) {
                    thisOrientation = Geometry.getOrientation(corners.get(i).point, corners.get(i + 1).point);
                    thisLength = Geometry.distance(corners.get(i).point, corners.get(i + 1).point);

                    if (Orientation.Vertical.equals(thisOrientation)) {
                        if ((cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) ||
                                ((cachedOrientation != null && Orientation.HorizontalForward.equals(cachedOrientation))) ||
                                    (cachedOrientation != null && Orientation.HorizontalBackward.equals(cachedOrientation))) {
                            rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                            linearSegments++;
                        }
                    } else if (Orientation.Horizontal.equals(thisOrientation)) {
                        if ((cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) ||
                                ((cachedOrientation != null && Orientation.VerticalForward.equals(cachedOrientation))) ||
                                (cachedOrientation != null && Orientation.VerticalBackward.equals(cachedOrientation))) {
                            rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                            linearSegments++;
                        }
                    } else if (Orientation.HorizontalForward.equals(thisOrientation) ||
                            Orientation.HorizontalBackward.equals(thisOrientation)) {
                        if (cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) {
                            rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                            linearSegments++;
                        }
                    } else if (Orientation.VerticalForward.equals(thisOrientation) ||
                            Orientation.VerticalBackward.equals(thisOrientation)) {
                        if (cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) {
                            rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                            linearSegments++;
                        }
                    } else {
                        // A slanted leg keeps the previous orientation, so a right angle can still
                        // be found across it, though previousLegLength becomes this slanted leg's
                        // length.
                        thisOrientation = cachedOrientation;
                    }
                } else {
                    // A curved corner breaks the chain: the orientation resets to null, and
                    // previousLegLength keeps its earlier value.
                    thisOrientation = null;
                    thisLength = previousLegLength;
                }
                previousLegLength = thisLength;
                cachedOrientation = thisOrientation;
            }
            //
            // Try the closing edge of the shape
            //
            if (closureLength > .20) {
                // The closing edge from the last corner to the first is tested against the last
                // cached orientation whatever the corners' curvature; closureLength is compared
                // with an absolute .20.
                thisOrientation = Geometry.getOrientation(corners.get(len - 1).point, corners.get(0).point);
                thisLength = Geometry.distance(corners.get(len-1).point, corners.get(0).point);

                if (Orientation.Vertical.equals(thisOrientation)) {
                    if ((cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) ||
                            ((cachedOrientation != null && Orientation.HorizontalForward.equals(cachedOrientation))) ||
                            (cachedOrientation != null && Orientation.HorizontalBackward.equals(cachedOrientation))) {
                        linearSegments++;
                        rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                    }
                } else if (Orientation.Horizontal.equals(thisOrientation)) {
                    if ((cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) ||
                            (cachedOrientation != null && Orientation.VerticalForward.equals(cachedOrientation)) ||
                            (cachedOrientation != null && Orientation.VerticalBackward.equals(cachedOrientation))) {
                        linearSegments++;
                        rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                    }
                } else if (Orientation.HorizontalForward.equals(thisOrientation) ||
                        Orientation.HorizontalBackward.equals(thisOrientation)) {
                    if (cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) {
                        linearSegments++;
                        rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                    }
                } else if (Orientation.VerticalForward.equals(thisOrientation) ||
                        Orientation.VerticalBackward.equals(thisOrientation)) {
                    if (cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) {
                        linearSegments++;
                        rightAngleLegLength = rightAngleLegLength + previousLegLength + thisLength;
                    }
                }
            }

            // Order matters. A five-corner stroke whose ends meet within 10% of the perimeter
            // drops its repeated corner and goes to makeQuad, whose null return also sets result
            // to null. With no right-angle pairs and an average inner curvature under .17 it is an
            // event. Enough right-angle leg length picks a document or box, higher curvature an
            // ellipse, and anything else an event.
            if (closureLength / perimeter < .1 && len == 5) {
                //
                // The last corner repeats the first one: treat it as a quad
                //
                corners.remove(len - 1);
                result = makeQuad(corners);
            } else if (linearSegments == 0 && curvatureTotal < (len-2) * .17F) {
                shape = createNamedShape("event", center, sw, sh);
                result = new Template(Template.Kind.Shape, shape, corners);
            } else if (linearSegments == 1 && rightAngleLegLength/perimeter > .36 ||
                    (linearSegments > 1 && rightAngleLegLength/perimeter > .67 )) {
                //
                // Find the top corner and the leftmost and rightmost corners
                // below the center
                //
                Corner cornerEndLeft = corners.get(0);
                Corner cornerEndRight = corners.get(0);
                Corner cornerEndTop = corners.get(0);
                int leftCorner = 0;
                int rightCorner = 0;
                int topCorner = 0;

                for (int i = 0; i < len; i++ ) {
                    if (corners.get(i).point.y < cornerEndTop.point.y) {
                        cornerEndTop = corners.get(i);
                        topCorner = i;
                    }
                    if (corners.get(i).point.y > center.y) {
                        if (corners.get(i).point.x  < cornerEndLeft.point.x) {
                            cornerEndLeft = corners.get(i);
                            leftCorner = i;

                        }
                        if (corners.get(i).point.y > center.y) {
                            if (corners.get(i).point.x > cornerEndRight.point.x) {
                                cornerEndRight = corners.get(i);
                                rightCorner = i;
                            }
                        }
                    }
                }

                //
                // Collect the corner indices on the bottom side between
                // the left and the right corner
                //
                int cornerIdx = leftCorner;
                ArrayList<Integer> bottomChain = new ArrayList<>();
                boolean passedTop = false;
                boolean done = false;

                // Walk forward from the left corner, wrapping to 0. If the right corner comes
                // before the top one, bottomChain holds left to right. If the top comes first, the
                // list restarts at the right corner and runs on to the left one. Either way it is
                // the chain between the two that avoids the top corner, with both ends included.
                while(!done) {
                    // With five corners and left 3, right 1, top 0, the walk visits 3, 4 and 0,
                    // clears at 1, runs on through 2 and stops at 3, giving [1, 2, 3]. When left
                    // and right are the same corner, or the top corner is the left corner, it
                    // stops at the first step with one entry, and the shape falls back to a box.
                    if (!passedTop && cornerIdx == rightCorner) {
                        done = true;
                    }
                    if (cornerIdx == topCorner) {
                        passedTop = true;
                    }
                    if (passedTop && cornerIdx == rightCorner) {
                        bottomChain.clear();
                    }
                    if (passedTop && cornerIdx == leftCorner) {
                        done = true;
                    }
                    bottomChain.add(cornerIdx);
                    cornerIdx++;
                    if (cornerIdx > len-1)
                        cornerIdx = 0;
                }

                if (bottomChain.size() >= 2) {
                    //
                    // The bottom corner closest to the center decides between
                    // a document and a box
                    //
                    Corner tip = null;
                    // Plain minimum search: bestDist always ends as the smallest distance seen and
                    // tip as that corner.
                    float bestDist = Float.POSITIVE_INFINITY;
                    for (Integer i : bottomChain) {
                        float dist = Geometry.distance(center, corners.get(i).point);
                        if (dist < bestDist) {
                            tip = corners.get(i);
                        } else {
                            dist = bestDist;
                        }
                        bestDist = dist;
                    }

                    ArrayList<Point> others = new ArrayList<>();
                    for (Corner c :corners) {
                        if (c != tip)
                            others.add(c.point);
                    }
                    // A tip inside the polygon of the other corners means the bottom bends inward,
                    // which selects the document shape with its curved lower edge; otherwise the
                    // shape is a box.
                    boolean isPointIn = Geometry.containsPoint(tip.point, others);
                    if (isPointIn) {
                        shape = createNamedShape("document", center, sw, sh);
                        result = new Template(Template.Kind.Shape, shape, corners);
                    } else {
                        shape = createNamedShape("box", center, sw, sh);
                        result = new Template(Template.Kind.Shape, shape, corners);
                    }
                } else {
                    // Fewer than two bottom corners leave no bottom edge to test, so the shape is
                    // a box.
                    shape = createNamedShape("box", center, sw, sh);
                    result = new Template(Template.Kind.Shape, shape, corners);
                }
            } else if (curvatureTotal > (len-2) * .17F) {
                // An average inner curvature above .17 (over .68 in total for six corners) gives
                // an ellipse; the rest become the event shape.
                shape = createEllipse(center, sw, sh);
                result = new Template(Template.Kind.Shape, shape, corners);
            } else {
                shape = createNamedShape("event", center, sw, sh);
                result = new Template(Template.Kind.Shape, shape, corners);
            }
        }
        return null;
    }

    //
    // Store the curvature at each inner corner
    //
    private void computeCurvature(ArrayList<Corner> corners) {
        // Writes curvatureAt into each inner corner; the first and last corners are not touched.
        int cornerLen = corners.size();
        float cornerCurvature;

        for (int i = 1; i < cornerLen-1; i++) {
            cornerCurvature = (float) curvatureAt(corners.get(i-1),
                    corners.get(i), corners.get(i+1));
            corners.get(i).curvature = (cornerCurvature);
        }
    }

    /**
     * Angle at c2 seen from the stroke samples halfway to each neighbouring corner, minus the
     * angle seen from the neighbouring corners themselves; corners at positions 0, 40 and 80 use
     * samples 20 and 60.
     */
    private double curvatureAt (Corner c1, Corner c2, Corner c3) {

        double angle1 = Geometry.angleAt(c1.point, c2.point, c3.point);

        int i1 = c1.position +
                ((c2.position-c1.position)/2);

        int i2 = c2.position +
                ((c3.position-c2.position)/2);

        double angle2 = Geometry.angleAt(points.get(i1), c2.point, points.get(i2));
        return (angle2-angle1);
    }

    /**
     * Bend at c2: the angle formed with the samples 60% of the way from each end toward c2, minus
     * the angle formed with the ends. For c1 10, c2 20, c3 40 the near samples are 16 and 28.
     * Collinear samples give the same angle both ways, so a straight run scores 0.
     */
    private double angleAt(int c1, int c2, int c3) {
        double angle = Geometry.angleAt(points.get(c1), points.get(c2), points.get(c3));
        double angle1 = Geometry.angleAt(points.get((int) (c1+(c2 - c1)*.6)), points.get(c2), points.get((int) (c3 - (c3 - c2)*.6)));
        return (angle1-angle);
    }

    //
    // Determine the number of breaks (from vertical to horizontal or vice
    // versa) along an uninterrupted line
    //
    private int countAxisTurns(ArrayList<Point> turnPoints) {

        // Counts switches between the vertical and horizontal groups on consecutive legs. Plain
        // Vertical or Horizontal matches any member of the other group, while the Forward/Backward
        // variants match only plain Vertical or Horizontal, and any other orientation carries the
        // previous one forward. An L made of a horizontal leg and then a vertical leg gives 1.
        int pointCount = turnPoints.size();
        Orientation thisOrientation;
        Orientation cachedOrientation = null;
        int turnCount = 0;

        for (int i = 0; i < pointCount-1; i++ ) {
            thisOrientation = Geometry.getOrientation(turnPoints.get(i), turnPoints.get(i+1));
            if (Orientation.Vertical.equals(thisOrientation)) {
                if ((cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) ||
                        ((cachedOrientation != null && Orientation.HorizontalForward.equals(cachedOrientation))) ||
                        (cachedOrientation != null && Orientation.HorizontalBackward.equals(cachedOrientation))) {
                    turnCount++;
                }
            } else if (Orientation.Horizontal.equals(thisOrientation)) {
                if ((cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) ||
                        ((cachedOrientation != null && Orientation.VerticalForward.equals(cachedOrientation))) ||
                        (cachedOrientation != null && Orientation.VerticalBackward.equals(cachedOrientation))) {
                    turnCount++;
                }
            } else if (Orientation.HorizontalForward.equals(thisOrientation) ||
                    Orientation.HorizontalBackward.equals(thisOrientation)) {
                if (cachedOrientation != null && Orientation.Vertical.equals(cachedOrientation)) {
                    turnCount++;
                }
            } else if (Orientation.VerticalForward.equals(thisOrientation) ||
                    Orientation.VerticalBackward.equals(thisOrientation)) {
                if (cachedOrientation != null && Orientation.Horizontal.equals(cachedOrientation)) {
                    turnCount++;
                }
            } else {
                // Other directions keep the previous orientation
                thisOrientation = cachedOrientation;
            }
            cachedOrientation = thisOrientation;
        }
        return turnCount;
    }

    //
    // Decide which kind of bracket a four point line is, comparing
    // its first and last legs
    //
    private Template.Role detectBracketType(ArrayList<Point> point) {

        // The first leg is measured from point 1 to point 0 and the last from point 2 to point 3;
        // v1 and h2 are true when these legs are mostly vertical.
        Template.Role retval = Template.Role.None;
        float vertA = point.get(0).x - point.get(1).x;
        float vertB = point.get(0).y - point.get(1).y;
        float horizA = point.get(3).x - point.get(2).x;
        float horizB = point.get(3).y - point.get(2).y;

        boolean v1, h2;

        v1 = (Math.abs(vertB) > Math.abs(vertA)) ? true : false;
        h2 = (Math.abs(horizB) > Math.abs(horizA)) ? true : false;

        float  minimumSize;

        // Two mostly vertical end legs make a goal post when both ends have larger y than their
        // neighbours, their heights are within 25% of each other, and both exceed 60·unit; heights
        // 80 and 90 with unit 1 give ratio .89 and qualify.
        if (v1 && h2) {
            float heightRatio = vertB / horizB;
            minimumSize = 60 * unit;
            if (vertB > 0 && horizB > 0 && heightRatio > .75 && heightRatio < 1.25 &&
                        vertB > minimumSize && horizB > minimumSize) {
                retval = Template.Role.GoalPost;
            }
        } else {
            // Otherwise the x changes of the two end legs must share a sign and lie within a
            // factor of two: both positive gives OpenBracket and both negative CloseBracket; for
            // example 40 and 50 give ratio .8.
            minimumSize = 30 * unit;
            float widthRatio = vertA / horizA;

            if (vertA > 0 && horizA > 0 && widthRatio > .5 && widthRatio < 2.0) {
                retval = Template.Role.OpenBracket;
            } else if (vertA < 0 && horizA < 0 && widthRatio > .5 && widthRatio < 2.0) {
                retval = Template.Role.CloseBracket;
            }
        }
        return retval;
    }

    //
    // Classify a two point line as vertical or horizontal
    //
    public Template.Role detectLineType(ArrayList<Point> point) {

        // Only a two-point list is classified; the exact Vertical and Horizontal orientations map
        // to roles, and any other orientation or list size gives None.
        Template.Role result = Template.Role.None;

        if (point.size() == 2 ) {
            Orientation orientation = Geometry.getOrientation(point.get(0), point.get(1));
            if (orientation == Orientation.Vertical) {
                result = Template.Role.Vertical;
            } else if (orientation == Orientation.Horizontal) {
                result = Template.Role.Horizonal;
            }
        }
        return result;
    }

    //
    // Create a named shape, scaled to sw x sh and centered on center
    //
    private Shape createNamedShape(String name, Point center, float sw, float sh) {

        // Each name builds a template about 100 across around the origin, which is then stretched
        // to sw by sh and moved so that its centre lands on center; a name not listed returns null
        // without scaling.
        Shape retval = null;

        if (name.equalsIgnoreCase("box")) {
            retval = (new Rectangle(
                    new Point(0, 0),
                    100, 100));
        }
        else if (name.equalsIgnoreCase("diamond")) {
            retval = (new Polygon(DiagramJson.parsePointString("-50,0 0,-50 50,0 0,50")));
        } else if (name.equalsIgnoreCase("round")) {
            retval = (new Ellipse(
                    new Point(0, 0),
                    100, 100));
        } else if (name.equalsIgnoreCase("triangle")) {
            retval = (new Polygon(DiagramJson.parsePointString("-50,50 50,50 0,-50")));
        } else if (name.equalsIgnoreCase("rtriangle")) {
            retval = (new Polygon(DiagramJson.parsePointString("-50,-50 50,-50 0,50")));
        }  else if (name.equalsIgnoreCase("fparallelogram")) {
            retval = (new Polygon(DiagramJson.parsePointString("-40,-40 50,-40 40,40 -50,40 ")));
        } else if (name.equalsIgnoreCase("rparallelogram")) {
        retval = (new Polygon(DiagramJson.parsePointString("-50,-40 40,-40 50,40 -40,40 ")));
        } else if (name.equalsIgnoreCase("event")) {
            retval = (new Polygon(DiagramJson.parsePointString("-50,0 -40,-40 40,-40 50,0 40,40 -40,40")));
        } else if (name.equalsIgnoreCase("document")) {
            retval = (new PathShape (DiagramJson.parsePathData("M-50,30 L-50,-30 50,-30 50,30 C25,5 -25,55 -50,30 z")));
        }
        if (retval != null) {
            // The factors turn the template size into the box size, so a template 100 wide with sw
            // 200 is scaled by 2, and the translate uses the scaled centre so the template's own
            // position does not matter.
            retval.scale(sw / retval.getWidth(), sh / retval.getHeight());
            retval.translate(center.x-retval.getCenter().x,center.y-retval.getCenter().y);
        }

        return retval;
    }
}
