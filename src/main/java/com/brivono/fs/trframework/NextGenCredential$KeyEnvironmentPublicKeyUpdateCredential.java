package com.brivono.fs.trframework;

public  final class NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential extends
        com.google.protobuf.GeneratedMessageLite<
            NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential, NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential.Builder> implements
        NextGenCredential$KeyEnvironmentPublicKeyUpdateCredentialOrBuilder {
  private NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential() {
    newEnvironmentPublicKey_ = com.google.protobuf.ByteString.EMPTY;
    newCommDevicePublicKeySignature_ = com.google.protobuf.ByteString.EMPTY;
  }
  public static final int SERIALNUMBER_FIELD_NUMBER = 1;
  private int serialNumber_;
  @java.lang.Override
  public int getSerialNumber() {
    return serialNumber_;
  }
  private void setSerialNumber(int value) {
    
    serialNumber_ = value;
  }
  private void clearSerialNumber() {
    
    serialNumber_ = 0;
  }

  public static final int NEWENVIRONMENTPUBLICKEYVERSION_FIELD_NUMBER = 2;
  private int newEnvironmentPublicKeyVersion_;
  @java.lang.Override
  public int getNewEnvironmentPublicKeyVersion() {
    return newEnvironmentPublicKeyVersion_;
  }
  private void setNewEnvironmentPublicKeyVersion(int value) {
    
    newEnvironmentPublicKeyVersion_ = value;
  }
  private void clearNewEnvironmentPublicKeyVersion() {
    
    newEnvironmentPublicKeyVersion_ = 0;
  }

  public static final int NEWENVIRONMENTPUBLICKEY_FIELD_NUMBER = 3;
  private com.google.protobuf.ByteString newEnvironmentPublicKey_;
  @java.lang.Override
  public com.google.protobuf.ByteString getNewEnvironmentPublicKey() {
    return newEnvironmentPublicKey_;
  }
  private void setNewEnvironmentPublicKey(com.google.protobuf.ByteString value) {
    value.getClass();
  
    newEnvironmentPublicKey_ = value;
  }
  private void clearNewEnvironmentPublicKey() {
    
    newEnvironmentPublicKey_ = getDefaultInstance().getNewEnvironmentPublicKey();
  }

  public static final int NEWCOMMDEVICEPUBLICKEYSIGNATURE_FIELD_NUMBER = 4;
  private com.google.protobuf.ByteString newCommDevicePublicKeySignature_;
  @java.lang.Override
  public com.google.protobuf.ByteString getNewCommDevicePublicKeySignature() {
    return newCommDevicePublicKeySignature_;
  }
  private void setNewCommDevicePublicKeySignature(com.google.protobuf.ByteString value) {
    value.getClass();
  
    newCommDevicePublicKeySignature_ = value;
  }
  private void clearNewCommDevicePublicKeySignature() {
    
    newCommDevicePublicKeySignature_ = getDefaultInstance().getNewCommDevicePublicKeySignature();
  }

  public static final int STARTTIME_FIELD_NUMBER = 5;
  private NextGenCredential$DeviceDateTime startTime_;
  @java.lang.Override
  public boolean hasStartTime() {
    return startTime_ != null;
  }
  @java.lang.Override
  public NextGenCredential$DeviceDateTime getStartTime() {
    return startTime_ == null ? NextGenCredential$DeviceDateTime.getDefaultInstance() : startTime_;
  }
  private void setStartTime(NextGenCredential$DeviceDateTime value) {
    value.getClass();
  startTime_ = value;
    
    }
    @SuppressWarnings({"ReferenceEquality"})
  private void mergeStartTime(NextGenCredential$DeviceDateTime value) {
    value.getClass();
  if (startTime_ != null &&
        startTime_ != NextGenCredential$DeviceDateTime.getDefaultInstance()) {
      startTime_ =
        NextGenCredential$DeviceDateTime.newBuilder(startTime_).mergeFrom(value).buildPartial();
    } else {
      startTime_ = value;
    }
    
  }
  private void clearStartTime() {  startTime_ = null;
    
    }

  public static final int ENDTIME_FIELD_NUMBER = 6;
  private NextGenCredential$DeviceDateTime endTime_;
  @java.lang.Override
  public boolean hasEndTime() {
    return endTime_ != null;
  }
  @java.lang.Override
  public NextGenCredential$DeviceDateTime getEndTime() {
    return endTime_ == null ? NextGenCredential$DeviceDateTime.getDefaultInstance() : endTime_;
  }
  private void setEndTime(NextGenCredential$DeviceDateTime value) {
    value.getClass();
  endTime_ = value;
    
    }
    @SuppressWarnings({"ReferenceEquality"})
  private void mergeEndTime(NextGenCredential$DeviceDateTime value) {
    value.getClass();
  if (endTime_ != null &&
        endTime_ != NextGenCredential$DeviceDateTime.getDefaultInstance()) {
      endTime_ =
        NextGenCredential$DeviceDateTime.newBuilder(endTime_).mergeFrom(value).buildPartial();
    } else {
      endTime_ = value;
    }
    
  }
  private void clearEndTime() {  endTime_ = null;
    
    }

  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential, Builder> implements
      NextGenCredential$KeyEnvironmentPublicKeyUpdateCredentialOrBuilder {
    // Construct using NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    @java.lang.Override
    public int getSerialNumber() {
      return instance.getSerialNumber();
    }
    public Builder setSerialNumber(int value) {
      copyOnWrite();
      instance.setSerialNumber(value);
      return this;
    }
    public Builder clearSerialNumber() {
      copyOnWrite();
      instance.clearSerialNumber();
      return this;
    }

    @java.lang.Override
    public int getNewEnvironmentPublicKeyVersion() {
      return instance.getNewEnvironmentPublicKeyVersion();
    }
    public Builder setNewEnvironmentPublicKeyVersion(int value) {
      copyOnWrite();
      instance.setNewEnvironmentPublicKeyVersion(value);
      return this;
    }
    public Builder clearNewEnvironmentPublicKeyVersion() {
      copyOnWrite();
      instance.clearNewEnvironmentPublicKeyVersion();
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.ByteString getNewEnvironmentPublicKey() {
      return instance.getNewEnvironmentPublicKey();
    }
    public Builder setNewEnvironmentPublicKey(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setNewEnvironmentPublicKey(value);
      return this;
    }
    public Builder clearNewEnvironmentPublicKey() {
      copyOnWrite();
      instance.clearNewEnvironmentPublicKey();
      return this;
    }

    @java.lang.Override
    public com.google.protobuf.ByteString getNewCommDevicePublicKeySignature() {
      return instance.getNewCommDevicePublicKeySignature();
    }
    public Builder setNewCommDevicePublicKeySignature(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setNewCommDevicePublicKeySignature(value);
      return this;
    }
    public Builder clearNewCommDevicePublicKeySignature() {
      copyOnWrite();
      instance.clearNewCommDevicePublicKeySignature();
      return this;
    }

    @java.lang.Override
    public boolean hasStartTime() {
      return instance.hasStartTime();
    }
    @java.lang.Override
    public NextGenCredential$DeviceDateTime getStartTime() {
      return instance.getStartTime();
    }
    public Builder setStartTime(NextGenCredential$DeviceDateTime value) {
      copyOnWrite();
      instance.setStartTime(value);
      return this;
      }
    public Builder setStartTime(
        NextGenCredential$DeviceDateTime.Builder builderForValue) {
      copyOnWrite();
      instance.setStartTime(builderForValue.build());
      return this;
    }
    public Builder mergeStartTime(NextGenCredential$DeviceDateTime value) {
      copyOnWrite();
      instance.mergeStartTime(value);
      return this;
    }
    public Builder clearStartTime() {  copyOnWrite();
      instance.clearStartTime();
      return this;
    }

    @java.lang.Override
    public boolean hasEndTime() {
      return instance.hasEndTime();
    }
    @java.lang.Override
    public NextGenCredential$DeviceDateTime getEndTime() {
      return instance.getEndTime();
    }
    public Builder setEndTime(NextGenCredential$DeviceDateTime value) {
      copyOnWrite();
      instance.setEndTime(value);
      return this;
      }
    public Builder setEndTime(
        NextGenCredential$DeviceDateTime.Builder builderForValue) {
      copyOnWrite();
      instance.setEndTime(builderForValue.build());
      return this;
    }
    public Builder mergeEndTime(NextGenCredential$DeviceDateTime value) {
      copyOnWrite();
      instance.mergeEndTime(value);
      return this;
    }
    public Builder clearEndTime() {  copyOnWrite();
      instance.clearEndTime();
      return this;
    }

  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "serialNumber_",
            "newEnvironmentPublicKeyVersion_",
            "newEnvironmentPublicKey_",
            "newCommDevicePublicKeySignature_",
            "startTime_",
            "endTime_",
          };
          // Encoded schema of the six fields listed above
          java.lang.String info =
              "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u000b\u0002\u000b" +
              "\u0003\n\u0004\n\u0005\t\u0006\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential> parser = PARSER;
        if (parser == null) {
          synchronized (NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential DEFAULT_INSTANCE;
  static {
    NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential defaultInstance = new NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential.class, defaultInstance);
  }

  public static NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential> PARSER;

  public static com.google.protobuf.Parser<NextGenCredential$KeyEnvironmentPublicKeyUpdateCredential> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
