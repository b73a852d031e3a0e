/*
 * Registers and unregisters this device's push registration id with the app's push server. It
 * sends a GET whose query string carries the id, a task name, and URL-encoded app and device
 * details. register retries a failed request up to five times with doubling delays, and marks the
 * device as registered on the server through GCMRegistrar only after a 200 reply. unregister makes
 * one attempt and clears that mark only on success. Both share get, which builds the query,
 * attaches it to the configured URL and turns any non-200 status into an IOException.
 */
package de.selvario.congress.chirurgie2014;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Helper class used to register the device with the push server.
 */
public final class ServerUtilities {

    /**
     * Total tries, so register sleeps at most four times between them.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base of the first delay; register adds 0 to 999 ms of random jitter, e.g. 2500 ms, which
     * then doubles to 5000, 10000 and 20000 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Register this account/device pair within the server.
     *
     */
    static boolean register(final Context context, final String regId) {
        Log.d("push", "registering device (regId = " + regId + ")");
        String serverUrl = context.getString(R.string.push_server_url);
        Map<String, String> params = new HashMap<String, String>();
        // Any exception while filling params is swallowed by the catch below, so the request is
        // still sent with whichever keys were added before the failure.
        try {
            params.put("registrationId", regId);
            params.put("task", "register_android");
            params.put("appname", URLEncoder.encode(context.getString(R.string.app_name), "utf-8"));

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("appversion", URLEncoder.encode(info.versionName, "utf-8"));

            params.put("deviceuid", URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "utf-8"));
            params.put("devicename", URLEncoder.encode(Build.DISPLAY, "utf-8"));
            params.put("devicemodel", URLEncoder.encode(Build.MODEL, "utf-8"));
            params.put("deviceversion", URLEncoder.encode(Build.VERSION.RELEASE, "utf-8"));
        } catch (Exception ex) {
            // shouldn't happen
        }

        // Computed once before the loop and doubled after each failed try; the thread blocks for
        // each sleep.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("push", "Attempt #" + i + " to register");
            try {
                get(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                // Retries on any error.
                Log.d("push", "Failed to register on attempt " + i, e);
                // No sleep after the last failure; the loop ends and false is returned.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("push", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - give up.
                    Log.d("push", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag cleared by the caught exception so code higher
                    // up the stack can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        // Reached only when all five tries threw IOException; the server-registered flag is left
        // untouched.
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, final String regId) {
        Log.d("push", "unregistering device (regId = " + regId + ")");
        String serverUrl = context.getString(R.string.push_server_url);
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("registrationId", regId);
            params.put("task", "unregister_android");
            params.put("appname", URLEncoder.encode(context.getString(R.string.app_name), "utf-8"));
        } catch (Exception ex) {
            // shouldn't happen
        }
        // Single try with no retry; on IOException the server-registered flag is not cleared.
        try {
            get(serverUrl, params);
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            // Ignored: the device stays registered in the server.
        }
    }

    /**
     * Issue a GET request to the server.
     *
     * @param endpoint URL where the request will be sent.
     * @param params   request parameters.
     * @throws IOException propagated from GET.
     */
    private static void get(String endpoint, Map<String, String> params)
            throws IOException {
        // Values are appended as given, so callers must encode them; HashMap iteration leaves the
        // parameter order unspecified.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the query string using the parameters
        while (iterator.hasNext()) {
            Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        URL url;
        try {
            // Joins the query with ? when the endpoint has none and with & otherwise, e.g.
            // push.php becomes push.php?task=... while push.php?x=1 becomes push.php?x=1&task=....
            if(endpoint.indexOf('?')==-1) {
               url = new URL(endpoint.concat("?").concat( bodyBuilder.toString()));
            } else {
               url = new URL(endpoint.concat("&").concat( bodyBuilder.toString()));
            }
        } catch (MalformedURLException e) {
            // Unchecked, so the IOException handlers in register and unregister do not catch it
            // and it propagates to their callers.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        Log.d("push", "Sending to " + url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure and
            // triggers a retry in register.
            if (status != 200) {
                throw new IOException("Get failed with error code " + status);
            }
        } finally {
            // Runs on success and on failure, so each attempt releases its connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
