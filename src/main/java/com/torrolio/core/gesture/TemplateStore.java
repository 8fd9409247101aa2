/*
 * Writes and deletes template files at ./../gestures/<recognizer name>/<name>_<index>.json,
 * relative to the working directory.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.json.TemplateWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class TemplateStore {
	
	/**
	 * Returns true only when the index is non-negative, the writer opened, and TemplateWriter
	 * reported success; a negative index writes nothing and returns false.
	 */
	static boolean saveTemplate(String recognizerName, Template ref) {
		boolean retval = true;
		boolean saved = false;
		String fullName = ref.getName();
		int index = ref.getIndex();
		if (index >= 0) {

			FileWriter fos = openWriter(recognizerName, fullName, index);
			if (fos != null) {
				if(!TemplateWriter.writeTemplate(fos, ref)){
					retval = false;
				}
				closeWriter(fos);
			} else {
				retval = false;
			}
			saved = retval;
		}
		return saved;
	}

	/**
	 * Builds the same path as openWriter and returns File.delete's result, which is false when
	 * nothing was there to delete.
	 */
	static boolean deleteTemplate(String recognizerName, Template templateRef) {
		String fileFolder = "./../gestures/" + recognizerName;
		String fileName = templateRef.getName() + "_"
				+ Integer.toString(templateRef.getIndex()) + ".json";
		File theFile = new File(fileFolder + "/" + fileName);
		return theFile.delete();
	}

	private static FileWriter openWriter(String recognizerName,
			String fullName, int index) {
		FileWriter fos = null;

		String fileFolder = "./../gestures/" + recognizerName;
		String fileName = fullName + "_" + Integer.toString(index) + ".json";

		File theFolder = new File(fileFolder);
		try {
			// Creates missing parent folders so the first save under a recognizer name succeeds.
			if (!theFolder.exists()) {
				theFolder.mkdirs();
			}
			fos = new FileWriter(fileFolder + "/" + fileName);

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}

		return fos;
	}

	private static void closeWriter(FileWriter fos) {
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
