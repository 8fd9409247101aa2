/*
 * File helpers for the storage code: name validation, buffered copy and move, deletion, suffix
 * filters for drawings and exports, building and sorting FileEntry lists, media scanning, and
 * choosing where drawings live. Copy, move and delete report failure by printing the exception and
 * returning false instead of throwing. listDrawings builds its entries with drawingFileFilter and
 * orders them through sortFileEntries.
 */
package com.pellevex.smartpaper.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils
{
    /**
     * Matches any single one of [ ] ? : " * | / \ < >, so one such character anywhere in a name is
     * enough.
     */
    public static final Pattern ILLEGAL_NAME_PATTERN = Pattern.compile("[\\[\\]\\?:\\\"\\*|/\\\\<>]");

    public static boolean isValidFileName(String name)
    {
        // find searches the whole string, so "a/b" is invalid, while an empty name contains none
        // of the characters and counts as valid.
        return !ILLEGAL_NAME_PATTERN.matcher(name).find();
    }

    /**
     * Moves by copying and then deleting the source. Returns true only when the copy finished and
     * src.delete succeeded; if the delete fails, dest holds a full copy, src remains and false is
     * returned. When src equals dest, false is returned and neither file is touched.
     */
    public static boolean moveFile(File src, File dest)
    {
        boolean res = false;

        if(!src.equals(dest))
        {
            InputStream in = null;
            OutputStream out = null;

            try
            {
                in = new FileInputStream(src);
                // FileOutputStream truncates an existing dest, so its old contents are lost even
                // if the copy then fails.
                out = new FileOutputStream(dest);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;

                // read returns -1 at end of stream, and each pass writes only the len bytes
                // actually read, so the last partial buffer is not padded.
                while ((len = in.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }

                in.close();
                out.flush();
                out.close();

                return src.delete();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Streams already closed above are closed again here without harm; when an
                // exception cut the copy short, this is what releases them.
                try { if (in != null) in.close(); } catch (Exception e) { }
                try { if (out != null) out.close(); } catch (Exception e) { }
            }
        }

        return res;
    }

    /**
     * Runs the same copy loop as moveFile but keeps the source; true means every byte was written
     * and both streams closed.
     */
    public static boolean copyFile(File src, File dest)
    {
        boolean res = false;

        if(!src.equals(dest))
        {
            InputStream in = null;
            OutputStream out = null;

            try
            {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }

                in.close();
                out.flush();
                out.close();

                return true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try { if (in != null) in.close(); } catch (Exception e) { }
                try { if (out != null) out.close(); } catch (Exception e) { }
            }
        }

        return res;
    }

    /**
     * Returns File.delete's result, and false as well when delete throws, e.g. a
     * SecurityException.
     */
    public static boolean deleteFile(File src)
    {
        boolean res = false;

        try
        {
            return src.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Accepts names ending .dex, .de or .dem, ignoring case; the single | gives the same result as
     * || but tests every suffix.
     */
    public static final FilenameFilter drawingFilenameFilter = new FilenameFilter()
    {
        public boolean accept(File dir, String name)
        {
            return  name.toLowerCase().endsWith(".dex") |
                    name.toLowerCase().endsWith(".de") |
                    name.toLowerCase().endsWith(".dem");
        }
    };

    /**
     * Accepts .dew, .de, .dem and .den; this set, not drawingFilenameFilter's, decides what
     * listDrawings returns.
     */
    public static final FileFilter drawingFileFilter = new FileFilter()
    {
        public boolean accept(File file)
        {
            String name = file.getName();

            return  name.toLowerCase().endsWith(".dew") |
                    name.toLowerCase().endsWith(".de")  |
                    name.toLowerCase().endsWith(".dem") |
                    name.toLowerCase().endsWith(".den");
        }
    };

    /**
     * Same suffixes as drawingFilenameFilter plus any directory, for browsing folders.
     */
    public static final FileFilter drawingOrDirectoryFilter = new FileFilter()
    {
        public boolean accept(File file)
        {
            return  file.getName().toLowerCase().endsWith(".dex") |
                    file.getName().toLowerCase().endsWith(".de") |
                    file.getName().toLowerCase().endsWith(".dem") |
                    file.isDirectory();
        }
    };

    /**
     * Adds .xml files and _thumb.png thumbnails to the drawing suffixes, so the thumbnails
     * FileEntry points at are picked up along with the drawings.
     */
    public static final FileFilter exportFileFilter = new FileFilter()
    {
        public boolean accept(File file)
        {
            return  file.getName().toLowerCase().endsWith(".dex") |
                    file.getName().toLowerCase().endsWith(".xml") |
                    file.getName().toLowerCase().endsWith(".de") |
                    file.getName().toLowerCase().endsWith(".dem") |
                    file.getName().toLowerCase().endsWith("_thumb.png") |
                    file.isDirectory();
        }
    };

    public static String getExtension(File file)
    {
        String res = "";

        String str = file.getName();

        try
        {
            // Takes the text after the last dot: "map.v2.de" gives "de" and "a." gives "". With no
            // dot, lastIndexOf is -1, so the whole name is returned.
            res = str.substring(str.lastIndexOf(".") + 1);
        }
        catch(Exception e) { }

        return res;
    }

    /**
     * listFiles returns null when dir is missing or not a directory, which yields an empty list.
     */
    public static List<FileEntry> listDrawings(File dir, boolean sortByName)
    {
        File[] files = dir.listFiles(drawingFileFilter);

        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

        if (files != null)
        {
            for (File file : files)
            {
                entries.add(new FileEntry(file));
            }
        }

        sortFileEntries(entries, sortByName);

        return entries;
    }

    public static void sortFileEntries(ArrayList<FileEntry> entries, boolean sortByName)
    {
        if(sortByName)
        {
            // Name order is ascending and ignores case.
            Collections.sort(entries, new Comparator() {

                public int compare(Object object1, Object object2)
                {
                    return compareByName((FileEntry)object1, (FileEntry)object2);
                }

                public int compareByName(FileEntry object1, FileEntry object2)
                {
                    // The nested ternary reduces compareTo to -1, 0 or 1.
                    return object1.name.toLowerCase().compareTo(object2.name.toLowerCase()) < 0 ? -1: object1.name.toLowerCase().compareTo(object2.name.toLowerCase()) > 0 ? 1: 0;
                }
            });
        }
        else
        {
            // Modification order puts the newest file first; equal timestamps compare as 0 and
            // keep their relative order because Collections.sort is stable.
            Collections.sort(entries, new Comparator() {

                public int compare(Object object1, Object object2)
                {
                    return compareByModified((FileEntry)object1, (FileEntry)object2);
                }

                public int compareByModified(FileEntry object1, FileEntry object2)
                {
                    return object1.file.lastModified() > object2.file.lastModified() ? -1: object1.file.lastModified() < object2.file.lastModified() ? 1: 0;
                }
            });
        }
    }

    /**
     * Passes null MIME types, so the scanner goes by each file's extension, and no completion
     * callback; scanFile returns before the scan finishes.
     */
    public static void scanMedia(Context context, String... filePathList)
    {
        ArrayList<String> relativeFilePathList = new ArrayList<String>();

        for(String filePath : filePathList)
        {
            relativeFilePathList.add(filePath);
        }

        MediaScannerConnection.scanFile(context, relativeFilePathList.toArray(new String[relativeFilePathList.size()]),
                null,
                null);
    }

    /**
     * Null or "General" maps to the base folder: "Pellevex" under external storage, or
     * getFilesDir internally. Other names become subfolders. The internal one comes from getDir,
     * which creates it; the external one is not created here.
     */
    public static File getDrawingDirectory(String dirName, Context context, boolean external)
    {
        File dir = null;

        if(external)
        {
            File extDir =  new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pellevex");

            if(dirName == null || dirName.equals("General"))
            {
                dir = extDir;
            }
            else
            {
                dir = new File(extDir.getAbsolutePath() + File.separator + dirName);
            }
        }
        else
        {
            dir = context.getFilesDir();

            if(dirName == null || dirName.equals("General"))
            {
                dir = context.getFilesDir();
            }
            else
            {
                // getDir places the folder in the app's private data directory, beside the
                // getFilesDir folder rather than inside it.
                dir = context.getDir(dirName, android.content.Context.MODE_PRIVATE);
            }
        }

        return dir;
    }
}
