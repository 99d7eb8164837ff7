package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class is used to track information about what happened during the sync process.
 */
public class SyncSummary implements IBitConvertible
{
    /**
     * Serialized length used by put and get: 8 start + 8 end + 4 exitCode + 3 one-byte fields + 64
     * result codes + 2 flags + 4 roster + 4 listing = 97. It must change together with the layout
     * and with getByteSize.
     */
    public static final int BYTE_SIZE = 97;
    public static final int ORDER = 0;
    public static final int START_TIME_INDEX = 0;
	public static final int ISP_RESULT_CODE_NOT_PROCESSED = 0;
    public static final int ISP_RESULT_CODE_SUCCESS = 1;
    public static final int ISP_RESULT_CODE_ERROR = 2;    
	/**
	 * Sets the length of ispResultCodes and the two per-source statistic arrays, and so the
	 * 64-byte block in the serialized layout. Info source identifiers must fall in 0..63.
	 */
	public static final int MAX_INFO_SOURCE_COUNT = 64;  // byte size of infosource array  
    /**
     * This is the exit code for the sync or roster process
     */
    public int exitCode;	

    /**
     * This is the exit code for the roster process
     */
    public int rosterExitCode;

    /**
     * This is the exit code for calling ListingXMLToObject
     */
    public int listingExitCode;
    
    /**
     * Stores the state part of the exit code
     */
    public int caughtExceptionState;

    /**
     * Stores the substate part of the exit code
     */
    public int caughtExceptionSubState;

    /**
     * This is the type of sync launch that started this sync session
     */
    public int launchType; 

    /**
     * This is any exception that was caught during the sync process
     */
    public Exception caughtException;
        
    /**
     * This is the DS sync error
     */
    public String dsSyncError;

    /**
     * This is the ProcessInfoSourceSummary results for each InfoSourceProvider that was processed
     */
    private Hashtable processInfoSourceResults = new Hashtable();

    /**
     * This is the soap fault from the sync service
     */
    public Element soapFault;

    /**
     * This is the list of ACK errors that happened during the DoSyncData response.
     */
    private final Vector ackErrors = new Vector();
    
    /**
     * This array contains result codes for ProcessInfoSourceSummary objects during processing.
     * 0 : Not processed, 1 : Success, 2 : Error
     */
    public final byte[] ispResultCodes = new byte[MAX_INFO_SOURCE_COUNT];
    
    /**
     * This is the sync starting time in milliseconds
     */
    public long startTime;

    /**
     * This is the sync ending time in milliseconds
     */
    public long endTime;

    /**
     *  Flag to indicate if the sync xml was saved
     */
    public boolean syncXmlSaved;
    
    /**
     *  Flag to indicate if the session should be saved to the file system
     */
    public boolean saveSession;
    


    //----------------------------------------------------------------------------------------
    //This section contains statistics gathering variables and a reset method
    public long totalAuthorizeTime;
    public long totalChallengeTime;
    public long totalSyncDataTime;
    public long totalGetFilesTime;
    public long totalAcknowledgeTime;
    public long totalProcessTime;
    public long totalBytesSent;
    public long totalBytesReceived;
    public long totalPrepareTime;
    public long totalConnectTime;
    public long totalSendTime;
    public long totalReceiveTime;
    public long totalVerifyTime;
    public long totalParseTime;
    public int totalWebCalls;
    public final long[] ispProcessDownloadDataTimes = new long[MAX_INFO_SOURCE_COUNT];
    public final long[] ispProcessDownloadRecordCounts = new long[MAX_INFO_SOURCE_COUNT];
    
    /**
     * Every field gets its value from reset, so a new object and a reset one are identical.
     */
    public SyncSummary()
    {
        reset();
    }
    



