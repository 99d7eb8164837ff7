/*
 * An immutable snapshot of one debug log entry, built by TRDebugLogV1.toLogEntry and read by the
 * app through plain getters.
 */
package com.brivono.fs.trframework;

/**
 * A debug log entry of the framework as listed by TRFramework.listDebugLogs.
 */
public final class TRLogEntry {
    /**
     * Holds what NullSafeDefaults.longOrZero gave for the stored value; systemCode, serialNumber
     * and sessionId are built the same way.
     */
    private final long timestamp;
    /**
     * The level's constant name (Debug, Info, Warning or Error), or null when the entry had none.
     */
    private final String level;
    private final String product;
    private final String category;
    private final String name;
    private final String details;
    private final String extra;
    private final String deviceId;
    private final long systemCode;
    private final long serialNumber;
    private final long sessionId;

    TRLogEntry(long timestamp, String level, String product, String category, String name, String details, String extra,
               String deviceId, long systemCode, long serialNumber, long sessionId) {
        this.timestamp = timestamp;
        this.level = level;
        this.product = product;
        this.category = category;
        this.name = name;
        this.details = details;
        this.extra = extra;
        this.deviceId = deviceId;
        this.systemCode = systemCode;
        this.serialNumber = serialNumber;
        this.sessionId = sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getProduct() {
        return product;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getExtra() {
        return extra;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getSystemCode() {
        return systemCode;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public long getSessionId() {
        return sessionId;
    }
}
