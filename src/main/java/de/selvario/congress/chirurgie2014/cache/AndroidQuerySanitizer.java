/*
 * Adapts Android's UrlQuerySanitizer to the QuerySanitizer interface by forwarding every call
 * unchanged to the wrapped instance, so the URL translator can run against a plain-Java mock in
 * tests.
 */
package de.selvario.congress.chirurgie2014.cache;

import android.net.UrlQuerySanitizer;

public class AndroidQuerySanitizer implements QuerySanitizer {

    private final UrlQuerySanitizer sanitizer;

    public AndroidQuerySanitizer(UrlQuerySanitizer sanitizer) {
        this.sanitizer = sanitizer;
    }

    @Override
    public void setAllowUnregisteredParamaters(boolean b) {
        sanitizer.setAllowUnregisteredParamaters(b);
    }

    @Override
    public void parseUrl(String url) {
        sanitizer.parseUrl(url);
    }

    @Override
    public String getValue(final String string) {
        return sanitizer.getValue(string);
    }
}
