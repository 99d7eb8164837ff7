package com.brivono.fs.trframework;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL parsing helpers.
 */
final class UrlUtils {

    /**
     * Parses a URL string, tolerating malformed input.
     *
     * @return parsed URL, or null if the input is malformed
     */
    protected static URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Extracts the last path segment from an HTTP response's request URL.
     */
    protected static String lastPathSegment(HttpResponse response) {
        String[] segs = response.getRequest().getUrl().split("/");
        return segs.length > 0 ? segs[segs.length - 1] : "";
    }
}
