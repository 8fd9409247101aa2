package com.torrolio.core.graphics;

import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Polyline;

import java.util.ArrayList;

/**
 * An ink stroke drawn at runtime.
 *
 */
public abstract class Shape extends Polyline 
{	
	/**
	 * Cached bounds are kept up to date by subclasses and shifted by translate, not recomputed
	 * from the points.
	 */
	protected float maxX = -Float.MAX_VALUE;
	protected float minX = Float.MAX_VALUE;
	protected float maxY = -Float.MAX_VALUE;
	protected float minY = Float.MAX_VALUE;
    protected LineStyle style = LineStyle.SOLID;
    private StrokeListener cache = null;

    public Shape() 
    {
    }

    /**
     * Points are cloned, but the bounds are copied as they are rather than recomputed.
     */
    public Shape(Shape stroke) 
    {
    	super();
        this.points = Point.clonePoints(stroke.points);
        this.style = stroke.style;
        this.setLineStyle(stroke.getLineStyle());
        this.setStroke(stroke.getStroke());
        this.setStrokeWidth(stroke.getStrokeWidth());
        maxX = stroke.maxX;
        minX = stroke.minX;
        maxY = stroke.maxY;
        minY = stroke.minY;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }

    @Override
    public ArrayList<Point> getPoints() {
        return points;
    }
    
    public void updateBounds2()
    {
    }
       
    public float getMaxX() {
		return maxX;
	}

	public float getMinX() {
		return minX;
	}

	public float getMaxY() {
		return maxY;
	}

	public float getMinY() {
		return minY;
	}

	public float getHeight2()
    {
    	return this.maxY - this.minY;
    }
	
	public float getWidth2()
    {
		return this.maxX - this.minX;
    }

	/**
	 * Larger side of the cached bounding box.
	 */
	public float getSize()
	{
		return this.getHeight2() > this.getWidth2() ? this.getHeight2() : this.getWidth2();
	}
	
	@Override
	public void translate(float tx, float ty)
    {
		super.translate(tx, ty);
    	
    	// Shifts the cached bounds by the same offset as the points, so no full recompute is
    	// needed.
    	maxX += tx;
		minX += tx;
		maxY += ty;
		minY += ty;
		
		invalidateCache();
    }

	protected void invalidateCache() {
    	cache = null;
	}

	public static ArrayList<Shape> copyAll(ArrayList<Shape> shapes)
    {
        ArrayList<Shape> copies = new ArrayList<>();
        for (Shape s : shapes) 
        {
            copies.add(ShapeCopier.copy(s));
        }
        return copies;
    }
   
	/**
	 * An empty list gives 0/0, which is NaN in float arithmetic.
	 */
	public static Point pointsCentroid(ArrayList<Point> points)
	{
		int num = points.size();
		float sumX = 0;
		float sumY = 0;
		for (Point p : points)
		{
			sumX += p.getX();
			sumY += p.getY();
		}
		return new Point(sumX / num, sumY / num); 
	}
	
	/**
	 * Averages 64 points evenly spaced along the ink, so long strokes weigh by length rather than
	 * by how densely they were sampled.
	 */
	public static Point shapesCentroid(ArrayList<Shape> shapes)
	{
		float sumX = 0;
		float sumY = 0;
		int num = 0;
		ArrayList<Point> points = resample(shapes, 64);
		for (Point p : points)
		{
			sumX += p.getX();
			sumY += p.getY();
			num++;
		}
		return new Point(sumX / num, sumY / num); 
	}
	
    /**
     * Returns only width and height of the union of cached bounds, with no origin.
     */
    public static Size boundsOf(ArrayList<Shape> shapes) 
    {
        float minX, minY, maxX, maxY;

        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE;
        
        for (Shape s : shapes) 
        {
            minX = Math.min(minX, s.minX); minY = Math.min(minY, s.minY);
            maxX = Math.max(maxX, s.maxX); maxY = Math.max(maxY, s.maxY);
        }

        return new Size(maxX - minX, maxY - minY);
    }
    
