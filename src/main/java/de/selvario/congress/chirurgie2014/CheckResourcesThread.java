/*
 * Checks, on its own thread, whether the server has newer web data and unpacks the archive over
 * the writable resource directory. The request is conditional on the Last-Modified stamp saved in
 * preferences. A 304 ends with an up-to-date message and any other non-200 status with an error
 * message. A 200 streams the archive to a temp file via DownloaderThread.copy and then unpacks it,
 * and the stamp is saved only after both steps succeed. Every outcome reaches the activity as an
 * empty message on its messageHandler.
 */
package de.selvario.congress.chirurgie2014;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asks the server for newer web data and unpacks it over the offline pages, where it wins over
 * the bundled assets.
 */
public class CheckResourcesThread extends Thread {
    private final Congress activity;

    public CheckResourcesThread(Congress activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Handler handler = activity.messageHandler;
        SharedPreferences preferences = activity.getSharedPreferences("", Context.MODE_PRIVATE);
        String archiveName = activity.getString(R.string.webdata_url);
        File archive = new File(activity.getResourceTempDirectory() + archiveName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.server_url) + archiveName).openConnection();
            // The stamp is 0 until a first download succeeds, so the first check always gets the
            // whole archive.
            connection.setIfModifiedSince(preferences.getLong("webdata_last_modified", 0));
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                handler.sendEmptyMessage(Congress.MESSAGE_RES_UPTODATE);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + archiveName);
            }
            handler.sendEmptyMessage(Congress.MESSAGE_RES_DOWNLOAD_STARTED);
            Congress.showNotification(activity, Congress.NOTIFICATION_DOWNLOAD_ID, activity.getString(R.string.download_resources_started));
            InputStream in = connection.getInputStream();
            try {
                // Both steps return false on an interrupt, and then no message is sent and the
                // stamp stays old.
                if (DownloaderThread.copy(in, archive, null) && unpack(archive, activity.getResourceDirectory(true))) {
                    preferences.edit().putLong("webdata_last_modified", connection.getLastModified()).commit();
                    handler.sendEmptyMessage(Congress.MESSAGE_RES_DOWNLOAD_COMPLETE);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(Congress.MESSAGE_RES_ENCOUNTERED_ERROR);
        } finally {
            // This runs on every path, including the 304 return, so no archive or notification is
            // left behind.
            archive.delete();
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Congress.NOTIFICATION_DOWNLOAD_ID);
        }
    }

    /**
     * copy stops at the end of the current entry and does not close the zip, so one stream serves
     * every entry. copy also makes any missing parent folders.
     */
    private boolean unpack(File archive, String directory) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (!DownloaderThread.copy(zip, file, null)) {
                    return false;
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }
}
