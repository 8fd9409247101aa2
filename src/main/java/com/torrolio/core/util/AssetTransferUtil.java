/*
 * Copies a fixed list of PNG icons from an icon set laid out as category/density folders into the
 * density folders of an Android resource tree, logging each file it newly creates. main makes one
 * transfer call per category, and transfer tries every icon named in that call against all five
 * density folders. Each copy attempt stands alone: an IOException for one file is printed and the
 * loops go on with the next density or icon, so a missing source file never stops the run.
 */
package com.torrolio.core.util;

import com.torrolio.core.Log2;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AssetTransferUtil {

	/**
	 * Density folder names, used both under each source category and directly under the
	 * destination, so every icon costs five copy attempts.
	 */
	static String[] drawableSet = { "drawable-mdpi", "drawable-hdpi",
			"drawable-xhdpi", "drawable-xxhdpi", "drawable-xxxhdpi" };
    /**
     * Root of the icon set; the category name and a slash are appended to it, so it must end with
     * a slash.
     */
    static String source ="/Volumes/DISK IMAGE/material-design-icons/";

    /**
     * Resource root; the density name is appended directly, so this too must end with a slash.
     */
    static String destination = "/Volumes/DISK IMAGE/android/whiteboard/app/src/main/res/";
	/**
	 * Categories are independent; for example the av call names four icons and so makes 4 × 5 = 20
	 * copy attempts.
	 */
	public static void main(String[] argv) {
		transfer("navigation", new String[] { "ic_more_vert_white_24dp",
				"ic_menu_white_24dp", "ic_check_white_24dp",
				"ic_close_white_24dp", "ic_chevron_right_white_24dp",
				"ic_arrow_back_white_24dp" });
		transfer("editor",
				new String[] { "ic_format_color_text_white_24dp",
						"ic_format_color_fill_white_24dp",
						"ic_border_color_white_24dp",
						"ic_insert_photo_white_24dp",
						"ic_insert_photo_white_48dp",
						"ic_format_paint_white_24dp" });
		transfer("content",
				new String[] { "ic_gesture_white_24dp",
						"ic_save_white_18dp", "ic_send_white_18dp",
						"ic_add_circle_white_18dp", "ic_undo_white_24dp",
						"ic_redo_white_24dp", "ic_create_white_24dp",
						"ic_content_cut_white_24dp", "ic_add_white_24dp",
						"ic_clear_white_24dp" });
		transfer("action",
				new String[] { "ic_account_circle_white_18dp",
						"ic_account_circle_white_48dp",
						"ic_account_box_white_48dp",
						"ic_change_history_white_24dp",
						"ic_delete_white_24dp", "ic_build_white_24dp",
						"ic_visibility_white_24dp",
						"ic_exit_to_app_white_24dp",
						"ic_perm_identity_white_48dp",
						"ic_help_white_18dp" });
		transfer("communication",
				new String[] { "ic_message_white_24dp",
						"ic_email_white_24dp",
						"ic_phonelink_erase_white_24dp",
						"ic_call_white_24dp", "ic_call_end_white_24dp",
						"ic_import_contacts_white_24dp" });
		transfer("av", new String[] { "ic_mic_off_white_24dp",
				"ic_mic_white_24dp", "ic_volume_off_white_24dp",
				"ic_library_books_white_24dp" });
		transfer("social", new String[] { "ic_person_add_white_24dp",
				"ic_person_white_24dp", "ic_group_white_24dp",
				"ic_share_white_24dp" });
		transfer("image", new String[] { "ic_palette_white_24dp",
				"ic_crop_free_white_24dp", "ic_photo_camera_white_24dp" });
		transfer("file",
				new String[] { "ic_folder_white_24dp",
						"ic_folder_shared_white_24dp",
						"ic_cloud_white_24dp",
						"ic_cloud_off_white_24dp" });
	}

	// Copies each icon of the category, in every density, into the resource folder.
	private static void transfer(String category, String[] names) {

		// Icons form the outer loop, so all densities of one icon are handled before the next icon
		// starts.
		for (String icon : names) {
			for (String density : drawableSet) {
				// For category av, density drawable-hdpi and icon ic_mic_white_24dp this resolves
				// to source + "av/drawable-hdpi/ic_mic_white_24dp.png".
				Path p1 = FileSystems.getDefault().getPath(
						source + category + "/" + density, icon + ".png");
				// The destination drops the category, so icons from different categories share one
				// density folder, and a name listed twice is simply overwritten.
				Path p2 = FileSystems.getDefault().getPath(
						destination + density, icon + ".png");
				try {
					// An existing destination is overwritten silently; only files that do not
					// exist yet are logged.
					if (p2.toFile().exists()) {
						Files.copy(p1, p2, StandardCopyOption.REPLACE_EXISTING);

					} else {
						Log2.logTo("AssetTransfer",
								"transfering file " + p2.toFile().getAbsolutePath());
						// Creates the density folder on first use so the copy below has a parent
						// directory to write into.
						p2.toFile().getParentFile().mkdirs();
						// The empty placeholder is made only when the source exists, so a missing
						// icon leaves no empty file behind.
						if (Files.exists(p1)) {
							p2.toFile().createNewFile();
						}
						// REPLACE_EXISTING is needed because the placeholder above already exists;
						// without it the copy would throw FileAlreadyExistsException.
						Files.copy(p1, p2, StandardCopyOption.REPLACE_EXISTING);

					}

				} catch (IOException e) {

					// Failures, such as a missing source file, are only printed; the loops
					// continue.
					e.printStackTrace();
				}
			}
		}
	}
}
