package de.selvario.congress.chirurgie2014.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDCardOfflineCache implements OfflineCache {
    private final String sdcardDirectory;
    private final String pathPrefix;
    private final OfflineAsset assets;

    public SDCardOfflineCache(String cacheDirectory, OfflineAsset assets) {
        // Uses an empty prefix, so files sit directly under the cache directory.
        this(cacheDirectory, "", assets);
    }

    public SDCardOfflineCache(String cacheDirectory, String pathPrefix, OfflineAsset assets) {
        this.sdcardDirectory = cacheDirectory;
        this.pathPrefix = pathPrefix;
        this.assets = assets;
    }

    @Override
    public boolean load(String file) {
        String fileInAssets = pathPrefix + "/" + file;
        // e.g. directory cache, prefix www and name en-p.html give cache/www/en-p.html.
        String filePathInSDCard = sdcardDirectory + "/" + pathPrefix + "/" + file;

        File fileInSdCard = new File(filePathInSDCard);
        if (fileInSdCard.exists()) {
            return true;
        }
        if (assets.exists(fileInAssets)) {
            // Passes the prefixed asset path, so the copy lands at
            // sdcardDirectory/pathPrefix/file, the same path checked above.
            return copyFile(fileInAssets);
        }
        return false;
    }

    private boolean copyFile(String file) {
        int size;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(file);
            String newFileName = sdcardDirectory + "/" + file;
            // Parent directories must exist before FileOutputStream can create the file.
            createIntermediatePaths(newFileName);
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            out.flush();
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            close(in);
            close(out);
            // A partial copy would count as present in load() from then on.
            new File(sdcardDirectory + "/" + file).delete();
            return false;
        }
    }

    /**
     * Close errors are ignored so cleanup in copyFile always continues to the delete.
     */
    private void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    private void createIntermediatePaths(String newFileName) {
        File f = new File(newFileName);
        File parent = f.getParentFile();
        // The thrown exception is caught in copyFile, so load returns false.
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IllegalStateException("Couldn't create dir: " + parent);
            }
        }
    }

    @Override
    public String getPath() {
        // e.g. cache and www give cache/www; with an empty prefix the result ends in a slash.
        return sdcardDirectory + "/" + pathPrefix;
    }
}
