/*
 * Counts corners in a single stroke. resample spaces points evenly along the stroke. detectCorners
 * then marks a corner wherever the distance between points three steps to either side is below
 * average, and drops corners that lie nearly on a straight line. detect runs these steps in order
 * and turns the count into a Tally or null. The corners and pathLength fields accumulate, so a
 * second detect on the same instance adds to the first call's values, and resampling inserts new
 * points into the list that stroke.getPoints() returns.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Shape;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.ArrayList;

public class CornerDetector {
    private Shape stroke;
    /**
     * Indices held here point into the resampled points list, not the stroke's original points.
     */
    private ArrayList<Corner> corners = new ArrayList<Corner>();
    private ArrayList<Point> points;
    private float scale = 1.0f;
    private Point maxPoint = new Point(0, 0);
    private Point minPoint = new Point(0, 0);
    /**
     * Sum of corner-to-corner distances plus the last corner to the final point; detect compares
     * it with 20 * scale.
     */
    private double pathLength = 0;

    public CornerDetector(Shape strokeIn, float scalein) {
        stroke = strokeIn;
        points = new ArrayList<Point>();
        scale = scalein;
    }

    /**
     * Walks the stroke accumulating distance D and emits an interpolated point every increment
     * units. Example: increment 2 and a segment from x=0 to x=5 with D=0 give a point at x=2; the
     * next pass measures from 2 to 5 and gives x=4; the remaining length 1 is carried in D.
     */
    private boolean resample() {
        // resampling spacing is 1/100 of the bounding box diagonal
        double increment = computeDiagonal() / 100d;

        double D = 0;
        double distance = 0;
        Point newpoint = null;

        int numPoints = stroke.getPoints().size();

        points.add(stroke.getPoints().get(0).copy());

        for (int i = 1; i < numPoints; i++) {
            Point curpoint = stroke.getPoints().get(i);
            Point lastpoint = stroke.getPoints().get(i - 1);

            distance = Geometry.distance(lastpoint, curpoint);
            // Places the new point at fraction (increment - D) / distance along the segment, so it
            // lands exactly increment units past the last emitted point.
            if ((D + distance) >= increment) {
                double qx = lastpoint.getX()
                        + ((increment - D) / distance * (curpoint.getX() - lastpoint
                        .getX()));
                double qy = lastpoint.getY()
                        + ((increment - D) / distance * (curpoint.getY() - lastpoint
                        .getY()));

                newpoint = new Point((float) qx, (float) qy);
                points.add(newpoint);

                // Inserting the point at index i makes it the lastpoint of the next iteration;
                // numPoints grows so the loop still reaches the stroke's end.
                stroke.getPoints().add(i, newpoint);
                numPoints++;
                D = 0;
            } else {
                D += distance;
            }
        }
        // More than six points are required because detectCorners reads three points on each side
        // of an index.
        return (points.size() > 6);
    }

    /**
     * Bounding-box diagonal of the raw stroke, also stored as minPoint and maxPoint; a 30 by 40
     * box gives 50, so the resample spacing becomes 0.5.
     */
    private double computeDiagonal() {
        double retval;

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (Point p : stroke.getPoints()) {

            if (p.getX() < minX) {
                minX = p.getX();
            }

            if (p.getY() < minY) {
                minY = p.getY();
            }

            if (p.getX() > maxX) {
                maxX = p.getX();
            }

            if (p.getY() > maxY) {
                maxY = p.getY();
            }
        }
        minPoint = new Point(minX, minY);
        maxPoint = new Point(maxX, maxY);
        retval = Geometry.distance(new Point(maxX, maxY), new Point(minX, minY));
        return retval;
    }

    private void detectCorners() {

        int size = this.points.size();

        // Straw lengths exist only for indices 3 to size - 4; the first three and last three
        // entries stay zero.
        double[] l = new double[size];
        double avg = 0;
        double total = 0;

        for (int i = 3; i < (size - 3); i++) {
            l[i] = Geometry.distance(this.points.get(i - 3), this.points
                    .get(i + 3));
            total += l[i];
        }

        // Average over the size - 6 real straws, not over the zero padding.
        avg = total / (size - 6);

        // Despite its name, max holds the smallest straw seen in the current run of below-average
        // straws, and -1 means no run is open.
        int maxI = 0;
        double max = -1;
        // Only the builder's length is used, as the index of the current straw.
        StringBuilder str = new StringBuilder();
        for (double dist : l) {
            // A below-average run ends at the first straw at or above avg, and its minimum becomes
            // a corner. Example with avg 4 and straws 0,0,0,5,2,6: the run at 0 to 2 closes at
            // index 3 with a corner at 0, and the run at 4 closes at 5 with a corner at 4. With a
            // positive avg the zero padding makes the start point the first corner. The trailing
            // zero run never closes, so the end point is not added.
            if (dist < avg) {
                if (max == -1) {
                    max = dist;
                    maxI = str.length();
                } else {
                    if (max > dist) {
                        max = dist;
                        maxI = str.length();
                    }
                }

                str.append("*");
            } else {
                if (max > -1) {
                    corners.add(new Corner(maxI, this.points.get(maxI)));
                }

                max = -1;
                str.append(" ");
            }

        }
        ArrayList<Corner> finalcorners = new ArrayList<Corner>();

        // Calculate length of path for use later
        int cornerCount = corners.size();
        // Corners are in index order, so this sums the path through them in stroke order.
        if (corners.size() > 0) {

            if (corners.size() > 1) {
                for (int i = 0; i < (cornerCount - 1); i++) {
                    this.pathLength += Geometry.distance(
                            corners.get(i).point, corners.get(i + 1).point);
                }

            }

            // add the final distance
            this.pathLength += Geometry.distance(
                    corners.get(cornerCount - 1).point, this.points
                            .get(size - 1));
        }

        if (corners.size() > 1)
        {

            Corner prevCorner;
            Corner currentCorner;
            Corner nextCorner;

            double chordDist, dist1, dist2;
            double angle;
            double scaledChord, angleRad, nonCornerConfidence;
            int i = 0;
            // Removing a corner leaves i unchanged, so the next corner shifts into place and is
            // tested against its new neighbours.
            while (i < corners.size()) {

                // The first corner takes the last corner as its previous neighbour.
                if (i > 0) {
                    prevCorner = corners.get(i - 1);
                } else {
                    prevCorner = corners.get(corners.size() - 1);
                }

                currentCorner = corners.get(i);

                // The last corner's next neighbour is a synthetic corner at the stroke's final
                // point.
                if (i <= (corners.size() - 2)) {
                    nextCorner = corners.get(i + 1);
                } else {
                    nextCorner = new Corner(this.points.size() - 1, this.points
                            .get(this.points.size() - 1));
                }

                chordDist = Geometry.distance(prevCorner.point, nextCorner.point);
                dist1 = Geometry.distance(prevCorner.point, currentCorner.point);
                dist2 = Geometry.distance(currentCorner.point, nextCorner.point);

                // see if we are indeed a corner
                // we take the length of the corner segment and the angle.
                // the arc is the difference between the chord distance and the
                // distance from one corner to another

                angle = Geometry.angleAt(prevCorner.point, currentCorner.point,
                        nextCorner.point);

                currentCorner.angle = angle;
                // scale these numbers - angle is easy
                angleRad = angle / Math.PI;
                scaledChord = chordDist / this.pathLength;

                // By the triangle inequality the ratio is at most 1, and values near 1 mean the
                // current corner sits nearly on the line between its neighbours. For example prev
                // (0,0), current (5,0.5) and next (10,0) give 10 / 10.05, about 0.995.
                nonCornerConfidence = (chordDist / (dist1 + dist2));
                if (nonCornerConfidence > 0.95) {
                    // nearly straight: keep only if segments and angle qualify
                    if (scaledChord > 0.3 && (dist1 / dist2) > 0.3
                            && (dist2 / dist1) > 0.3 && angle < 2.7) {
                        i++;
                    } else {
                        corners.remove(i);
                    }
                } else {
                    // looks like a corner
                    i++; // go next;
                }


            }

        }

    }


    /**
     * Returns null for fewer than two points, for a path shorter than 20 * scale, or when too few
     * resampled points span at most 20 * scale. With scale 1.0 that length limit is 20.
     */
    public Tally detect() {
        Tally retval = new Tally();

        if (stroke.getPoints().size() >= 2) {
            if (resample()) {
                // has enough points, do full corner detection

                detectCorners();
                // paths shorter than 20 * scale give no result

                if (!(pathLength < (20 * scale))) {
                    // With three or more corners a closed stroke reports one fewer corner and done
                    // false, while an open one reports all corners and done true. With fewer
                    // corners the count is one less and done keeps the Tally default.
                    if (corners.size() >= 3) {
                        if (this.isClosed()) {
                            retval.count = corners.size() - 1;
                            retval.done = false;

                        } else {
                            retval.count = corners.size();
                            retval.done = true;
                        }

                    } else {
                        retval.count = corners.size() - 1;
                    }
                } else {
                    retval = null;
                }
            } else {
                // too few resampled points: keep the default result if long enough
                double distance = Geometry.distance(stroke.getPoints().get(0).copy(), stroke.getPoints()
                        .get(stroke.getPoints().size() - 1).copy());
                if (distance > (20 * scale)) {
                    // long enough: default result is returned
                } else {
                    // too short, say nothing
                    retval = null;
                }
            }

        } else {
            // need at least 2 points to calculate a result
            retval = null;
        }

        return retval;
    }

    // compares the start-to-end distance with the total path length;
    // true when the ratio is below 0.18
    private boolean isClosed() {
        // Compares the start-to-end gap with the resampled path length, and the ratio must be
        // below cornerRatio; a gap of 15 on a path of 100 gives 0.15, which counts as closed.
        boolean retval = false;

        double cornerRatio = 0.18;
        float factor = 60 * this.scale;

        double startEndDist = Geometry.distance(this.points.get(0), this.points
                .get(this.points.size() - 1));
        double totalDistance = 0;

        for (int i = 0; i < this.points.size() - 1; i++) {
            totalDistance += Geometry.distance(this.points.get(i), this.points
                    .get(i + 1));
        }
        double R = startEndDist / totalDistance;
        if (R < cornerRatio) {
            retval = true;
        }
        return retval;
    }

}
