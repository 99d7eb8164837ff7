/*
 * Sends one SOAP request over HTTP and reads its reply, using Apache HttpClient. The calls must
 * run in order: connect() builds the client and a POST carrying the Content-Type, SOAPAction and
 * User-Agent headers; send() attaches sendBuffer and stores the response; receive() checks the
 * status and copies the body into receiveBuffer, posting progress events as it goes. The three
 * HTTP fields carry state from one step to the next, and the lock taken by acquireWakeLock() in
 * connect() is released in disconnect().
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AndroidMarketAreaClient extends MarketAreaClient
{
    private static final Logger logger = LogManager.getLogger(AndroidMarketAreaClient.class.getName());
    
    /**
     * Created in connect() and shut down in disconnect(); send() and disconnect() dereference it,
     * so connect() must have run since the last clearCachedData().
     */
    private HttpClient httpClient;
    private HttpPost httpPost;
    private HttpResponse httpResponse;

    public AndroidMarketAreaClient(IEventListener eventRecipient, LocalDatabase localDatabase)
    {
        super(eventRecipient, localDatabase);
    }

    @Override
    protected void clearCachedData() 
    {
        super.clearCachedData();
        httpClient = null;
        httpPost = null;        
    }

    @Override
    protected int connect() 
    {
        // Released only by disconnect(), which send() calls on failure and receive() calls on
        // every exit.
        DeviceTools.acquireWakeLock();
        // When the developer flag is set, the coverage check is skipped. Otherwise any result
        // other than SUCCESS is returned unchanged, and no client or request is built.
        if( !developerConfig.ignoreCoverageCheck )
        {
            int result = checkCoverage();
            logger.trace("connect", "checkCoverage returned " + StringTools.toHex(result));
            if( result != DSErrorCode.SUCCESS )
            {
                return result;
            }
        }
        String url = getUrl();
        logger.debug("connect", "Opening URL: " + url);
        logger.trace("connect", "Content Type: " + contentType);
        logger.trace("connect", "Content Length: " + sendBuffer.length);
        logger.trace("connect", "Soap Action Tag: " + SOAP_NAMESPACE + soapAction);
        logger.trace("connect", "User Agent: " + userAgent);
        httpClient = new DefaultHttpClient();
        httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", contentType);
        httpPost.setHeader("SOAPAction", SOAP_NAMESPACE + soapAction );
        httpPost.setHeader("User-Agent", userAgent);
        return DSErrorCode.SUCCESS;
    }

    @Override
    protected void disconnect() 
    {
        httpClient.getConnectionManager().shutdown();
        DeviceTools.releaseWakeLock();
    }

    @Override
    protected int send() 
    {
        try
        {
            if( saveXml )
            {
                saveXml(sendBuffer);
            }
            logger.trace("send", new String(sendBuffer, "UTF-8"));
            ByteArrayEntity bae = new ByteArrayEntity(sendBuffer);
            bae.setContentType("binary/octet-stream");
            httpPost.setEntity( bae );
            // Blocks until the status line and headers arrive; the body stays unread on
            // httpResponse for receive().
            httpResponse = httpClient.execute(httpPost);

            summary.totalBytesSent += sendBuffer.length;

            return DSErrorCode.SUCCESS;
        }
        catch( IOException e )
        {
            summary.caughtException = e;
            logger.error("send", "", e);
            // Shutting down here means a failed send leaves no open connection and no wake lock
            // held.
            disconnect();
            return DSErrorCode.SEND_IO_ERROR;
        }
    }

    @Override
    protected int receive() 
    {
        HttpEntity httpEntity = null;
        ByteArrayOutputStream baos = null;
        try
        {
            httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            httpResponseMessage = httpResponse.getStatusLine().getReasonPhrase();
            logger.trace("receive", "HTTP Response (" + String.valueOf(httpResponseCode) + ") " + httpResponseMessage);
            
            // Only exactly 200 counts as success, so 204 or 302 return RECEIVE_HTTP_ERROR; the
            // finally block below still runs and disconnects.
            if( httpResponseCode != 200 )
            {
                return DSErrorCode.RECEIVE_HTTP_ERROR;
            }
                        
            httpEntity = httpResponse.getEntity();
            if( httpEntity == null )
            {
                System.out.println("Response entity is null!");
                return DSErrorCode.RECEIVE_IO_ERROR;
            }

            // Negative when the server gives no length; it is passed unchanged as the second value
            // of every progress event.
            long contentLength = httpEntity.getContentLength();
            
            InputStream is = httpEntity.getContent();
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int sum = 0;
            // Each read returns at most 1024 bytes, and an event follows every read. A 2500-byte
            // body read in full chunks posts three events, with running totals 1024, 2048 and
            // 2500.
            while(true)
            {
                int bytesRead = is.read(buffer, 0, buffer.length);
                if( bytesRead == -1 )
                {
                    break;
                }
                baos.write(buffer, 0, bytesRead);
                sum += bytesRead;
                postEvent(new Event(EventCode.CONFIG_MARKET_AREA_RECEIVE_PROGRESS, new long[] {sum, contentLength}));
            }
            baos.flush();
            receiveBuffer = baos.toByteArray();

            summary.totalBytesReceived += sum;

            logger.trace("receive", "received " + receiveBuffer.length + " bytes");
            logger.trace("receive", new String(receiveBuffer, "UTF-8"));
            if( saveXml )
            {
                saveXml(receiveBuffer);
            }
            
            return DSErrorCode.SUCCESS;
        }
        catch( IOException e )
        {
            summary.caughtException = e;
            logger.error("receive", "", e);
            return DSErrorCode.RECEIVE_IO_ERROR;
        }
        finally
        {
            // Runs on every return path, including the non-200 and null-entity ones, so each
            // receive() ends with this state change and a disconnect.
            changeState(6);
            if( httpEntity != null )
            {
                // Each cleanup has its own try, so a failure while consuming the entity or closing
                // the stream cannot skip the disconnect below.
                try
                {
                    httpEntity.consumeContent();
                }
                catch( Exception e )
                {
                    logger.error("receive", "Error finishing response entity in finally block", e);
                }
            }
            if( baos != null )
            {
                try
                {
                    baos.close();
                }
                catch( Exception e )
                {
                    logger.error("receive", "Error closing ByteArrayOutputStream in finally block", e);
                }
            }
            disconnect();
        }
    }
}
