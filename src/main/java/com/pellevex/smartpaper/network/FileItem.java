/*
 * Plain data holder for a named path that defaults to a file that is neither recent nor a
 * favourite.
 */
package com.pellevex.smartpaper.network;

public class FileItem {
    public String name;
    public String path;
    public boolean isRecent = false;
    public boolean isFav = false;
    public boolean isFile = true;
}
