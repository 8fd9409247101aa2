/*
 * Line styles a stroke can be drawn with; parse turns a constant's exact name into that constant.
 */
package com.torrolio.core.graphics;

public enum LineStyle {
    SOLID,

    INK,

    SM,

    CP,

    BS,
    WS,

    BP,
    FP,

    DASHED, ;


    /**
     * Matching is case-sensitive on name(). Anything unmatched, including null, falls through to
     * SOLID, so "dashed" gives SOLID.
     */
    public static LineStyle parse(String value) {
        if(INK.name().equals(value)) {
            return INK;
        }
        else if(SM.name().equals(value)) {
            return SM;
        }
        else if(CP.name().equals(value)) {
            return CP;
        }
        else if(DASHED.name().equals(value)) {
            return DASHED;
        }
        else if(BS.name().equals(value)) {
            return BS;
        }
        else if(WS.name().equals(value)) {
            return WS;
        }
        else if(BP.name().equals(value)) {
            return BP;
        }
        else if(FP.name().equals(value)) {
            return FP;
        }
        return SOLID;
    }
}
