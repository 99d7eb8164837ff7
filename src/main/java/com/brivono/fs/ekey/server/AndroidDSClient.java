package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * The DSClient encapsulates the communication between the phone and the
 * DataServices server.
 */

public class AndroidDSClient extends DSClient {

	private static final Logger logger = LogManager.getLogger(AndroidDSClient.class.getName());
	
	/**
	 * These three fields carry state across connect(), send() and receive(), so those calls must
	 * run in that order on one instance.
	 */
	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpResponse httpResponse;
	
	/**
	 * Create the client
	 * @param listener
	 */
	public AndroidDSClient(IEventListener listener, LocalDatabase localDatabase) {
		super(listener, localDatabase);
	}
	
	@Override
	protected void clearCachedData() {
		super.clearCachedData();
		// Dropping the client and request makes the next connect() build fresh ones instead of
		// reusing a shut-down connection manager.
		httpClient = null;
		httpPost = null;
	}
	
	/**
	 * Opens a new client and POST for each exchange. The wake lock taken here is released in
	 * disconnect(), which runs after the response is read or when sending fails.
	 */
	@Override
	protected int connect() {
		DeviceTools.acquireWakeLock();
		
		int ret = 0;

		// Check to make sure we have coverage
		if (!developerConfig.ignoreCoverageCheck) {
			ret = checkCoverage();
			logger.trace("connect", "checkCoverage returned " + StringTools.toHex(ret));
			// A non-zero coverage result is returned before any client or request is created.
			if (ret != 0) { return ret; }
		}
		
		String url = getDataServicesUrl();
		logger.debug("connect", "Opening URL: " + url);
		logger.trace("connect", "Content Type: " + contentType);
		logger.trace("connect", "Content Length: " + sendBuffer.length);
		logger.trace("connect", "Soap Action Tag: " + DSClient.SOAP_NAMESPACE + soapAction);
		logger.trace("connect", "User Agent: " + userAgent);
		logger.trace("connect", "Cookie: " + sessionCookie);

		// Create the http client
		httpClient = new DefaultHttpClient();

		httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", contentType);
		httpPost.setHeader("SOAPAction", DSClient.SOAP_NAMESPACE + soapAction);
		httpPost.setHeader("User-Agent", userAgent);
		
		// The cookie is the last set-cookie value saved by a previous receive, so later requests
		// reuse the server session.
		if (sessionCookie != null) {
			httpPost.setHeader("cookie", sessionCookie);
		}
		return ret;
	}

	@Override
	protected void disconnect() {
		httpClient.getConnectionManager().shutdown();
		DeviceTools.releaseWakeLock();
	}

	@Override
	protected int checkCoverage() {
		int ret = 0;

		// Not yet implemented
		
		return ret;
	}

	/**
	 * On success the connection stays open for receive(); on an IOException it is torn down here
	 * and DSErrorCode.SEND_IO_ERROR is returned.
	 */
	@Override
	protected int send() {
		int ret = 0;
		
		try {
			// send the request message
			
			// save the xml prior to sending
			if (saveSyncXml) {
				saveSyncXml(sendBuffer);
			}

			logger.trace("send", new String(sendBuffer, "UTF-8"));

			ByteArrayEntity ent = new ByteArrayEntity(sendBuffer);
			ent.setContentType("binary/octet-stream");
			httpPost.setEntity(ent);

			// Execute HTTP Post Request
			httpResponse = httpClient.execute(httpPost);

			// Counted only after execute() returns, so failed posts add nothing to the byte total.
			syncSummary.totalBytesSent += sendBuffer.length;
		}
		catch (IOException e) {
			// set the error string
			syncSummary.caughtException = e;

			logger.error("send", "", e);
			disconnect();
			ret = DSErrorCode.SEND_IO_ERROR;
		}
		// If we were able to connect and send successfully, there is no need
		// to "disconnect" yet. We will end the communication after reading
		// the response from the server

		return ret;
	}

