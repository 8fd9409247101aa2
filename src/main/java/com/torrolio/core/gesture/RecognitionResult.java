/*
 * Pairs two templates with a scale and lazily builds a copy of the reference, or of the override
 * when one is set, moved and resized onto the other template. getStrokes and getSnapPoints both
 * read that one cached copy, so setOverride only takes effect if it is called before either of
 * them.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Circle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Shape;
import com.torrolio.core.graphics.Size;

import java.util.ArrayList;

public class RecognitionResult {

  private float scale;
  private Template template;
  private Template reference;
  private Template override;
  private Template aligned;

  /**
   * The result argument is kept in the template field and the template argument in reference;
   * getName and getTemplateNum report the reference.
   */
  RecognitionResult(final Template result, final Template template, final float scale) {
    this.scale = 0.0f;
    this.template = null;
    this.reference = null;
    this.override = null;
    this.aligned = null;

    this.template = result;
    this.reference = template;
    this.scale = scale;
  }

  public String getName() {
    return this.reference.getName();
  }

  public int getTemplateNum() {
    return this.reference.getIndex();
  }

  public float getScale() {
    return scale;
  }

  public ArrayList<Shape> getStrokes() {
    return this.getAligned().getStrokes();
  }

  public ArrayList<Point> getSnapPoints() {
    return this.getAligned().getPoints();
  }

  Template getReference() {
    return this.reference;
  }

  void setOverride(Template template) {
    this.override = template;
  }

  void setScale(final float scale) {
    this.scale = scale;
  }

  /**
   * Built once and cached; later changes to override are not reflected.
   */
  private Template getAligned() {
    if (this.aligned == null) {
      Template reference = this.reference;

      if (this.override != null) {
        reference = this.override;
      }

      this.aligned = new Template(reference);

      this.alignTo(this.aligned);
    }
    return this.aligned;
  }

  /**
   * Each stroke point and snap point of the given template is moved in place into the frame of
   * this.template.
   */
  private void alignTo(Template template) {
    float scaleX = 0.0f;
    float scaleY = 0.0f;
    Point templateCentroid = Shape.shapesCentroid(this.template.getStrokes());
    Point referenceCentroid = Shape.shapesCentroid(template.getStrokes());
    Size templateBounds = Shape.boundsOf(this.template.getStrokes());
    Size referenceBounds = Shape.boundsOf(template.getStrokes());
    Shape first;
    if (template.getStrokeCount() == 1) {
      first = (Shape) template.getStrokes().get(0);
      if (first instanceof Circle) {
        // a single circle is aligned by its own center and radii
        referenceCentroid = ((Circle)first).getCenter();
        referenceBounds = new Size(((Circle) first).getRadiusX() * 2.0f, ((Circle) first).getRadiusY() * 2.0f);
      }
    }

    // Factors are bound ratios: template bounds of 200 by 100 over reference bounds of 100 by 100
    // give scaleX 2 and scaleY 1. A zero reference width or height sets that factor to 0,
    // collapsing every point onto the template centroid on that axis.
    scaleX = templateBounds.getWidth() / referenceBounds.getWidth();
    scaleY = templateBounds.getHeight() / referenceBounds.getHeight();

    if (referenceBounds.getWidth() == 0.0f) {
      scaleX = 0.0f;
    }

    if (referenceBounds.getHeight() == 0.0f) {
      scaleY = 0.0f;
    }

    for (final Shape stroke : template.getStrokes()) {
      for (final Point point : stroke.getPoints()) {
        this.alignPoint(point, referenceCentroid, scaleX, scaleY, templateCentroid);
      }
      stroke.updateBounds2();
      // Circle strokes are then set to the template centroid, with radii of half the template
      // bounds.
      if (stroke instanceof Circle) {
        float radiusX = templateBounds.getWidth() / 2.0f;
        float radiusY = templateBounds.getHeight() / 2.0f;
        ((Circle)stroke).setCircle(templateCentroid,radiusX, radiusY);
      }
    }

    for (final Point point : template.getPoints()) {
      this.alignPoint(point, referenceCentroid, scaleX, scaleY, templateCentroid);
    }
  }

  /**
   * Maps from the reference frame to the template frame and rounds: x 150, reference centroid 100,
   * scale 2 and template centroid 300 give (150 - 100) * 2 + 300 = 400.
   */
  private void alignPoint(final Point point, final Point centroid1, final float scaleX, final float scaleY, final Point centroid2) {
    final float x = point.getX();
    final float y = point.getY();
    final float alignedX = (x - centroid1.getX()) * scaleX + centroid2.getX();
    final float alignedY = (y - centroid1.getY()) * scaleY + centroid2.getY();
    point.setPoint(Math.round(alignedX), Math.round(alignedY));
  }
}
