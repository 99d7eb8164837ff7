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
 * Credential messages carried in protobuf cookies (protobuf lite), by payload type.
 */
public final class NextGenCredential {
    private NextGenCredential() {
    }

    /**
     * The payload type of a protobuf cookie (tr_cookie.protobuf_type), 1 to 8 as BrokerMessageParser maps them.
     */
    public enum CredentialType implements Internal.EnumLite {
        KeyIdentity(1),
        KeyConfiguration(2),
        KeyIdentityConfigurationSignature(3),
        KeyAuthorization(4),
        KeyAuthorizationWithSignature(5),
        KeyEnvironmentPublicKeyUpdate(6),
        KeyEnvironmentPublicKeyUpdateWithSignature(7),
        RemoteMCSDevicePayload(8),
        UNRECOGNIZED(-1);

        private final int number;

        CredentialType(int value) {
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
        public static CredentialType forNumber(int value) {
            for (CredentialType v : values()) {
                if (v != UNRECOGNIZED && v.number == value) {
                    return v;
                }
            }
            return null;
        }
    }
    /**
     * A UTC date and time as the device keeps it; month is 1-based.
     */
    public static final class DeviceDateTime extends GeneratedMessageLite<DeviceDateTime, DeviceDateTime.Builder> implements DeviceDateTimeOrBuilder {
        private static final DeviceDateTime DEFAULT_INSTANCE;
        private static volatile Parser<DeviceDateTime> PARSER;
        public static final int YEAR_FIELD_NUMBER = 1;
        public static final int MONTH_FIELD_NUMBER = 2;
        public static final int DAY_FIELD_NUMBER = 3;
        public static final int HOUR_FIELD_NUMBER = 4;
        public static final int MINUTE_FIELD_NUMBER = 5;
        public static final int SECOND_FIELD_NUMBER = 6;
        private int year_;
        private int month_;
        private int day_;
        private int hour_;
        private int minute_;
        private int second_;

        private DeviceDateTime() {
        }

        @Override
        public int getYear() {
            return this.year_;
        }

        private void setYear(int value) {
            this.year_ = value;
        }

        @Override
        public int getMonth() {
            return this.month_;
        }

        private void setMonth(int value) {
            this.month_ = value;
        }

        @Override
        public int getDay() {
            return this.day_;
        }

        private void setDay(int value) {
            this.day_ = value;
        }

        @Override
        public int getHour() {
            return this.hour_;
        }

        private void setHour(int value) {
            this.hour_ = value;
        }

        @Override
        public int getMinute() {
            return this.minute_;
        }

        private void setMinute(int value) {
            this.minute_ = value;
        }

        @Override
        public int getSecond() {
            return this.second_;
        }

        private void setSecond(int value) {
            this.second_ = value;
        }

