/*
 * Supplies three version nodes for the upload. Two values are read from the device through
 * DeviceTools; the one under "ESYNC" is a fixed literal.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.DeviceTools;

import org.kxml2.kdom.Element;

public class AndroidUploadVersionsISP extends UploadVersionsISP
{
    public AndroidUploadVersionsISP(LocalDatabase localDatabase)
    {
        super(localDatabase);
    }

    @Override
    protected void appendUploadData(Element parent)
    {
        appendVersionNode(parent, "EKEY", DeviceTools.getAppVersion());
        appendVersionNode(parent, "ESYNC", "4300");
        appendVersionNode(parent, "PALMOS", DeviceTools.getSoftwareVersion());
    }
}
