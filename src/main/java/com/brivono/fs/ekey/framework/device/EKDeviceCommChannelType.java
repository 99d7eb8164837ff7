/*
 * Channel kinds that EKDeviceCommChannel takes at construction and returns from
 * getCommChannelType.
 */
package com.brivono.fs.ekey.framework.device;

public enum EKDeviceCommChannelType {
  Unknown,
  Direct,
  Fob,
}
