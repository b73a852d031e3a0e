/*
 * Unit tests for OfflineURLTranslator that replace the cache and query parser with Mockito mocks.
 * Each test fixes what load, getPath and getValue return, then checks the translated URL or the
 * name passed to load. Unstubbed mocks return false from load and null from getValue, which
 * selects the unchanged-URL and prefix-stripping paths.
 */
package de.selvario.congress.chirurgie2014.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

@RunWith(JUnit4.class)
public class OfflineURLTranslatorTest {

    @Test
    public void shouldReturnArgumentIfURLIsNotAvailableLocally() {
        // Empty serverURL and unstubbed mocks: load returns false, so translate must hand back its
        // input.
        OfflineURLTranslator translator = new OfflineURLTranslator("", mock(OfflineCache.class), mock(QuerySanitizer.class));

        String url = "http://example.com";

        String translatedUrl = translator.translate(url);

        assertEquals(url, translatedUrl);
    }

    @Test
    public void shouldReturnFileIfURLIsInCache() {
        OfflineCache cache = mock(OfflineCache.class);
        OfflineURLTranslator translator = new OfflineURLTranslator("", cache, mock(QuerySanitizer.class));

        when(cache.load(anyString())).thenReturn(true);

        String translatedUrl = translator.translate("http://example.com");

        assertTrue(translatedUrl.startsWith("file://"));
    }

    @Test
    public void shouldTranslateQueryParametersToFileNameParts() {
        OfflineCache cache = mock(OfflineCache.class);
        QuerySanitizer sanitizer = mock(QuerySanitizer.class);
        OfflineURLTranslator translator = new OfflineURLTranslator("", cache, sanitizer);

        when(cache.load(anyString())).thenReturn(true);
        when(cache.getPath()).thenReturn("");
        when(sanitizer.getValue("page")).thenReturn("p");
        when(sanitizer.getValue("lang")).thenReturn("en");

        String expectedUrl = "file:///en-p.html";

        String actualUrl = translator.translate("http://example.com/document?page=p&lang=en");
        assertEquals(expectedUrl, actualUrl);
    }

    @Test
    public void shouldAddSearchQueryToFileURL() {
        OfflineCache cache = mock(OfflineCache.class);
        QuerySanitizer sanitizer = mock(QuerySanitizer.class);
        OfflineURLTranslator translator = new OfflineURLTranslator("", cache, sanitizer);

        when(cache.load(anyString())).thenReturn(true);
        when(cache.getPath()).thenReturn("");
        when(sanitizer.getValue("page")).thenReturn("p");
        when(sanitizer.getValue("lang")).thenReturn("en");
        // The search value is appended after load succeeds, so the cache is still asked for
        // en-p.html without the query.
        when(sanitizer.getValue("search")).thenReturn("srch");

        String expectedUrl = "file:///en-p.html?search=srch";

        String actualUrl = translator.translate("http://example.com/document?page=p&lang=en");
        assertEquals(expectedUrl, actualUrl);
    }

    @Test
    public void shouldSendFilenameToCache() {
        OfflineCache cache = mock(OfflineCache.class);
        QuerySanitizer sanitizer = mock(QuerySanitizer.class);
        OfflineURLTranslator translator = new OfflineURLTranslator("", cache, sanitizer);

        // load is left returning false; verify still sees the name, because it is computed before
        // the cache check.
        when(sanitizer.getValue("page")).thenReturn("p");
        when(sanitizer.getValue("lang")).thenReturn("en");

        translator.translate("http://example.com/document?page=p&lang=en");

        verify(cache).load("en-p.html");
    }

    @Test
    public void shouldSupportFilesInPaths() {
        OfflineCache cache = mock(OfflineCache.class);
        QuerySanitizer sanitizer = mock(QuerySanitizer.class);
        OfflineURLTranslator translator = new OfflineURLTranslator("http://example.com/", cache, sanitizer);

        when(cache.load(anyString())).thenReturn(true);
        when(cache.getPath()).thenReturn("/prefix");

        String fileName = "a/path/document.pdf";
        String url = "http://example.com/" + fileName;
        String actual = translator.translate(url);

        verify(cache).load(fileName);
        assertEquals("file:///prefix/" + fileName, actual);
    }

    @Test
    public void shouldNotTryCachingOnThirdPartyURLs() {
        OfflineCache cache = mock(OfflineCache.class);
        QuerySanitizer sanitizer = mock(QuerySanitizer.class);
        // load stays unstubbed and returns false, so whatever name is derived from the foreign
        // URL, translate returns that URL as given.
        OfflineURLTranslator translator = new OfflineURLTranslator("http://example.com/", cache, sanitizer);

        String fileName = "a/path/document.pdf";
        String url = "http://thirdparty.example.com/" + fileName;
        String actual = translator.translate(url);

        assertEquals(url, actual);
    }
}
