/*
 * Sends an HTTP request synchronously and packs its whole outcome into one HttpResponse. execute
 * builds the full URL with buildUrl, opens the connection with the request's proxy, timeout and
 * headers, and writes any body. It then reads the status, headers and body, using readAll for the
 * body. Callers check the response's exception instead of catching one, and must call execute only
 * on a thread where blocking network I/O is allowed.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one HttpRequest over HttpURLConnection, on the calling thread. A request with a payload or
 * a body is sent as POST, otherwise as GET. The response body is kept as text; a failure to
 * connect or read is returned in the response's exception, never thrown.
 */
final class HttpExecutor {

    /**
     * In milliseconds. Used for both the connect and the read timeout when the request gives zero
     * or a negative timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpExecutor() {
    }

    @NonNull
    static HttpResponse execute(@NonNull HttpRequest request) {
        HttpResponse response = new HttpResponse();
        // The request is attached first, so even a failed response records which request it
        // belongs to.
        response.setRequest(request);
        HttpURLConnection connection = null;
        try {
            String url = buildUrl(request);
            response.setUrl(url);
            URL target = UrlUtils.parseUrl(url);
            // A URL the helper cannot parse is turned into a MalformedURLException, so it takes
            // the same catch path as every other failure.
            if (target == null) {
                throw new java.net.MalformedURLException(url);
            }
            connection = (HttpURLConnection) (request.getProxy() != null ? target.openConnection(request.getProxy()) : target.openConnection());
            // Each of the two timeouts gets this value separately, so a slow connect followed by a
            // slow read can take up to twice as long in total.
            int timeout = request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_TIMEOUT;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            byte[] content = request.getPayload();
            // A byte payload takes precedence over a text body; the body is encoded as UTF-8 only
            // when no payload is set.
            if (content == null && request.getBody() != null) {
                content = StringTools.utf8Bytes(request.getBody());
            }
            if (content != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The exact length is known, so the body is streamed with a fixed Content-Length
                // instead of being buffered first.
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            response.setStatusCode(status);
            response.setStatusText(connection.getResponseMessage());
            response.setHeaders(connection.getHeaderFields());
            // For 4xx and 5xx codes the body comes from the error stream. That stream can be null,
            // in which case the body stays unset.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    response.setBody(StringTools.utf8String(readAll(stream)));
                }
            }
            TRLog.logInfo(HttpExecutor.class, "execute", url + " -> " + status);
        } catch (Exception e) {
            TRLog.logError(HttpExecutor.class, "execute", e);
            response.setException(e);
        } finally {
            if (connection != null) {
                // Runs after both success and failure, releasing the connection.
                connection.disconnect();
            }
        }
        return response;
    }

    @NonNull
    private static String buildUrl(@NonNull HttpRequest request) throws Exception {
        StringBuilder url = new StringBuilder(request.getUrl() != null ? request.getUrl() : "");
        if (request.getPath() != null) {
            if (url.length() > 0 && url.charAt(url.length() - 1) == '/' && request.getPath().startsWith("/")) {
                url.setLength(url.length() - 1);
            }
            url.append(request.getPath());
        }
        if (request.getParameters() != null && !request.getParameters().isEmpty()) {
            // The first parameter starts with ? unless the URL already has a query, and every
            // later one uses &. Keys and values are form-encoded, so a space becomes +, and a null
            // value is sent as an empty string.
            char separator = url.indexOf("?") >= 0 ? '&' : '?';
            for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
                url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.getValue() != null ? parameter.getValue() : "", "UTF-8"));
                separator = '&';
            }
        }
        return url.toString();
    }

    @NonNull
    private static byte[] readAll(@NonNull InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
