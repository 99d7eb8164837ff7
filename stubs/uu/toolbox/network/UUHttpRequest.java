// Stand-in for the uu.toolbox library: an HTTP request (URL, method, query, headers, body, parser) that UUHttpSession executes.
package uu.toolbox.network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UUHttpRequest
{
    public enum HttpMethod
    {
        GET,
        POST,
        PUT,
        DELETE
    }

    private final String url;
    private final HttpMethod httpMethod;
    private final LinkedHashMap<String, String> queryArguments = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> headerFields = new LinkedHashMap<>();
    private byte[] body;
    private String bodyContentType;
    private int timeoutMillis = 60000;
    private UUJsonResponseParser responseParser = new UUJsonResponseParser();

    public UUHttpRequest(String url, HttpMethod httpMethod)
    {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public String getURL()
    {
        return url;
    }

    public HttpMethod getHttpMethod()
    {
        return httpMethod;
    }

    public void setQueryArguments(Map<String, String> arguments)
    {
        queryArguments.clear();
        if (arguments != null)
        {
            queryArguments.putAll(arguments);
        }
    }

    // The URL with its query arguments, URL-encoded.
    public String buildFullUrlString()
    {
        StringBuilder sb = new StringBuilder(url);
        String separator = url.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> entry : queryArguments.entrySet())
        {
            sb.append(separator)
                    .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
            separator = "&";
        }
        return sb.toString();
    }

    public Map<String, String> getHeaderFields()
    {
        return headerFields;
    }

    public void setHeaderFields(Map<String, String> headers)
    {
        headerFields.clear();
        if (headers != null)
        {
            headerFields.putAll(headers);
        }
    }

    public byte[] getBody()
    {
        return body;
    }

    public String getBodyContentType()
    {
        return bodyContentType;
    }

    public void setBody(byte[] body, String contentType)
    {
        this.body = body;
        this.bodyContentType = contentType;
    }

    public int getTimeout()
    {
        return timeoutMillis;
    }

    public void setTimeout(int timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    public UUJsonResponseParser getResponseParser()
    {
        return responseParser;
    }

    // A null parser leaves the parsed response empty.
    public void setResponseParser(UUJsonResponseParser responseParser)
    {
        this.responseParser = responseParser;
    }
}
