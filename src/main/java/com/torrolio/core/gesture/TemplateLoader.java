/*
 * Reads every regular .json file in a folder with TemplateReader and groups the resulting
 * templates by name.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.json.TemplateReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class TemplateLoader {
	static final FileFilter jsonFilter = new FileFilter() {

		public boolean accept(File pathName) {
			boolean retval = false;
			if (pathName.isFile()) {
				if (pathName.getName().endsWith(".json")) {
					retval = true;
				}
			}
			return retval;
		}
	};

	/**
	 * Returns an empty map when the folder cannot be listed. Files that fail to open, or that
	 * parse to null, are skipped without stopping the load.
	 */
	static HashMap<String, ArrayList<Template>> loadTemplates(File theFolder) {
		HashMap<String, ArrayList<Template>> retval = new HashMap<String, ArrayList<Template>>();

		File[] templateFiles = listJsonFiles(theFolder);

		if (templateFiles != null) {
			for (File templateFile : templateFiles) {
				FileReader fis = openReader(templateFile);
				if (fis != null) {
					Template t = TemplateReader.read(fis);
					if (t != null) {
						String name = t.getName();
						if (retval.containsKey(name)) {
							retval.get(name).add(t);
						} else {
							ArrayList<Template> templates = new ArrayList<Template>();
							templates.add(t);
							retval.put(name, templates);
						}

					}
					// Each reader is closed after its single read, whether or not a template was
					// produced.
					closeReader(fis);
				}

			}
		}

		return retval;
	}

	/**
	 * listFiles returns null when the path is not a directory or an I/O error occurs, and a
	 * SecurityException also leaves null.
	 */
	private static File[] listJsonFiles(File templateFolder) {
		File[] files = null;
		try {
			files = templateFolder.listFiles(jsonFilter);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * Returns null after printing the stack trace, so the caller can skip the file.
	 */
	private static FileReader openReader(File fn) {
		FileReader fis = null;
		try {
			fis = new FileReader(fn);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return fis;
	}

	private static void closeReader(FileReader fis) {
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
