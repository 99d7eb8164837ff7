/*
 * Carries the settings for one device operation: the required action, access code and code type
 * are fixed at construction, and everything else is optional with a default or null until a setter
 * is called. getTrackingAction turns the device action into the matching tracking action.
 */
package com.brivono.fs.ekey.framework.device;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;

public class EKDeviceSessionOptions {

    public EKDeviceSessionOptions(@NonNull EKDeviceAction action, @NonNull String accessCode, @NonNull EKDeviceCodeType codeType) {
        this.action = action;
        this.accessCode = accessCode;
        this.codeType = codeType;
    }

    /**
     * The three constructor arguments are final; every other field below can be changed through
     * its setter.
     */
    private final String accessCode;

    private final EKDeviceAction action;
    private boolean addToInventory;
    private String cbsCode;
    private final EKDeviceCodeType codeType;
    /**
     * Defaults: 60000 (60 * 1000) to connect the comm channel and 10000 (10 * 1000) to disconnect
     * it.
     */
    private long commChannelConnectTimeout =  60 * 1000L;
    private long commChannelDisconnectTimeout = 10 * 1000L;
    /**
     * Five connect attempts unless setConnectAttempts changes it.
     */
    private int connectAttempts = 5;
    /**
     * Stays null unless setMemorySnapshot is called.
     */
    private EKDeviceMemorySnapshot memorySnapshot;
    private EKOpenShackleReason openShackleReason;
    private String openShackleReasonString;
    private EKOpenShackleReasonStringType openShackleReasonStringType;
    /**
     * Both command timeouts default to 30000 (30 * 1000).
     */
    private long receiveCommandTimeout = 30 * 1000L;
    private long sendCommandTimeout = 30 * 1000L;
    /**
     * Null until setSessionId is called.
     */
    private String sessionId;

    public boolean addToInventory() {
        return this.addToInventory;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public EKDeviceAction getAction() {
        return action;
    }

    public String getCbsCode() {
        return this.cbsCode;
    }

    public EKDeviceCodeType getCodeType() {
        return codeType;
    }

    public long getCommChannelConnectTimeout() {
        return this.commChannelConnectTimeout;
    }

    public long getCommChannelDisconnectTimeout() {
        return this.commChannelDisconnectTimeout;
    }

    public int getConnectAttempts() {
        return this.connectAttempts;
    }

    public EKDeviceMemorySnapshot getMemorySnapshot() {
        return this.memorySnapshot;
    }

    public EKOpenShackleReason getOpenShackleReason() {
        return this.openShackleReason;
    }

    public String getOpenShackleReasonString() {
        return this.openShackleReasonString;
    }

    public EKOpenShackleReasonStringType getOpenShackleReasonStringType() {
        return this.openShackleReasonStringType;
    }

    public long getReceiveCommandTimeout() {
        return receiveCommandTimeout;
    }

    public long getSendCommandTimeout() {
        return this.sendCommandTimeout;
    }

    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public EKTrackingAction getTrackingAction() {
        // Starts as None so any action outside the four cases below maps to None.
        EKTrackingAction ttAction = EKTrackingAction.None;
        switch (this.action) {
            case ObtainKey:
                ttAction = EKTrackingAction.ObtainKey;
                break;
            // ReadActivity maps to ReadKeybox rather than to a tracking action of the same name.
            case ReadActivity:
                ttAction = EKTrackingAction.ReadKeybox;
                break;
            case ReleaseShackle:
                ttAction = EKTrackingAction.ReleaseShackle;
                break;
            case ProgramKeybox:
                ttAction = EKTrackingAction.ProgramKeybox;
                break;
        }
        return ttAction;
    }

    public void setAddToInventory(boolean addToInventory) {
        this.addToInventory = addToInventory;
    }

    public void setCbsCode(String cbsCode) {
        this.cbsCode = cbsCode;
    }

    public void setCommChannelConnectTimeout(long commChannelConnectTimeout) {
        this.commChannelConnectTimeout = commChannelConnectTimeout;
    }

    public void setCommChannelDisconnectTimeout(long commChannelDisconnectTimeout) {
        this.commChannelDisconnectTimeout = commChannelDisconnectTimeout;
    }

    public void setConnectAttempts(int connectAttempts) {
        this.connectAttempts = connectAttempts;
    }

    public void setMemorySnapshot(EKDeviceMemorySnapshot memorySnapshot) {
        this.memorySnapshot = memorySnapshot;
    }

    public void setOpenShackleReason(EKOpenShackleReason openShackleReason) {
        this.openShackleReason = openShackleReason;
    }

    public void setOpenShackleReasonString(String openShackleReasonString) {
        this.openShackleReasonString = openShackleReasonString;
    }

    public void setOpenShackleReasonStringType(EKOpenShackleReasonStringType openShackleReasonStringType) {
        this.openShackleReasonStringType = openShackleReasonStringType;
    }

    public void setReceiveCommandTimeout(long receiveCommandTimeout) {
        this.receiveCommandTimeout = receiveCommandTimeout;
    }

    public void setSendCommandTimeout(long sendCommandTimeout) {
        this.sendCommandTimeout = sendCommandTimeout;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
