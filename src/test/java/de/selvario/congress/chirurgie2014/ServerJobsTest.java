/*
 * Runs the app against a local server on port 18080 for the jobs that need it: PDF downloads, the
 * web-data check, and push registration with message delivery. Background threads report through
 * the activity's handler, so the tests poll with waitFor, which also runs the main looper's queued
 * messages. Services the app starts are handed to GCMIntentService by hand.
 */
package de.selvario.congress.chirurgie2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.CongressServer;

/** The jobs that talk to the congress website and the push server: the stand-in server plays both. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final String server = "http://127.0.0.1:18080/";
    /**
     * These are the files the server serves; downloads are compared as text with them.
     */
    private final File site = new File("stubs/server/site");
    private CongressServer congressServer;
    private ActivityController<Congress> controller;
    private Congress congress;
    private String files;

    @Before
    public void startServerAndApp() throws Exception {
        // The server is started before the activity, because starting the activity already checks
        // the server for web data, which the web-data test waits for.
        congressServer = new CongressServer(18080, site);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Congress.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        congress = controller.get();
        files = congress.getResourceDirectory(true);
    }

    @After
    public void stopServer() {
        congressServer.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s in all), running the main looper after each
     * sleep so handler messages from the threads are delivered. It fails the test if the condition
     * never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean isDone = done.getAsBoolean();
        for (int i = 0; i < 200 && !isDone; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            isDone = done.getAsBoolean();
        }
        assertTrue(isDone);
    }

    private Intent nextActivity() throws InterruptedException {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(congress).getNextStartedActivity()) != null);
        return started[0];
    }

    private boolean click(String url) {
        WebView home = congress.findViewById(R.id.webview1);
        return shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, url);
    }

    @Test
    public void pdfsAreDownloadedOnceThenOpened() throws Exception {
        File pdf = new File(files + "pdf/programm.pdf");
        // cancelled: the thread is interrupted, and it stops leaving no file
        Thread.currentThread().interrupt();
        new DownloaderThread(congress, server + "pdf/programm.pdf").run();
        Thread.interrupted();
        assertFalse(pdf.exists());
        assertFalse(new File(congress.getResourceTempDirectory() + "programm.pdf").exists());

        // The PDF is not there yet, so the click downloads it and then opens it in a PDF viewer;
        // the copy must equal the server's file.
        assertTrue(click("file://" + files + "pdf/programm.pdf"));
        Intent viewer = nextActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(pdf), viewer.getData());
        assertEquals(new String(Files.readAllBytes(new File(site, "pdf/programm.pdf").toPath())), new String(Files.readAllBytes(pdf.toPath())));

        // Once downloaded, the server link opens the local file at once, with no wait.
        assertTrue(click(server + "pdf/programm.pdf"));
        assertEquals(Uri.fromFile(pdf), shadowOf(congress).getNextStartedActivity().getData());

        // A PDF the server lacks is opened through the google_docs_url prefix instead, and neither
        // the file nor a temp copy stays behind.
        click(server + "pdf/fehlt.pdf");
        Intent web = nextActivity();
        assertEquals(congress.getString(R.string.google_docs_url) + server + "pdf/fehlt.pdf", web.getDataString());
        assertFalse(new File(files + "pdf/fehlt.pdf").exists());
        assertFalse(new File(congress.getResourceTempDirectory() + "fehlt.pdf").exists());
    }

    @Test
    public void webDataReplacesTheOfflinePagesOnce() throws Exception {
        WebView home = congress.findViewById(R.id.webview1);
        // Start-up already fetched the archive and reloaded the home view, so its page must now be
        // the server's copy.
        waitFor(() -> shadowOf(home).getReloadInvocations() > 0);
        assertEquals(new String(Files.readAllBytes(new File(site, "de-home.html").toPath())),
                new String(Files.readAllBytes(new File(files + "de-home.html").toPath())));

        // run() is called on this thread: the stamp saved at start-up gets a 304, which shows as a
        // toast once the looper runs.
        new CheckResourcesThread(congress).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(congress.getString(R.string.download_resources_uptodate), ShadowToast.getTextOfLatestToast());

        // With no server the connection fails, which shows the error toast.
        congressServer.stop();
        new CheckResourcesThread(congress).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(congress.getString(R.string.download_resources_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Robolectric only records started services, so the intent is run through the service here.
     */
    private void handToTheService(Intent intent) {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void pushRegistersUnregistersAndShowsMessages() throws Exception {
        // Ja on the first-run dialog turns push on, which makes the GCMRegistrar stub start the
        // service with a new id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        handToTheService(shadowOf(congress.getApplication()).getNextStartedService());
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(congress));
        String query = congressServer.pushRequests.get(0);
        assertTrue(query, query.contains("task=register_android"));
        assertTrue(query, query.contains("registrationId=" + GCMRegistrar.getRegistrationId(congress)));

        // Turning the setting off and resuming makes Congress unregister.
        PreferenceManager.getDefaultSharedPreferences(congress).edit().putBoolean("checkbox_push_preference", false).commit();
        controller.pause().resume();
        handToTheService(shadowOf(congress.getApplication()).getNextStartedService());
        waitFor(() -> !GCMRegistrar.isRegisteredOnServer(congress));
        assertTrue(congressServer.pushRequests.get(1).contains("task=unregister_android"));

        ShadowAlertDialog.reset();
        handToTheService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Saalwechsel"));
        // While the activity is resumed, it shows a pushed message in a dialog.
        waitFor(() -> "Saalwechsel".equals(dialogMessage()));

        controller.pause();
        ShadowAlertDialog.reset();
        handToTheService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Kaffeepause"));
        NotificationManager notifications = (NotificationManager) congress.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(Congress.NOTIFICATION_PUSH_ID) != null
                && "Kaffeepause".equals(String.valueOf(shadowOf(shadowOf(notifications).getNotification(Congress.NOTIFICATION_PUSH_ID)).getContentText())));
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, only the notification appears; the message is kept and shown as a dialog
        // on the next resume.
        assertNull(dialogMessage());
        controller.resume();
        assertEquals("Kaffeepause", dialogMessage());
    }
}
