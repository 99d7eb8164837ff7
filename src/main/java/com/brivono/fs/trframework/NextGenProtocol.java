package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Messages of the direct-key module protocol (protobuf lite). A frame is the TypeMsg byte followed by one of these.
 */
public final class NextGenProtocol {
    private NextGenProtocol() {
    }

    /**
     * Error code a direct-key module puts in its replies; only 0 (no error) is known, other numbers read as UNRECOGNIZED.
     */
    public enum DirectKeyModuleError implements Internal.EnumLite {
        NoError(0),
        UNRECOGNIZED(-1);

        private final int number;

        DirectKeyModuleError(int value) {
            this.number = value;
        }

        @Override
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return this.number;
        }

        /** Maps a wire number to its constant, or null for an unlisted number. */
        public static DirectKeyModuleError forNumber(int value) {
            for (DirectKeyModuleError v : values()) {
                if (v != UNRECOGNIZED && v.number == value) {
                    return v;
                }
            }
            return null;
        }
    }
    /**
     * Reply 0x81 to the connect command.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class ConnectResponseInEccMode extends GeneratedMessageLite<ConnectResponseInEccMode, ConnectResponseInEccMode.Builder> implements ConnectResponseInEccModeOrBuilder {
        private static final ConnectResponseInEccMode DEFAULT_INSTANCE;
        private static volatile Parser<ConnectResponseInEccMode> PARSER;

        private ConnectResponseInEccMode() {
        }

        public static ConnectResponseInEccMode parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ConnectResponseInEccMode parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ConnectResponseInEccMode prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ConnectResponseInEccMode, Builder> implements ConnectResponseInEccModeOrBuilder {
            private Builder() {
                super(ConnectResponseInEccMode.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ConnectResponseInEccMode();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<ConnectResponseInEccMode> parser = PARSER;
                    if (parser == null) {
                        synchronized (ConnectResponseInEccMode.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            ConnectResponseInEccMode defaultInstance = new ConnectResponseInEccMode();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ConnectResponseInEccMode.class, defaultInstance);
        }

        public static ConnectResponseInEccMode getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ConnectResponseInEccMode> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ConnectResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Reply 0x83 to the primary open command.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class AuthorizePrimaryOpenResponseInEccMode extends GeneratedMessageLite<AuthorizePrimaryOpenResponseInEccMode, AuthorizePrimaryOpenResponseInEccMode.Builder> implements AuthorizePrimaryOpenResponseInEccModeOrBuilder {
        private static final AuthorizePrimaryOpenResponseInEccMode DEFAULT_INSTANCE;
        private static volatile Parser<AuthorizePrimaryOpenResponseInEccMode> PARSER;

        private AuthorizePrimaryOpenResponseInEccMode() {
        }

        public static AuthorizePrimaryOpenResponseInEccMode parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static AuthorizePrimaryOpenResponseInEccMode parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(AuthorizePrimaryOpenResponseInEccMode prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<AuthorizePrimaryOpenResponseInEccMode, Builder> implements AuthorizePrimaryOpenResponseInEccModeOrBuilder {
            private Builder() {
                super(AuthorizePrimaryOpenResponseInEccMode.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new AuthorizePrimaryOpenResponseInEccMode();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<AuthorizePrimaryOpenResponseInEccMode> parser = PARSER;
                    if (parser == null) {
                        synchronized (AuthorizePrimaryOpenResponseInEccMode.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            AuthorizePrimaryOpenResponseInEccMode defaultInstance = new AuthorizePrimaryOpenResponseInEccMode();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(AuthorizePrimaryOpenResponseInEccMode.class, defaultInstance);
        }

        public static AuthorizePrimaryOpenResponseInEccMode getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<AuthorizePrimaryOpenResponseInEccMode> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface AuthorizePrimaryOpenResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Reply 0x87 to the environment key update.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class UpdateEnvironmentPublicKeyResponseInEccMode extends GeneratedMessageLite<UpdateEnvironmentPublicKeyResponseInEccMode, UpdateEnvironmentPublicKeyResponseInEccMode.Builder> implements UpdateEnvironmentPublicKeyResponseInEccModeOrBuilder {
        private static final UpdateEnvironmentPublicKeyResponseInEccMode DEFAULT_INSTANCE;
        private static volatile Parser<UpdateEnvironmentPublicKeyResponseInEccMode> PARSER;

        private UpdateEnvironmentPublicKeyResponseInEccMode() {
        }

        public static UpdateEnvironmentPublicKeyResponseInEccMode parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static UpdateEnvironmentPublicKeyResponseInEccMode parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(UpdateEnvironmentPublicKeyResponseInEccMode prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<UpdateEnvironmentPublicKeyResponseInEccMode, Builder> implements UpdateEnvironmentPublicKeyResponseInEccModeOrBuilder {
            private Builder() {
                super(UpdateEnvironmentPublicKeyResponseInEccMode.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new UpdateEnvironmentPublicKeyResponseInEccMode();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<UpdateEnvironmentPublicKeyResponseInEccMode> parser = PARSER;
                    if (parser == null) {
                        synchronized (UpdateEnvironmentPublicKeyResponseInEccMode.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            UpdateEnvironmentPublicKeyResponseInEccMode defaultInstance = new UpdateEnvironmentPublicKeyResponseInEccMode();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(UpdateEnvironmentPublicKeyResponseInEccMode.class, defaultInstance);
        }

        public static UpdateEnvironmentPublicKeyResponseInEccMode getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<UpdateEnvironmentPublicKeyResponseInEccMode> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface UpdateEnvironmentPublicKeyResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Reply 0x89 to the legacy device command.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class ProcessLegacyDeviceResponseInEccMode extends GeneratedMessageLite<ProcessLegacyDeviceResponseInEccMode, ProcessLegacyDeviceResponseInEccMode.Builder> implements ProcessLegacyDeviceResponseInEccModeOrBuilder {
        private static final ProcessLegacyDeviceResponseInEccMode DEFAULT_INSTANCE;
        private static volatile Parser<ProcessLegacyDeviceResponseInEccMode> PARSER;

        private ProcessLegacyDeviceResponseInEccMode() {
        }

        public static ProcessLegacyDeviceResponseInEccMode parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ProcessLegacyDeviceResponseInEccMode parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ProcessLegacyDeviceResponseInEccMode prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ProcessLegacyDeviceResponseInEccMode, Builder> implements ProcessLegacyDeviceResponseInEccModeOrBuilder {
            private Builder() {
                super(ProcessLegacyDeviceResponseInEccMode.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ProcessLegacyDeviceResponseInEccMode();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<ProcessLegacyDeviceResponseInEccMode> parser = PARSER;
                    if (parser == null) {
                        synchronized (ProcessLegacyDeviceResponseInEccMode.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            ProcessLegacyDeviceResponseInEccMode defaultInstance = new ProcessLegacyDeviceResponseInEccMode();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ProcessLegacyDeviceResponseInEccMode.class, defaultInstance);
        }

        public static ProcessLegacyDeviceResponseInEccMode getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ProcessLegacyDeviceResponseInEccMode> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ProcessLegacyDeviceResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Reply 0x95 to the provisioning command.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class ProvisionDeviceWithNewPayloadResponse extends GeneratedMessageLite<ProvisionDeviceWithNewPayloadResponse, ProvisionDeviceWithNewPayloadResponse.Builder> implements ProvisionDeviceWithNewPayloadResponseOrBuilder {
        private static final ProvisionDeviceWithNewPayloadResponse DEFAULT_INSTANCE;
        private static volatile Parser<ProvisionDeviceWithNewPayloadResponse> PARSER;

        private ProvisionDeviceWithNewPayloadResponse() {
        }

        public static ProvisionDeviceWithNewPayloadResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ProvisionDeviceWithNewPayloadResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ProvisionDeviceWithNewPayloadResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ProvisionDeviceWithNewPayloadResponse, Builder> implements ProvisionDeviceWithNewPayloadResponseOrBuilder {
            private Builder() {
                super(ProvisionDeviceWithNewPayloadResponse.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ProvisionDeviceWithNewPayloadResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<ProvisionDeviceWithNewPayloadResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (ProvisionDeviceWithNewPayloadResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            ProvisionDeviceWithNewPayloadResponse defaultInstance = new ProvisionDeviceWithNewPayloadResponse();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(ProvisionDeviceWithNewPayloadResponse.class, defaultInstance);
        }

        public static ProvisionDeviceWithNewPayloadResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ProvisionDeviceWithNewPayloadResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ProvisionDeviceWithNewPayloadResponseOrBuilder extends MessageLiteOrBuilder {
    }
public enum TypeMsg implements Internal.EnumLite {
    ReservedTypeMsg(0),
    /**
     * Each command has an even number, and its response is that number plus one, e.g. 128 then
     * 129.
     */
    ConnectCommandInEccModeTypeMsg(128),
    ConnectResponseInEccModeTypeMsg(129),
    AuthorizePrimaryOpenCommandInEccModeTypeMsg(130),
    AuthorizePrimaryOpenResponseInEccModeTypeMsg(131),
    AuthorizeSecondaryOpenCommandInEccModeTypeMsg(132),
    AuthorizeSecondaryOpenResponseInEccModeTypeMsg(133),
    UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg(134),
    UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg(135),
    ProcessLegacyDeviceCommandTypeMsg(136),
    ProcessLegacyDeviceResponseTypeMsg(137),
    RequestDevicePublicInfoCommandTypeMsg(146),
    RequestDevicePublicInfoResponseTypeMsg(147),
    ProvisionDeviceWithNewPayloadCommandTypeMsg(148),
    ProvisionDeviceWithNewPayloadResponseTypeMsg(149),
    AuthenticateDeviceInBaseModeCommandTypeMsg(150),
    AuthenticateDeviceInBaseModeResponseTypeMsg(151),
    UNRECOGNIZED(-1);

    /**
     * These constants must equal the numbers passed to the matching constructors; forNumber and
     * these must change together.
     */
    public static final int AuthenticateDeviceInBaseModeCommandTypeMsg_VALUE = 150;
    public static final int AuthenticateDeviceInBaseModeResponseTypeMsg_VALUE = 151;
    public static final int AuthorizePrimaryOpenCommandInEccModeTypeMsg_VALUE = 130;
    public static final int AuthorizePrimaryOpenResponseInEccModeTypeMsg_VALUE = 131;
    public static final int AuthorizeSecondaryOpenCommandInEccModeTypeMsg_VALUE = 132;
    public static final int AuthorizeSecondaryOpenResponseInEccModeTypeMsg_VALUE = 133;
    public static final int ConnectCommandInEccModeTypeMsg_VALUE = 128;
    public static final int ConnectResponseInEccModeTypeMsg_VALUE = 129;
    public static final int ProcessLegacyDeviceCommandTypeMsg_VALUE = 136;
    public static final int ProcessLegacyDeviceResponseTypeMsg_VALUE = 137;
    public static final int ProvisionDeviceWithNewPayloadCommandTypeMsg_VALUE = 148;
    public static final int ProvisionDeviceWithNewPayloadResponseTypeMsg_VALUE = 149;
    public static final int RequestDevicePublicInfoCommandTypeMsg_VALUE = 146;
    public static final int RequestDevicePublicInfoResponseTypeMsg_VALUE = 147;
    public static final int ReservedTypeMsg_VALUE = 0;
    public static final int UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg_VALUE = 134;
    public static final int UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg_VALUE = 135;
    /**
     * Shared lookup that goes through forNumber, so it gives the same null for unknown numbers.
     */
    private static final Internal.EnumLiteMap<TypeMsg> valueMap = new Internal.EnumLiteMap<TypeMsg>() {
        @Override
        public TypeMsg findValueByNumber(int number) {
            return TypeMsg.forNumber(number);
        }
    };
    private final int number;

    /**
     * Maps a wire number to its constant, or null for any unlisted number. That includes 1 to 127,
     * 138 to 145, anything above 151 and -1, so UNRECOGNIZED is never returned here. Callers must
     * handle null.
     */
    public static TypeMsg forNumber(int value) {
        if (value != 0) {
            switch (value) {
                case 128:
                    return ConnectCommandInEccModeTypeMsg;
                case 129:
                    return ConnectResponseInEccModeTypeMsg;
                case 130:
                    return AuthorizePrimaryOpenCommandInEccModeTypeMsg;
                case 131:
                    return AuthorizePrimaryOpenResponseInEccModeTypeMsg;
                case 132:
                    return AuthorizeSecondaryOpenCommandInEccModeTypeMsg;
                case 133:
                    return AuthorizeSecondaryOpenResponseInEccModeTypeMsg;
                case 134:
                    return UpdateEnvironmentPublicKeyCommandInEccModeTypeMsg;
                case 135:
                    return UpdateEnvironmentPublicKeyResponseInEccModeTypeMsg;
                case 136:
                    return ProcessLegacyDeviceCommandTypeMsg;
                case 137:
                    return ProcessLegacyDeviceResponseTypeMsg;
                default:
                    // 138 to 145 have no constant and fall through to the null below.
                    switch (value) {
                        case 146:
                            return RequestDevicePublicInfoCommandTypeMsg;
                        case 147:
                            return RequestDevicePublicInfoResponseTypeMsg;
                        case 148:
                            return ProvisionDeviceWithNewPayloadCommandTypeMsg;
                        case 149:
                            return ProvisionDeviceWithNewPayloadResponseTypeMsg;
                        case 150:
                            return AuthenticateDeviceInBaseModeCommandTypeMsg;
                        case 151:
                            return AuthenticateDeviceInBaseModeResponseTypeMsg;
                        default:
                            return null;
                    }
            }
        } else {
            return ReservedTypeMsg;
        }
    }

    public static Internal.EnumLiteMap<TypeMsg> internalGetValueMap() {
        return valueMap;
    }

    @Override
    public final int getNumber() {
        // UNRECOGNIZED has no number of its own; its -1 is only a marker and is rejected here with
        // an exception.
        if (this != UNRECOGNIZED) {
            return this.number;
        }
        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
    }

    private static final class ValueRangeVerifier implements Internal.EnumVerifier {
        static final Internal.EnumVerifier instance = new ValueRangeVerifier();

        @Override
        public boolean isInRange(int number) {
            // True only for numbers forNumber maps to a constant, so -1 and the gaps count as out
            // of range.
            return TypeMsg.forNumber(number) != null;
        }
    }

    public static Internal.EnumVerifier internalGetVerifier() {
        return ValueRangeVerifier.instance;
    }

    @Deprecated
    public static TypeMsg valueOf(int value) {
        return forNumber(value);
    }

    private TypeMsg(int value) {
        this.number = value;
    }
}