    /**
     * Returns every field, collection and statistic to its starting value. The final arrays are
     * cleared in place because they cannot be replaced.
     */
    public final void reset()
    {
        exitCode = 0;
        rosterExitCode = 0;
        listingExitCode = 0;
        // put stores the state, substate and launch type in one byte each, so these defaults must
        // stay within 0..255 to survive a round trip.
        caughtExceptionState = 6;
        caughtExceptionSubState = 7;
        launchType = 0xff;
        caughtException = null;
        dsSyncError = null;
        startTime = 0;
        endTime = 0;
        ackErrors.removeAllElements();
        processInfoSourceResults.clear();
        syncXmlSaved = false;
        saveSession = false;
        for (int i = 0; i < ispResultCodes.length; i++)
        {
            ispResultCodes[i] = ISP_RESULT_CODE_NOT_PROCESSED;
            //This will indicate that no data was downloaded
            ispProcessDownloadDataTimes[i] = -1;
            // appendMetricsNode only tests the time array for -1. The record count is reported as
            // stored.
            ispProcessDownloadRecordCounts[i] = -1;
        }
        totalAuthorizeTime = 0;
        totalChallengeTime = 0;
        totalSyncDataTime = 0;
        totalGetFilesTime = 0;
        totalAcknowledgeTime = 0;
        totalProcessTime = 0;
        totalBytesSent = 0;
        totalBytesReceived = 0;
        totalPrepareTime = 0;
        totalConnectTime = 0;
        totalSendTime = 0;
        totalReceiveTime = 0;
        totalVerifyTime = 0;
        totalParseTime = 0;
        totalWebCalls = 0;
    }

    /**
     * Adds an ack error string to the list of ack errors
     * @param error The string to add to the ack error list
     */
    public void addAckError(String error)
    {
        ackErrors.addElement(error);
    }

    /**
     * Adds a new detailed  summary object to the hashtable of processed Info Sources
     * @param detail The detailed summary to add to the hastable
     */
    public void addProcessInfoSourceSummary(ProcessInfoSourceSummary detail)
    {
        // Only the first summary for a name is kept. Later ones with the same name are ignored and
        // do not change its result code. A null name throws, since Hashtable rejects null keys.
        // infoSourceIdentifier must be 0..63, or the array write throws after the table entry has
        // been stored.
        if (!processInfoSourceResults.containsKey(detail.infoSourceName))
        {
            processInfoSourceResults.put(detail.infoSourceName, detail);
            ispResultCodes[detail.infoSourceIdentifier] = (byte)detail.getResultCode();
        }
    }

    /**
     * Returns the list of ack errors through a vector of strings
     * @return A list of ack errors as strings in a vector
     */
    public Vector getAckErrors()
    {
        // This is the live vector, so changes made by the caller change this summary too.
        return ackErrors;
    }

    /**
     * Returns a detailed summary object based on the specified name
     * @param infoSourceName Name of the Info Source to get a detailed summary object for
     * @return The detailed sumamry object that has the passed in Info Source Name.
     * Returns null if one was not found.
     */
    public ProcessInfoSourceSummary getDetailedSummary(String infoSourceName)
    {
        if (processInfoSourceResults == null)
        {
            return null;
        }
        // Hashtable.containsKey throws on a null name.
        if(!processInfoSourceResults.containsKey(infoSourceName))
        {
            return null;
        }
        return (ProcessInfoSourceSummary) processInfoSourceResults.get(infoSourceName);
    }

    /**
     * This returns the total amount of time between the start and end times of this object
     * @return The total amount of time that elapsed between the start and end times of this summary object
     */
    public long getTotalTime()
    {
        // Negative when endTime was never set: a start of 1000 and an end of 0 give -1000.
        return endTime - startTime;
    }
    
