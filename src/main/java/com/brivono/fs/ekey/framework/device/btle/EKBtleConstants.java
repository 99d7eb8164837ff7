/*
 * Holds the fixed Bluetooth identifiers for the keybox and fob services and the four keybox
 * characteristics. They come in three forms: canonical strings, byte-reversed strings without
 * dashes that EKDevicePeripheral passes to its service checks, and parsed UUID objects.
 */
package com.brivono.fs.ekey.framework.device.btle;

import java.util.UUID;

public class EKBtleConstants
{
    /**
     * Private and empty, so the class serves only as a holder of static constants and cannot be
     * instantiated from outside.
     */
    private EKBtleConstants()
    {

    }

    public static final String KEYBOX_SERVICE_UUID_STRING = "1BC5D5A5-0200-6CA0-E211-CE08C0DCD248";
    public static final String KEYBOX_SERVICE_WWOR_UUID_STRING = "1BC5D5A5-0200-9CA5-E311-770E2068DC76";
    public static final String FOB_SERVICE_UUID_STRING = "1BC5D5A5-0200-50A9-E311-0982A0DE7883";

    /**
     * Each reversed string is the forward UUID above with its 16 bytes in opposite order. For
     * example, 1BC5D5A5-0200-6CA0-E211-CE08C0DCD248 becomes 48D2DCC0-08CE-11E2-A06C-0002A5D5C51B.
     * Only the three service UUIDs have this form.
     */
    public static final String KEYBOX_SERVICE_UUID_STRING_REVERSE = "48D2DCC0-08CE-11E2-A06C-0002A5D5C51B";
    public static final String KEYBOX_SERVICE_WWOR_UUID_STRING_REVERSE = "76DC6820-0E77-11E3-A59C-0002A5D5C51B";
    public static final String FOB_SERVICE_UUID_STRING_REVERSE = "8378DEA0-8209-11E3-A950-0002A5D5C51B";

    /**
     * The keybox's transmit and receive status and buffer characteristics; unlike the services,
     * they have no reversed form.
     */
    public static final String KEYBOX_TX_STATUS_CHARACTERISTIC_STRING = "1BC5D5A5-0200-FF97-E211-CE0880D5505D";
    public static final String KEYBOX_RX_STATUS_CHARACTERISTIC_STRING = "1BC5D5A5-0200-B99F-E211-CE0840B5DB73";
    public static final String KEYBOX_TX_BUFFER_CHARACTERISTIC_STRING = "1BC5D5A5-0200-B38B-E211-CE0800F47D87";
    public static final String KEYBOX_RX_BUFFER_CHARACTERISTIC_STRING = "1BC5D5A5-0200-9CA7-E211-CE086083B399";

    /** Reversed UUID strings with dashes removed. */
    public static final String KEYBOX_SERVICE_UUID_STRING_HEX_REVERSE = KEYBOX_SERVICE_UUID_STRING_REVERSE.replace("-", "");
    /**
     * Stripping the four dashes leaves 32 hex digits, so 76DC6820-0E77-11E3-A59C-0002A5D5C51B
     * becomes 76DC68200E7711E3A59C0002A5D5C51B.
     */
    public static final String KEYBOX_SERVICE_WWOR_UUID_STRING_HEX_REVERSE = KEYBOX_SERVICE_WWOR_UUID_STRING_REVERSE.replace("-", "");
    public static final String FOB_SERVICE_UUID_STRING_HEX_REVERSE = FOB_SERVICE_UUID_STRING_REVERSE.replace("-", "");

    /**
     * UUID.fromString runs during class initialisation, so a malformed string here would make the
     * first use of EKBtleConstants fail with an ExceptionInInitializerError.
     */
    public static final UUID KEYBOX_SERVICE_UUID = UUID.fromString(KEYBOX_SERVICE_UUID_STRING);
    public static final UUID KEYBOX_SERVICE_WWOR_UUID = UUID.fromString(KEYBOX_SERVICE_WWOR_UUID_STRING);
    public static final UUID FOB_SERVICE_UUID = UUID.fromString(FOB_SERVICE_UUID_STRING);

    public static final UUID KEYBOX_TX_STATUS_CHARACTERISTIC_UUID = UUID.fromString(KEYBOX_TX_STATUS_CHARACTERISTIC_STRING);
    public static final UUID KEYBOX_RX_STATUS_CHARACTERISTIC_UUID = UUID.fromString(KEYBOX_RX_STATUS_CHARACTERISTIC_STRING);
    public static final UUID KEYBOX_TX_BUFFER_CHARACTERISTIC_UUID = UUID.fromString(KEYBOX_TX_BUFFER_CHARACTERISTIC_STRING);
    public static final UUID KEYBOX_RX_BUFFER_CHARACTERISTIC_UUID = UUID.fromString(KEYBOX_RX_BUFFER_CHARACTERISTIC_STRING);
}
