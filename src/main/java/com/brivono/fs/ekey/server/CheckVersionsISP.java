/*
 * Parses a downloaded element into an ordered list of file names, taking the text of each "File"
 * child and ignoring all other children.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.database.LocalDatabase;

import java.util.Vector;

import org.kxml2.kdom.Element;

public class CheckVersionsISP extends InfoSourceProvider
{
    private final Vector fileNames = new Vector();

    public CheckVersionsISP(LocalDatabase localDatabase)
    {
        super(localDatabase, SYNC_DIRECTION_DOWNLOAD, 43);
    }

    @Override
    public void parseDownloadData(Element parentElement)
    {
        // Cleared first, so each parse replaces the previous list. getFileNameList() returns this
        // same Vector, so a later parse changes what callers already hold.
        fileNames.removeAllElements();
        int childCount = parentElement.getChildCount();
        for( int i=0; i<childCount; i++ )
        {
            Element child = parentElement.getElement(i);
            String childName = child != null ? child.getName() : null;
            if( "File".equals(childName) )
            {
                // The first child of a File element is cast to String, so it must be a text node.
                String fileName = ((String)child.getChild(0));
                logger.error("parseDownloadData", "Adding File: " + fileName);
                fileNames.addElement(fileName);
            }
        }
    }

    public Vector getFileNameList()
    {
        return fileNames;
    }
}