    /**
     * Resample an ink gesture such that it has a fixed number of representative points at even parametric spacing,
     * centered on their centroid.
     * 
     * @param shapes
     * @param desiredNumPoints Number of points to make ink (point cloud) representative of the strokes.
     * @param normalize If true then scale width and height separately by the bounding box of the strokes,
     *                  otherwise scale both by its larger side.
     * @return Returns a point cloud that represents the input data well.
     */
    public static ArrayList<Point> resampleNormalized(ArrayList<Shape> shapes, int desiredNumPoints, boolean normalize) 
    {
        ArrayList<Point> pointCloud = new ArrayList<>();

        // Null shapes or a non-positive count give an empty cloud.
        if (shapes == null || desiredNumPoints <= 0)
        {
            return pointCloud;
        }

        ArrayList<Point> resampled = resample(shapes, desiredNumPoints);

        Point centroid = Shape.pointsCentroid(resampled);
        Size boundingSize = Shape.boundsOf(shapes);
        float boundingBoxWidth = boundingSize.getWidth();
        float boundingBoxHeight = boundingSize.getHeight();
        // Used when not normalizing or when one side is zero. For a 200x100 box, normalize divides
        // x by 200 and y by 100; otherwise both are divided by 200, which keeps the aspect ratio.
        float max = Math.max(boundingBoxWidth, boundingBoxHeight);

        for (Point p : resampled)
        {
            float normalizedX = p.getX() - centroid.getX();
            float normalizedY = p.getY() - centroid.getY();

            // reduce to unit bounding box size (i.e., len(x)=len(y)=1)
            if (normalize && boundingBoxWidth != 0 && boundingBoxHeight != 0)
            {
                normalizedX /= boundingBoxWidth;
                normalizedY /= boundingBoxHeight;
            }
            else
            {
                normalizedX /= max;
                normalizedY /= max;
            }

            // Keeps the stroke index from resample as the point id.
            pointCloud.add(new Point(normalizedX, normalizedY, p.getId()));
        }

        return pointCloud;
    }
    
    /**
     * Resample an ink gesture such that it has a fixed number of representative points at even parametric spacing.
     * 
     * @param shapes
     * @param desiredNumPoints Number of points to make ink (point cloud) representative of the strokes.
     * @return Returns a point cloud that represents the input data well.
     */
    private static ArrayList<Point> resample(ArrayList<Shape> shapes, int desiredNumPoints) 
    {
    	ArrayList<Point> points = new ArrayList<>();
    	
        // Dividing by n - 1 makes n points span the full length including both ends; for example,
        // length 90 with 4 points gives a spacing of 30.
        float increment = Shape.totalLength(shapes) / (desiredNumPoints - 1);
        float distanceSoFar = 0.0f;

        // Copy first point of the first stroke to the point cloud.
        Point start = shapes.get(0).getPoints().get(0);
        // First point gets id 0, the index of the first stroke.
        points.add(new Point(start.getX(), start.getY(), 0));

        for (int strokeIndex = 0; strokeIndex < shapes.size(); ++strokeIndex) 
        {
            Shape shape = shapes.get(strokeIndex);
            // Works on a copy because interpolated points are inserted into it below.
            ArrayList<Point> shapePoints = Point.clonePoints(shape.getPoints(), strokeIndex);
            for (int pointIndex = 1; pointIndex < shapePoints.size(); ++pointIndex) 
            {
            	// stop adding once the desired number of points has been reached
            	if (points.size() == desiredNumPoints)
            	{
            		continue;
            	}
            	
                Point previousPoint = shapePoints.get(pointIndex - 1);
                Point currentPoint = shapePoints.get(pointIndex);

                float distance = Point.distance(previousPoint, currentPoint);

                // distanceSoFar carries over between strokes, but the gap between one stroke's end
                // and the next stroke's start is never counted.
                if ((distanceSoFar + distance) >= increment) 
                {
                    // Interpolate through the line to create new point and add to point cloud.
                    float x = previousPoint.getX();
                    float y = previousPoint.getY();
                    float t = (increment - distanceSoFar) / distance;
                    x = x + (t * (currentPoint.getX() - previousPoint.getX()));
                    y = y + (t * (currentPoint.getY() - previousPoint.getY()));
                    Point p = new Point(x, y, strokeIndex);
                    points.add(p);

                    // Insert the newly created point into the point list (for future comparisons).
                    shapePoints.add(pointIndex, p);

                    // Start over from there.
                    distanceSoFar = 0.0f;
                } 
                else 
                {
                    distanceSoFar += distance;
                }
            }
        }

        // Copy the last point of the last stroke to the point cloud.
        if (points.size() == desiredNumPoints - 1) 
        {
            Shape lastShape = shapes.get(shapes.size() - 1);
            Point end = lastShape.getPoints().get(lastShape.getPoints().size() - 1);
            Point p = new Point(end.getX(), end.getY(), shapes.size() - 1);
            points.add(p);
        }

        return points;
    }
    
    /**
     * Compute the total length of the given strokes.
     */
    private static float totalLength(ArrayList<Shape> shapes) 
    {
        float length = 0.0f;
        for (Shape shape : shapes) 
        {
            ArrayList<Point> points = shape.getPoints();
            for (int i = 1; i < points.size(); ++i) 
            {
                Point currentPoint = points.get(i);
                Point previousPoint = points.get(i - 1);
                length += Point.distance(previousPoint, currentPoint);
            }
        }
        return length;
    }
}
