/*
 * Lists the shape kinds and, at class load, fills byName from each constant's exact name, so
 * byName.get("SDIAMOND") returns SDIAMOND while an unknown or lowercase name returns null.
 */
package com.torrolio.core.recognizer;

import java.util.HashMap;

public enum ShapeType {

    NONE,

    LINE,
    LINEARROW,
    ARROW,

    TRIANGLE,
    SQUARE,
    ROUND,
    ZIGZAG,
    POLYGON,

    BOX,
    SMARTBOX,
    SDIAMOND,
    SRECT,
    SMARTTRIANGLE,
    SMARTROUND,
    SEQUENCE,
    EVENT,
    DOCUMENT,
    SMARTGROUP,
    CONNECTOR,
    BOUNDARY_BOX,
    FPARALLELOGRAM,
    BPARALLELOGRAM,
    SWIMLANE,
    SMARTTEXT,
    HSWIMLANE,
    SEQUENCEFRAME,
    BOUNDARYGROUP;

    public static HashMap<String, ShapeType> byName;

    static {
        ShapeType.byName = new HashMap<String, ShapeType>(ShapeType.values().length);

        for (final ShapeType sh : values()) {
            ShapeType.byName.put(sh.name(), sh);
        }
    }
}
