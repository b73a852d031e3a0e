/*
 * A local file store: load reports whether a name can be served, and getPath gives the directory
 * it lives in.
 */
package de.selvario.congress.chirurgie2014.cache;

public interface OfflineCache {
    boolean load(String name);

    String getPath();
}
