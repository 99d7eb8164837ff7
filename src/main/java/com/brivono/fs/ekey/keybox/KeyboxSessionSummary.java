/*
 * Holds one keybox session's record: identity codes, version numbers, an 11-byte battery status
 * block, timing and transfer counters, and an XML log of sent and received frames. The constructor
 * calls clear, which resets most fields and creates a fresh empty TxRxLog element. The session
 * fills the fields, logs traffic through appendTxRxLog, and then calls saveSession, which only
 * acts when the saveSession flag is true. saveSession builds a KeyboxSession document from device
 * info, SessionInfo, Metrics and the log, and writes it to the saved-session folder. put and get
 * copy a subset of the fields to and from a fixed binary layout for IBitConvertible.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.CalendarTime;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;
import com.brivono.fs.ekey.ui.UiTools;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class KeyboxSessionSummary
    implements IBitConvertible
{
    public static final int ORDER = 0;
    
    /**
     * Reported by getByteSize whatever put actually writes; get advances 58 bytes plus whatever
     * the CalendarTime time stamp reports for itself.
     */
    public static final int BYTE_SIZE = 64;
    /**
     * The address is stored as exactly this many ASCII bytes in put and read back at the same
     * fixed width in get.
     */
    public static final int BLUETOOTH_ADDRESS_LENGTH = 12;
    
    public static final int PRODUCT_CODE_ORIGINAL_IBOX = 1;
    
    // bluetooth ibox
    public static final int PRODUCT_CODE_BLUETOOTH_IBOX = 3;

    public static final int START_TIME_INDEX = 0;
    
    /**
     * Stored in a single unsigned byte by put and get; saveSession also uses it to name the saved
     * file.
     */
    public int action;
    /**
     * Round-trips as a signed 32-bit value; the session XML shows it in hex followed by the
     * KBErrorCode text.
     */
    public int exitCode;    //error code
    public int caughtExceptionState;

    public int familyCode = 0;
    public int productCode = 0;
    public int firmwareVersion = 0;
    /**
     * Round-trips through put and get as an unsigned 32-bit value, kept in a long so the full
     * unsigned range stays positive.
     */
    public long serialNumber = 0;
    public long systemCode = 0;
    
    public int cryptoVersionKSys = 0;
    public int cryptoVersionKOld = 0;
    
    public final CalendarTime time = new CalendarTime();
    /**
     * Fixed layout read by the accessors below: byte 0 is the BCD level and byte 1 the cell
     * voltage. Byte 2 is the signed temperature, and offsets 3, 5, 7 and 9 hold 16-bit values, so
     * 11 bytes end exactly after the last one. clear does not zero this array.
     */
    public final byte[] rawBatteryStatus = new byte[11];    //specific format
    public final KeyboxSnapshot snapshot = new KeyboxSnapshot();

    public int showingsRead;

    public boolean saveSession;

    /**
     * clear leaves this and lastCommandId unchanged, so both keep their values across clear calls.
     */
    public int keyboxConnectionType = -1;
    /**
     * Replaced with a new empty element by clear, filled by appendTxRxLog, and attached as a child
     * of the saved document by saveSession.
     */
    public Element txRxLogNode = null;
    public int lastCommandId;

    //1 transmission count of a single buffer
    public int totalFramesTransmitted;
    //2 sum of send data
    public int totalBytesSent;
    //3 sum of receive data
    public int totalBytesReceived;
    //4 total transmission time
    public long totalTransmitTime;
    //5 time to send first transmission
    public long firstTransmitTime;

    //6 start time
    public long startTime;
    //7 end time
    public long endTime;
    
    //8
    public long discoveryTime;
    /**
     * Subtracted from the session time to give the TotalTimeNoIdle metric.
     */
    public long idleDiscoverTime;
    //9
    public long connectTime;
    //10
    public long beginSessionTime;
    //11
    public long executeSessionTime;
    //12
    public long endSessionTime;
    //13
    public long disconnectTime;

    public Exception caughtException;

    public String bluetoothAddress;

    public int hardwareMajorVersion = 0;
    public int hardwareMinorVersion = 0;
    public String hardwareVersionDescription = "";

    public int firmwareMajorVersion = 0;
    public int firmwareMinorVersion = 0;
    public String firmwareVersionDescription = "";

    public int bluetoothFirmwareMajorVersion = 0;
    public int bluetoothFirmwareMinorVersion = 0;
    public String bluetoothFirmwareVersionDescription = "";

    
    public KeyboxSessionSummary()
    {
        this.clear();
    }
    
    public void clear()
    {
        this.action = 0;
        this.exitCode = 0;
        this.caughtExceptionState = 0;
        
        this.familyCode = 0;
        this.productCode = 0;
        this.firmwareVersion = 0;
        this.serialNumber = 0;
        this.systemCode = 0;
        this.cryptoVersionKSys = 0;
        this.cryptoVersionKOld = 0;
        
        this.time.clear();
        this.snapshot.clear();
        
        this.showingsRead = 0;

        this.saveSession = false;

        // A new element is created rather than the old one emptied, because a previous saveSession
        // may have attached the old one to its document.
        this.txRxLogNode = XmlTools.createElement("", "TxRxLog");

        this.bluetoothAddress = "";

        this.hardwareMajorVersion = 0;
        this.hardwareMinorVersion = 0;
        this.hardwareVersionDescription = "";
    
        this.firmwareMajorVersion = 0;
        this.firmwareMinorVersion = 0;
        this.firmwareVersionDescription = "";

        this.bluetoothFirmwareMajorVersion = 0;
        this.bluetoothFirmwareMinorVersion = 0;
        this.bluetoothFirmwareVersionDescription = "";
        
        this.totalFramesTransmitted = 0;
        this.totalBytesSent = 0;
        this.totalBytesReceived = 0;
        this.totalTransmitTime = 0;
        this.firstTransmitTime = 0;

        this.startTime = 0;
        this.endTime = 0;
        this.discoveryTime = 0;
        this.idleDiscoverTime = 0;
        this.connectTime = 0;
        this.beginSessionTime = 0;
        this.executeSessionTime = 0;
        this.endSessionTime = 0;
        this.disconnectTime = 0;

        this.caughtException = null;
    }

    /**
     * Plain difference, e.g. start 1000 and end 4500 give 3500; if endTime was never set it stays
     * 0 and the result is negative.
     */
    public final long getSessionTime()
    {
        return this.endTime - this.startTime;
    }

    public final float getAverageTransmitTime()
    {
        // Float division throws nothing: with zero frames it gives NaN when the total time is 0
        // and Infinity otherwise.
        return (float)this.totalTransmitTime / (float)this.totalFramesTransmitted;
    }

    public final float getAverageTransmitTimeAfterFirst()
    {
        // Divided by the frame count without the first frame; with fewer than two frames, by the
        // full frame count.
        float totalTime = this.totalTransmitTime - this.firstTransmitTime;
        // Example: total 900, first 300, 4 frames gives 600 / 3 = 200; with one frame the divisor
        // stays 1.
        int framesAfterFirst = (this.totalFramesTransmitted > 1) ? this.totalFramesTransmitted - 1 : this.totalFramesTransmitted;
        return totalTime / (float)framesAfterFirst;
    }
    
    //to support IBitConvertible
    public IBitConvertible create()
    {
        // Factory used through IBitConvertible; the new instance is already reset by its
        // constructor.
        return new KeyboxSessionSummary();
    }
    
    public int getByteSize()
    {
        return KeyboxSessionSummary.BYTE_SIZE;
    }
    
    /**
     * Writes fields in a fixed order starting at loc: startTime at 0-7, endTime at 8-15, serial at
     * 16-19 and system code at 20-23. The time stamp follows, then the remaining fields. The
     * caller must supply room from loc onward, and the return value is the number of bytes
     * written.
     */
    public int put(byte[] bytes, int loc)
    {
        int byteIndex = 0;
        byteIndex += BitConverter.putInt64(0, bytes, loc + byteIndex, this.startTime);    //0-7
        byteIndex += BitConverter.putInt64(0, bytes, loc + byteIndex, this.endTime);      //8-15

        byteIndex += BitConverter.putUInt32(0, bytes, loc + byteIndex, this.serialNumber);
        byteIndex += BitConverter.putUInt32(0, bytes, loc + byteIndex, this.systemCode);

        //store time stamp
        byteIndex += this.time.put(bytes, loc + byteIndex);
        
        byteIndex += BitConverter.putUInt8(bytes, loc + byteIndex, this.action);
        byteIndex += BitConverter.putInt32(0, bytes, loc + byteIndex, this.exitCode);

        byteIndex += BitConverter.putUInt8(bytes, loc + byteIndex, this.caughtExceptionState);
        byteIndex += BitConverter.putInt32(0, bytes, loc + byteIndex, this.lastCommandId);
        byteIndex += BitConverter.copyBytes(this.rawBatteryStatus, 0, bytes, loc + byteIndex, this.rawBatteryStatus.length);
        byteIndex += BitConverter.putBoolean(bytes, loc + byteIndex, this.saveSession);
        byteIndex += BitConverter.putAsciiString(bytes, loc + byteIndex, this.bluetoothAddress, BLUETOOTH_ADDRESS_LENGTH);

        return byteIndex;
    }
    
    /**
     * Must read fields in exactly the order and widths that put writes. Except for the time stamp
     * and the battery block, the offsets advance by fixed counts rather than by returned sizes, so
     * a width change in put needs the matching constant changed here.
     */
    public int get(byte[] bytes, int loc)
    {
        int byteIndex = 0;
        this.startTime = BitConverter.getInt64(0, bytes, loc + byteIndex);        //0-7
        byteIndex += 8;
        this.endTime = BitConverter.getInt64(0, bytes, loc + byteIndex);          //8-15
        byteIndex += 8;

        this.serialNumber = BitConverter.getUInt32(0, bytes, loc + byteIndex);
        byteIndex += 4;
        this.systemCode = BitConverter.getUInt32(0, bytes, loc + byteIndex);
        byteIndex += 4;

        //load time stamp
        byteIndex += this.time.get(bytes, loc + byteIndex);
        
        this.action = BitConverter.getUInt8(bytes, loc + byteIndex);
        byteIndex++;
        this.exitCode = BitConverter.getInt32(0, bytes, loc + byteIndex);
        byteIndex += 4;

        this.caughtExceptionState = BitConverter.getUInt8(bytes, loc + byteIndex);
        byteIndex++;
        this.lastCommandId = BitConverter.getInt32(0, bytes, loc + byteIndex);
        byteIndex += 4;

        byteIndex += BitConverter.copyBytes(bytes, loc + byteIndex,  this.rawBatteryStatus, 0, this.rawBatteryStatus.length);
        // Read as one byte, matching the single-byte step that follows.
        this.saveSession = BitConverter.getBoolean(bytes, loc + byteIndex);
        byteIndex++;
        this.bluetoothAddress = BitConverter.getAsciiString(bytes, loc + byteIndex, BLUETOOTH_ADDRESS_LENGTH);
        byteIndex += BLUETOOTH_ADDRESS_LENGTH;

        return byteIndex;
    }
    
    public int getRemainingBatteryLevel()
    {
        // Byte 0 is packed BCD, so a raw 0x85 reads as 85, which the session XML shows as 85%.
        return BitConverter.getBCD8( this.rawBatteryStatus, 0);
    }
    
    public int getCellVoltage()
    {
        return BitConverter.getUInt8(this.rawBatteryStatus, 1);
    }
    
    public int getTemperature()
    {
        // Read as a signed byte, so a raw 0xF6 gives -10 rather than 246.
        return BitConverter.getInt8(this.rawBatteryStatus, 2);
    }

    public int getShackleCount()
    {
        return BitConverter.getUInt16(0, this.rawBatteryStatus, 3);
    }

    public int getAccessCount()
    {
        return BitConverter.getUInt16(0, this.rawBatteryStatus, 5);
    }

    public int getAugmentedCount()
    {
        return BitConverter.getUInt16(0, this.rawBatteryStatus, 7);
    }

    public int getBatteryInstallDate()
    {
        // Returned raw; appendSessionInfoNode turns this day count into a calendar date.
        return BitConverter.getUInt16(0, this.rawBatteryStatus, 9);
    }

    public boolean isBluetoothIBox()
    {
        // True only for product code 3; code 1 and any other value give false.
        return this.productCode == PRODUCT_CODE_BLUETOOTH_IBOX;
    }
    
    /**
     * Does nothing unless the saveSession flag is already true, so traffic logged before the flag
     * is set is lost. Each entry is a TX or RX element with the current epoch milliseconds as its
     * Time attribute and the description as its text. Failures are logged, not thrown.
     */
    public void appendTxRxLog(boolean bTx, String description)
    {
        try
        {
            // only add if keybox session is being saved.
            if (this.saveSession)
            {
                // add log to XML node.
                String namespace = this.txRxLogNode.getNamespace();
                // Uses the log node's namespace so that the entries match their parent when
                // serialized.
                Element elem = XmlTools.createElement(namespace, bTx ? "TX" : "RX");
                elem.setAttribute("", "Time", String.valueOf(System.currentTimeMillis()));
                elem.addChild(Element.TEXT, description);
                this.txRxLogNode.addChild(Element.ELEMENT, elem);
            }
        }
        catch(Exception ex)
        {
            AppLog.logError(this.getClass(), "appendTxRxLog", ex);
        }
    }

    /**
     * The file name is the application folder plus the saved-session folder, then the compressed
     * start time, a dash, the action name and ".xml". Nothing is written when the flag is false.
     * Any failure is logged and swallowed, so callers get no signal that the file was not written.
     */
    public void saveSession()
    {
        ByteArrayOutputStream s = null;
        
        try
        {
            if (this.saveSession)
            {
                // The subfolder is created first so that the write below has a target directory.
                FileTools.createSubFolder(CoreTools.SAVED_SESSION_FOLDER);

                StringBuffer filePath = new StringBuffer();
                filePath.append(FileTools.getApplicationFolderPath());
                filePath.append(CoreTools.SAVED_SESSION_FOLDER);
                filePath.append("/");
                filePath.append(DateTools.formatCompressed(DateTools.toCalendar(this.startTime)));
                filePath.append("-");
                filePath.append(KeyboxClient.actionToString(this.action));
                filePath.append(".xml");
                
                String namespace = this.txRxLogNode.getNamespace();
                Element node = XmlTools.createElement(namespace, "KeyboxSession");
                DeviceTools.appendDeviceInfoNode(node);
                // Each append helper catches its own exceptions, so a failing section is simply
                // left out while the rest of the document is still saved.
                appendSessionInfoNode(node);
                appendMetricsNode(node);
                // Moves the live log element into this document; calling clear afterwards gives
                // the next session a fresh node.
                node.addChild(Element.ELEMENT, this.txRxLogNode);
                
                s = new ByteArrayOutputStream();
                XmlSerializer writer = new KXmlSerializer();
                writer.setOutput(s, "utf-8");
                node.write(writer);
                // Flushing pushes the serializer's pending output into the byte stream before
                // toByteArray reads it.
                writer.flush();

                FileTools.writeFile(filePath.toString(), s.toByteArray());
            }
        }
        catch(Exception ex)
        {
            AppLog.logError(this.getClass(), "saveSession", ex);
        }
        finally
        {
            // Runs on every path; s is still null when the flag is false or when a failure happens
            // before the stream is created.
            FileTools.closeOutputStream(s);
        }
    }

    /**
     * Builds the whole SessionInfo section first and attaches it only at the end, so an exception
     * partway through leaves the section out entirely.
     */
    protected void appendSessionInfoNode(Element node)
    {
        try
        {
            String namespace = node.getNamespace();
            // add session information section
            Element section = XmlTools.createElement(namespace, "SessionInfo");
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "StartTime", DateTools.formatExtended(DateTools.toCalendar(this.startTime))) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "EndTime", DateTools.formatExtended(DateTools.toCalendar(this.endTime))) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "KeyboxTime", DateTools.formatExtended(this.time.toCalendar())) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "KeyboxSerial", String.valueOf(this.serialNumber)) );
            // The cast to int keeps the low 32 bits, which is all that put and get store for this
            // field.
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "KeyboxSystemCode", StringTools.toHex((int) this.systemCode)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "Action", UiTools.getKeyboxProgressContext(this.action)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ExitCode", StringTools.toHex(this.exitCode) + ", " + KBErrorCode.toString(this.exitCode)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ExitState", StringTools.toHex(this.caughtExceptionState) + ", " + KeyboxClient.stateToString(this.caughtExceptionState)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "LastCommand", StringTools.toHex(this.lastCommandId)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "KeyboxBattery", this.getRemainingBatteryLevel()+"%"));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "CellVoltage", this.getCellVoltage()+"mV"));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "Temperature", (this.getTemperature())+" C"));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ShackleCount", String.valueOf(getShackleCount())));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "AccessCount", String.valueOf(getAccessCount())));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "AugmentedCount", String.valueOf(getAugmentedCount())));
            
            // battery install date is stored as days since 2000-01-01
            int additionalDays = getBatteryInstallDate();
            long base = DateTools.getDateMilliseconds(2000, 1, 1, 0, 0, 0);
            // The long casts keep the product from overflowing int, because the largest 16-bit
            // count times 86,400,000 is far above the int range. For example, 366 days lands on
            // 2001-01-01, since 2000 is a leap year.
            long ins = ((long)additionalDays) * ((long) 86400000);
            long temp = base + ins;
            
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "BatteryInstallDateRaw", String.valueOf(getBatteryInstallDate())));
            
            //change to United States standard
            Calendar calendar = DateTools.toCalendar(temp);
            // month starts at 0
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The date is written in month/day/year order by DateTools.
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "BatteryInstallDate", DateTools.formatUnitedStates(year, month, day)));
            
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "CryptoVersionKOld", StringTools.toHex(this.cryptoVersionKOld)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "CryptoVersionKSys", StringTools.toHex(this.cryptoVersionKSys)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "FamilyCode", StringTools.toHex(this.familyCode)));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ProductCode", StringTools.toHex(this.productCode)));
            // Writes the single firmwareVersion field, not the major/minor pair behind
            // getFirmwareVersion.
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "FirmwareVersion", StringTools.toHex(this.firmwareVersion)));
            node.addChild(Element.ELEMENT, section);
        }
        catch (Exception ex)
        {
            AppLog.logError(this.getClass(), "appendSessionInfoNode", ex);
        }
    }

    /**
     * Each timing value is written as the raw long it holds. TotalTimeNoIdle is the session time
     * minus the idle discovery time, e.g. start 0, end 10000 and idle 4000 give 6000. AvgFrame can
     * print NaN or Infinity when no frames were counted.
     */
    protected void appendMetricsNode(Element node)
    {
        try
        {
            String namespace = node.getNamespace();

            // add metrics
            Element section = XmlTools.createElement(namespace, "Metrics");
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalFrames", String.valueOf(this.totalFramesTransmitted)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "BytesSent", String.valueOf(this.totalBytesSent)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "BytesReceived", String.valueOf(this.totalBytesReceived)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalTime", String.valueOf(getSessionTime())) );
            
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalTimeNoIdle", String.valueOf(getSessionTime()-this.idleDiscoverTime)) );
            
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "TotalTransmitTime", String.valueOf(this.totalTransmitTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "IdleDiscoverTime", String.valueOf(this.idleDiscoverTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "AvgFrame", String.valueOf(getAverageTransmitTime())) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "AvgFrame2Plus", String.valueOf(getAverageTransmitTimeAfterFirst()) ));
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "FirstFrameTime", String.valueOf(this.firstTransmitTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "DiscoveryTime", String.valueOf(this.discoveryTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ConnectTime", String.valueOf(this.connectTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "BeginSessionTime", String.valueOf(this.beginSessionTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "ExecuteActionTime", String.valueOf(this.executeSessionTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "EndSessionTime", String.valueOf(this.endSessionTime)) );
            section.addChild(Element.ELEMENT, XmlTools.createTextElement(namespace, "DisconnectTime", String.valueOf(this.disconnectTime)) );
            node.addChild(Element.ELEMENT, section);


        }
        catch (Exception ex)
        {
            AppLog.logError(this.getClass(), "appendMetricsNode", ex);
        }
    }

    /**
     * Joins the two numbers with a dot without padding, so 2 and 5 give "2.5" while 2 and 50 give
     * "2.50".
     */
    private String formatVersion(int majorVersion, int minorVersion)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(majorVersion));
        buffer.append(".");
        buffer.append(String.valueOf(minorVersion));
        return buffer.toString();
    }

    public String getHardwareVersion()
    {
        return formatVersion(this.hardwareMajorVersion, this.hardwareMinorVersion);
    }

    /**
     * Formats the firmwareMajorVersion and firmwareMinorVersion pair; the firmwareVersion int
     * field is separate and only appears in the saved XML.
     */
    public String getFirmwareVersion()
    {
        return formatVersion(this.firmwareMajorVersion, this.firmwareMinorVersion);
    }

    public String getBluetoothFirmwareVersion()
    {
        return formatVersion(this.bluetoothFirmwareMajorVersion, this.bluetoothFirmwareMinorVersion);
    }
}
