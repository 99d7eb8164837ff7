/*
 * Platform contract behind DeviceTools. DeviceTools forwards each of these calls unchanged once a
 * provider is registered, so the implementation decides the units of the memory, battery and
 * signal values, the form of the device id, and the layout of the coordinate array.
 */
package com.brivono.fs.ekey.tools;

public interface IDeviceTools
{
    String getAppVersion();
    int getDeviceId();
    String getPlatformVersion();
    String getSoftwareVersion();
    String getPhoneNumber();
    String getDeviceType();
    String getDeviceFamily();
    void launchUrl(String url);
    void makePhoneCall(String number);
    void scheduleApplication(long absoluteTime, String args[]);
    void cancelScheduleApplication(String args[]);
    long getRAMAvailable();
    long getDeviceStorageAvailable();
    long getMemoryCardAvailable();
    boolean isPhoneRadioOn();
    int getRadioSignalLevel();
    boolean hasDataService();
    boolean hasVoiceService();
    boolean isRoaming();
    String getCurrentNetworkName();
    int getBatteryLevel();
    long getNetworkTime();
    void vibrateDevice(int milliseconds);
    void launchBluetoothSettings();
    int getMaxRecordsPerPage();
    boolean showDeleteFromPairingListPrompt();
    void acquireWakeLock();
    void releaseWakeLock();
    void startGPSTracking();
    void stopGPSTracking();
    double[] getGPSCoordinates();
}
