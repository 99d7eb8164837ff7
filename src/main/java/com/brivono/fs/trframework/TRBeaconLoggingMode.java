package com.brivono.fs.trframework;

/**
 * Which beacons the scanner logs: none, the first of each device, or all.
 */
public enum TRBeaconLoggingMode {
    Off,
    First,
    All
}
