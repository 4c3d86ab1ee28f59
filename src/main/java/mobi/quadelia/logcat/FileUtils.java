package mobi.quadelia.logcat;

import java.io.File;

/**
 * File helpers for the log pack.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it. Returns true when nothing is left.
	 */
	public static boolean deleteFolder(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			return true;
		}
		deleteRecursively(file);
		return !file.exists();
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteRecursively(children[i]);
			}
		}
		file.delete();
	}
}
