package com.brivono.fs.ekey.framework.device;

/**
 * Represents the type of string used with an open shackle reason.
 */
public enum EKOpenShackleReasonStringType
{
    /**
     * The two kinds of string an open shackle reason can carry.
     */
    HouseNumber,
    MlsNumber;
}
