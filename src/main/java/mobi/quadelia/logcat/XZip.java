package mobi.quadelia.logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a folder tree.
 */
public class XZip {

	/**
	 * Writes srcPath (a file, or a folder with its subfolders) into the zip file zipPath. Entry
	 * names start with the source's own name.
	 */
	public static void ZipFolder(String srcPath, String zipPath) throws Exception {
		File src = new File(srcPath);
		if (!src.exists()) {
			throw new java.io.FileNotFoundException(srcPath);
		}
		File zipFile = new File(zipPath);
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addEntry(out, src, src.getName(), zipFile.getAbsoluteFile());
		} finally {
			out.close();
		}
	}

	private static void addEntry(ZipOutputStream out, File file, String name, File zipFile)
			throws Exception {
		if (file.getAbsoluteFile().equals(zipFile)) {
			return;
		}
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					addEntry(out, children[i], name + "/" + children[i].getName(), zipFile);
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
