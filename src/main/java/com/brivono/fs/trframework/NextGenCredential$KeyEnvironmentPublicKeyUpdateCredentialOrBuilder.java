package com.brivono.fs.trframework;

public  interface NextGenCredential$KeyEnvironmentPublicKeyUpdateCredentialOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  int getSerialNumber();

  int getNewEnvironmentPublicKeyVersion();

  com.google.protobuf.ByteString getNewEnvironmentPublicKey();

  com.google.protobuf.ByteString getNewCommDevicePublicKeySignature();

  /**
   * getStartTime never returns null, so use this to tell unset from default values.
   */
  boolean hasStartTime();
  NextGenCredential$DeviceDateTime getStartTime();

  boolean hasEndTime();
  NextGenCredential$DeviceDateTime getEndTime();
}
