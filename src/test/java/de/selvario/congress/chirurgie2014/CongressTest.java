package de.selvario.congress.chirurgie2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CongressTest {
    private ActivityController<Congress> controller;
    private Congress congress;
    private String files;
    /**
     * The base URL the app's links are expected to use; nothing listens on it here, so only the
     * URLs are compared.
     */
    private final String server = "http://127.0.0.1:18080/";

    @Before
    public void startAsTheLauncherDoes() {
        // This is set before setup(), so the activity starts with external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Congress.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        congress = controller.get();
        // The directory string ends in a separator, so file names are appended directly, as in
        // files + "de-home.html".
        files = congress.getResourceDirectory(true);
    }

    @Test
    public void startShowsTheTabsAndTheBundledHomePage() throws Exception {
        TabHost tabs = congress.getTabHost();
        for (String tag : new String[] {"home", "myschedule", "maps", "qrcode", "about", "settings"}) {
            assertTrue(tag, shadowOf(tabs).getSpecByTag(tag) != null);
        }
        assertEquals(View.VISIBLE, congress.findViewById(R.id.splashview).getVisibility());
        AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
        // This is the first-run dialog; ServerJobsTest shows that its Ja button turns push on.
        assertEquals("Ja", firstRun.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Nein", firstRun.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        WebView home = congress.findViewById(R.id.webview1);
        assertEquals("file://" + files + "de-home.html", home.getUrl());
        byte[] asset = congress.getAssets().open("files/de-home.html").readAllBytes();
        // The bundled asset is copied unchanged into the writable directory, which is where the
        // home view loads it from.
        assertEquals(new String(asset), new String(Files.readAllBytes(new File(files + "de-home.html").toPath())));

        shadowOf(home).getWebViewClient().onPageFinished(home, home.getUrl());
        assertEquals(View.GONE, congress.findViewById(R.id.splashview).getVisibility());
    }

    private WebView webView(int id) {
        return congress.findViewById(id);
    }

    private boolean click(int id, String url) {
        // Returns what shouldOverrideUrlLoading returns: true means the app took the link itself.
        WebViewClient client = shadowOf(webView(id)).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView(id), url);
    }

    @Test
    public void linksAreTranslatedOrHandedOn() {
        // page=maps&lang=de on the server becomes the local de-maps.html, while the program page
        // loads from the server.
        assertTrue(click(R.id.webview2, server + "index.php?page=maps&lang=de"));
        assertEquals("file://" + files + "de-maps.html", webView(R.id.webview2).getUrl());
        click(R.id.webview2, server + "index.php?page=program&lang=de");
        assertEquals(server + "index.php?page=program&lang=de", webView(R.id.webview2).getUrl());

        // The bare server URL opens each tab's own start page: maps for webview3 and myschedule
        // for webview2.
        click(R.id.webview3, server);
        assertEquals("file://" + files + "de-maps.html", webView(R.id.webview3).getUrl());
        click(R.id.webview2, server);
        assertEquals("file://" + files + "de-myschedule.html", webView(R.id.webview2).getUrl());

        // Links to other hosts, over http or https, go to the browser as ACTION_VIEW with the link
        // unchanged.
        for (String link : new String[] {"http://example.org/seite", "https://example.org/seite"}) {
            assertTrue(click(R.id.webview1, link));
            Intent browser = shadowOf(congress).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
        }

        // A file link to programm-alt.html under the resource directory is loaded from the server
        // under the same name.
        click(R.id.webview1, "file://" + files + "programm-alt.html");
        assertEquals(server + "programm-alt.html", webView(R.id.webview1).getUrl());
    }

    @Test
    public void webStorageIsKeptAndHandedToThePages() {
        String script = "javascript:initWebData('myschedule', 'Vortrag\\u00201', 1400000000)";
        click(R.id.webview2, "app://data.store/myschedule/Vortrag%201/1400000000");
        assertEquals("Vortrag 1", congress.getSharedPreferences("", Context.MODE_PRIVATE).getString("webstorage_myschedule", null));
        assertEquals(script, webView(R.id.webview1).getUrl());
        assertEquals(script, webView(R.id.webview3).getUrl());

        // Loading a page first makes the next URL check prove that data.read itself loaded the
        // script into the asking view.
        webView(R.id.webview2).loadUrl("file://" + files + "de-myschedule.html");
        click(R.id.webview2, "app://data.read/myschedule");
        assertEquals(script, webView(R.id.webview2).getUrl());
    }

    @Test
    public void remindersAreSetShownAndRemoved() {
        String title = "Vortrag Ä";
        // The title is sent Base64 encoded as UTF-8 without line breaks; the Ä checks that it is
        // decoded as UTF-8 again.
        String encoded = android.util.Base64.encodeToString(title.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        click(R.id.webview2, "app://alarm.set/42/1700000000/" + encoded);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) congress.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1700000000000L, alarm.triggerAtTime);
        assertEquals(title, congress.getSharedPreferences("", Context.MODE_PRIVATE).getString("42", null));

        alarms.fireAlarm(alarm);
        // This runs the broadcast to CongressAlarmReceiver, which shows the title and removes it
        // from preferences.
        shadowOf(congress.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) congress.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(title, shadowOf(shadowOf(notifications).getNotification(Congress.NOTIFICATION_ALARM_ID)).getContentText());
        assertNull(congress.getSharedPreferences("", Context.MODE_PRIVATE).getString("42", null));

        click(R.id.webview2, "app://alarm.set/43/1700000000/" + encoded);
        click(R.id.webview2, "app://alarm.remove/43");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(congress.getSharedPreferences("", Context.MODE_PRIVATE).getString("43", null));
    }

    @Test
    public void qrCodesOpenTheQuestionPage() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registers a scanner that answers the SCAN action, so that IntentIntegrator finds one and
        // starts it.
        shadowOf(congress.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(congress.getPackageManager()).addIntentFilterForActivity(scanner, scan);

        click(R.id.webview1, "app://qr.scan");
        assertEquals(Congress.QRCODE_TAB, congress.getTabHost().getCurrentTab());
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(congress).getNextStartedActivity().getAction());
        congress.findViewById(R.id.qrcode_scan).performClick();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(congress).getNextStartedActivity().getAction());

        congress.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://kongress/paperchase-question-42/"));
        assertEquals(server + "index.php?page=question&id=42&lang=de", webView(R.id.webview1).getUrl());
        assertEquals(0, congress.getTabHost().getCurrentTab());
        congress.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ein anderer Code"));
        assertEquals(server + "index.php?page=notfound&lang=de", webView(R.id.webview1).getUrl());
    }

    @Test
    public void backMovesTheAppAwayAndLoadErrorsGoToTheStartPage() {
        // Back is consumed and moves the task to the back instead of closing the activity.
        assertTrue(congress.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(congress).isTaskMovedToBack());

        ShadowAlertDialog.reset();
        WebView about = webView(R.id.webview4);
        about.loadUrl(server + "index.php?page=sponsoren&lang=de");
        // A load error swaps the view to its offline page, de-about.html here, and tells the user
        // once; a second error shows no dialog.
        shadowOf(about).getWebViewClient().onReceivedError(about, -2, "offline", server);
        assertEquals("file://" + files + "de-about.html", about.getUrl());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(congress.getString(R.string.error_connecting), shadowOf(alert).getMessage());
        ShadowAlertDialog.reset();
        shadowOf(about).getWebViewClient().onReceivedError(about, -2, "offline", server);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSettingsTabTurnsPushOn() {
        Intent settings = shadowOf(shadowOf(congress.getTabHost()).getSpecByTag("settings")).getContentAsIntent();
        // The settings tab hosts Preferences through an intent, so the activity is built from that
        // intent.
        Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        CheckBoxPreference push = (CheckBoxPreference) preferences.findPreference("checkbox_push_preference");
        assertFalse(push.isChecked());
        push.setChecked(true);

        // Congress reads the checkbox on resume. Turning it on starts GCMIntentService with a
        // registration id, which the GCMRegistrar stub makes.
        controller.pause().resume();
        Intent registration = shadowOf(congress.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        assertTrue(registration.hasExtra("registration_id"));
    }
}
