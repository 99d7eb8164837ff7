package com.brivono.fs.ekey.framework.device;

/**
 * Collects the string keys under which connection and communication metrics are recorded, so every
 * producer and reader of the metrics uses the same names.
 */
public class EKDeviceMetricsKeys {
    /**
     * Counters for how many times each connection stage is tried.
     */
    public static final String connectAttempts = "connectAttempts";
    public static final String bleConnectAttempts = "bleConnectAttempts";
    public static final String pairingAttempts = "pairingAttempts";
    public static final String unpairingAttempts = "unpairingAttempts";
    public static final String sppConnectAttempts = "sppConnectAttempts";
    public static final String serviceDiscoveryAttempts = "serviceDiscoveryAttempts";
    public static final String characteristicSetupAttempts = "characteristicSetupAttempts";

    /**
     * Timing keys for each connection stage and for the overall session.
     */
    public static final String connectTime = "connectTime";
    public static final String bleConnectTime = "bleConnectTime";
    public static final String pairingTime = "pairingTime";
    public static final String unpairingTime = "unpairingTime";
    public static final String sppConnectTime = "sppConnectTime";
    public static final String serviceDiscoveryTime = "serviceDiscoveryTime";
    public static final String characteristicSetupTime = "characteristicSetupTime";
    public static final String discoveryTime = "discoveryTime";
    /**
     * Packet counters for both directions, including missed-packet requests and transmit retries.
     */
    public static final String rxMissedPacketRequestCount = "rxMissedPacketRequestCount";
    public static final String txMissedPacketRequestCount = "txMissedPacketRequestCount";
    public static final String rxTotalPackets = "rxTotalPackets";
    public static final String txRetryPackets = "txRetryPackets";
    public static final String txTotalPackets = "txTotalPackets";
    public static final String firstCommandTime = "firstCommandTime";
    /**
     * A prefix rather than a full key; per-command keys are formed by appending to it.
     */
    public static final String commandTimePrefix = "keyboxCommandTime-";
    public static final String commTime = "commTime";
    public static final String disconnectTime = "disconnectTime";
    public static final String overallTime = "overallTime";
}
