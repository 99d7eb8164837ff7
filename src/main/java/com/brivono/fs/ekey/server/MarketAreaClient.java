/*
 * Fetches a market area configuration from a SOAP web service, or submits changes to it, on a
 * background thread. A public request method stores its inputs, sets currentAction and starts a
 * thread on run. run loads the key config, cookie and developer settings from LocalDatabase, then
 * goes through prepare, connect, send, receive, verify and parse, stopping at the first step that
 * returns a nonzero DSErrorCode value. Subclasses supply the network steps: they send sendBuffer
 * and must fill receiveBuffer. The shared summary collects timings, server error codes and the
 * parsed MarketArea. It is logged, saved and posted in a completion event at the end of each run,
 * while currentState is published through state events and read by isActive.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.MarketAreaField;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;
import com.brivono.fs.ekey.tools.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance runs one exchange at a time through its fields; clearCachedData resets the per-run
 * fields, while keyConfig, keyIdCookie and developerConfig are final holders that the database
 * refills at the start of every run.
 */
public abstract class MarketAreaClient implements Runnable {
    //
    // Members
    //

    private static final Logger logger = LogManager.getLogger(MarketAreaClient.class.getName());

    /**
     * Worker started by the latest public request; each request creates and starts a new Thread on
     * this same object.
     */
    protected Thread thread;

    /**
     * Set by verify to the soapAction + "Result" element; both parse methods read their values
     * from its child elements, and clearCachedData sets it back to null.
     */
    protected Element soapResultNode;
    protected IEventListener eventListener;   // for posting status events
    protected LocalDatabase localDatabase;

    /**
     * Local name of the command element, set by prepareCommand; verify appends "Response" and
     * "Result" to it, so "GetMarketAreaData" leads to GetMarketAreaDataResponse and then
     * GetMarketAreaDataResult.
     */
    protected String soapAction;
    /**
     * Complete serialized request (XML declaration plus envelope) built by prepareCommand for the
     * subclass's send.
     */
    protected byte[] sendBuffer;
    /**
     * clearCachedData resets this to -1 and the message below to null; nothing else in this class
     * assigns them.
     */
    protected int httpResponseCode;
    protected String httpResponseMessage;
    /**
     * Raw reply bytes from the subclass's receive; verify parses them and sets the field to null
     * in its finally block, whatever the outcome.
     */
    protected byte[] receiveBuffer;
    /**
     * Developer switch for writing request and reply files; run sets it from the developer config,
     * and clearCachedData turns it off, so a run that cannot read that config saves nothing.
     */
    protected boolean saveXml;
    protected String saveXmlFolder;
    /**
     * One summary object reused for every run; run resets it first and then fills it step by step.
     */
    protected final MarketAreaSummary summary;
    /**
     * pinCode, ignoreListingLimit and requestedMarketArea are inputs of a change request; they are
     * set before the thread starts, and clearCachedData deliberately leaves them alone.
     */
    protected String pinCode;
    protected boolean ignoreListingLimit;
    protected MarketArea requestedMarketArea;

    /**
     * Stays -1 until a public request sets it; run dispatches on it, and a value other than the
     * two action constants matches no case, so run finishes with code 0.
     */
    protected int currentAction;
    /**
     * Holds one STATE_* value; it is changed through changeState so listeners hear of each step,
     * and run's finally sets it back to STATE_NONE.
     */
    protected int currentState;

    /**
     * Empty holders that the LocalDatabase getters fill at the start of each run; the prepare
     * methods and getUrl read them afterwards.
     */
    protected final KeyConfig keyConfig;
    protected final DeveloperConfig developerConfig;
    protected final KeyIDCookie keyIdCookie;

    //
    // Constants
    //

    public static final int ACTION_GET_FULL_MARKET_AREA      = 0;
    public static final int ACTION_REQUEST_MARKET_AREA_CHANGE = 1;

    protected static final int RX_CHUNK_SIZE = 1024;
    protected static final String HTTP_METHOD = "POST";
    protected static final String CONTENT_TYPE_TAG = "Content-Type";
    protected static final String CONTENT_LENGTH_TAG = "Content-Length";
    protected static final String USER_AGENT_TAG = "User-Agent";
    protected static final String SOAP_ACTION_TAG = "SOAPAction";
    protected String contentType = "text/xml";
    protected String userAgent = "BBeKey/1.0";

    /**
     * prepareCommand writes these bytes ahead of the serializer output, since it never asks the
     * serializer to emit a declaration; the tag is plain ASCII, so getBytes gives the same bytes
     * in any default charset.
     */
    protected static String XML_VERSION_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    protected static final byte[] XML_VERSION_TAG_BYTES = XML_VERSION_TAG.getBytes();
    /**
     * prepareCommand writes these three URIs as xmlns:xsi, xmlns:xsd and xmlns:soap attributes on
     * the envelope.
     */
    protected static String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    protected static String XSD = "http://www.w3.org/2001/XMLSchema";
    protected static String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * verify matches Envelope, Body and Fault in the first namespace and the xxxxxResponse element
     * in the second; the command elements are also built in the second one.
     */
    protected static String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    protected static String SOAP_NAMESPACE = "http://gesecurity.com/WebService/ConfigureMarketArea/";

