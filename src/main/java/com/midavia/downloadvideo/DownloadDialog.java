/*
 * Saves a video to the public Downloads folder on a background task, and keeps a progress dialog
 * up until it ends. The dialog is shown on the main thread before the copy starts. The copy itself
 * runs off the main thread. On return to the main thread the dialog is dismissed and a toast shows
 * the path or a failure. The target file is fixed before the task starts, so the copy, the cleanup
 * and the toast all use one path.
 */
package com.midavia.downloadvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a video into the public Downloads folder as name + ".mp4", with a progress dialog
 * while it runs, then tells the user by toast where the file went or that it failed.
 */
public class DownloadDialog {

    /**
     * Returns at once; url becomes the task's only parameter, read back as params[0], and the
     * outcome is reported only by toast.
     */
    public void downloadFB(String url, String name, final Activity activity) {
        final File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), name + ".mp4");
        new AsyncTask<String, Void, Boolean>() {
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(activity);
                dialog.setMessage("Downloading... please wait.");
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Creates Downloads if it is absent; the result is not checked, so if the folder
                // can't be made, opening the output throws and the task returns false.
                file.getParentFile().mkdirs();
                try (InputStream in = new URL(params[0]).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until read signals end of stream, so memory use
                    // doesn't grow with the video's size.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (Exception e) {
                    // Any failure, such as an HTTP error status making openStream throw, removes
                    // the partial file so no truncated video stays under that name.
                    file.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // Dismisses only while the dialog is still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(activity, done ? "Saved to " + file.getPath() : "Download failed",
                        Toast.LENGTH_SHORT).show();
            }
        }.execute(url);
    }
}
