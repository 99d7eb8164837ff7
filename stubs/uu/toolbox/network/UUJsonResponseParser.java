// Stand-in for the uu.toolbox library: parses a response body as JSON (an object or an array).
package uu.toolbox.network;

import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

public class UUJsonResponseParser
{
    // A JSONObject or JSONArray, or null when the body is empty or not JSON; used for success and error bodies.
    public Object parseResponse(UUHttpResponse response)
    {
        byte[] raw = response.getRawResponse();
        if (raw == null || raw.length == 0)
        {
            return null;
        }

        try
        {
            return new JSONTokener(new String(raw, StandardCharsets.UTF_8)).nextValue();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
