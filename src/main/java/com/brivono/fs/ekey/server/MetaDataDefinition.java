/*
 * Holds an app id, a metadata version string, and a set of InfoSourceProvider objects keyed by
 * name. A parallel Vector of names keeps providers in the order they were first added, and
 * getInfoSourceProviders returns them in that order.
 */
package com.brivono.fs.ekey.server;

import java.util.Hashtable;
import java.util.Vector;

public class MetaDataDefinition {
    private String     appId;
    private String     metaDataVersion;
    // InfoSourceProviders
    private final Hashtable  infoSourceProviders = new Hashtable();
    /**
     * Must stay in step with infoSourceProviders; addInfoSourceProvider and
     * removeAllInfoSourceProviders update both together.
     */
    private final Vector     infoSourceOrder = new Vector();

    public String getAppId() {
        return appId;
    }

    public String getMetaDataVersion() {
        return metaDataVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMetaDataVersion(String metaDataVersion) {
        this.metaDataVersion = metaDataVersion;
    }

    public InfoSourceProvider getInfoSourceProvider(String name) {
        return ((InfoSourceProvider)infoSourceProviders.get(name));
    }

    /**
     * Builds a new Vector on each call, so changing it does not affect the stored providers.
     */
    public Vector getInfoSourceProviders() {
        Vector tmp = new Vector();
        int count = infoSourceOrder.size();

        for (int i = 0; i < count; i++) {
            tmp.addElement(getInfoSourceProvider((String)infoSourceOrder.elementAt(i)));
        }
        return tmp;
    }

    /**
     * A provider whose name is already present is ignored, so the first one added under a name is
     * kept and its position does not change.
     */
    public void addInfoSourceProvider(InfoSourceProvider infoSourceProvider) {
        if (!infoSourceProviders.containsKey(infoSourceProvider.getName())) {
            infoSourceOrder.addElement(infoSourceProvider.getName());
            infoSourceProviders.put(infoSourceProvider.getName(), infoSourceProvider);
        }
    }

    public void removeAllInfoSourceProviders() {
        infoSourceProviders.clear();
        infoSourceOrder.removeAllElements();
    }

    /**
     * Converts the numeric id to a name with InfoSourceProvider.idToName and looks that name up in
     * the table.
     */
    public boolean doesISPExist(int identifier) {
        return infoSourceProviders == null ? false : infoSourceProviders.containsKey(InfoSourceProvider.idToName(identifier));
    }
}
