package com.belnovio;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Same flow as DriveDownloader, but for any URL and a caller-given directory, with no directory
 * checks.
 */
public class UrlDownloader {

    /** constructor */
    public UrlDownloader(String urlPath, File filePath, String fileName, UrlDownloadListener listener) {

        // filePath must be non-null. The parameter order must match the indexes download() reads.
        new UrlDownloadTask(listener).execute(
                    urlPath, filePath.getAbsolutePath(), fileName);
    }

    // urlPath からファイルを取得するサブクラス
    class UrlDownloadTask extends AsyncTask<String, Void, Void> {

        private File outputFile;
        private boolean success;

        // コンストラクタ
        public UrlDownloadTask(UrlDownloadListener listener) {
            this.listener = listener;
            success = false;
        }

        protected Void download(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();

                conn.connect();

                //Instantiate the buffered input stream
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = null;
                File tempFile;
                try {

                //Temporary file to receive the data
                tempFile = new File(params[1], "file.download");
                // The temporary name is fixed, so the final name appears only after a complete
                // copy.
                tempFile.createNewFile();

                //Instantiate a file output stream to the temporary file
                output = new FileOutputStream(tempFile);

                //Create a data buffer, size equal to 1024
                byte[] data = new byte[1024];

                //Variable used to store how many bytes were read
                int count;

                //Loop that ends when the whole file has been read
                while ((count = input.read(data)) != -1) {
                    //write bytes received from the internet onto the file
                    output.write(data, 0, count);
                }

                //Flush the output stream
                output.flush();
                } finally {
                    if (output != null) {
                        output.close();
                    }
                    input.close();
                }

                // With a null file name, the file keeps the temporary name "file.download" and
                // that file is reported.
                if(null != params[2]) {
                    outputFile = new File(params[1], params[2]);
                    tempFile.renameTo(outputFile);
                } else {
                    outputFile = tempFile;
                }

                // Reached only if nothing above threw. On any exception success stays false and
                // outputFile may be null.
                success = true;

            } catch (Exception e) {
                //Some exceptions catched here
            }
            return null;
        }

        private UrlDownloadListener listener = null;

        protected void notifyResult(Void aVoid) {

            if(listener != null) {
                // Runs on the UI thread via onPostExecute.
                listener.onTaskCompleted(success, outputFile);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyResult(aVoid);
        }
    }

    // イベントハンドラ
    public interface UrlDownloadListener {
        void onTaskCompleted(boolean success, File file);
    }
}
