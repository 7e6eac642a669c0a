/*
 * Stand-in for the maker's utility library (no registry serves it): only what the Symbol Browser calls.
 */
package com.crt.utils.general;

import java.io.File;

public class Utils {

	/**
	 * Looks for the file in the folders of the PATH, in their order.
	 *
	 * @param fileName   the file's name
	 * @param executable when true, only a file that can be executed counts
	 * @return the first such file, or null
	 */
	public static File findInDirs(String fileName, boolean executable) {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		for (String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, fileName);
			if (file.isFile() && (!executable || file.canExecute())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * @return ".exe" on Windows, "" elsewhere
	 */
	public static String getExeExtension() {
		return System.getProperty("os.name").startsWith("Windows") ? ".exe" : "";
	}
}