    /**
     * convert this summary object into a string that can be displayed on the screen
     * @return The SyncSummary object as a string
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n Sync Summary:\r\n");
        sb.append(" ------------------------------------- \r\n");
        sb.append(" ExitCode: " + exitCode + "\r\n");
        sb.append(" ExitState: " + DSClient.stateToString(caughtExceptionState) + "\r\n");
        sb.append(" ExitSubState: " + DSClient.subStateToString(caughtExceptionSubState) + "\r\n");
        sb.append(" Start Time: " + startTime + "\r\n");
        sb.append(" End Time: " + endTime + "\r\n");
        sb.append(" Duration: " + (endTime - startTime) + " milliseconds\r\n");
        sb.append(" DSSyncError: " + dsSyncError + "\r\n");
        sb.append("\r\n Info Sources:\r\n");

        // Hashtable enumeration order is unspecified, so info sources may print in any order.
        for(Enumeration e = processInfoSourceResults.elements(); e.hasMoreElements();)
        {
            ProcessInfoSourceSummary p = (ProcessInfoSourceSummary)e.nextElement();
            sb.append(p.toString() + "\r\n");
        }
        for(Enumeration e = ackErrors.elements(); e.hasMoreElements();)
        {
            sb.append("Ack Error: " + (String)e.nextElement() + "\r\n");
        }
        return sb.toString();
    }

    /**
     * Factory for IBitConvertible. The new instance is in its reset state, ready for get to fill.
     */
    public IBitConvertible create()
    {
        return new SyncSummary();
    }

    public int getByteSize()
    {
        // Must equal BYTE_SIZE and the number of bytes put writes.
        return 97;
    }

    /**
     * Writes the 97-byte layout starting at startIndex, so buffer must hold startIndex + 97 bytes.
     * Only these fields persist. Ack errors, per-source summaries, the exception, the soap fault
     * and all statistics are not serialized. Returns the bytes written.
     */
    public int put(byte[] buffer, int startIndex)
    {
        int offset = 0;
        // The leading 0 argument must match the one get passes to the matching read.
        offset += com.brivono.fs.ekey.tools.BitConverter.putInt64(0, buffer, startIndex + offset, startTime);
        offset += com.brivono.fs.ekey.tools.BitConverter.putInt64(0, buffer, startIndex + offset, endTime);
        offset += com.brivono.fs.ekey.tools.BitConverter.putInt32(0, buffer, startIndex + offset, exitCode);
        offset += com.brivono.fs.ekey.tools.BitConverter.putUInt8(buffer, startIndex + offset, caughtExceptionState);
        offset += com.brivono.fs.ekey.tools.BitConverter.putUInt8(buffer, startIndex + offset, caughtExceptionSubState);
        offset += com.brivono.fs.ekey.tools.BitConverter.putUInt8(buffer, startIndex + offset, launchType);
        // All 64 result codes are written, however many sources were processed.
        offset += com.brivono.fs.ekey.tools.BitConverter.copyBytes(ispResultCodes, 0, buffer, startIndex + offset, ispResultCodes.length);
        offset += com.brivono.fs.ekey.tools.BitConverter.putBoolean(buffer, startIndex + offset, syncXmlSaved);
        offset += com.brivono.fs.ekey.tools.BitConverter.putBoolean(buffer, startIndex + offset, saveSession);
        offset += com.brivono.fs.ekey.tools.BitConverter.putInt32(0, buffer, startIndex + offset, rosterExitCode);
        offset += com.brivono.fs.ekey.tools.BitConverter.putInt32(0, buffer, startIndex + offset, listingExitCode);
        return offset;
    }

    /**
     * Reads the layout put writes. The first fields use fixed offsets 8, 16, 20, 21, 22 and 23
     * rather than offset, so both must be kept in step when the layout changes. After the 64 codes
     * offset is 87: flags at 87 and 88, roster at 89, listing at 93, total 97.
     */
    public int get(byte[] buffer, int startIndex)
    {
        int offset = 0;
        startTime = BitConverter.getInt64(0, buffer, startIndex + offset);
        offset += 8;
        endTime = BitConverter.getInt64(0, buffer, startIndex + 8);
        offset += 8;
        exitCode = BitConverter.getInt32(0, buffer, startIndex + 16);
        offset += 4;
        caughtExceptionState = BitConverter.getUInt8(buffer,startIndex + 20);
        offset++;
        caughtExceptionSubState = BitConverter.getUInt8(buffer, startIndex + 21);
        offset++;
        launchType = BitConverter.getUInt8(buffer, startIndex + 22);
        offset++;
        // offset only reaches 87 if copyBytes returns the count copied.
        offset += com.brivono.fs.ekey.tools.BitConverter.copyBytes(buffer, startIndex + 23, ispResultCodes, 0, ispResultCodes.length);
        syncXmlSaved = com.brivono.fs.ekey.tools.BitConverter.getBoolean(buffer, startIndex + offset);
        offset++;
        saveSession = com.brivono.fs.ekey.tools.BitConverter.getBoolean(buffer, startIndex + offset);
        offset++;
        rosterExitCode = BitConverter.getInt32(0, buffer, startIndex + offset);
        offset += 4;
        listingExitCode = BitConverter.getInt32(0, buffer, startIndex + offset);
        offset += 4;
        return offset;
    }


