/*
 * Gives each point of a stroke a width that reacts to the spacing between successive points,
 * treated as drawing speed. configure derives width limits and thresholds from a base width and
 * pen style. assignWidths then fixes the first point at maxWidth and passes each later point, with
 * its distance from the previous one, to updateWidth, which picks one of three per-style rules.
 * Those rules share running state that carries across calls until reset clears it: the current
 * width, the previous distance, and the distance total and sample count.
 */
package com.torrolio.core.graphics.geometry;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;

import java.util.List;

public class StrokeWidth {

    /**
     * Last measured distance; it stands in for a zero distance so that repeated points keep the
     * current trend.
     */
    float prevSpeed = 0;
    /**
     * Holds -1 until configure sets it to the base width; reset puts it back to -1 without
     * touching the limits.
     */
    float currentWidth = -1;
    float baseline = 0;
    float totalDistance = 0;
    float sampleCount = 0;

    float maxWidth = 1;
    float midWidth = 0.5f;
    float speedThreshold = 1;
    float minWidth = 0.1f;
    float widthCap = 1;
    float offset = 0;

    LineStyle penMode = LineStyle.BS;
    Point lastPoint = null;
    boolean hasLastPoint = false;

    public void configure(float baseWidth, LineStyle penMode){
        this.penMode = penMode;

        // E.g. baseWidth 4: BP gives a speed threshold of 1 and a width range of 2 to 4.4. FP
        // gives 1.33 and 0.4 to 4. Any other style gives 1.33 and 0.4 to 4.4.
        if(this.penMode == LineStyle.BP){

            maxWidth = baseWidth;
            midWidth = baseWidth/2f;
            speedThreshold = baseWidth/4f;
            minWidth = baseWidth * 0.5f;
            widthCap = baseWidth * 1.1f;
            currentWidth = baseWidth;

        } else if(this.penMode == LineStyle.FP){
            maxWidth = baseWidth;
            midWidth = baseWidth/2f;
            speedThreshold = baseWidth/3f;
            minWidth = baseWidth * 0.1f;
            widthCap = 1f * baseWidth;
            currentWidth = baseWidth;
        }else {
            // Set a default width in case default style is selected
            maxWidth = baseWidth;
            midWidth = baseWidth/2f;
            speedThreshold = baseWidth/3f;
            minWidth = baseWidth * 0.1f;
            widthCap = baseWidth * 1.1f;
            currentWidth = baseWidth;
        }

    }

    public void setLastPoint(Point point){
        lastPoint = point;
        hasLastPoint = true;
    }

    public void assignWidths(List<Point> points){

        final int pointCount = points.size();
        // An empty list throws here; the first point takes maxWidth, and only later points go
        // through updateWidth.
        Point currentPoint = points.get(0);

        if(LineStyle.FP.equals(penMode)) {
            // FP judges direction against lastPoint, so the first point is seeded as that
            // reference.
            setLastPoint(currentPoint);
        }
        currentPoint.width = maxWidth;

        for (int i = 1; i < pointCount; i++) {
            float distance = Geometry.distance(points.get(i), points.get(i-1));

            updateWidth(points.get(i), distance);
        }

    }

    public void updateFrontPen(Point currentPoint, float distance){

        float inDecRatio = 0.8f;
        float outIncRatio = 0.1f;
        float maxIncrement = maxWidth;
        // The measured distance, not a substituted one, is stored as the previous speed
        final float measuredDistance = distance;
        totalDistance += distance;
        sampleCount++;
        float speedAverage = totalDistance/sampleCount;

        // A zero step with no earlier movement keeps the current width and returns before
        // prevSpeed and lastPoint change.
        if(distance == 0 ){
            if(prevSpeed == 0){
                currentPoint.width = currentWidth;
                return;
            } else {
                distance = prevSpeed;
            }
        }

        // Moving upward relative to the last point narrows the stroke
        boolean isIncreasing = ((lastPoint != null) &&  (currentPoint.y < lastPoint.y));

        // A slow step shrinks at 0.1 while growth stays at 0.1; a fast step grows at 0.8 while
        // shrinking stays at 0.8.
        if(distance < speedThreshold){
            // slow movement lowers the decrement ratio
            inDecRatio = 0.1f;
        } else {
            outIncRatio = 0.8f;
        }
        float newWidth;
        // E.g. FP base 4, a step of 1 not upward: max(2, 0.5)*0.1 = 0.2, so the width grows by
        // 0.8; an upward step of 6: max(2, 3)*0.8 = 2.4, so it drops by 9.6 and is clamped to 0.4.
        if (isIncreasing) {
            float dIncrement = Math.max(2f, (distance) / (midWidth)) * inDecRatio;
            newWidth = currentWidth - (dIncrement * maxWidth);
        } else {
            float dIncrement = Math.max(2f, (distance) / (midWidth)) * outIncRatio;
            newWidth = currentWidth + (dIncrement * maxIncrement);
        }
        // The result stays between minWidth and widthCap: 0.4 to 4 for FP with baseWidth 4.
        newWidth = Geometry.clamp(newWidth, this.minWidth, this.widthCap);

        currentWidth = currentPoint.width = newWidth;
        this.prevSpeed = measuredDistance;
        this.lastPoint = currentPoint;
    }

