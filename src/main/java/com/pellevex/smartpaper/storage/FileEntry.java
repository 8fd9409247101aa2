/*
 * Snapshot of one drawing file for listings; name, extension and modification time are read once
 * in the constructor and never refreshed.
 */
package com.pellevex.smartpaper.storage;

import java.io.File;
import java.util.Date;

public class FileEntry
{
    public File file;
    public String name;
    public Date modified;
    public String thumbnailPath;
    public String extension;

    public FileEntry(File file)
    {
        this.file = file;
        this.name = file.getName();
        this.modified = new Date();
        this.modified.setTime(file.lastModified());
        this.extension = FileUtils.getExtension(file);
        // E.g. /d/a.de gives /d/a.de_thumb.png, a name exportFileFilter accepts.
        this.thumbnailPath = file.getAbsolutePath() + "_thumb.png";
    }
}