	//Detailed Sync Stats Area -------------------------
		
	public final float getAveragePrepareTime()
	{
		// Zero web calls give 0 instead of the NaN or Infinity that float division would give; the
		// other averages follow the same rule. Example: 1500 ms over 4 calls gives 375.0.
		float avg = totalWebCalls == 0 ? 0 : (float)totalPrepareTime / (float)totalWebCalls;
		return avg;
	}
	
	public final float getAverageConnectTime()
	{
		float avg = totalWebCalls == 0 ? 0 : (float)totalConnectTime / (float)totalWebCalls;
		return avg;
	}
	
	public final float getAverageSendTime()
	{
		float avg = totalWebCalls == 0 ? 0 : (float)totalSendTime / (float)totalWebCalls;
		return avg;
	}
	
	public final float getAverageReceiveTime()
	{
		float avg = totalWebCalls == 0 ? 0 : (float)totalReceiveTime / (float)totalWebCalls;
		return avg;
	}
	
	public final float getAverageVerifyTime()
	{
		float avg = totalWebCalls == 0 ? 0 : (float)totalVerifyTime / (float)totalWebCalls;
		return avg;
	} 
	
	public final float getAverageParseTime()
	{
		float avg = totalWebCalls == 0 ? 0 : (float)totalParseTime / (float)totalWebCalls;
		return avg;
	}//getAverageParseTime
    
    /**
     * Writes a summary XML file only when the saveSession flag is set. Failures are logged, not
     * thrown, so the caller never sees them.
     */
    public void saveSession()
    {
        ByteArrayOutputStream xmlStream = null;
        try
        {
            // this.saveSession is the flag field, not this method.
            if (!this.saveSession)
            {
                return;
            }
            
            FileTools.createSubFolder(CoreTools.SAVED_SYNC_FOLDER);
            
            StringBuffer sb = new StringBuffer();
            sb.append(FileTools.getApplicationFolderPath());
            sb.append(CoreTools.SAVED_SYNC_FOLDER);
            sb.append("/");
            // The file name is the compressed start time plus the launch type name. Two sessions
            // with the same start time and launch type write the same path.
            sb.append(DateTools.formatCompressed(DateTools.toCalendar(startTime)));
            sb.append("-");
            sb.append(DSClient.launchTypeToString(launchType));
            sb.append(".xml");
            
            Element node = XmlTools.createElement("", "SyncSummary");
            DeviceTools.appendDeviceInfoNode(node);
            appendSessionInfoNode(node);
            appendMetricsNode(node);
            
            xmlStream = new ByteArrayOutputStream();
            XmlSerializer serializer = new KXmlSerializer();
            serializer.setOutput(xmlStream, "utf-8");
            node.write(serializer);
            // Flush before taking the bytes, or buffered output would be missing from the file.
            serializer.flush();
            byte[] data = xmlStream.toByteArray();
            
            FileTools.writeFile(sb.toString(), data);
        }
        catch (Exception ex)
        {
            AppLog.logError(getClass(), "saveSession", ex);
        }
        finally
        {
            FileTools.closeOutputStream(xmlStream);
        }
    }
    