    /**
     * transmit and the action methods move through PREPARE, CONNECT, SEND, RECEIVE, VERIFY and
     * PARSE in that order; STATE_NONE means idle, and no method in this class sets
     * STATE_DISCONNECT.
     */
    public static final int STATE_CONNECT    = 0;
    public static final int STATE_PREPARE    = 1;
    public static final int STATE_SEND       = 2;
    public static final int STATE_RECEIVE    = 3;
    public static final int STATE_VERIFY     = 4;
    public static final int STATE_PARSE      = 5;
    public static final int STATE_DISCONNECT = 6;
    public static final int STATE_NONE       = 7;

    //
    // Constructor(s)
    //

    protected MarketAreaClient(IEventListener eventListener, LocalDatabase localDatabase) {
        super();

        currentAction = -1;
        currentState = STATE_NONE;
        keyConfig = new KeyConfig();
        developerConfig = new DeveloperConfig();
        keyIdCookie = new KeyIDCookie();
        summary = new MarketAreaSummary();
        saveXml = false;
        saveXmlFolder = null;

        this.eventListener = eventListener;
        this.localDatabase = localDatabase;
    }

    //
    // Methods
    //

    //
    // protected methods
    //

    //
    // Post status event.
    //

    protected void postEvent(Event event) {
        // Exceptions from the listener are logged and swallowed, so a failing listener cannot
        // abort a run or skip the rest of its finally block.
        try {
            if (eventListener != null) {
                eventListener.postEvent(event);
            }
        }
        catch (Exception ex) {
            logger.error("postEvent", "Eating an Exception", ex);
        }
    }

    //
    // Clear internal data.
    //

    protected void clearCachedData() {
        // Resets only per-run results and buffers; currentAction and the change-request inputs
        // survive, because the public method set them before starting the thread that calls this.
        currentState = MarketAreaClient.STATE_NONE;

        summary.reset();
        sendBuffer = null;
        soapAction = null;
        httpResponseCode = -1;
        httpResponseMessage = null;
        receiveBuffer = null;
        soapResultNode = null;
        // Turned off here so that run decides it again from the developer config.
        saveXml = false;
        saveXmlFolder = null;
    }

    //
    // Background thread method, do not call directly.
    //

    public void run() {
        // Stays 0 unless a lookup fails, the chosen action returns an error, or an exception is
        // caught.
        int returnCode = 0;

        int databaseReturnCode;

        try {
            // The early returns below still go through finally, so every run, even a failed
            // database lookup, produces a log entry and a completion event.
            clearCachedData();

            summary.startTime = System.currentTimeMillis();
            summary.action = currentAction;

            // The key config lookup must return exactly 0; the cookie lookup below fails only on a
            // negative result, so a positive return is accepted.
            databaseReturnCode = localDatabase.getKeyConfig(keyConfig);
            if (databaseReturnCode != 0) {
                returnCode = DSErrorCode.KEY_CONFIG_LOOKUP_FAILURE;
                return;
            }

            databaseReturnCode = localDatabase.getCookie(keyIdCookie);
            if (databaseReturnCode < 0) {
                returnCode = DSErrorCode.COOKIE_LOOKUP_FAILURE;
                return;
            }

            // The developer config is optional: on a nonzero result the run continues with XML
            // saving off and summary.saveSession left as reset.
            databaseReturnCode = localDatabase.getDeveloperConfig(developerConfig);
            if (databaseReturnCode == 0) {
                saveXml = developerConfig.saveConfigMarketAreaXml;
                // Each run gets its own sub-folder named after its formatted start time, inside
                // the shared saved-XML folder.
                saveXmlFolder = CoreTools.SAVED_CONFIG_MARKET_AREA_FOLDER + "/" + DateTools.formatCompressed(DateTools.toCalendar(summary.startTime));
                summary.saveSession = developerConfig.saveConfigMarketAreaSession;

                if (saveXml) {
                    // The parent folder is created before the per-run sub-folder inside it.
                    FileTools.createSubFolder(CoreTools.SAVED_CONFIG_MARKET_AREA_FOLDER);
                    FileTools.createSubFolder(saveXmlFolder);
                }
            }
            summary.syncXmlSaved = saveXml;

            switch (currentAction) {
                case ACTION_GET_FULL_MARKET_AREA:
                    returnCode = getFullMarketArea();
                    break;

                case ACTION_REQUEST_MARKET_AREA_CHANGE:
                    returnCode = requestMarketAreaChange();
                    if (0 == returnCode) {
                        // On success the summary carries the request's own MarketArea object,
                        // which by now holds the server's SelectedListings count written by
                        // parseRequestMarketAreaChangeResponse.
                        summary.marketArea = requestedMarketArea;
                    }
                    break;
            }
        }
        catch (Exception ex) {
            // The state is recorded here because finally resets currentState to STATE_NONE; for
            // example, an exception during parsing is logged with State=PARSE.
            summary.caughtException = ex;
            summary.caughtExceptionState = currentState;
            returnCode = DSErrorCode.UNHANDLED_ERROR;
            
            StringBuffer sb = new StringBuffer();
            sb.append("Caught exception in run");
            sb.append(", Action=" + MarketAreaClient.actionToString(currentAction));
            sb.append(", State=" + MarketAreaClient.stateToString(currentState));
            logger.error("run", sb.toString(), ex);
        }
        finally {
            // exitCode is this class's result, while summary.errorCode holds the number the server
            // sent; the two are kept separately.
            summary.exitCode = returnCode;

            summary.endTime = System.currentTimeMillis();
            // The log entry and the session save happen before updateMarketAreaErrorCodes, so at
            // that point summary.errorCode still holds the raw server value, such as 902, and only
            // the event later sees the mapped code.
            localDatabase.addMarketAreaLogEntry(summary);
            summary.saveSession();

            updateMarketAreaErrorCodes(summary);
            logger.trace("run", summary.toString());
            postEvent(new Event(EventCode.CONFIG_MARKET_AREA_COMPLETE, summary));
            
            // isActive turns false only here, after the completion event has been posted.
            currentState = MarketAreaClient.STATE_NONE;
        }
    }

