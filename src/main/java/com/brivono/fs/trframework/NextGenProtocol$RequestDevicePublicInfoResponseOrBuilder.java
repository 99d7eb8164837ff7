package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder extends MessageLiteOrBuilder {
    ByteString getCommBoxPublicKey();

    ByteString getEnvironmentPublicKey();

    /**
     * Unknown numbers map to UNRECOGNIZED; getErrorCodeValue keeps the raw value.
     */
    NextGenProtocol$DirectKeyModuleError getErrorCode();

    int getErrorCodeValue();
}
