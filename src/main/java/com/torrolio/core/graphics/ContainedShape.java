/*
 * Moves a shape that sits inside other entities only when every GraphicalEntity it is
 * CONTAINED_WITHIN accepts the move. Afterwards each of those containers refreshes its label and
 * note, whether the move was refused or not.
 */
package com.torrolio.core.graphics;

import java.util.List;
import java.util.Set;
import com.torrolio.core.graphics.shape.Shape;

public class ContainedShape extends GraphicalEntity {

    ContainedShape(String title, List<Shape> shapes) {
        super(title, shapes);
    }

    @Override
    public void translateWithConnectors(float dx, float dy) {
        // Check if any containing entity rejects the movement.
        float marginX = Math.signum(dx) * Constants.defaultSize;
        // The probe offset reaches one defaultSize further in the direction of travel on each
        // axis, and adds no margin on an axis with no movement, since signum(0) is 0.
        float marginY = Math.signum(dy) * Constants.defaultSize;
        Point point = new Point(marginX + dx, marginY + dy);
        Set<NamedElement> list = this.getTargets(RelationType.CONTAINED_WITHIN);
        boolean allowed = true;
        for (NamedElement target : list) {
            if (target instanceof GraphicalEntity) {
                GraphicalEntity container = (GraphicalEntity) target;
                if (!container.isEnclosedBy(this, point)) {
                    allowed = false;
                    break;
                }
            }
        }

        // Move the entity.
        if (allowed == true) super.translateWithConnectors(dx, dy);

        // Redraw the text labels.
        for (NamedElement target : list) {
            if (target instanceof GraphicalEntity) {
                GraphicalEntity container = (GraphicalEntity) target;
                container.refreshLabelAndNote();
            }
        }
    }
}