	/**
	 * Reads the whole body into receiveBuffer. The finally block always consumes the entity and
	 * disconnects, even for non-200 replies that skip reading.
	 */
	@Override
	protected int receive() {
		int ret = 0;
		InputStream input = null;
		HttpEntity entity = null;
		ByteArrayOutputStream bos = null;
		
		try {
			// read the response

			// Get the status code and response message
			httpResponseCode = httpResponse.getStatusLine().getStatusCode();
			httpResponseMessage = httpResponse.getStatusLine().getReasonPhrase();

			logger.trace("receive", "HTTP Response ("
					+ String.valueOf(httpResponseCode) + ") " + httpResponseMessage);

			if (httpResponseCode == 200) {
				// Success
			}
			else {
				// error response
				ret = DSErrorCode.RECEIVE_HTTP_ERROR;
			}

			if (ret == 0) {
				// get the response entity
				entity = httpResponse.getEntity();
				if (entity != null) {
					// HttpEntity reports a negative length when the size is unknown, so progress
					// events may carry a negative total.
					long contentLength = entity.getContentLength();

					input = entity.getContent();

					bos = new ByteArrayOutputStream();

					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					int totalBytesRead = 0;

					while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, bytesRead);
						totalBytesRead += bytesRead;
						// send a progress event back to the UI
						postEvent(new Event(EventCode.SYNC_CLIENT_RECEIVE_PROGRESS, new long[]
								{ totalBytesRead, contentLength }));
					}
					bos.flush();

					// Append the bytes to the data buffer
					receiveBuffer = bos.toByteArray();
					syncSummary.totalBytesReceived += totalBytesRead;
					logger.trace("receive", "received " + receiveBuffer.length + " bytes");
					logger.trace("receive", new String(receiveBuffer, "UTF-8"));

					// save the xml
					if (saveSyncXml) {
						saveSyncXml(receiveBuffer);
					}
					// When several set-cookie headers arrive, the last one overwrites the earlier
					// ones.
					Header[] headers = httpResponse.getHeaders("set-cookie");
					if (headers != null) {
						for (int i = 0; i < headers.length; i++) {
							logger.info("receive", "Header" + i + ", " + headers[i].getName() + "=" + headers[i].getValue());
							// save for next connection attempt
							sessionCookie = headers[i].getValue();
						}
					}

				}
				else {
					System.out.println("Response entity is null!");
					ret = DSErrorCode.RECEIVE_IO_ERROR;
				}
			}
			
		}
		catch (IOException e) {
			// set the error string
			syncSummary.caughtException = e;

			logger.error("receive", "", e);

			ret = DSErrorCode.RECEIVE_IO_ERROR;
		}
		finally {
			changeSubState(6);

			try {
				if (entity != null) {
					entity.consumeContent();
				}
			}
			catch (Exception e) {
				logger.error("receive", "Error finishing response entity in finally block", e);
			}
			try {
				if (bos != null) {
					bos.close();
				}
			}
			catch (Exception e) {
				logger.error("receive", "Error closing ByteArrayOutputStream in finally block", e);
			}

			disconnect();
		}
		return ret;
	}
	
	/**
	 * Streams the body into ReceiverParser in roughly 64 kB chunks, then replaces receiveBuffer
	 * with a short SOAP reply that reports only the parse status.
	 */
	@Override
	protected int receiveAndParse(final int source) {
		int ret = 0;
		InputStream input = null;
		HttpEntity entity = null;
		ByteArrayOutputStream bos = null;
		
		try {
			// read the response

			// Get the status code and response message
			httpResponseCode = httpResponse.getStatusLine().getStatusCode();
			httpResponseMessage = httpResponse.getStatusLine().getReasonPhrase();

			logger.trace("receive", "HTTP Response ("
					+ String.valueOf(httpResponseCode) + ") " + httpResponseMessage);

			if (httpResponseCode == 200) {
				// Success
			}
			else {
				// error response
				ret = DSErrorCode.RECEIVE_HTTP_ERROR;
			}

			if (ret == 0) {
				// get the response entity
				entity = httpResponse.getEntity();
				if (entity != null) {
					long contentLength = entity.getContentLength();

					input = entity.getContent();

					bos = new ByteArrayOutputStream();

					byte[] buffer = new byte[1024];
					// Reads are at most 1024 bytes and a flush happens only once the position
					// passes 65536. The largest position is therefore 65536 + 1024 = 66560, which
					// is exactly this array's length.
					byte[] dbBuffer = new byte[65536 + 1024]; // Slightly larger than 64kB
					ReceiverParser rp = null;
					int bytesRead = 0;
					int dbBufferPos = 0;
					int totalBytesRead = 0;

					try {
						while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
							
							// Copy to larger accumulation buffer
							for (int i = 0 ; i < bytesRead ; i ++) {
								dbBuffer[dbBufferPos + i] = buffer[i];
							}
							dbBufferPos += bytesRead;
							if (dbBufferPos > 65536) {
								// The first chunk constructs the parser and later chunks go
								// through parseBytes(), so the parser sees the chunks in stream
								// order.
								if (rp == null) {
									rp = new ReceiverParser(source, dbBuffer, localDatabase, dbBufferPos);
								}
								else {
									rp.parseBytes(dbBuffer, dbBufferPos);
								}
								dbBufferPos = 0;
								// The array is reused for the next chunk and cleared first.
								BitConverter.zeroBytes(dbBuffer, 0, dbBuffer.length);
							}
	
							totalBytesRead += bytesRead;
							// send a progress event back to the UI
							postEvent(new Event(EventCode.SYNC_CLIENT_RECEIVE_PROGRESS, new long[]
									{ totalBytesRead, contentLength }));
						}
						// Hands over the final partial chunk. An empty body leaves rp null, and
						// the reply then reports Status "OK".
						if (dbBufferPos > 0) {
							if (rp == null) {
								rp = new ReceiverParser(source, dbBuffer, localDatabase, dbBufferPos);
							}
							else {
								rp.parseBytes(dbBuffer, dbBufferPos);
							}
						}
					}
					catch (Exception e) {
						// Parse errors end the sync with a receive error; the summary response below reports the parser state
						syncSummary.caughtException = e;

						logger.error("receive", "Error parsing server data", e);

						// A parse failure does not stop here; the synthetic reply is still built,
						// and it carries rp's error string when there is one.
						ret = DSErrorCode.RECEIVE_IO_ERROR;
					}

					// Build a synthetic server response describing the parse result
					bos.write(StringTools.asciiToByte("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
							+ "<soap:Body>"
							+ "<SyncDataResponse xmlns=\"http://tempuri.org/\">"
							+ "<SyncDataResult>"
							+ "<DSServerResponse AppID=\"AE3Rev43\" xmlns=\"\">"
							+ "<DownloadData>"
							+ "<InfoSource Name=" + (source == 1 ? "\"Roster\"" : "\"Listing\"")
							+ " Status=" + (rp != null && rp.getErrorString().length() > 0 ? "\"Error\">" + "<DSSyncError>" + rp.getErrorString() + "</DSSyncError></InfoSource>" : "\"OK\"/>")
							+ "</DownloadData>"
							+ "</DSServerResponse>"
							+ "</SyncDataResult>"
							+ "</SyncDataResponse>"
							+ "</soap:Body>"
							+ "</soap:Envelope>"));
					bos.flush();

					// Append the bytes to the data buffer
					receiveBuffer = bos.toByteArray();
					// This counts the raw bytes from the server, not the length of the synthetic
					// reply stored in receiveBuffer.
					syncSummary.totalBytesReceived += totalBytesRead;
					logger.trace("receive", "received " + receiveBuffer.length + " bytes");
					logger.trace("receive", new String(receiveBuffer, "UTF-8"));

					// save the xml
					if (saveSyncXml) {
						saveSyncXml(receiveBuffer);
					}
					Header[] headers = httpResponse.getHeaders("set-cookie");
					if (headers != null) {
						for (int i = 0; i < headers.length; i++) {
							logger.info("receive", "Header" + i + ", " + headers[i].getName() + "=" + headers[i].getValue());
							// save for next connection attempt
							sessionCookie = headers[i].getValue();
						}
					}

				}
				else {
					System.out.println("Response entity is null!");
					ret = DSErrorCode.RECEIVE_IO_ERROR;
				}
			}
			
		}
		catch (IOException e) {
			// set the error string
			syncSummary.caughtException = e;

			logger.error("receive", "", e);

			ret = DSErrorCode.RECEIVE_IO_ERROR;
		}
		finally {
			changeSubState(6);

			try {
				if (entity != null) {
					entity.consumeContent();
				}
			}
			catch (Exception e) {
				logger.error("receive", "Error finishing response entity in finally block", e);
			}
			try {
				if (bos != null) {
					bos.close();
				}
			}
			catch (Exception e) {
				logger.error("receive", "Error closing ByteArrayOutputStream in finally block", e);
			}

			disconnect();
		}
		return ret;
	}
}