    //
    // Get a fresh market area from server.
    //

    protected int getFullMarketArea() {
        // Each stage runs only if the one before it returned 0, and its time is added to the
        // matching summary total; the first nonzero code is returned unchanged.
        long startTime;
        int returnCode;

        //
        // Prepare command
        //

        startTime = System.currentTimeMillis();
        // The prepare time includes posting the PREPARE state event.
        returnCode = prepareGetFullMarketAreaCommand();
        summary.totalPrepareTime += (System.currentTimeMillis() - startTime);
        if (0 == returnCode) {
            //
            // Transmit command and response
            //

            returnCode = transmit();

            if (0 == returnCode) {
                //
                // Parse response
                //

                startTime = System.currentTimeMillis();
                returnCode = parseGetFullMarketAreaResponse();
                summary.totalParseTime += (System.currentTimeMillis() - startTime);
            }
        }

        return returnCode;
    }

    //
    // Request change to market area parameters.
    //

    protected int requestMarketAreaChange() {
        // Same prepare, transmit and parse chain as getFullMarketArea, but with the change-request
        // command and parser.
        long startTime;
        int returnCode;

        //
        // Prepare command
        //

        startTime = System.currentTimeMillis();
        returnCode = prepareRequestMarketAreaChangeCommand();
        summary.totalPrepareTime += (System.currentTimeMillis() - startTime);
        if (0 == returnCode) {
            //
            // Transmit command and response
            //

            returnCode = transmit();

            if (0 == returnCode) {
                //
                // Parse response
                //

                startTime = System.currentTimeMillis();
                returnCode = parseRequestMarketAreaChangeResponse();
                summary.totalParseTime += (System.currentTimeMillis() - startTime);
            }
        }

        return returnCode;
    }

    //
    // Prepare GetFullMarketArea request.
    //
    // <?xml version="1.0" encoding="utf-8"?>
    // <soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
    //   <soap:Body>
    //     <GetMarketAreaData xmlns="[SOAP_NAMESPACE]">
    //       <Pod>BSEP2</Pod>
    //       <SystemCode>00237</SystemCode>
    //       <Cserno>1000</Cserno>
    //     </GetMarketAreaData>
    //   </soap:Body>
    // </soap:Envelope>
    //