    /**
     * The node is attached only after it is complete. On an exception SessionInfo is left out
     * rather than half-built, and the error is only logged.
     */
    protected void appendSessionInfoNode(Element syncSummaryNode)
    {
        try
        {
            String ns = syncSummaryNode.getNamespace();
            
            Element node = XmlTools.createElement(ns, "SessionInfo");
            
            // Children take the parent's namespace.
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "StartTime", DateTools.formatExtended(DateTools.toCalendar(startTime))));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "EndTime", DateTools.formatExtended(DateTools.toCalendar(endTime))));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalTime", String.valueOf(this.getTotalTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "LaunchType", DSClient.launchTypeToString(launchType)));
            // Codes are written as hex followed by their readable name.
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ExitCode", StringTools.toHex(exitCode) + ", " + DSErrorCode.toString(exitCode)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ExitState", StringTools.toHex(caughtExceptionState) + ", " + DSClient.stateToString(caughtExceptionState)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ExitSubState", StringTools.toHex(caughtExceptionSubState) + ", " + DSClient.subStateToString(caughtExceptionSubState)));
            
            syncSummaryNode.addChild(Node.ELEMENT, node);
        }
        catch (Exception ex)
        {
            AppLog.logError(getClass(), "appendSessionInfoNode", ex);
        }
    }
    
    /**
     * The same all-or-nothing attach as appendSessionInfoNode: on an exception no Metrics node is
     * added.
     */
    protected void appendMetricsNode(Element syncSummaryNode)
    {
        try
        {
            String ns = syncSummaryNode.getNamespace();
            Element node = XmlTools.createElement(ns, "Metrics");
            
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalBytesTX",  String.valueOf(this.totalBytesSent)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalBytesRX",  String.valueOf(this.totalBytesReceived)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalWebCalls", String.valueOf(this.totalWebCalls)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalAuthorizeTime", String.valueOf(this.totalAuthorizeTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalChallengeTime", String.valueOf(this.totalChallengeTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalSyncDataTime", String.valueOf(this.totalSyncDataTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalGetFilesTime", String.valueOf(this.totalGetFilesTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalAcknowledgeTime", String.valueOf(this.totalAcknowledgeTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalProcessTime", String.valueOf(this.totalProcessTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalPrepareTime", String.valueOf(this.totalPrepareTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalConnectTime", String.valueOf(this.totalConnectTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalSendTime", String.valueOf(this.totalSendTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalReceiveTime", String.valueOf(this.totalReceiveTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalVerifyTime", String.valueOf(this.totalVerifyTime)));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TotalParseTime", String.valueOf(this.totalParseTime)));
            
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgPrepareTime", String.valueOf(this.getAveragePrepareTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgConnectTime", String.valueOf(this.getAverageConnectTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgSendTime", String.valueOf(this.getAverageSendTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgReceiveTime", String.valueOf(this.getAverageReceiveTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgVerifyTime", String.valueOf(this.getAverageVerifyTime())));
            node.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgParseTime", String.valueOf(this.getAverageParseTime())));
            
            Element processTimeNode = XmlTools.createElement(ns, "DownloadSummary");
            
            for (int i = 0; i < this.ispProcessDownloadDataTimes.length; i++)
            {
                long processTime = this.ispProcessDownloadDataTimes[i];
                long recordCount = this.ispProcessDownloadRecordCounts[i];
                //We don't save down the download info if we didn't actually download
                //any data
                if(processTime != -1)
                {
                    // Stays 0 when the record count is zero or negative. For example, 500 ms over
                    // 20 records gives 25.0.
                    float avgPerRecord = 0f;
                    if (recordCount > 0)
                    {
                        avgPerRecord =  (float)processTime / (float)recordCount;
                    }
                    // The array index is passed as the info source identifier. This is the same
                    // index used for ispResultCodes.
                    Element tempNode = XmlTools.createElement(ns, InfoSourceProvider.idToName(i));
                    tempNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ProcessTime", String.valueOf(processTime)));
                    tempNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RecordCount", String.valueOf(recordCount)));
                    tempNode.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "AvgPerRecord", String.valueOf(avgPerRecord)));
                    
                    processTimeNode.addChild(Node.ELEMENT, tempNode);
                }
            }
            node.addChild(Node.ELEMENT, processTimeNode);
            syncSummaryNode.addChild(Node.ELEMENT, node);
        }
        catch (Exception ex)
        {
            AppLog.logError(getClass(), "appendMetricsNode", ex);
        }
    }

	//END Statistics Area -------------------------
}
