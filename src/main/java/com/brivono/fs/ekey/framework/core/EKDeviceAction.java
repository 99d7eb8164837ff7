/*
 * Six device action constants, one of them Unknown.
 */
package com.brivono.fs.ekey.framework.core;

public enum EKDeviceAction
{
    Unknown,
    ObtainKey,
    ReleaseShackle,
    AddToInventory,
    ProgramKeybox,
    ReadActivity
}