    public void updateBackPen(Point currentPoint, float distance){

        // Back pen mode calculation
        float maxIncrement = maxWidth;
        // The measured distance, not a substituted one, is stored as the previous speed
        final float measuredDistance = distance;
        totalDistance += distance;
        sampleCount++;
        float speedAverage = totalDistance/sampleCount;

        if(distance == 0 ){
            if(prevSpeed == 0){
                currentPoint.width = currentWidth;
                return;
            } else {
                distance = prevSpeed;
            }
        }
        float inDecRatio = 0.2f;
        float outIncRatio = 0.2f;
        // The flag is set for steps at or above the running average distance; when set the width
        // shrinks, otherwise it grows.
        boolean isIncreasing = (distance >= speedAverage + offset);
        float newWidth;

        // Prevent increase in case of very low distance
        if(distance < Math.max(0.5f, maxWidth*0.15f)) {
            isIncreasing = false;
        }

        if(distance < speedThreshold){
            // increment ratio and decrement rate is lowered
            inDecRatio = 0.1f;
            outIncRatio = 0.1f;
        }
        // E.g. BP base 4, width 4, step 3, average 2: ratio 0.2 gives 0.3*4 = 1.2 off, so 2.8
        // stays inside [2, 4.4], then 0.7*4 + 0.3*2.8 = 3.64.
        if (isIncreasing) {
            float dIncrement = Math.max(1f, (distance) / (speedAverage)) * outIncRatio;
            newWidth = currentWidth - (dIncrement * maxWidth);
        } else {
            float dIncrement = Math.max(1f, distance / (maxWidth)) * inDecRatio;
            newWidth = currentWidth + (dIncrement * maxIncrement);
        }
        newWidth = Geometry.clamp(newWidth, this.minWidth, this.widthCap);
        // Clamping before the 70/30 blend keeps the result within the limits as long as
        // currentWidth already was.
        currentWidth = currentPoint.width = (0.7f*currentWidth + 0.3f*newWidth);
        this.prevSpeed = measuredDistance;
        this.lastPoint = currentPoint;

    }

    public void updateDefaultPen(Point currentPoint, float distance){

        // Default pen mode calculation methods
        float maxIncrement = maxWidth;
        // The measured distance, not a substituted one, is stored as the previous speed
        final float measuredDistance = distance;
        totalDistance += distance;
        sampleCount++;
        float speedAverage = totalDistance/sampleCount;

        if(distance == 0 ){
            if(prevSpeed == 0){
                currentPoint.width = currentWidth;
                return;
            } else {
                distance = prevSpeed;
            }
        }

        float inDecRatio = 0.2f;
        float outIncRatio = 0.3f;
        // The flag rule matches the back pen's, but the step multipliers have a floor of 2 rather
        // than 1, and the ratios are 0.2/0.3 (0.1/0.15 when slow).
        boolean isIncreasing = (distance >= speedAverage + offset);
        float newWidth;

        // Prevent increase in case of very low distance
        if(distance < Math.max(0.5f, maxWidth*0.15f)) {
            isIncreasing = false;
        }

        if(distance < speedThreshold){
            // increment ratio and decrement rate is lowered
            inDecRatio = 0.1f;
            outIncRatio = 0.15f;
        }
        if (isIncreasing) {
            float dIncrement = Math.max(2f, (distance) / (speedAverage)) * outIncRatio;
            newWidth = currentWidth - (dIncrement * maxWidth);
        } else {
            float dIncrement = Math.max(2f, distance / (maxWidth)) * inDecRatio;
            newWidth = currentWidth + (dIncrement * maxIncrement);
        }
        // Blend with the current width first, then clamp
        currentWidth = currentPoint.width = Geometry.clamp(0.3f*newWidth + 0.7f*currentWidth, this.minWidth, this.widthCap);
        this.prevSpeed = measuredDistance;
        this.lastPoint = currentPoint;
    }

    public void updateWidth (Point currentPoint, float distance){
        // FP and BP have their own rules; every other style, including BS, the field's initial
        // style, uses updateDefaultPen.
        if(this.penMode == LineStyle.FP){
            updateFrontPen(currentPoint, distance);
        } else if(this.penMode == LineStyle.BP){
            updateBackPen(currentPoint, distance);
        } else {
            updateDefaultPen(currentPoint, distance);
        }
    }

    public void reset () {
        // Clears running state for a new stroke; maxWidth, the thresholds and penMode stay as
        // configured.
        prevSpeed = 0;
        currentWidth = -1;
        sampleCount = 0;
        totalDistance = 0;
        offset = 0;
        lastPoint = null;
        hasLastPoint = false;
    }

}
