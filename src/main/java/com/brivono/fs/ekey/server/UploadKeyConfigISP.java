/*
 * Builds the eKEYConfigs upload element from the key configuration in the local database.
 * appendUploadData fills a new KeyConfig through getKeyConfig. If that call returns any nonzero
 * code, it logs an error and appends nothing. Otherwise a few children come from the stored
 * config: extra showings, assignment list date, DNS, service level, secure key flag and sequence
 * counter. The rest are fixed literals or the inherited IGNORED and FIELD_DISABLED placeholders.
 * When secure key is enabled and the database reports no tokens, the sequence counter is sent as
 * 0.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Info Source Provider for the Upload Key Configs Info Source.
 */
public class UploadKeyConfigISP extends InfoSourceProvider
{
    /**
     * Constructor for the Key Configs info source
     * @param localDatabase The local database object
     */
    public UploadKeyConfigISP(LocalDatabase localDatabase)
    {
        super(localDatabase, SYNC_DIRECTION_UPLOAD, 5);
        return;
    }

    /**
     * Appends all of the upload key config data to the doc body
     * @param inputElement The doc body where the upload key config data will be appended to
     */
    protected void appendUploadData(Element inputElement)
    {
        // getKeyConfig fills this object in place; until that call succeeds its fields are not the
        // stored values.
        KeyConfig keyConfig = new KeyConfig();
        
        int returnCode = localDatabase.getKeyConfig(keyConfig);
        // Every nonzero return counts as failure, and the method returns at once, before any
        // element is created.
        if (returnCode != 0)
        {
            logger.error("appendUploadData", "Could not read Key Config!");
            return;
        }
        
        String ns = inputElement.getNamespace();
        Element newElt = XmlTools.createElement(ns, "eKEYConfigs");
        
        // Fields the device does not track are sent with the IGNORED or FIELD_DISABLED
        // placeholders, which keeps them present in the element.
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ServerDateTime", IGNORED));
        // PDADateTime is the device clock at the moment the payload is built, not a stored value.
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "PDADateTime", DateTools.formatCompressed(DateTools.now())));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DaySavingsEnabled", FIELD_DISABLED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DaySavingsOffset", "0"));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ExtraShowings", String.valueOf(keyConfig.extraShowingsCount)));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "UpdateBoxTime", FIELD_DISABLED));
        // The stored list date is turned into a Calendar and then written in the compressed date
        // format.
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "KeyboxAssignmentListDate", DateTools.formatCompressed(DateTools.toCalendar(keyConfig.keyboxAssignmentListDate))));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DNS", keyConfig.dns));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "PhoneSelected", "1"));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Phone1", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Phone2", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "Phone3", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DialPrefixEnabled", FIELD_DISABLED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DialPrefix", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "CallWaitingEnabled", FIELD_DISABLED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "CallWaitingNumber", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "WaitForDialDoneEnabled", FIELD_DISABLED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "WaitForDialTonetime", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "UsernamePrefix", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "NetworkPassword", IGNORED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "ServiceLevel", String.valueOf(keyConfig.serviceLevel)));
        
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "KeyType", "eKEY"));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationRequired", FIELD_DISABLED));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationStatus", "1"));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "RegistrationExpired", "0"));
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "TCPPort", "0"));
        // The boolean is sent as 1 or 0.
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "SecureKEY", String.valueOf(keyConfig.secureKeyEnabled ? 1 : 0)));
        
        //If there are no tokens, then reset the secure key sequence count to 0.
        if (keyConfig.secureKeyEnabled)
        {
            // The token count is only read from the database when secure key is enabled.
            int tokenCount = localDatabase.getSecureKeyTokenCount();
            if (tokenCount <= 0)
            {
                logger.debug("appendUploadData", "Token Count is <= 0, setting sequence counter to 0");
                // Only this in-memory KeyConfig changes; nothing here writes it back. For example,
                // with secure key enabled, a token count of 0 and a stored counter of 12,
                // SequenceCounter is sent as 0 while the stored value stays 12.
                keyConfig.secureKeySequenceCounter = 0;
            }
        }
        
        // This must come after the reset check so that the sent counter reflects it.
        newElt.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "SequenceCounter", String.valueOf(keyConfig.secureKeySequenceCounter)));
        
        // The element is attached only here, so the early failure return leaves inputElement
        // untouched.
        inputElement.addChild(Node.ELEMENT, newElt);
        
        return;
    }
}
