/*
 * URL query parser contract: parseUrl must run before getValue reads a parameter by name.
 */
package de.selvario.congress.chirurgie2014.cache;

public interface QuerySanitizer {
    void setAllowUnregisteredParamaters(boolean b);

    void parseUrl(String url);

    String getValue(final String string);
}
