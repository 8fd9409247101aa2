/*
 * Copies a short fixed list of icons, in all five densities, from the same icon set into a
 * library's resource tree. It follows the same per-icon, per-density path building and overwrite
 * rules as the other transfer utility. The difference is in the new-file branch: the empty
 * destination file is always created, and if the copy into it then fails, that file is deleted and
 * the error is passed to the outer handler, which prints it and moves on.
 */
package com.torrolio.core.util;

import com.torrolio.core.Log2;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PellevexTransferUtil {

	static String[] drawableSet = { "drawable-mdpi", "drawable-hdpi",
			"drawable-xhdpi", "drawable-xxhdpi", "drawable-xxxhdpi" };
	static String source ="/Volumes/DISK IMAGE/material-design-icons/";
	static String destination = "/Users/devuser/workspace/pellevex-library/drawexpresslibrary/src/main/res/";
	public static void main(String[] argv) {
		transfer("navigation", new String[] { "ic_more_vert_white_24dp",
				"ic_close_white_24dp"});
		
		transfer("content",
				new String[] { "ic_add_white_24dp"} );
		
		transfer("file",
				new String[] { "ic_cloud_download_white_24dp", "ic_create_new_folder_white_24dp", "ic_file_download_white_24dp"} );
	}

	// Copies each icon of the category, in every density, into the resource folder.
	private static void transfer(String category, String[] names) {

		for (String icon : names) {
			for (String density : drawableSet) {
				Path p1 = FileSystems.getDefault().getPath(
						source + category + "/" + density, icon + ".png");
				Path p2 = FileSystems.getDefault().getPath(
						destination + density, icon + ".png");
				try {
					if (p2.toFile().exists()) {
						Files.copy(p1, p2, StandardCopyOption.REPLACE_EXISTING);

					} else {
						Log2.logTo("AssetTransfer",
								"transfering file " + p2.toFile().getAbsolutePath());
						p2.toFile().getParentFile().mkdirs();
						// Created even when the source is missing, which is why the cleanup below
						// is needed.
						p2.toFile().createNewFile();
						try {
							Files.copy(p1, p2, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException copyError) {
							// Removes the empty file made just above so a failed copy leaves no
							// zero-length icon in the resource folder.
							Files.deleteIfExists(p2);
							// Rethrown so the outer catch still prints the failure after the
							// cleanup.
							throw copyError;
						}

					}

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}
}