    protected int prepareGetFullMarketAreaCommand() {
        // Pod comes from the key config, while SystemCode and Cserno come from the cookie, so all
        // three depend on run having loaded them first.
        changeState(STATE_PREPARE);

        Element command = XmlTools.createElement(SOAP_NAMESPACE,"GetMarketAreaData");
        // Declares SOAP_NAMESPACE as the default namespace on the command, so it serializes as
        // xmlns="..." with no prefix, as in the sample above.
        command.setPrefix(null, SOAP_NAMESPACE);
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "Pod", String.valueOf(keyConfig.pod)));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "SystemCode", keyIdCookie.formatSystemCode()));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "Cserno", String.valueOf(keyIdCookie.serialNumber)));

        return prepareCommand(command);
    }

    //
    // Prepare RequestMarketAreaChange request.
    //
    // <?xml version="1.0" encoding="utf-8"?>
    // <soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
    //   <soap:Body>
    //     <SaveMarketAreaData xmlns="[SOAP_NAMESPACE]">
    //       <Pod>BSEP2</Pod>
    //       <SystemCode>00237</SystemCode>
    //       <Cserno>1000</Cserno>
    //       <Pin>1000</Pin>
    //       <ClassList>00000001</ClassList>
    //       <AreaList>00000001</AreaList>
    //       <StatusList>00001000</StatusList>
    //       <PriceMin>34</PriceMin>
    //       <PriceMax>35</PriceMax>
    //       <IgnoreListingLimit>false</IgnoreListingLimit>
    //     </SaveMarketAreaData>
    //   </soap:Body>
    // </soap:Envelope>
    //

    protected int prepareRequestMarketAreaChangeCommand() {
        // Needs requestedMarketArea to be set; if it is null, the first list call throws, and
        // run's catch reports UNHANDLED_ERROR with State=PREPARE.
        changeState(STATE_PREPARE);

        Element command = XmlTools.createElement(SOAP_NAMESPACE,"SaveMarketAreaData");
        command.setPrefix(null, SOAP_NAMESPACE);
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "Pod", String.valueOf(keyConfig.pod)));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "SystemCode", keyIdCookie.formatSystemCode()));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "Cserno", String.valueOf(keyIdCookie.serialNumber)));

        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "Pin", pinCode));

        // The class, area and status lists come from MarketArea's selected-list getters; prices
        // are written as decimal text, for example minPrice 34 becomes "34".
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "ClassList", requestedMarketArea.getSelectedClassList()));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "AreaList", requestedMarketArea.getSelectedAreaList()));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "StatusList", requestedMarketArea.getSelectedStatusList()));

        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "PriceMin", String.valueOf(requestedMarketArea.minPrice)));
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "PriceMax", String.valueOf(requestedMarketArea.maxPrice)));

        // String.valueOf on a boolean gives "true" or "false", the form shown in the sample.
        command.addChild(Node.ELEMENT, XmlTools.createTextElement(SOAP_NAMESPACE, "IgnoreListingLimit", String.valueOf(ignoreListingLimit)));

        return prepareCommand(command);
    }

    //
    // Parse GetFullMarketArea response.
    //
    // <?xml version="1.0" encoding="utf-8"?>
    // <soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
    //    <soap:Body>
    //    <GetMarketAreaDataResponse xmlns="[SOAP_NAMESPACE]">
    //    <GetMarketAreaDataResult>
    //    <ErrorCode>0</ErrorCode>
    //    <ErrorMessage>No error has occured</ErrorMessage>
    //    <MaxListings>150</MaxListings>
    //    <SelectedListings>34</SelectedListings>
    //    <ListsCount>3</ListsCount>
    //    <MinPriceRange>00</MinPriceRange>
    //    <MaxPriceRange>50000</MaxPriceRange>
    //    <ListingClasses>
    //    <marketfield>
    //    <fieldvalue>01</fieldvalue>
    //    <descr>Blue</descr>
    //    <selected>true</selected>
    //    </marketfield>
    //    <marketfield>
    //    <fieldvalue>02</fieldvalue>
    //    <descr>Clear</descr>
    //    <selected>false</selected>
    //    </marketfield>
    //    </ListingClasses>
    //    <ListingAreas>
    //    <marketfield>
    //    <fieldvalue>01</fieldvalue>
    //    <descr>NJ</descr>
    //    <selected>true</selected>
    //    </marketfield>
    //    <marketfield>
    //    <fieldvalue>02</fieldvalue>
    //    <descr>NY</descr>
    //    <selected>false</selected>
    //    </marketfield>
    //    </ListingAreas>
    //    <ListingStatuses>
    //    <marketfield>
    //    <fieldvalue>01</fieldvalue>
    //    <descr>ERW-Existing Real Wheels</descr>
    //    <selected>true</selected>
    //    </marketfield>
    //    <marketfield>
    //    <fieldvalue>02</fieldvalue>
    //    <descr>Box</descr>
    //    <selected>false</selected>
    //    </marketfield>
    //    </ListingStatuses>
    //    </GetMarketAreaDataResult>
    //  </GetMarketAreaDataResponse>
    //  </soap:Body>
    //  </soap:Envelope>
    //

    protected int parseGetFullMarketAreaResponse() {
        // ErrorCode is mandatory: without it the reply counts as a parse error, and its text is
        // read as a base-10 number through StringTools.parseInt32.
        changeState(STATE_PARSE);

        int index;
        String strValue;

        summary.errorCode = 0;
        index = soapResultNode.indexOf(null, "ErrorCode", 0);  //$NON-NLS-1$
        if (-1 == index) {
            //
            // Document corrupted, should never happen.
            //

            logger.error("parseGetFullMarketAreaResponse", "ErrorCode node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        // The first child of the element must be its text; an element with no children makes
        // getChild throw, and run reports that as UNHANDLED_ERROR.
        strValue = (String)soapResultNode.getElement(index).getChild(0);
        summary.errorCode = StringTools.parseInt32(strValue, 10, 0);

        // ErrorMessage is optional, so the message stays an empty string when the element is
        // missing.
        summary.errorMessage = "";
        index = soapResultNode.indexOf(null, "ErrorMessage", 0);  //$NON-NLS-1$
        if (-1 != index) {
            summary.errorMessage = XmlTools.getText(soapResultNode.getElement(index));
        }

        // summary.errorCode keeps the server's value, which run maps later; the method itself
        // returns the fixed code DSErrorCode.CONFIGURE_MARKET_AREA_FAILED.
        if (summary.errorCode != 0) {
            logger.error("parseGetFullMarketAreaResponse", "ErrorCode=" + summary.errorCode);
            logger.error("parseGetFullMarketAreaResponse", "ErrorMessage=" + summary.errorMessage);

            return DSErrorCode.CONFIGURE_MARKET_AREA_FAILED;
        }

        // The fresh MarketArea is stored in the summary even when parseXmlResponse returns an
        // error, so it may be only partly filled.
        MarketArea ma = new MarketArea();

        //
        // Parse the XML node structure into the marketArea instance.
        //

        int returnCode = parseXmlResponse(soapResultNode, ma);
        summary.marketArea = ma;

        return returnCode;
    }

    //
    // Parse a XML response into an instance of MarketArea.
    //

    public int parseXmlResponse(Element xmlResponse, MarketArea ma) {
        int index;
        String strValue;

        if (null == ma) {
            ma = new MarketArea();
        }

        // summary.errorCode is set to 0 again here; parseGetFullMarketAreaResponse calls this only
        // after finding the code is already 0.
        summary.errorCode = 0;
        index = xmlResponse.indexOf(null, "ErrorCode", 0);  //$NON-NLS-1$

        //
        // Parse values of members directly in the result node
        //

        index = xmlResponse.indexOf(null, "MaxListings", 0);  //$NON-NLS-1$
        if (-1 == index) {
            //
            // Document corrupted, should never happen.
            //

            logger.error("parseGetFullMarketAreaResponse", "MaxListings node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)xmlResponse.getElement(index).getChild(0);
        // The server names do not match the field names: MaxListings goes to maxDeviceListings,
        // ListsCount to maxTotalListings, and MinPriceRange and MaxPriceRange to minPrice and
        // maxPrice. The sample's "00" parses to 0 and "50000" to 50000.
        ma.maxDeviceListings = StringTools.parseInt32(strValue, 10, 0);

        index = xmlResponse.indexOf(null, "SelectedListings", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "SelectedListings node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)xmlResponse.getElement(index).getChild(0);
        ma.selectedListings = StringTools.parseInt32(strValue, 10, 0);

        index = xmlResponse.indexOf(null, "ListsCount", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "ListsCount node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)xmlResponse.getElement(index).getChild(0);
        ma.maxTotalListings = StringTools.parseInt32(strValue, 10, 0);

        index = xmlResponse.indexOf(null, "MinPriceRange", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "MinPriceRange node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)xmlResponse.getElement(index).getChild(0);
        ma.minPrice = StringTools.parseInt32(strValue, 10, 0);

        index = xmlResponse.indexOf(null, "MaxPriceRange", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "MaxPriceRange node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)xmlResponse.getElement(index).getChild(0);
        ma.maxPrice = StringTools.parseInt32(strValue, 10, 0);

        //
        // Parse ListingClasses object
        //

        index = xmlResponse.indexOf(null, "ListingClasses", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "ListingClasses node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        Element listNode = xmlResponse.getElement(index);

        int returnCode;
        Element marketFieldNode;
        // The array is sized by the list node's child count, and each position i is read as a
        // marketfield element; with the sample's two entries, classList gets length 2, holding
        // fields numbered 0 and 1.
        ma.classList = new MarketAreaField[listNode.getChildCount()];
        for (int i = 0; i < ma.classList.length; i ++) {
            ma.classList[i] = new MarketAreaField(i);

            marketFieldNode = listNode.getElement(i);
            returnCode = parseMarketAreaField(marketFieldNode, ma.classList[i]);
            if (returnCode != 0) {
                // The first marketfield that fails stops the whole parse; the areas and statuses
                // are then left as they were on ma.
                return returnCode;
            }
        }

        //
        // Parse ListingAreas object
        //

        index = xmlResponse.indexOf(null, "ListingAreas", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "ListingAreas node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        listNode = xmlResponse.getElement(index);

        ma.areaList = new MarketAreaField[listNode.getChildCount()];
        for (int i = 0; i < ma.areaList.length; i ++) {
            ma.areaList[i] = new MarketAreaField(i);

            marketFieldNode = listNode.getElement(i);
            returnCode = parseMarketAreaField(marketFieldNode, ma.areaList[i]);
            if (returnCode != 0) {
                return returnCode;
            }
        }

        //
        // Parse ListingStatuses object
        //

        index = xmlResponse.indexOf(null, "ListingStatuses", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "ListingStatuses node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        listNode = xmlResponse.getElement(index);

        ma.statusList = new MarketAreaField[listNode.getChildCount()];
        for (int i = 0; i < ma.statusList.length; i ++) {
            ma.statusList[i] = new MarketAreaField(i);

            marketFieldNode = listNode.getElement(i);
            returnCode = parseMarketAreaField(marketFieldNode, ma.statusList[i]);
            if (returnCode != 0) {
                return returnCode;
            }
        }

        return 0;
    }

    //
    // Parse a XML response into an instance of MarketAreaField.
    //

    protected int parseMarketAreaField(Element node, MarketAreaField field) {
        // All three children are mandatory; value and description are kept as raw text, so "01"
        // keeps its leading zero, unlike the numeric fields above.
        int index;
        String strValue;

        //
        // Parse values of members of the marketfield node
        //

        index = node.indexOf(null, "fieldvalue", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseMarketAreaField", "fieldValue node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        field.value = (String)node.getElement(index).getChild(0);

        index = node.indexOf(null, "descr", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseMarketAreaField", "descr node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        field.description = (String)node.getElement(index).getChild(0);

        index = node.indexOf(null, "selected", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseMarketAreaField", "selected node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)node.getElement(index).getChild(0);
        // Only a case-insensitive "true" selects the field, so "True" gives true, while "1" or
        // "yes" gives false.
        field.selected = "true".equalsIgnoreCase(strValue);

        return 0;
    }

    //
    // Parse a XML RequestMarketAreaChange response.
    //

    protected int parseRequestMarketAreaChangeResponse() {
        // Error handling matches parseGetFullMarketAreaResponse; on success, only SelectedListings
        // is read, and it is written into requestedMarketArea rather than into a new object.
        changeState(STATE_PARSE);

        int index;
        String strValue;

        summary.errorCode = 0;
        index = soapResultNode.indexOf(null, "ErrorCode", 0);  //$NON-NLS-1$
        if (-1 == index) {
            //
            // Document corrupted, should never happen.
            //

            logger.error("parseRequestMarketAreaChangeResponse", "ErrorCode node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)soapResultNode.getElement(index).getChild(0);
        summary.errorCode = StringTools.parseInt32(strValue, 10, 0);

        summary.errorMessage = "";
        index = soapResultNode.indexOf(null, "ErrorMessage", 0);  //$NON-NLS-1$
        if (-1 != index) {
            summary.errorMessage = XmlTools.getText(soapResultNode.getElement(index));
        }

        if (summary.errorCode != 0) {
            logger.error("parseRequestMarketAreaChangeResponse", "ErrorCode=" + summary.errorCode);
            logger.error("parseRequestMarketAreaChangeResponse", "ErrorMessage=" + summary.errorMessage);

            return DSErrorCode.CONFIGURE_MARKET_AREA_FAILED;
        }

        index = soapResultNode.indexOf(null, "SelectedListings", 0);  //$NON-NLS-1$
        if (-1 == index) {
            logger.error("parseGetFullMarketAreaResponse", "SelectedListings node not found!");
            return DSErrorCode.CONFIGURE_MARKET_AREA_PARSE_ERROR;
        }
        strValue = (String)soapResultNode.getElement(index).getChild(0);
        requestedMarketArea.selectedListings = StringTools.parseInt32(strValue, 10, 0);

        return 0;
    }

    //
    // Get URL, both GetFullMarketArea and RequestMarketAreaChange use the same URL.
    //

    protected String getUrl() {
        // Both actions post to the same address from keyConfig, which holds a value only after run
        // has loaded it.
        return keyConfig.getConfigMarketAreaUrl();
    }

    //
    // O.K. to send GetFullMarketArea command? Currently always returns 0.
    //

    protected int checkCoverage() {
        return 0;
    }

    //
    // Parse the content of receiveBuffer as a SOAP response and locate the result node.
    //

    protected int verify() {
        // Walks the reply from Envelope to Body, checks for a Fault, then looks for the
        // soapAction-named Response and Result elements; it returns 0 only after soapResultNode
        // has been set.
        int returnCode = 0;
        ByteArrayInputStream bais = null;
        XmlPullParser parser;
        Document document;
        int i;

        try {
            bais = new ByteArrayInputStream(receiveBuffer);

            parser = new KXmlParser();
            // Namespace processing is required so that elements carry namespace URIs that can be
            // compared with the constants, instead of prefixes such as "soap:"; a null encoding
            // lets the parser detect it from the bytes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(bais, null);
            document = new Document();
            document.parse(parser);

            //
            // Search top-level nodes, invalid XML if top-level node not found.
            //

            i = document.indexOf(SOAP_ENVELOPE_NAMESPACE, "Envelope", 0); //$NON-NLS-1$
            if (-1 == i) {
                returnCode = DSErrorCode.SOAP_ENVELOPE_NOT_FOUND;
                return returnCode;
            }

            //
            // Search "Envelope" node for "Body" subnode, invalid XML if subnode not found.
            //

            Element bodyNode;
            Element envelopeNode = document.getElement(i);
            i = envelopeNode.indexOf(SOAP_ENVELOPE_NAMESPACE, "Body", 0);  //$NON-NLS-1$
            if (-1 == i) {
                returnCode = DSErrorCode.SOAP_BODY_NOT_FOUND;
                return returnCode;
            }

            //
            // Search "Body" node for "Fault" subnode, if fault detected then read soapFault node
            // and return.
            //

            bodyNode = (Element)envelopeNode.getElement(i);
            // The Fault check comes before the Response lookup, so a fault reply is reported as
            // SOAP_FAULT, with its element kept in summary.soapFault, rather than as a missing
            // response.
            i = bodyNode.indexOf(SOAP_ENVELOPE_NAMESPACE, "Fault", 0);  //$NON-NLS-1$
            if (-1 != i) {
                summary.soapFault = bodyNode.getElement(i);
                returnCode = DSErrorCode.SOAP_FAULT;
                return returnCode;
            }

            //
            // Search "Body" node for "xxxxxResponse" subnode, for example "GetMarketAreaDataResponse"
            // for a GetMarketAreaData call, invalid XML if subnode not found.
            //

            i = bodyNode.indexOf(SOAP_NAMESPACE, soapAction + "Response", 0);  //$NON-NLS-1$
            if (-1 == i) {
                returnCode = DSErrorCode.SOAP_RESPONSE_NOT_FOUND;
                return returnCode;
            }

            Element responseNode = (Element)bodyNode.getElement(i);

            //
            // Search "xxxxxResponse" node for "xxxxxResult" subnode, for example "GetMarketAreaDataResult"
            // for a GetMarketAreaData call, invalid XML if subnode not found.
            //

            i = responseNode.indexOf(null, soapAction + "Result", 0);  //$NON-NLS-1$
            if (-1 == i) {
                returnCode = DSErrorCode.SOAP_RESULT_NOT_FOUND;
                return returnCode;
            }

            soapResultNode = responseNode.getElement(i);

        }
        catch (IOException ex) {
            summary.caughtException = ex;
            logger.error("verify", "", ex);            
            returnCode = DSErrorCode.VERIFY_IO_ERROR;
        }
        catch (XmlPullParserException ex) {
            summary.caughtException = ex;
            logger.error("verify", "", ex);            
            returnCode = DSErrorCode.VERIFY_XML_ERROR;
        }
        finally {
            if (bais != null) {
                try {
                    bais.close();
                }
                catch (Exception ex) {
                    logger.error("verify", "Eating exception in finally block", ex);
                }
            }
            // The reply bytes are released whatever the outcome; only the parsed elements held by
            // soapResultNode or summary.soapFault remain.
            receiveBuffer = null;
        }

        return returnCode;
    }

    //
    // Connect, send the command, receive the response and verify it.
    //

    protected int transmit() {
        // Each network step is timed into its own summary total and runs only if the one before
        // returned 0; the state is changed before each call, so saveXml and buildXmlFileName see
        // SEND or RECEIVE while those calls run.
        long startTime;
        int returnCode;

        //
        // Connect
        //

        startTime = System.currentTimeMillis();
        changeState(STATE_CONNECT);
        returnCode = connect();
        summary.totalConnectTime += (System.currentTimeMillis() - startTime);
        if (0 == returnCode) {
            //
            // Transmit command.
            //

            startTime = System.currentTimeMillis();
            changeState(STATE_SEND);
            returnCode = send();
            summary.totalSendTime += (System.currentTimeMillis() - startTime);
            if (0 == returnCode) {
                //
                // Receive response.
                //

                startTime = System.currentTimeMillis();
                changeState(STATE_RECEIVE);
                returnCode = receive();
                summary.totalReceiveTime += (System.currentTimeMillis() - startTime);
                if (0 == returnCode) {
                    //
                    // Verify response.
                    //

                    startTime = System.currentTimeMillis();
                    changeState(STATE_VERIFY);
                    returnCode = verify();
                    summary.totalVerifyTime += (System.currentTimeMillis() - startTime);
                }
            }
        }

        return returnCode;
    }

    //
    // Change state and post event to notify UI.
    //

    protected void changeState(int newState) {
        // An event is posted only on a real change, so repeated calls with the same state, such as
        // two PREPARE calls, notify listeners once.
        if (currentState != newState) {
            currentState = newState;
            postEvent(new Event(EventCode.CONFIG_MARKET_AREA_STATE_CHANGED, new Integer(currentState)));
        }
    }

    //
    // Prepare the request command by writing XML to a ByteArrayOutputStream.
    //

    protected int prepareCommand(Element soapCommand) {
        int returnCode;

        try {
            // The envelope and body use literal "soap:" names, and their namespaces are given as
            // plain xmlns attributes, whereas the command element carries a real namespace.
            Element envelope = XmlTools.createElement(null, "soap:Envelope");
            envelope.setAttribute("", "xmlns:xsi", XSI);
            envelope.setAttribute("", "xmlns:xsd", XSD);
            envelope.setAttribute("", "xmlns:soap", ENV);

            Element body = XmlTools.createElement(null, "soap:Body");
            envelope.addChild(Node.ELEMENT, body);
            body.addChild(Node.ELEMENT, soapCommand);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The declaration bytes go first, and the serializer then appends the envelope to the
            // same stream as UTF-8.
            os.write(XML_VERSION_TAG_BYTES);
            XmlSerializer writer = new KXmlSerializer();
            writer.setOutput(os, "utf-8");
            envelope.write(writer);
            // flush pushes the serializer's buffered output into the stream before toByteArray
            // copies it.
            writer.flush();

            sendBuffer = os.toByteArray();
            // soapAction is set only on success; verify later depends on it to find the reply
            // elements.
            soapAction = soapCommand.getName();
            returnCode = 0;
        }
        catch (IOException ex) {
            summary.caughtException = ex;
            logger.error("prepareCommand", "", ex);
            returnCode = DSErrorCode.PREPARE_IO_ERROR;
        }

        return returnCode;
    }

    //
    // Create name for a XML TX/RX file.
    //

    protected String buildXmlFileName() {
        // The name is the application folder path, then saveXmlFolder, then "/" and the same
        // start-time stamp, then "-", the action name, a TX or RX tag for the SEND or RECEIVE
        // state, and ".xml". In any other state the tag is left out, giving a name ending in
        // "-GET_FULL_MARKET_AREA..xml".
        StringBuffer sb = new StringBuffer();

        sb.append(FileTools.getApplicationFolderPath());
        sb.append(saveXmlFolder);
        sb.append("/");
        sb.append(DateTools.formatCompressed(DateTools.toCalendar(summary.startTime)));
        sb.append("-");
        sb.append(actionToString(currentAction));
        sb.append(".");
        if (currentState == STATE_SEND) {
            sb.append("TX");
        }
        else if (currentState == STATE_RECEIVE) {
            sb.append("RX");
        }
        sb.append(".xml");

        return sb.toString();
    }

    //
    // Save blocks of data to a XML file for developer debugging, only in the SEND and
    // RECEIVE states.
    //

    protected void saveXml(byte[] data) {
        // Writes only non-null data, and only while in SEND or RECEIVE; it does not check the
        // saveXml field itself. Any exception is logged and swallowed, so a file error cannot fail
        // the exchange.
        try {
            if ((data != null)
                  &&
                (currentState == STATE_SEND  || currentState == STATE_RECEIVE)) {
                String name = buildXmlFileName();
                if (name != null) {
                    FileTools.writeFile(name, data);
                }

                // Also add content to log
                System.out.println(new String(data));  //$NON-NLS-1$
            }
        }
        catch (Exception ex) {
            logger.error("saveXml", "", ex);
        }
    }


    /**
     * Gives readable names for logs and file names; any other value comes back as its decimal
     * text, so the initial -1 becomes "-1".
     */
    public static final String actionToString(int action) {
        String s;
        switch (action) {
            case ACTION_GET_FULL_MARKET_AREA:
                s = "GET_FULL_MARKET_AREA";
                break;

            case ACTION_REQUEST_MARKET_AREA_CHANGE:
                s = "REQUEST_MARKET_AREA_CHANGE";
                break;

            default:
                s = String.valueOf(action);
                break;
        }
        return s;
    }

    /**
     * Unknown values are returned as their decimal text, like actionToString.
     */
    public static final String stateToString(int state) {
        String s;
        switch (state) {
            case STATE_CONNECT:
                s = "CONNECT";
                break;

            case STATE_PREPARE:
                s = "PREPARE";
                break;

            case STATE_SEND:
                s = "SEND";
                break;

            case STATE_RECEIVE:
                s = "RECEIVE";
                break;

            case STATE_VERIFY:
                s = "VERIFY";
                break;

            case STATE_PARSE:
                s = "PARSE";
                break;

            case STATE_DISCONNECT:
                s = "DISCONNECT";
                break;

            case STATE_NONE:
                s = "NONE";
                break;

            default:
                s = String.valueOf(state);
                break;
        }
        return s;
    }

    //
    // Abstract methods
    //

    protected abstract int connect();
    protected abstract int receive();
    protected abstract int send();
    protected abstract void disconnect();

    //
    // Public methods
    //

    //
    // Retrieve the market area parameters from server on a background thread.
    //

    public void refreshMarketArea() {
        // The action is set before start, so the new thread sees it; this method starts a new
        // thread even while isActive is true.
        currentAction = ACTION_GET_FULL_MARKET_AREA;
        thread = new Thread(this);
        logger.debug("getFullMarketArea", "Thread.activeCount=" + Thread.activeCount());
        thread.start();
    }

    //
    // Request to change the market area parameters on a background thread.
    //

    public void requestMarketAreaChange(String pinCode, boolean ignoreListingLimit, MarketArea marketArea) {
        // The inputs are stored before thread.start, so the Java memory model guarantees that run
        // sees them.
        this.pinCode = pinCode;
        this.ignoreListingLimit = ignoreListingLimit;
        this.requestedMarketArea = marketArea;

        currentAction = ACTION_REQUEST_MARKET_AREA_CHANGE;
        thread = new Thread(this);
        logger.debug("requestMarketAreaChange", "Thread.activeCount=" + Thread.activeCount());
        thread.start();
    }

    //
    // Returns true if currently in the process of communicating with server.
    //

    public boolean isActive() {
        // State stays STATE_NONE during run's database lookups until the first changeState, so
        // this returns false for that short window even though a thread is running.
        return currentState != MarketAreaClient.STATE_NONE;
    }

    //
    // Update MarketAreaClient specific error codes in MarketAreaSummary.
    //

    public static final void updateMarketAreaErrorCodes(MarketAreaSummary summary) {
        // Maps the server's numeric ErrorCode to local DSErrorCode values: for example, 901
        // becomes CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR, 0 is left as it is, and any
        // other unlisted number becomes CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR.
        switch (summary.errorCode) {
            case 400:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_VALIDATION_ERROR;
                break;

            case 500:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_INTERNAL_SERVER_ERROR;
                break;

            case 600:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_DATABASE_CONNECTION_ERROR;
                break;

            case 700:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_GET_SERVICE_LEVEL_ERROR;
                break;

            case 800:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_SAVE_MARKET_AREA_ERROR;
                break;

            case 900:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_MISSING_CRITERIA_ERROR;
                break;

            case 901:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_INVALID_PRICE_RANGE_ERROR;
                break;

            case 902:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_LISTING_LIMIT_EXCEEDED_ERROR;
                break;

            case 903:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_NO_LISTINGS_SELECTED_ERROR;
                break;

            case 0:
                break;

            default:
                summary.errorCode = DSErrorCode.CONFIGURE_MARKET_AREA_UNKNOWN_SERVER_ERROR;
                break;
        }
    }
}