public static final class AuthorizeSecondaryOpenResponseInEccMode extends GeneratedMessageLite<AuthorizeSecondaryOpenResponseInEccMode, AuthorizeSecondaryOpenResponseInEccMode.Builder> implements AuthorizeSecondaryOpenResponseInEccModeOrBuilder {
    private static final AuthorizeSecondaryOpenResponseInEccMode DEFAULT_INSTANCE;
    private static volatile Parser<AuthorizeSecondaryOpenResponseInEccMode> PARSER;

    private AuthorizeSecondaryOpenResponseInEccMode() {
    }

    static {
        AuthorizeSecondaryOpenResponseInEccMode defaultInstance = new AuthorizeSecondaryOpenResponseInEccMode();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(AuthorizeSecondaryOpenResponseInEccMode.class, defaultInstance);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<AuthorizeSecondaryOpenResponseInEccMode> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AuthorizeSecondaryOpenResponseInEccMode();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<AuthorizeSecondaryOpenResponseInEccMode> parser = PARSER;
                if (parser == null) {
                    synchronized (AuthorizeSecondaryOpenResponseInEccMode.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<AuthorizeSecondaryOpenResponseInEccMode, Builder> implements AuthorizeSecondaryOpenResponseInEccModeOrBuilder {
        private Builder() {
            super(AuthorizeSecondaryOpenResponseInEccMode.DEFAULT_INSTANCE);
        }
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(AuthorizeSecondaryOpenResponseInEccMode prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static AuthorizeSecondaryOpenResponseInEccMode parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
}

/**
 * The message declares no fields, so only MessageLite accessors apply.
 */
public interface AuthorizeSecondaryOpenResponseInEccModeOrBuilder extends MessageLiteOrBuilder {
}

public static final class RequestDevicePublicInfoResponse extends GeneratedMessageLite<RequestDevicePublicInfoResponse, RequestDevicePublicInfoResponse.Builder> implements RequestDevicePublicInfoResponseOrBuilder {
    public static final int COMMBOXPUBLICKEY_FIELD_NUMBER = 2;
    private static final RequestDevicePublicInfoResponse DEFAULT_INSTANCE;
    public static final int ENVIRONMENTPUBLICKEY_FIELD_NUMBER = 3;
    public static final int ERRORCODE_FIELD_NUMBER = 1;
    private static volatile Parser<RequestDevicePublicInfoResponse> PARSER;
    private ByteString commBoxPublicKey_ = ByteString.EMPTY;
    private ByteString environmentPublicKey_ = ByteString.EMPTY;
    private int errorCode_;

    private RequestDevicePublicInfoResponse() {
    }

    @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
    public int getErrorCodeValue() {
        return this.errorCode_;
    }

    private void setErrorCodeValue(int value) {
        this.errorCode_ = value;
    }

    @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
    public DirectKeyModuleError getErrorCode() {
        DirectKeyModuleError result = DirectKeyModuleError.forNumber(this.errorCode_);
        return result == null ? DirectKeyModuleError.UNRECOGNIZED : result;
    }

    private void setErrorCode(DirectKeyModuleError value) {
        this.errorCode_ = value.getNumber();
    }

    private void clearErrorCode() {
        this.errorCode_ = 0;
    }

    @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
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

    @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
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

    public static RequestDevicePublicInfoResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestDevicePublicInfoResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestDevicePublicInfoResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestDevicePublicInfoResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestDevicePublicInfoResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static RequestDevicePublicInfoResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static RequestDevicePublicInfoResponse parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestDevicePublicInfoResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static RequestDevicePublicInfoResponse parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestDevicePublicInfoResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static RequestDevicePublicInfoResponse parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static RequestDevicePublicInfoResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(RequestDevicePublicInfoResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<RequestDevicePublicInfoResponse, Builder> implements RequestDevicePublicInfoResponseOrBuilder {
        private Builder() {
            super(RequestDevicePublicInfoResponse.DEFAULT_INSTANCE);
        }

        @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
        public int getErrorCodeValue() {
            return this.instance.getErrorCodeValue();
        }

        public Builder setErrorCodeValue(int value) {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).setErrorCodeValue(value);
            return this;
        }

        @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
        public DirectKeyModuleError getErrorCode() {
            return this.instance.getErrorCode();
        }

        public Builder setErrorCode(DirectKeyModuleError value) {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).setErrorCode(value);
            return this;
        }

        public Builder clearErrorCode() {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).clearErrorCode();
            return this;
        }

        @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
        public ByteString getCommBoxPublicKey() {
            return this.instance.getCommBoxPublicKey();
        }

        public Builder setCommBoxPublicKey(ByteString value) {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).setCommBoxPublicKey(value);
            return this;
        }

        public Builder clearCommBoxPublicKey() {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).clearCommBoxPublicKey();
            return this;
        }

        @Override // com.brivono.fs.trframework.RequestDevicePublicInfoResponseOrBuilder
        public ByteString getEnvironmentPublicKey() {
            return this.instance.getEnvironmentPublicKey();
        }

        public Builder setEnvironmentPublicKey(ByteString value) {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).setEnvironmentPublicKey(value);
            return this;
        }

        public Builder clearEnvironmentPublicKey() {
            copyOnWrite();
            ((RequestDevicePublicInfoResponse) this.instance).clearEnvironmentPublicKey();
            return this;
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RequestDevicePublicInfoResponse();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002\n\u0003\n", new Object[]{"errorCode_", "commBoxPublicKey_", "environmentPublicKey_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<RequestDevicePublicInfoResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (RequestDevicePublicInfoResponse.class) {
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
        RequestDevicePublicInfoResponse defaultInstance = new RequestDevicePublicInfoResponse();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(RequestDevicePublicInfoResponse.class, defaultInstance);
    }

    public static RequestDevicePublicInfoResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<RequestDevicePublicInfoResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}

public interface RequestDevicePublicInfoResponseOrBuilder extends MessageLiteOrBuilder {
    ByteString getCommBoxPublicKey();

    ByteString getEnvironmentPublicKey();

    /**
     * Unknown numbers map to UNRECOGNIZED; getErrorCodeValue keeps the raw value.
     */
    DirectKeyModuleError getErrorCode();

    int getErrorCodeValue();
}
}
