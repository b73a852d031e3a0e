/*
 * Lets a developer look at the started app without a device. Nothing is asserted, so it passes
 * whenever the activity starts and the picture is written.
 */
package de.selvario.congress.chirurgie2014;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: Robolectric plays the phone. With external storage mounted, it starts
 * Congress as the launcher does, lets each WebView report its page as loaded, writes a screenshot
 * of the window to target/congress.png and prints the URL of each tab's WebView.
 * Run: mvn -q test -Dtest=StartCongress
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCongress {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Congress congress = Robolectric.buildActivity(Congress.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Tags and view ids are paired by index, so both arrays must stay in the same order.
        String[] tabs = {"home", "myschedule", "maps", "about"};
        int[] webViews = {R.id.webview1, R.id.webview2, R.id.webview3, R.id.webview4};
        for (int i = 0; i < webViews.length; i++) {
            WebView webView = congress.findViewById(webViews[i]);
            // Robolectric loads no pages, so the finish callback is called by hand; for the home
            // view this hides the splash, as CongressTest shows.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
            System.out.println(tabs[i] + ": " + webView.getUrl());
        }
        shadowOf(congress.getMainLooper()).idle();
        View window = congress.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and the NATIVE graphics mode is what
        // makes draw() paint real pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // FileOutputStream makes no folders, so target/ must exist, as it does after a Maven
        // build.
        try (FileOutputStream out = new FileOutputStream("target/congress.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
