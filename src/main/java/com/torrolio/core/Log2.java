/*
 * Static logging helpers that send data.toString() at INFO level, either to the logger named Core
 * or to one named by the tag; isEnabled always returns true.
 */
package com.torrolio.core;

import java.util.logging.Logger;

public class Log2 {

    public static boolean isEnabled() {
        return true;
    }

    public static void log(Object data) {
        if(isEnabled()) {
            Logger log = Logger.getLogger("Core");
            log.info(data.toString());
        }
    }

    public static void logTo(String tag, Object data) {
        if(isEnabled()) {
            Logger log = Logger.getLogger(tag);
            log.info(data.toString());
        }
    }
}
