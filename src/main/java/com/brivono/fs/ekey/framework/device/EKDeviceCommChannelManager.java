/*
 * Session manager typed to comm channels; it passes the context to EKSessionManager and adds no
 * behavior.
 */
package com.brivono.fs.ekey.framework.device;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.core.EKSessionManager;

public class EKDeviceCommChannelManager extends EKSessionManager<EKDeviceCommChannel> {
  public EKDeviceCommChannelManager(@NonNull Context context) {
    super(context);
  }
}
