/*
 * Records the outcome of one market-area client session (action, exit code and state, start and
 * end times, error code, and byte and time totals) and moves it out in two ways. put and get pack
 * and unpack a fixed 28-byte record of the core fields through BitConverter, and create supplies a
 * fresh instance to fill. When the saveSession flag is set, saveSession builds an XML tree from
 * device info, a SessionInfo section and a Metrics section, and writes it to a file named from the
 * start time and action. reset restores the starting values and is called by the constructor.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class MarketAreaSummary implements IBitConvertible {
    public static final int   START_TIME_INDEX      = 0;
    /**
     * Passed as the first argument to every multi-byte BitConverter call in put and get; both
     * methods must use the same value so a record reads back as it was written.
     */
    public static final int   ORDER                 = 0;
    /* Serialized size */
    public static final int BYTE_SIZE                                                = 8
                                                                                     + 8
                                                                                     + 4
                                                                                     + 1
                                                                                     + 1
                                                                                     + 1
                                                                                     + 1
                                                                                     + 4;

    /* Fields */

    public Exception              caughtException;
    public Element                soapFault;
    public MarketArea             marketArea;
    /**
     * Duration is endTime minus startTime, which toString labels as milliseconds; the same values
     * go through DateTools.toCalendar when formatted for the file name and XML.
     */
    public long                   startTime;
    public long                   endTime;
    public int                    exitCode;
    public int                    caughtExceptionState;
    public int                    action;
    public boolean                syncXmlSaved;
    public boolean                saveSession;
    public int                    errorCode;
    public String                 errorMessage;
    /**
     * These totals appear only in the Metrics XML section; put and get do not store them in the
     * binary record.
     */
    public long                   totalBytesSent;
    public long                   totalBytesReceived;
    public long                   totalPrepareTime;
    public long                   totalConnectTime;
    public long                   totalSendTime;
    public long                   totalReceiveTime;
    public long                   totalVerifyTime;
    public long                   totalParseTime;

    /* Constructor */

    public MarketAreaSummary() {
        super();
        reset();
    }

    /**
     * Declared final so the constructor's call cannot dispatch to a subclass override. It sets
     * action to -1 and caughtExceptionState to 6, and zeroes times and totals. errorCode,
     * errorMessage and soapFault keep whatever values they held.
     */
    public final void reset() {
        action = -1;
        exitCode = 0;
        caughtExceptionState = 6;
        startTime = 0;
        endTime = 0;
        syncXmlSaved = false;
        saveSession = false;
        totalBytesSent = 0;
        totalBytesReceived = 0;
        totalPrepareTime = 0;
        totalConnectTime = 0;
        totalSendTime = 0;
        totalReceiveTime = 0;
        totalVerifyTime = 0;
        totalParseTime = 0;
        
        caughtException = null;
        marketArea = null;
    }

    /**
     * Example: startTime 1000 and endTime 4500 give 3500. After reset both are 0, so the result is
     * 0.
     */
    public long getTotalTime() {
        return endTime - startTime;
    }

    /* Overrides */

    public String toString() {
        // Reports only the header fields; the byte and time totals and errorCode are not included.
        StringBuffer sb = new StringBuffer();

        sb.append("\r\n Config Market Area Summary:\r\n");
        sb.append(" ------------------------------------- \r\n");
        sb.append(" Action: " + MarketAreaClient.actionToString(action) + "\r\n");
        sb.append(" ExitCode: " + exitCode + "\r\n");
        sb.append(" ExitState: " + MarketAreaClient.stateToString(caughtExceptionState) + "\r\n");
        sb.append(" Start Time: " + startTime + "\r\n");
        sb.append(" End Time: " + endTime + "\r\n");
        sb.append(" Duration: " + (endTime - startTime) + " milliseconds\r\n");

        return sb.toString();
    }

    /**
     * Returns an instance that has just been reset, ready for get to fill it from a byte array.
     */
    public IBitConvertible create() {
        return new MarketAreaSummary();
    }

    public int getByteSize() {
        return BYTE_SIZE;
    }

    /**
     * Writes into source starting at startIndex, in this order: 8 bytes start, 8 end, 4 exitCode,
     * 1 action, 1 state, 1 each for the two flags, and 4 errorCode. Returns the sum of the counts
     * BitConverter reports. The array must hold BYTE_SIZE bytes from startIndex, and the field
     * order must match get.
     */
    public int put(byte[] source, int startIndex) {
        int pos = 0;

        pos += BitConverter.putInt64(ORDER, source, (startIndex + pos), startTime);
        pos += BitConverter.putInt64(ORDER, source, (startIndex + pos), endTime);
        pos += BitConverter.putInt32(ORDER, source, (startIndex + pos), exitCode);
        pos += BitConverter.putUInt8(source, startIndex + pos, action);
        pos += BitConverter.putUInt8(source, startIndex + pos, caughtExceptionState);
        pos += BitConverter.putBoolean(source, startIndex + pos, syncXmlSaved);
        pos += BitConverter.putBoolean(source, startIndex + pos, saveSession);
        pos += BitConverter.putInt32(ORDER, source, (startIndex + pos), errorCode);
        return pos;
    }

    /**
     * Advances by fixed widths rather than by returned counts. errorCode is read at offset 24, so
     * the result is 24 + 4 = 28, the same as BYTE_SIZE. Example: startIndex 56 reads errorCode
     * from bytes 80 to 83.
     */
    public int get(byte[] source, int startIndex) {
        int pos = 0;

        startTime = BitConverter.getInt64(ORDER, source, startIndex + pos);
        pos += 8;
        endTime = BitConverter.getInt64(ORDER, source, startIndex + pos);
        pos += 8;
        exitCode = BitConverter.getInt32(ORDER, source, startIndex + pos);
        pos += 4;
        action = BitConverter.getUInt8(source, startIndex + pos);
        pos += 1;
        caughtExceptionState = BitConverter.getUInt8(source, startIndex + pos);
        pos += 1;
        syncXmlSaved = BitConverter.getBoolean(source, startIndex + pos);
        pos += 1;
        saveSession = BitConverter.getBoolean(source, startIndex + pos);
        pos += 1;
        errorCode = BitConverter.getInt32(ORDER, source, startIndex + pos);
        return pos+4;
    }

    /* Methods */

    public void saveSession() {
        // Declared outside the try so the finally block can close it on every path, including the
        // early return.
        OutputStream      outputStream = null;

        try {
            if (!saveSession) return;

            // The folder has to exist before writeFile is called with a path inside it.
            FileTools.createSubFolder(CoreTools.SAVED_CONFIG_MARKET_AREA_FOLDER);

            StringBuffer logFileName = new StringBuffer();

            logFileName.append(FileTools.getApplicationFolderPath());
            logFileName.append(CoreTools.SAVED_CONFIG_MARKET_AREA_FOLDER);
            logFileName.append("/");
            // The name is the app folder path, the market area folder, "/", the compressed start
            // time, "-", the action name and ".xml".
            logFileName.append(DateTools.formatCompressed(DateTools.toCalendar(startTime)));
            logFileName.append("-");
            logFileName.append(MarketAreaClient.actionToString(action));
            logFileName.append(".xml");

            // The root has an empty namespace. Both append methods read it back through
            // getNamespace, so every child element shares it.
            Element summaryElement = XmlTools.createElement("", "ConfigMarketAreaSummary");

            // The order of these calls sets the order of the sections in the written XML.
            DeviceTools.appendDeviceInfoNode(summaryElement);
            appendSessionInfoNode(summaryElement);
            appendMetricsNode(summaryElement);

            outputStream = new ByteArrayOutputStream();
            XmlSerializer xmlSerializer = new KXmlSerializer();

            xmlSerializer.setOutput(outputStream, "utf-8");
            summaryElement.write(xmlSerializer);
            // Flushing pushes buffered serializer output into the byte stream before toByteArray
            // copies it.
            xmlSerializer.flush();
            FileTools.writeFile(logFileName.toString(), ((ByteArrayOutputStream)outputStream).toByteArray());
        } catch (Exception exception) {
            AppLog.logError(getClass(), "saveSession", exception);
        } finally {
            FileTools.closeOutputStream(outputStream);
        }
    }

    /**
     * Each value pairs a hex form with a readable name, for example Action becomes toHex(action) +
     * ", " + actionToString(action). Any exception is caught here, so the SessionInfo section is
     * left out but saveSession still writes the file.
     */
    protected void appendSessionInfoNode(Element summaryElement) {
        try {
            String namespace = summaryElement.getNamespace();
            Element sessionInfoElement = XmlTools.createElement(namespace, "SessionInfo");

            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "StartTime", DateTools.formatExtended(DateTools.toCalendar(startTime))));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "EndTime", DateTools.formatExtended(DateTools.toCalendar(endTime))));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalTime", String.valueOf(getTotalTime())));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "Action", StringTools.toHex(action) + ", " + MarketAreaClient.actionToString(action)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ExitCode", StringTools.toHex(exitCode) + ", " + DSErrorCode.toString(exitCode)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ExitState", StringTools.toHex(caughtExceptionState) + ", " + MarketAreaClient.stateToString(caughtExceptionState)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ErrorCode", String.valueOf(errorCode)));
            
            summaryElement.addChild(Element.ELEMENT, sessionInfoElement);
        } catch (Exception exception) {
            AppLog.logError(getClass(), "appendSessionInfoNode", exception);
        }
    }

    /**
     * Writes every total as a plain decimal string. As in appendSessionInfoNode, a failure drops
     * only this Metrics section and is logged.
     */
    protected void appendMetricsNode(Element summaryElement) {
        try {
            String namespace = summaryElement.getNamespace();
            Element sessionInfoElement = XmlTools.createElement(namespace, "Metrics");

            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalBytesTX", String.valueOf(totalBytesSent)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalBytesRX", String.valueOf(totalBytesReceived)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalPrepareTime", String.valueOf(totalPrepareTime)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalConnectTime", String.valueOf(totalConnectTime)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalSendTime", String.valueOf(totalSendTime)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalReceiveTime", String.valueOf(totalReceiveTime)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalVerifyTime", String.valueOf(totalVerifyTime)));
            sessionInfoElement.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalParseTime", String.valueOf(totalParseTime)));

            summaryElement.addChild(Element.ELEMENT, sessionInfoElement);
        } catch (Exception exception) {
            AppLog.logError(getClass(), "appendMetricsNode", exception);
        }
    }
}
