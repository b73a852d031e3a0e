/*
 * Read-only view of bundled files: check that a path exists, or open it as a stream.
 */
package de.selvario.congress.chirurgie2014.cache;

import java.io.InputStream;

public interface OfflineAsset {
    boolean exists(String file);
    InputStream open(String pathWithFilename);
}
