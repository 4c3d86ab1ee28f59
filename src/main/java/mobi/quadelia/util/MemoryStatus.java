package mobi.quadelia.util;

import android.os.Environment;

import java.io.File;

/**
 * Free space on the external storage.
 */
public class MemoryStatus {

	/**
	 * Bytes available on external storage, -1 when it is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		File path = Environment.getExternalStorageDirectory();
		return path == null ? -1 : path.getUsableSpace();
	}
}
