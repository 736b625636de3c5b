/*
 * Extracts every entry of a zip archive below folderPath, keeping each entry's relative path.
 * Directory entries become directories, and each file is copied in 4 KB chunks over any file
 * already there. The archive is closed in finally, even when an entry throws.
 */
package com.pridero.p11;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

//解压更新包
class ZipUtils {
	public static void upZipFileAndPath(File zipFile, String folderPath) throws ZipException, IOException {
		File folder = new File(folderPath);
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Entry names are joined to the folder as given, so "a/b.txt" lands at
				// folderPath/a/b.txt.
				File desFile = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// Needed because an archive may list a file before its directory entry, or without
				// one.
				desFile.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(desFile);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
			}
		} finally {
			zf.close();
		}
	}
}
