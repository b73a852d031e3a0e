/*
 * Tests how SDCardOfflineCache.load decides whether a file is available under a base directory.
 * The tests expect load to return true for a file already on disk. Otherwise, when an OfflineAsset
 * mock reports the file, load copies the opened stream into the directory, under an optional path
 * prefix, and returns true. When the stream fails partway, it returns false and leaves no file.
 * Each test builds its own directory and mocks and deletes what it created in a finally block.
 */
package de.selvario.congress.chirurgie2014.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class SDCardOfflineCacheTest {

    @Test
    public void nonExistantFilesShouldNotBeAvailableInCache() {
        // The shared system temp directory is the base, so this test only holds while no file of
        // that name sits there.
        String tempDir = System.getProperty("java.io.tmpdir");

        // The default prefix "" gives the path tmpdir//non-existant.html. The mocked exists
        // returns false.
        SDCardOfflineCache cache = new SDCardOfflineCache(tempDir, mock(OfflineAsset.class));

        assertFalse(cache.load("non-existant.html"));
    }

    @Test
    public void existingFilesShouldBeAvailableInCache() throws IOException {
        String tempDir = System.getProperty("java.io.tmpdir");
        // The result of createNewFile is ignored because the test only needs the file present,
        // whether or not it was there before.
        File file = new File(tempDir + "/existing.html");
        try {
            file.createNewFile();
            // A null asset source is acceptable because the file is on disk and the assets are
            // never consulted.
            SDCardOfflineCache cache = new SDCardOfflineCache(tempDir, null);
            assertTrue(cache.load("existing.html"));
        } finally {
            // Deleting in finally keeps the shared temp directory clean even when the assertion
            // fails.
            file.delete();
        }
    }

    @Test
    public void unavailableFilesShouldBeFurtherCheckedInAssetList() throws IOException {
        String filename = "file-in-data.txt";
        // Creating a temp file, deleting it and then calling mkdir yields a fresh, uniquely named
        // empty directory.
        File sdcard = File.createTempFile("sdcard", "");
        sdcard.delete();
        sdcard.mkdir();
        // With no prefix given, the copy is expected directly under the base directory.
        File expected = new File(sdcard.getAbsolutePath() + "/" + filename);
        try {
            String sdcardDir = sdcard.getAbsolutePath();
            OfflineAsset assets = mock(OfflineAsset.class);
            InputStream stream = mock(InputStream.class);
            SDCardOfflineCache cache = new SDCardOfflineCache(sdcardDir, assets);
            // anyString matches every asset path, so this test does not pin which path is asked
            // for.
            when(assets.exists(anyString())).thenReturn(true);
            when(assets.open(anyString())).thenReturn(stream);
            // read returns -1 at once, so the copy creates an empty file. The test checks
            // existence only.
            when(stream.read(any(byte[].class))).thenReturn(-1);
            // A fresh directory makes this hold normally; it guards against a leftover file making
            // the later existence check pass vacuously.
            assertFalse("Pre-Condition: File to copy should not already exist", expected.exists());
            assertTrue(cache.load(filename));
            assertTrue(expected.exists());
            // Plain verify means exactly one call, so the asset list must be consulted once.
            verify(assets).exists(anyString());
        } finally {
            expected.delete();
            // File.delete removes a directory only when it is empty, so the copied file is deleted
            // first.
            sdcard.delete();
        }
    }

    @Test
    public void shouldUsePathPrefixOnSourceAndDestination() throws IOException {
        String filename = "file-in-data.txt";
        File sdcard = File.createTempFile("sdcard", "");
        sdcard.delete();
        sdcard.mkdir();
        // The prefix appears in the destination. The asset path is "path/prefix/file-in-data.txt".
        File expected = new File(sdcard.getAbsolutePath() + "/path/prefix/" + filename);
        try {
            String sdcardDir = sdcard.getAbsolutePath();
            OfflineAsset assets = mock(OfflineAsset.class);
            InputStream stream = mock(InputStream.class);
            // The three-argument constructor puts the prefix between the base directory and the
            // asset source.
            SDCardOfflineCache cache = new SDCardOfflineCache(sdcardDir, "path/prefix", assets);
            when(assets.exists(anyString())).thenReturn(true);
            when(assets.open(anyString())).thenReturn(stream);
            when(stream.read(any(byte[].class))).thenReturn(-1);
            assertFalse("Pre-Condition: File to copy should not already exist", expected.exists());
            assertTrue(cache.load(filename));
            assertTrue(expected.exists());
        } finally {
            expected.delete();
            sdcard.delete();
        }
    }

    @Test
    public void aCopyThatFailsPartwayLeavesNoFileBehind() throws IOException {
        String filename = "file-in-data.txt";
        File sdcard = File.createTempFile("sdcard", "");
        sdcard.delete();
        sdcard.mkdir();
        File expected = new File(sdcard.getAbsolutePath() + "/" + filename);
        try {
            OfflineAsset assets = mock(OfflineAsset.class);
            InputStream stream = mock(InputStream.class);
            SDCardOfflineCache cache = new SDCardOfflineCache(sdcard.getAbsolutePath(), assets);
            when(assets.exists(anyString())).thenReturn(true);
            when(assets.open(anyString())).thenReturn(stream);
            // The first read reports 512 bytes and the second throws, so the copy has begun
            // writing before it fails. Load must then return false and remove the partial
            // destination.
            when(stream.read(any(byte[].class))).thenReturn(512).thenThrow(new IOException("read failed"));
            assertFalse(cache.load(filename));
            assertFalse(expected.exists());
        } finally {
            // Deleting here clears any partial file left when an assertion above fails.
            expected.delete();
            sdcard.delete();
        }
    }
}
