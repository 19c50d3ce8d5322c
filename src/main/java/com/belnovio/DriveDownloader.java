/*
 * Downloads a file by its ID from the Google Drive public download address on a background thread,
 * into a directory chosen by a numeric type, then reports the outcome to a listener. The
 * constructor resolves the directory and creates it when the type allows. It then starts a
 * DriveDownloadTask with the file ID, the directory and the final name as its three string
 * parameters. The task streams the response into a temporary file, renames it, and on the UI
 * thread hands its success flag and output file to the listener. When the type is unknown, or the
 * directory is missing and may not be created, no task starts and the listener is never called.
 */
package com.belnovio;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DriveDownloader {

    /** constructor */
    public DriveDownloader(String fileId, int type, String fileName, DriveDownloadListener listener) {

        // targetPath stays null for any type other than 0 to 3, which makes the constructor return
        // below without downloading.
        String targetPath = null;
        boolean create = true;

        // Type selects the destination: 0 the data directory, 1 the icon directory, 2 the user
        // classify directory, 3 a fixed path that must already exist.
        switch(type) {
            case 0:
                // 用語データダウンロード
                targetPath = KoreanMemoUtils.getDataDirectory(true);
                break;
            case 1:
                // アイコンファイルダウンロード
                create = true;
                targetPath = KoreanMemoUtils.getIconDirectory(true);
                break;
            case 2:
                // 分類箱アイコンダウンロード
                create = true;
                targetPath = KoreanMemoUtils.getUserClassifyDirectory(true);
                break;
            case 3:
                create = false;
                targetPath = "/tmp";
                break;
        }
        // An unknown type returns silently, so the caller's listener receives no callback.
        if(null == targetPath) {
            return;
        }
        
        // ディレクトリチェック
        File parent = new File(targetPath);
        // Types 0 to 2 create the missing directory chain; type 3 returns instead, again without
        // any callback.
        if(!parent.exists()) {
            if(create) {
                parent.mkdirs();
            } else {
                return;
            }
        }

        // The parameter order matters: download reads params[0] as the file ID, params[1] as the
        // directory and params[2] as the final file name.
        new DriveDownloadTask(listener).execute(
                fileId, targetPath, fileName);
    }

    // Google Drive からファイルを取得するサブクラス
    class DriveDownloadTask extends AsyncTask<String, Void, Void> {

        /**
         * Both fields are written on the worker thread in download and read on the UI thread in
         * notifyResult; outputFile stays null if an exception occurs before the rename step.
         */
        private File outputFile;
        private boolean success;

        // コンストラクタ
        public DriveDownloadTask(DriveDownloadListener listener) {
            this.listener = listener;
            success = false;
        }

        /**
         * Copies the response body in 1024-byte chunks into "file.download" inside the target
         * directory, then renames it to the final name. Any exception is caught and leaves success
         * false, and the method always returns null.
         */
        protected Void download(String... params) {

            try {
                URL url = new URL("https://drive.google.com/uc?export=download&id=" + params[0]);
                URLConnection conn = url.openConnection();

                conn.connect();

                //Instantiate the buffered input stream
                InputStream input = new BufferedInputStream(url.openStream());

                //Temporary file to receive the data
                File tempFile = new File(params[1], "file.download");
                // Every download into the same directory uses this one temporary name;
                // createNewFile leaves an existing file in place and FileOutputStream then
                // truncates it.
                tempFile.createNewFile();

                //Instantiate a file output stream to the temporary file
                OutputStream output = new FileOutputStream(tempFile);

                //Create a data buffer, size equal to 1024
                byte[] data = new byte[1024];

                //Variable used to store how many bytes were read
                int count;

                // The nested finally closes output first and still closes input even if closing
                // output throws.
                try {
                //Loop that ends when the whole file has been read
                while ((count = input.read(data)) != -1) {
                    //write bytes received from the internet onto the file
                    output.write(data, 0, count);
                }

                //Flush the output stream
                output.flush();
                } finally {
                    try {
                        output.close();
                    } finally {
                        input.close();
                    }
                }

                // outputFile is set to the final path before renameTo runs, so the listener
                // receives this path whenever the copy finished without an exception.
                outputFile = new File(params[1], params[2]);
                tempFile.renameTo(outputFile);

                success = true;

            } catch (Exception e) {
                //Some exceptions catched here
            }
            return null;
        }

        private DriveDownloadListener listener = null;

        /**
         * Runs on the UI thread through onPostExecute; a null listener skips the callback.
         */
        protected void notifyResult(Void aVoid) {

            if(listener != null) {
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
    public interface DriveDownloadListener {
        /**
         * file is the final path when success is true, or null when the download failed before
         * that path was set.
         */
        void onTaskCompleted(boolean success, File file);
    }
}
