/*
 * Backs OfflineAsset with Android's AssetManager.
 */
package de.selvario.congress.chirurgie2014.cache;

import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OfflineAssetManager implements OfflineAsset {
    private final AssetManager assetManager;

    public OfflineAssetManager(AssetManager assets) {
        assetManager = assets;
    }

    @Override
    public boolean exists(String file) {
        try {
            // Existence is probed by opening the asset and closing it at once; any IOException,
            // whether for a missing file or not, means absent.
            assetManager.open(file).close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public InputStream open(String pathWithFilename) {
        try {
            return assetManager.open(pathWithFilename);
        } catch (IOException e) {
            // Wrapped as unchecked, so callers of open see no checked exception;
            // SDCardOfflineCache catches it during its copy.
            throw new RuntimeException(e);
        }
    }
}
