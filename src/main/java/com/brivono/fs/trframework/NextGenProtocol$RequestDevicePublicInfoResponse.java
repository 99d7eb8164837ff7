package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class NextGenProtocol$RequestDevicePublicInfoResponse extends GeneratedMessageLite<NextGenProtocol$RequestDevicePublicInfoResponse, NextGenProtocol$RequestDevicePublicInfoResponse.Builder> implements NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder {
    public static final int COMMBOXPUBLICKEY_FIELD_NUMBER = 2;
    private static final NextGenProtocol$RequestDevicePublicInfoResponse DEFAULT_INSTANCE;
    public static final int ENVIRONMENTPUBLICKEY_FIELD_NUMBER = 3;
    public static final int ERRORCODE_FIELD_NUMBER = 1;
    private static volatile Parser<NextGenProtocol$RequestDevicePublicInfoResponse> PARSER;
    private ByteString commBoxPublicKey_ = ByteString.EMPTY;
    private ByteString environmentPublicKey_ = ByteString.EMPTY;
    private int errorCode_;

    private NextGenProtocol$RequestDevicePublicInfoResponse() {
    }

    @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
    public int getErrorCodeValue() {
        return this.errorCode_;
    }

    private void setErrorCodeValue(int value) {
        this.errorCode_ = value;
    }

    @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
    public NextGenProtocol$DirectKeyModuleError getErrorCode() {
        NextGenProtocol$DirectKeyModuleError result = NextGenProtocol$DirectKeyModuleError.forNumber(this.errorCode_);
        return result == null ? NextGenProtocol$DirectKeyModuleError.UNRECOGNIZED : result;
    }

    private void setErrorCode(NextGenProtocol$DirectKeyModuleError value) {
        this.errorCode_ = value.getNumber();
    }

    private void clearErrorCode() {
        this.errorCode_ = 0;
    }

    @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
    public ByteString getCommBoxPublicKey() {
        return this.commBoxPublicKey_;
    }

    private void setCommBoxPublicKey(ByteString value) {
        value.getClass();
        this.commBoxPublicKey_ = value;
    }

    private void clearCommBoxPublicKey() {
        this.commBoxPublicKey_ = getDefaultInstance().getCommBoxPublicKey();
    }

    @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
    public ByteString getEnvironmentPublicKey() {
        return this.environmentPublicKey_;
    }

    private void setEnvironmentPublicKey(ByteString value) {
        value.getClass();
        this.environmentPublicKey_ = value;
    }

    private void clearEnvironmentPublicKey() {
        this.environmentPublicKey_ = getDefaultInstance().getEnvironmentPublicKey();
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(NextGenProtocol$RequestDevicePublicInfoResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<NextGenProtocol$RequestDevicePublicInfoResponse, Builder> implements NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder {
        private Builder() {
            super(NextGenProtocol$RequestDevicePublicInfoResponse.DEFAULT_INSTANCE);
        }

        @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
        public int getErrorCodeValue() {
            return this.instance.getErrorCodeValue();
        }

        public Builder setErrorCodeValue(int value) {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).setErrorCodeValue(value);
            return this;
        }

        @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
        public NextGenProtocol$DirectKeyModuleError getErrorCode() {
            return this.instance.getErrorCode();
        }

        public Builder setErrorCode(NextGenProtocol$DirectKeyModuleError value) {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).setErrorCode(value);
            return this;
        }

        public Builder clearErrorCode() {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).clearErrorCode();
            return this;
        }

        @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
        public ByteString getCommBoxPublicKey() {
            return this.instance.getCommBoxPublicKey();
        }

        public Builder setCommBoxPublicKey(ByteString value) {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).setCommBoxPublicKey(value);
            return this;
        }

        public Builder clearCommBoxPublicKey() {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).clearCommBoxPublicKey();
            return this;
        }

        @Override // com.brivono.fs.trframework.NextGenProtocol$RequestDevicePublicInfoResponseOrBuilder
        public ByteString getEnvironmentPublicKey() {
            return this.instance.getEnvironmentPublicKey();
        }

        public Builder setEnvironmentPublicKey(ByteString value) {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).setEnvironmentPublicKey(value);
            return this;
        }

        public Builder clearEnvironmentPublicKey() {
            copyOnWrite();
            ((NextGenProtocol$RequestDevicePublicInfoResponse) this.instance).clearEnvironmentPublicKey();
            return this;
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new NextGenProtocol$RequestDevicePublicInfoResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002\n\u0003\n", new Object[]{"errorCode_", "commBoxPublicKey_", "environmentPublicKey_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<NextGenProtocol$RequestDevicePublicInfoResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (NextGenProtocol$RequestDevicePublicInfoResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        NextGenProtocol$RequestDevicePublicInfoResponse defaultInstance = new NextGenProtocol$RequestDevicePublicInfoResponse();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(NextGenProtocol$RequestDevicePublicInfoResponse.class, defaultInstance);
    }

    public static NextGenProtocol$RequestDevicePublicInfoResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<NextGenProtocol$RequestDevicePublicInfoResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
