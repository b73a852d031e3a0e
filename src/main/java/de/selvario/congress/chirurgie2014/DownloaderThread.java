/*
 * Downloads one PDF on its own thread and reports each stage to the activity's messageHandler:
 * connecting with the URL, then download started with the content length and file name, then
 * progress with the byte count so far, then complete or an error text. The body is first copied to
 * a temp file, which is renamed into pdf/ under the writable resource directory only once it is
 * whole. The static copy helper is shared with CheckResourcesThread.
 */
package de.selvario.congress.chirurgie2014;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF from the server into files/pdf/ and tells Congress.MessageHandler how it goes.
 */
public class DownloaderThread extends Thread {
    private final Congress activity;
    private final String downloadUrl;

    public DownloaderThread(Congress activity, String downloadUrl) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void run() {
        Handler handler = activity.messageHandler;
        handler.obtainMessage(Congress.MESSAGE_CONNECTING_STARTED, downloadUrl).sendToTarget();
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        // written beside the PDFs first, so that no partial file is taken as downloaded
        File temp = new File(activity.getResourceTempDirectory() + fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + downloadUrl);
            }
            // getContentLength is -1 when the server sends no length; the value goes as arg1 for
            // the progress bar.
            handler.obtainMessage(Congress.MESSAGE_DOWNLOAD_STARTED, connection.getContentLength(), 0, fileName).sendToTarget();
            InputStream in = connection.getInputStream();
            try {
                if (!copy(in, temp, handler)) {
                    // On a cancel, copy has already deleted the temp file, and no further message
                    // is sent.
                    return;
                }
            } finally {
                in.close();
            }
            File pdf = new File(activity.getResourceDirectory(true) + "pdf/" + fileName);
            pdf.getParentFile().mkdirs();
            // A failed rename goes to the catch below, which deletes the temp file and reports the
            // error.
            if (!temp.renameTo(pdf)) {
                throw new IOException("Couldn't move " + temp + " to " + pdf);
            }
            handler.sendEmptyMessage(Congress.MESSAGE_DOWNLOAD_COMPLETE);
        } catch (Exception e) {
            temp.delete();
            handler.obtainMessage(Congress.MESSAGE_ENCOUNTERED_ERROR, e.toString()).sendToTarget();
        }
    }

    /**
     * Copies the stream into the file, telling the handler, where there is one, how many bytes
     * it has. Returns false, and leaves no file, when the thread is interrupted.
     */
    static boolean copy(InputStream in, File file, Handler progress) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int total = 0;
            int size;
            while ((size = in.read(buffer)) != -1) {
                // The flag is checked after each read, so a cancel during a blocking read takes
                // effect only once that read returns.
                if (Thread.currentThread().isInterrupted()) {
                    out.close();
                    file.delete();
                    return false;
                }
                out.write(buffer, 0, size);
                total += size;
                if (progress != null) {
                    progress.obtainMessage(Congress.MESSAGE_UPDATE_PROGRESS_BAR, total, 0).sendToTarget();
                }
            }
        } finally {
            out.close();
        }
        return true;
    }
}
