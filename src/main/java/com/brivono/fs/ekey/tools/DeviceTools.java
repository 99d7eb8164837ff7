/*
 * Static facade that forwards device queries and actions to a single platform provider
 * implementing IDeviceTools. Call init with a provider first. After that, each forwarding method
 * checks that a provider is registered and passes its arguments and result through unchanged.
 * destroy clears the provider, after which calls fail again. The one method with logic of its own,
 * appendDeviceInfoNode, collects four provider values into a DeviceInfo XML element and logs
 * failures instead of throwing them.
 */
package com.brivono.fs.ekey.tools;

import org.kxml2.kdom.Element;

public final class DeviceTools
{
    /**
     * Shared static state: null means uninitialized. init sets this field and destroy clears it.
     */
    private static IDeviceTools provider = null;
    
    /**
     * The private constructor blocks instances, since the class is only used through its static
     * methods.
     */
    private DeviceTools()
    {
        // Nothing!
    }
    
    /**
     * Replaces any earlier provider. Passing null is accepted here and leaves later calls failing
     * the same way as after destroy.
     */
    public static final void init(IDeviceTools deviceToolsProvider)
    {
        DeviceTools.provider = deviceToolsProvider;
    }
    
    public static final void destroy()
    {
        DeviceTools.provider = null;
    }
    
    /**
     * Runs before every forwarding call so that a missing provider fails with a clear
     * UnsupportedOperationException instead of a NullPointerException.
     */
    private static final void checkProvider()
    {
        if (DeviceTools.provider == null)
        {
            throw new UnsupportedOperationException("DeviceTools has not been initialized!");
        }
    }
    
    public static final String getAppVersion()
    {
        checkProvider();
        return provider.getAppVersion();
    }
    
    public static final int getDeviceId()
    {
        checkProvider();
        return provider.getDeviceId();
    }
    
    public static final String getPlatformVersion()
    {
        checkProvider();
        return provider.getPlatformVersion();
    }
    
    public static final String getSoftwareVersion()
    {
        checkProvider();
        return provider.getSoftwareVersion();
    }
    
    public static final String getPhoneNumber()
    {
        checkProvider();
        return provider.getPhoneNumber();
    }
    
    public static final String getDeviceType()
    {
        checkProvider();
        return provider.getDeviceType();
    }
    
    public static final String getDeviceFamily()
    {
        checkProvider();
        return provider.getDeviceFamily();
    }
    
    public static final void launchUrl(String url)
    {
        checkProvider();
        provider.launchUrl(url);
    }
    
    public static final void makePhoneCall(String number)
    {
        checkProvider();
        provider.makePhoneCall(number);
    }
    
    public static final void scheduleApplication(long absoluteTime, String args[])
    {
        checkProvider();
        provider.scheduleApplication(absoluteTime, args);
    }
    
    public static final void cancelScheduleApplication(String args[])
    {
        checkProvider();
        provider.cancelScheduleApplication(args);
    }
    
    public static final long getRAMAvailable()
    {
        checkProvider();
        return provider.getRAMAvailable();
    }
    
    public static final long getDeviceStorageAvailable()
    {
        checkProvider();
        return provider.getDeviceStorageAvailable();
    }
    
    public static final long getMemoryCardAvailable()
    {
        checkProvider();
        return provider.getMemoryCardAvailable();
    }
    
    public static final boolean isPhoneRadioOn()
    {
        checkProvider();
        return provider.isPhoneRadioOn();
    }
    
    public static final int getRadioSignalLevel()
    {
        checkProvider();
        return provider.getRadioSignalLevel();
    }
    
    public static final boolean hasDataService()
    {
        checkProvider();
        return provider.hasDataService();
    }
    
    public static final boolean hasVoiceService()
    {
        checkProvider();
        return provider.hasVoiceService();
    }
    
    public static final boolean isRoaming()
    {
        checkProvider();
        return provider.isRoaming();
    }
    
    public static final String getCurrentNetworkName()
    {
        checkProvider();
        return provider.getCurrentNetworkName();
    }
    
    public static final int getBatteryLevel()
    {
        checkProvider();
        return provider.getBatteryLevel();
    }
    
    public static final long getNetworkTime()
    {
        checkProvider();
        return provider.getNetworkTime();
    }
    
    public static final void vibrateDevice(int milliseconds)
    {
        checkProvider();
        provider.vibrateDevice(milliseconds);
    }
    
    /**
     * Builds a DeviceInfo child with DeviceId written in hex, Battery, DeviceMemory and RAM, taken
     * from getDeviceId, getBatteryLevel, getDeviceStorageAvailable and getRAMAvailable.
     */
    public static final void appendDeviceInfoNode(Element element)
    {
        try
        {
            String ns = element.getNamespace();
            // The new elements reuse the parent's namespace, so the children match the document
            // they are appended to.
            Element node = XmlTools.createElement(ns, "DeviceInfo");
            
            // These getters go through checkProvider, so an uninitialized facade throws here, and
            // the catch below absorbs that.
            node.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "DeviceId", StringTools.toHex(getDeviceId())));
            node.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "Battery", String.valueOf(getBatteryLevel())));
            node.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "DeviceMemory", String.valueOf(getDeviceStorageAvailable())));
            node.addChild(Element.ELEMENT, XmlTools.createTextElement(ns, "RAM", String.valueOf(getRAMAvailable())));
            
            // The node is attached only after all four children are built. If anything fails
            // earlier, the parent is left unchanged rather than holding a partial DeviceInfo.
            element.addChild(Element.ELEMENT, node);
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown, so callers cannot tell whether the node was
            // added.
            AppLog.logError(DeviceTools.class, "appendDeviceInfoNode", ex);
        }
    }

    public static final void launchBluetoothSettings()
    {
        checkProvider();
        provider.launchBluetoothSettings();
    }
    
    public static final int getMaxRecordsPerPage()
    {
        checkProvider();
        return provider.getMaxRecordsPerPage();
    }
    
    public static final boolean showDeleteFromPairingListPrompt()
    {
        checkProvider();
        return provider.showDeleteFromPairingListPrompt();
    }
    
    public static final void acquireWakeLock()
    {
        checkProvider();
        provider.acquireWakeLock();
    }
    
    public static final void releaseWakeLock()
    {
        checkProvider();
        provider.releaseWakeLock();
    }
    
    public static final void startGPSTracking()
    {
        checkProvider();
        provider.startGPSTracking();
    }
    
    public static final void stopGPSTracking()
    {
        checkProvider();
        provider.stopGPSTracking();
    }
    
    public static final double[] getGPSCoordinates()
    {
        checkProvider();
        return provider.getGPSCoordinates();
    }
}
