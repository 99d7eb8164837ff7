// Stand-in for the uu.toolbox library: executes a UUHttpRequest over HttpURLConnection (blocking; call it off the main thread).
package uu.toolbox.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import uu.toolbox.logging.UULog;

public final class UUHttpSession
{
    // A transport failure is kept in the response's exception; an HTTP error status is a response like any other.
    public static UUHttpResponse executeRequest(UUHttpRequest request)
    {
        UUHttpResponse response = new UUHttpResponse(request);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.buildFullUrlString()).openConnection();
            connection.setRequestMethod(request.getHttpMethod().name());
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            for (Map.Entry<String, String> header : request.getHeaderFields().entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            if (body != null)
            {
                if (request.getBodyContentType() != null)
                {
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                }
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream())
                {
                    os.write(body);
                }
            }

            response.httpResponseCode = connection.getResponseCode();
            response.httpResponseMessage = connection.getResponseMessage();
            response.responseHeaders = connection.getHeaderFields();

            InputStream is = (response.httpResponseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            response.rawResponse = readAll(is);
        }
        catch (Exception ex)
        {
            UULog.debug(UUHttpSession.class, "executeRequest", request.getHttpMethod() + " " + request.getURL(), ex);
            response.exception = ex;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        if (request.getResponseParser() != null)
        {
            response.parsedResponse = request.getResponseParser().parseResponse(response);
        }

        return response;
    }

    private static byte[] readAll(InputStream is) throws Exception
    {
        if (is == null)
        {
            return null;
        }

        try (InputStream in = is)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        }
    }
}