        public static DeviceDateTime parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static DeviceDateTime parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(DeviceDateTime prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<DeviceDateTime, Builder> implements DeviceDateTimeOrBuilder {
            private Builder() {
                super(DeviceDateTime.DEFAULT_INSTANCE);
            }

            @Override
            public int getYear() {
                return this.instance.getYear();
            }

            public Builder setYear(int value) {
                copyOnWrite();
                this.instance.setYear(value);
                return this;
            }

            @Override
            public int getMonth() {
                return this.instance.getMonth();
            }

            public Builder setMonth(int value) {
                copyOnWrite();
                this.instance.setMonth(value);
                return this;
            }

            @Override
            public int getDay() {
                return this.instance.getDay();
            }

            public Builder setDay(int value) {
                copyOnWrite();
                this.instance.setDay(value);
                return this;
            }

            @Override
            public int getHour() {
                return this.instance.getHour();
            }

            public Builder setHour(int value) {
                copyOnWrite();
                this.instance.setHour(value);
                return this;
            }

            @Override
            public int getMinute() {
                return this.instance.getMinute();
            }

            public Builder setMinute(int value) {
                copyOnWrite();
                this.instance.setMinute(value);
                return this;
            }

            @Override
            public int getSecond() {
                return this.instance.getSecond();
            }

            public Builder setSecond(int value) {
                copyOnWrite();
                this.instance.setSecond(value);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new DeviceDateTime();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0004\u0004\u0004\u0005\u0004\u0006\u0004", new Object[]{"year_", "month_", "day_", "hour_", "minute_", "second_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<DeviceDateTime> parser = PARSER;
                    if (parser == null) {
                        synchronized (DeviceDateTime.class) {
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
            DeviceDateTime defaultInstance = new DeviceDateTime();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(DeviceDateTime.class, defaultInstance);
        }

        public static DeviceDateTime getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<DeviceDateTime> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface DeviceDateTimeOrBuilder extends MessageLiteOrBuilder {
        int getYear();
        int getMonth();
        int getDay();
        int getHour();
        int getMinute();
        int getSecond();
    }
    /**
     * Payload type 1: the key identity.
     */
    public static final class KeyIdentityCredential extends GeneratedMessageLite<KeyIdentityCredential, KeyIdentityCredential.Builder> implements KeyIdentityCredentialOrBuilder {
        private static final KeyIdentityCredential DEFAULT_INSTANCE;
        private static volatile Parser<KeyIdentityCredential> PARSER;
        public static final int SYSTEMCODE_FIELD_NUMBER = 1;
        private int systemCode_;

        private KeyIdentityCredential() {
        }

        @Override
        public int getSystemCode() {
            return this.systemCode_;
        }

        private void setSystemCode(int value) {
            this.systemCode_ = value;
        }

        public static KeyIdentityCredential parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyIdentityCredential parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyIdentityCredential prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyIdentityCredential, Builder> implements KeyIdentityCredentialOrBuilder {
            private Builder() {
                super(KeyIdentityCredential.DEFAULT_INSTANCE);
            }

            @Override
            public int getSystemCode() {
                return this.instance.getSystemCode();
            }

            public Builder setSystemCode(int value) {
                copyOnWrite();
                this.instance.setSystemCode(value);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyIdentityCredential();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u000b", new Object[]{"systemCode_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyIdentityCredential> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyIdentityCredential.class) {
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
            KeyIdentityCredential defaultInstance = new KeyIdentityCredential();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyIdentityCredential.class, defaultInstance);
        }

        public static KeyIdentityCredential getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyIdentityCredential> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyIdentityCredentialOrBuilder extends MessageLiteOrBuilder {
        int getSystemCode();
    }
    /**
     * The options of a key configuration.
     */
    public static final class KeyConfigurationOptions extends GeneratedMessageLite<KeyConfigurationOptions, KeyConfigurationOptions.Builder> implements KeyConfigurationOptionsOrBuilder {
        private static final KeyConfigurationOptions DEFAULT_INSTANCE;
        private static volatile Parser<KeyConfigurationOptions> PARSER;
        public static final int ALLOWPINRELEASESHACKLE_FIELD_NUMBER = 1;
        private boolean allowPINReleaseShackle_;

        private KeyConfigurationOptions() {
        }

        @Override
        public boolean getAllowPINReleaseShackle() {
            return this.allowPINReleaseShackle_;
        }

        private void setAllowPINReleaseShackle(boolean value) {
            this.allowPINReleaseShackle_ = value;
        }

        public static KeyConfigurationOptions parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyConfigurationOptions parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyConfigurationOptions prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyConfigurationOptions, Builder> implements KeyConfigurationOptionsOrBuilder {
            private Builder() {
                super(KeyConfigurationOptions.DEFAULT_INSTANCE);
            }

            @Override
            public boolean getAllowPINReleaseShackle() {
                return this.instance.getAllowPINReleaseShackle();
            }

            public Builder setAllowPINReleaseShackle(boolean value) {
                copyOnWrite();
                this.instance.setAllowPINReleaseShackle(value);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyConfigurationOptions();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0007", new Object[]{"allowPINReleaseShackle_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyConfigurationOptions> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyConfigurationOptions.class) {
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
            KeyConfigurationOptions defaultInstance = new KeyConfigurationOptions();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyConfigurationOptions.class, defaultInstance);
        }

        public static KeyConfigurationOptions getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyConfigurationOptions> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyConfigurationOptionsOrBuilder extends MessageLiteOrBuilder {
        boolean getAllowPINReleaseShackle();
    }
    /**
     * Payload type 2: the key configuration.
     */
    public static final class KeyConfigurationCredential extends GeneratedMessageLite<KeyConfigurationCredential, KeyConfigurationCredential.Builder> implements KeyConfigurationCredentialOrBuilder {
        private static final KeyConfigurationCredential DEFAULT_INSTANCE;
        private static volatile Parser<KeyConfigurationCredential> PARSER;
        public static final int OPTIONS_FIELD_NUMBER = 1;
        private KeyConfigurationOptions options_;

        private KeyConfigurationCredential() {
        }

        @Override
        public boolean hasOptions() {
            return this.options_ != null;
        }

        @Override
        public KeyConfigurationOptions getOptions() {
            return this.options_ == null ? KeyConfigurationOptions.getDefaultInstance() : this.options_;
        }

        private void setOptions(KeyConfigurationOptions value) {
            value.getClass();
            this.options_ = value;
        }

        public static KeyConfigurationCredential parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyConfigurationCredential parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyConfigurationCredential prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyConfigurationCredential, Builder> implements KeyConfigurationCredentialOrBuilder {
            private Builder() {
                super(KeyConfigurationCredential.DEFAULT_INSTANCE);
            }

            @Override
            public boolean hasOptions() {
                return this.instance.hasOptions();
            }

            @Override
            public KeyConfigurationOptions getOptions() {
                return this.instance.getOptions();
            }

            public Builder setOptions(KeyConfigurationOptions value) {
                copyOnWrite();
                this.instance.setOptions(value);
                return this;
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyConfigurationCredential();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0009", new Object[]{"options_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyConfigurationCredential> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyConfigurationCredential.class) {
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
            KeyConfigurationCredential defaultInstance = new KeyConfigurationCredential();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyConfigurationCredential.class, defaultInstance);
        }

        public static KeyConfigurationCredential getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyConfigurationCredential> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyConfigurationCredentialOrBuilder extends MessageLiteOrBuilder {
        boolean hasOptions();
        KeyConfigurationOptions getOptions();
    }
    /**
     * Payload type 3.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class KeyIdentityConfigurationCredentialSignature extends GeneratedMessageLite<KeyIdentityConfigurationCredentialSignature, KeyIdentityConfigurationCredentialSignature.Builder> implements KeyIdentityConfigurationCredentialSignatureOrBuilder {
        private static final KeyIdentityConfigurationCredentialSignature DEFAULT_INSTANCE;
        private static volatile Parser<KeyIdentityConfigurationCredentialSignature> PARSER;

        private KeyIdentityConfigurationCredentialSignature() {
        }

        public static KeyIdentityConfigurationCredentialSignature parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyIdentityConfigurationCredentialSignature parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyIdentityConfigurationCredentialSignature prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyIdentityConfigurationCredentialSignature, Builder> implements KeyIdentityConfigurationCredentialSignatureOrBuilder {
            private Builder() {
                super(KeyIdentityConfigurationCredentialSignature.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyIdentityConfigurationCredentialSignature();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyIdentityConfigurationCredentialSignature> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyIdentityConfigurationCredentialSignature.class) {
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
            KeyIdentityConfigurationCredentialSignature defaultInstance = new KeyIdentityConfigurationCredentialSignature();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyIdentityConfigurationCredentialSignature.class, defaultInstance);
        }

        public static KeyIdentityConfigurationCredentialSignature getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyIdentityConfigurationCredentialSignature> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyIdentityConfigurationCredentialSignatureOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Payload type 4.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class KeyAuthorizationCredential extends GeneratedMessageLite<KeyAuthorizationCredential, KeyAuthorizationCredential.Builder> implements KeyAuthorizationCredentialOrBuilder {
        private static final KeyAuthorizationCredential DEFAULT_INSTANCE;
        private static volatile Parser<KeyAuthorizationCredential> PARSER;

        private KeyAuthorizationCredential() {
        }

        public static KeyAuthorizationCredential parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyAuthorizationCredential parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyAuthorizationCredential prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyAuthorizationCredential, Builder> implements KeyAuthorizationCredentialOrBuilder {
            private Builder() {
                super(KeyAuthorizationCredential.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyAuthorizationCredential();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyAuthorizationCredential> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyAuthorizationCredential.class) {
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
            KeyAuthorizationCredential defaultInstance = new KeyAuthorizationCredential();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyAuthorizationCredential.class, defaultInstance);
        }

        public static KeyAuthorizationCredential getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyAuthorizationCredential> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyAuthorizationCredentialOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Payload type 5.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class KeyAuthorizationCredentialWithSignature extends GeneratedMessageLite<KeyAuthorizationCredentialWithSignature, KeyAuthorizationCredentialWithSignature.Builder> implements KeyAuthorizationCredentialWithSignatureOrBuilder {
        private static final KeyAuthorizationCredentialWithSignature DEFAULT_INSTANCE;
        private static volatile Parser<KeyAuthorizationCredentialWithSignature> PARSER;

        private KeyAuthorizationCredentialWithSignature() {
        }

        public static KeyAuthorizationCredentialWithSignature parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyAuthorizationCredentialWithSignature parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyAuthorizationCredentialWithSignature prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyAuthorizationCredentialWithSignature, Builder> implements KeyAuthorizationCredentialWithSignatureOrBuilder {
            private Builder() {
                super(KeyAuthorizationCredentialWithSignature.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyAuthorizationCredentialWithSignature();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyAuthorizationCredentialWithSignature> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyAuthorizationCredentialWithSignature.class) {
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
            KeyAuthorizationCredentialWithSignature defaultInstance = new KeyAuthorizationCredentialWithSignature();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyAuthorizationCredentialWithSignature.class, defaultInstance);
        }

        public static KeyAuthorizationCredentialWithSignature getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyAuthorizationCredentialWithSignature> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyAuthorizationCredentialWithSignatureOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Payload type 7.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class KeyEnvironmentPublicKeyUpdateCredentialWithSignature extends GeneratedMessageLite<KeyEnvironmentPublicKeyUpdateCredentialWithSignature, KeyEnvironmentPublicKeyUpdateCredentialWithSignature.Builder> implements KeyEnvironmentPublicKeyUpdateCredentialWithSignatureOrBuilder {
        private static final KeyEnvironmentPublicKeyUpdateCredentialWithSignature DEFAULT_INSTANCE;
        private static volatile Parser<KeyEnvironmentPublicKeyUpdateCredentialWithSignature> PARSER;

        private KeyEnvironmentPublicKeyUpdateCredentialWithSignature() {
        }

        public static KeyEnvironmentPublicKeyUpdateCredentialWithSignature parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KeyEnvironmentPublicKeyUpdateCredentialWithSignature parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KeyEnvironmentPublicKeyUpdateCredentialWithSignature prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<KeyEnvironmentPublicKeyUpdateCredentialWithSignature, Builder> implements KeyEnvironmentPublicKeyUpdateCredentialWithSignatureOrBuilder {
            private Builder() {
                super(KeyEnvironmentPublicKeyUpdateCredentialWithSignature.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KeyEnvironmentPublicKeyUpdateCredentialWithSignature();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<KeyEnvironmentPublicKeyUpdateCredentialWithSignature> parser = PARSER;
                    if (parser == null) {
                        synchronized (KeyEnvironmentPublicKeyUpdateCredentialWithSignature.class) {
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
            KeyEnvironmentPublicKeyUpdateCredentialWithSignature defaultInstance = new KeyEnvironmentPublicKeyUpdateCredentialWithSignature();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(KeyEnvironmentPublicKeyUpdateCredentialWithSignature.class, defaultInstance);
        }

        public static KeyEnvironmentPublicKeyUpdateCredentialWithSignature getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KeyEnvironmentPublicKeyUpdateCredentialWithSignature> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface KeyEnvironmentPublicKeyUpdateCredentialWithSignatureOrBuilder extends MessageLiteOrBuilder {
    }
    /**
     * Payload type 8.
     * Its fields are not known here; the lite runtime keeps them as unknown fields.
     */
    public static final class RemoteMCSDevicePayloadCredential extends GeneratedMessageLite<RemoteMCSDevicePayloadCredential, RemoteMCSDevicePayloadCredential.Builder> implements RemoteMCSDevicePayloadCredentialOrBuilder {
        private static final RemoteMCSDevicePayloadCredential DEFAULT_INSTANCE;
        private static volatile Parser<RemoteMCSDevicePayloadCredential> PARSER;

        private RemoteMCSDevicePayloadCredential() {
        }

        public static RemoteMCSDevicePayloadCredential parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static RemoteMCSDevicePayloadCredential parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(RemoteMCSDevicePayloadCredential prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends GeneratedMessageLite.Builder<RemoteMCSDevicePayloadCredential, Builder> implements RemoteMCSDevicePayloadCredentialOrBuilder {
            private Builder() {
                super(RemoteMCSDevicePayloadCredential.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new RemoteMCSDevicePayloadCredential();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<RemoteMCSDevicePayloadCredential> parser = PARSER;
                    if (parser == null) {
                        synchronized (RemoteMCSDevicePayloadCredential.class) {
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
            RemoteMCSDevicePayloadCredential defaultInstance = new RemoteMCSDevicePayloadCredential();
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(RemoteMCSDevicePayloadCredential.class, defaultInstance);
        }

        public static RemoteMCSDevicePayloadCredential getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<RemoteMCSDevicePayloadCredential> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface RemoteMCSDevicePayloadCredentialOrBuilder extends MessageLiteOrBuilder {
    }
public static  final class KeyEnvironmentPublicKeyUpdateCredential extends
        com.google.protobuf.GeneratedMessageLite<
            KeyEnvironmentPublicKeyUpdateCredential, KeyEnvironmentPublicKeyUpdateCredential.Builder> implements
        KeyEnvironmentPublicKeyUpdateCredentialOrBuilder {
  private KeyEnvironmentPublicKeyUpdateCredential() {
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
  private DeviceDateTime startTime_;
  @java.lang.Override
  public boolean hasStartTime() {
    return startTime_ != null;
  }
  @java.lang.Override
  public DeviceDateTime getStartTime() {
    return startTime_ == null ? DeviceDateTime.getDefaultInstance() : startTime_;
  }
  private void setStartTime(DeviceDateTime value) {
    value.getClass();
  startTime_ = value;
    
    }
    @SuppressWarnings({"ReferenceEquality"})
  private void mergeStartTime(DeviceDateTime value) {
    value.getClass();
  if (startTime_ != null &&
        startTime_ != DeviceDateTime.getDefaultInstance()) {
      startTime_ =
        DeviceDateTime.newBuilder(startTime_).mergeFrom(value).buildPartial();
    } else {
      startTime_ = value;
    }
    
  }
  private void clearStartTime() {  startTime_ = null;
    
    }

  public static final int ENDTIME_FIELD_NUMBER = 6;
  private DeviceDateTime endTime_;
  @java.lang.Override
  public boolean hasEndTime() {
    return endTime_ != null;
  }
  @java.lang.Override
  public DeviceDateTime getEndTime() {
    return endTime_ == null ? DeviceDateTime.getDefaultInstance() : endTime_;
  }
  private void setEndTime(DeviceDateTime value) {
    value.getClass();
  endTime_ = value;
    
    }
    @SuppressWarnings({"ReferenceEquality"})
  private void mergeEndTime(DeviceDateTime value) {
    value.getClass();
  if (endTime_ != null &&
        endTime_ != DeviceDateTime.getDefaultInstance()) {
      endTime_ =
        DeviceDateTime.newBuilder(endTime_).mergeFrom(value).buildPartial();
    } else {
      endTime_ = value;
    }
    
  }
  private void clearEndTime() {  endTime_ = null;
    
    }

  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static KeyEnvironmentPublicKeyUpdateCredential parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(KeyEnvironmentPublicKeyUpdateCredential prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        KeyEnvironmentPublicKeyUpdateCredential, Builder> implements
      KeyEnvironmentPublicKeyUpdateCredentialOrBuilder {
    // Construct using KeyEnvironmentPublicKeyUpdateCredential.newBuilder()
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
    public DeviceDateTime getStartTime() {
      return instance.getStartTime();
    }
    public Builder setStartTime(DeviceDateTime value) {
      copyOnWrite();
      instance.setStartTime(value);
      return this;
      }
    public Builder setStartTime(
        DeviceDateTime.Builder builderForValue) {
      copyOnWrite();
      instance.setStartTime(builderForValue.build());
      return this;
    }
    public Builder mergeStartTime(DeviceDateTime value) {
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
    public DeviceDateTime getEndTime() {
      return instance.getEndTime();
    }
    public Builder setEndTime(DeviceDateTime value) {
      copyOnWrite();
      instance.setEndTime(value);
      return this;
      }
    public Builder setEndTime(
        DeviceDateTime.Builder builderForValue) {
      copyOnWrite();
      instance.setEndTime(builderForValue.build());
      return this;
    }
    public Builder mergeEndTime(DeviceDateTime value) {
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
        return new KeyEnvironmentPublicKeyUpdateCredential();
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
        com.google.protobuf.Parser<KeyEnvironmentPublicKeyUpdateCredential> parser = PARSER;
        if (parser == null) {
          synchronized (KeyEnvironmentPublicKeyUpdateCredential.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<KeyEnvironmentPublicKeyUpdateCredential>(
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


  private static final KeyEnvironmentPublicKeyUpdateCredential DEFAULT_INSTANCE;
  static {
    KeyEnvironmentPublicKeyUpdateCredential defaultInstance = new KeyEnvironmentPublicKeyUpdateCredential();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      KeyEnvironmentPublicKeyUpdateCredential.class, defaultInstance);
  }

  public static KeyEnvironmentPublicKeyUpdateCredential getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<KeyEnvironmentPublicKeyUpdateCredential> PARSER;

  public static com.google.protobuf.Parser<KeyEnvironmentPublicKeyUpdateCredential> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}

public  interface KeyEnvironmentPublicKeyUpdateCredentialOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  int getSerialNumber();

  int getNewEnvironmentPublicKeyVersion();

  com.google.protobuf.ByteString getNewEnvironmentPublicKey();

  com.google.protobuf.ByteString getNewCommDevicePublicKeySignature();

  /**
   * getStartTime never returns null, so use this to tell unset from default values.
   */
  boolean hasStartTime();
  DeviceDateTime getStartTime();

  boolean hasEndTime();
  DeviceDateTime getEndTime();
}
}
