package com.belnovio;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts extraction on an AsyncTask as soon as it is constructed; the callback runs on the main
 * thread afterwards, and only if extraction succeeded.
 */
public class ZipExtractor {

	public interface ExtractCallback {

		void onTaskCompleted();

	}

	public ZipExtractor(String zipPath, String destPath, ExtractCallback callback) {
		ExtractTask task = new ExtractTask(callback);
		task.execute(new String[] {zipPath, destPath});
	}

	class ExtractTask extends AsyncTask {

		private ExtractCallback callback = null;
		private String zipPath = null;
		private String destPath = null;

		public ExtractTask(ExtractCallback cb) {
			callback = cb;
		}

		/**
		 * Extracts the zip file into the destination folder, then deletes the zip file. Returns
		 * whether it succeeded.
		 */
		protected Boolean extractZip(String... params) {
			// Any error ends extraction, keeping the entries written so far and the zip file, and
			// returns false so the callback does not run.
			try {
				zipPath = params[0];
				destPath = params[1];

				if (!destPath.endsWith(File.separator))
					destPath = destPath + File.separator;

				File file = new File(destPath);

				if (!file.isDirectory())
					file.mkdirs();

				FileInputStream inStream = new FileInputStream(zipPath);
				ZipInputStream zipStream = new ZipInputStream(inStream);
				ZipEntry entry;
				try {
				while ((entry = zipStream.getNextEntry()) != null) {

					File target = new File(destPath + entry.getName());
					// Entries whose canonical path falls outside destPath, such as names with
					// "../", are skipped.
					if (!isInside(file, target))
						continue;

					if (entry.isDirectory()) {
						File folder = target;
						if (!folder.isDirectory())
							folder.mkdirs();
					} else {

						target.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(target);
						try {
							int temp;
							while ((temp = zipStream.read()) != -1)
								out.write(temp);

							zipStream.closeEntry();
						} finally {
							out.close();
						}
					}
				}
				} finally {
					zipStream.close();
				}

				File userffzip;
				// Reached only when every entry was read without error.
				userffzip = new File(zipPath);   // delete the extracted zip file
				userffzip.delete();
				return true;

			} catch (Exception e) {
			}
			return false;

		}

		/**
		 * Compares canonical paths so ".." and links are resolved, and the base folder itself
		 * counts as inside. The separator is added so "/data/out2" is not taken as inside
		 * "/data/out".
		 */
		private boolean isInside(File base, File target) throws IOException {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}

		protected void onExtracted(Boolean result) {
			if (callback != null && result)
				callback.onTaskCompleted();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return extractZip((String [])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onExtracted((Boolean)result);
		}

	}

}
