/*
 * Streams each entry of the archive into the destination directory, creating folders as needed and
 * refusing entries whose path leaves that directory. A separator is added to the end of the
 * destination before entry names are appended to it.
 */
package download;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a directory. An error is logged and thrown on to the caller.
 */
public class ZipExtractor {
	private static final String LOG_TAG = ZipExtractor.class.getSimpleName();

	String rootFolder;


	public void extract(String zipFilePath, String destinationPath) throws IOException {
		// Last path segment of the destination, taken before a separator is appended:
		// "/data/books/abc" gives "abc".
		rootFolder = destinationPath.substring(destinationPath.lastIndexOf('/') + 1);

		final int BUFFER = 8192;

		BufferedOutputStream dest = null;
		try {
			if (!destinationPath.endsWith(File.separator)) {
				destinationPath = destinationPath + File.separator;
			}

			File fileOutDir = new File(destinationPath);
			// make output dir if necessary
			if (!fileOutDir.isDirectory()) {
				fileOutDir.mkdirs();
			}

			ZipEntry entry;

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipFilePath), BUFFER));
			DebugLog.log(LOG_TAG, "ZipInputStream >>>>>>>>" + zis, false);
			try {
				while ((entry = zis.getNextEntry()) != null) {
					String path = destinationPath + entry.getName();


					DebugLog.log(LOG_TAG, "Path+getName>>>>>>=" + path, false);
					File f = new File(path);

					// entries resolving outside the destination stop the extraction
					if (f.getCanonicalPath().startsWith(new File(destinationPath).getCanonicalPath() + File.separator)) {
						if (entry.isDirectory()) {
							if (!f.isDirectory()) {
								f.mkdirs();
							}
						} else {
							File parentFile = f.getParentFile();
							// Parents are made here too, since an archive may hold a file without
							// a separate entry for its folder.
							if (parentFile != null && !parentFile.isDirectory()) {
								parentFile.mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(f);
							dest = new BufferedOutputStream(fos, BUFFER);

							try {
								int count;
								byte data[] = new byte[BUFFER];
								// read returns -1 at the end of the current entry, not of the
								// whole archive.
								while ((count = zis.read(data, 0, BUFFER)) != -1) {
									dest.write(data, 0, count);
								}
								zis.closeEntry();
							} finally {
								// The nested finally closes the stream even if flush throws.
								try {
									dest.flush();
								} finally {
									dest.close();
								}
							}
						}
					} else {
						System.out.println("Acme Couldn't extract");
						break;
					}
				}
			} finally {
				zis.close();

			}
		} catch (Exception ex) {
			DebugLog.log(LOG_TAG, "Unzip exception" + ex, false);
			// Precise rethrow keeps this within throws IOException, because the try body only
			// throws IOException or unchecked exceptions.
			throw ex;
		}
	}
}
