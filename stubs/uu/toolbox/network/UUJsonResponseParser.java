// Stand-in for the uu.toolbox library: parses a response body as JSON (an object or an array).
package uu.toolbox.network;

import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class UUJsonResponseParser
{
    // A JSONObject or JSONArray, or null when the body is empty or not JSON; used for success and error bodies.
    // A text body (Content-Type text/..., such as an HTML page) comes back as its text.
    public Object parseResponse(UUHttpResponse response)
    {
        byte[] raw = response.getRawResponse();
        if (raw == null || raw.length == 0)
        {
            return null;
        }

        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, List<String>> headers = response.getResponseHeaders();
        for (String name : headers != null ? headers.keySet() : List.<String>of())
        {
            if ("Content-Type".equalsIgnoreCase(name) && headers.get(name).get(0).startsWith("text/"))
            {
                return body;
            }
        }

        try
        {
            return new JSONTokener(body).nextValue();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
