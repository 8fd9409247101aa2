/*
 * Public-field bundle of export options: output file, share target, framing by centre, scale and
 * size, compression, footer and the file extension used.
 */
package com.pellevex.smartpaper.storage;

import java.io.File;

public class ExportSettings
{
    /**
     * The default target is EMAIL; NONE is one of the listed targets.
     */
    public enum ShareTarget { EMAIL, GALLERY, NETWORK, DROPBOX, BOX, GDRIVE, NONE };

    public File file;
    public String subject;
    public String title;
    public ShareTarget shareTarget = ShareTarget.EMAIL;
    public boolean includeImages = false;
    public String footerText = "powered by PelleVex";
    public int centerX = 0;
    public float scale = 1.0f;
    public int centerY = 0;
    public int width = 0;
    public int height = 0;
    public boolean compressed = false;
    public String fileExtension = ".de";
}
