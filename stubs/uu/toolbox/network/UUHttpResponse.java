// Stand-in for the uu.toolbox library: the result of an executed UUHttpRequest.
package uu.toolbox.network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import uu.toolbox.core.UUJson;

public class UUHttpResponse
{
    private final UUHttpRequest request;
    int httpResponseCode;
    String httpResponseMessage;
    Map<String, List<String>> responseHeaders;
    byte[] rawResponse;
    Object parsedResponse;
    Exception exception;

    UUHttpResponse(UUHttpRequest request)
    {
        this.request = request;
    }

    public UUHttpRequest getRequest()
    {
        return request;
    }

    public int getHttpResponseCode()
    {
        return httpResponseCode;
    }

    public String getHttpResponseMessage()
    {
        return httpResponseMessage;
    }

    // As HttpURLConnection gives them: the status line is under a null key.
    public Map<String, List<String>> getResponseHeaders()
    {
        return responseHeaders;
    }

    public byte[] getRawResponse()
    {
        return rawResponse;
    }

    public Object getParsedResponse()
    {
        return parsedResponse;
    }

    // The transport exception, if the request did not complete.
    public Exception getException()
    {
        return exception;
    }

    public boolean isSuccessResponse()
    {
        return exception == null && httpResponseCode >= 200 && httpResponseCode < 300;
    }

    public JSONObject getResponseAsJson()
    {
        if (parsedResponse instanceof JSONObject)
        {
            return (JSONObject) parsedResponse;
        }
        return (rawResponse != null) ? UUJson.toJsonObject(new String(rawResponse, StandardCharsets.UTF_8)) : null;
    }

    public JSONArray getResponseAsJsonArray()
    {
        if (parsedResponse instanceof JSONArray)
        {
            return (JSONArray) parsedResponse;
        }
        return (rawResponse != null) ? UUJson.toJsonArray(new String(rawResponse, StandardCharsets.UTF_8)) : null;
    }
}
