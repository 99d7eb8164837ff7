/*
 * Performs the network side of a heartbeat with Apache HttpClient: connect only builds a
 * DefaultHttpClient and an HttpGet for the server URL, and receive executes that request, reads
 * the whole body into receiveBuffer and records it as hex in the transaction summary. receive
 * depends on connect having run first, since it uses httpClient and httpGet directly. Each exit
 * from receive moves the state to 4 and shuts the client's connection manager down, so each
 * receive needs a fresh connect before it.
 */
package com.brivono.fs.ekey.heartbeat;

import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Extends the HeartbeatClient class to implement network communications with the Android platform.
 * 
 */

public class AndroidHeartbeatClient extends HeartbeatClient
{
	private final static Logger logger = LogManager.getLogger(AndroidHeartbeatClient.class.getName());
	
	private HttpClient httpClient;
	private HttpGet httpGet;
	private HttpResponse httpResponse;
	
	public AndroidHeartbeatClient(IEventListener iel, LocalDatabase ekeyDb)
	{
		super(iel, ekeyDb);
	}
	
	@Override
	protected void clearCachedData()
	{
		// Ensure all inputs are cleared.
		super.clearCachedData();
	
		// Nulling the client after the base class clears its data makes a later disconnect skip
		// the shutdown until connect runs again.
		httpClient = null;
		httpGet = null;
	}
	
	@Override
	protected int connect(String serverUrl)
	{
    	// No network I/O happens here; the connection opens only when receive executes the
    	// request, so connect reports success for any URL HttpGet accepts.
    	httpClient = new DefaultHttpClient();
    	httpGet = new HttpGet(serverUrl);
    	return (HBErrorCode.SUCCESS);
	}

	@Override
	protected void disconnect()
	{
		try
		{
			if (httpClient != null)
			{
				// Shutting down the connection manager releases the connections this client holds;
				// any exception is logged and swallowed so the finally block in receive can go on.
				ClientConnectionManager ccm = httpClient.getConnectionManager();
				if (ccm != null)
					ccm.shutdown();
			}
		}
		catch (Exception e)
		{
			logger.error("disconnect", "", e);
		}
	}

	@Override
	protected int receive()
	{
		ByteArrayOutputStream bos = null;
		try
		{
			
            httpResponse = httpClient.execute(httpGet);
            
            // Digest the response, handling errors if any occur.
			httpResponseCode = httpResponse.getStatusLine().getStatusCode();
			httpResponseMessage = httpResponse.getStatusLine().getReasonPhrase();
			logger.trace("receive", "HTTP Response (" + String.valueOf(httpResponseCode) + ") " + httpResponseMessage);
			// A non-200 status such as 404 is returned unchanged, so callers see raw HTTP codes
			// alongside HBErrorCode values.
			if (httpResponseCode != 200)
			{
				// The HTTP status code itself is returned.
				return (httpResponseCode);
			}

			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream eis = httpEntity.getContent();
			
			bos = new ByteArrayOutputStream();
			int n;
			int totalReadCount = 0;
			byte[] bb = new byte[4096];
			// Reads in 4096-byte chunks until end of stream, so totalReadCount equals the buffer
			// length; a 9-byte body gives one read of 9 and then -1.
			while ( (n = eis.read(bb, 0, 4096)) != -1)
			{
				bos.write(bb, 0, n);
				totalReadCount += n;
			}
			bos.flush();
			receiveBuffer = bos.toByteArray();
			logger.debug("run", "Read " + totalReadCount + " bytes.");

			// Capture the response in the transaction data.
			summary.response = StringTools.byteToHex(receiveBuffer, 0, totalReadCount);
			logger.debug("run", "RX: " + summary.response);

			// The server response must be exactly 9 bytes long.
			if (totalReadCount != 9)
			{
				return (HBErrorCode.RECEIVE_ERROR_INCORRECT_RESPONSE_LENGTH);
			}
		}
		catch (Exception e)
		{
			logger.error("receive", "", e);
			return (HBErrorCode.RECEIVE_IO_ERROR);
		}
		finally
		{
			// Runs on every exit, including the early returns and exceptions above, so state 4 and
			// the shutdown always follow an attempt.
			changeState(4);
			disconnect();

			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (Exception e)
				{
					logger.error("receive", "Error closing ByteArrayOutputStream in finally block", e);
				}
			}
		}
		return HBErrorCode.SUCCESS;
	}
}
