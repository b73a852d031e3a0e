package de.selvario.congress.chirurgie2014.cache;

public class OfflineURLTranslator {
    private final String serverURL;
    private final OfflineCache cache;
    private final QuerySanitizer sanitizer;

    public OfflineURLTranslator(String serverURL, OfflineCache cache, QuerySanitizer sanitizer) {
        this.serverURL = serverURL;
        this.cache = cache;
        this.sanitizer = sanitizer;
    }

    public String translate(String url) {
        String offlineFile = getOfflineName(url);
        if (cache.load(offlineFile)) {
            // Reads the parse done in getOfflineName; the sanitizer is shared state, so parsing
            // must happen before search is read.
            String search = sanitizer.getValue("search");
            if(search != null) {
                offlineFile += "?search=" + search;
            }
            url = "file://" + cache.getPath() + "/" + offlineFile;
        }
        return url;
    }

    private String getOfflineName(String url) {
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        String page = sanitizer.getValue("page");
        String lang = sanitizer.getValue("lang");

        if (isDynamicServerPage(page, lang)) {
            // e.g. ?page=p&lang=en maps to en-p.html.
            return lang + "-" + page + ".html";
        }
        return url.substring(serverURL.length());
    }

    private boolean isDynamicServerPage(String page, String lang) {
        return page != null && lang != null;
    }
}
