/*
 * Lets a tool panel reread the document and update its own controls.
 */
package com.pellevex.smartpaper.activity.tool;

public interface Refreshable {
    void refresh();
}
