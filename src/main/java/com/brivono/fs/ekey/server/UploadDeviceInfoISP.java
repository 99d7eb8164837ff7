package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.XmlTools;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Info Source Provider for the Upload Device Info Info Source.
 */
public class UploadDeviceInfoISP extends InfoSourceProvider
{
    /**
     * Constructor for the Upload Device Info info source
     * @param localDatabase The local database object
     */
    public UploadDeviceInfoISP(LocalDatabase localDatabase)
    {
        super(localDatabase, SYNC_DIRECTION_UPLOAD, 2);
        return;
    }
    
    /**
     * Appends all the upload device info data to the doc body
     * @param inputElement The doc body where the upload device data will be appended to
     */
    protected void appendUploadData(Element inputElement)
    {
        // Appends exactly one UploadDeviceInfo element per call, with its children in the
        // namespace of inputElement. Values come from DeviceTools at the moment of the call, not
        // from the local database.
        String ns = inputElement.getNamespace();
        Element newEltDevInfo = XmlTools.createElement(ns, "UploadDeviceInfo");
        
        newEltDevInfo.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DeviceFamily", DeviceTools.getDeviceFamily()));
        newEltDevInfo.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DeviceType", DeviceTools.getDeviceType()));
        newEltDevInfo.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "WirelessPhoneNum", DeviceTools.getPhoneNumber()));
        // The device id is passed through String.valueOf, so it is converted to text whatever its
        // type.
        newEltDevInfo.addChild(Node.ELEMENT, XmlTools.createTextElement(ns, "DeviceUniqueId", String.valueOf(DeviceTools.getDeviceId())));
        
        inputElement.addChild(Node.ELEMENT, newEltDevInfo);
        
        return;
    }

}
