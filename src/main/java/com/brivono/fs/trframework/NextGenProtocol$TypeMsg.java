package com.brivono.fs.trframework;

import com.google.protobuf.Internal;

public enum NextGenProtocol$TypeMsg implements Internal.EnumLite {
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
    private static final Internal.EnumLiteMap<NextGenProtocol$TypeMsg> valueMap = new Internal.EnumLiteMap<NextGenProtocol$TypeMsg>() {
        @Override
        public NextGenProtocol$TypeMsg findValueByNumber(int number) {
            return NextGenProtocol$TypeMsg.forNumber(number);
        }
    };
    private final int number;

    /**
     * Maps a wire number to its constant, or null for any unlisted number. That includes 1 to 127,
     * 138 to 145, anything above 151 and -1, so UNRECOGNIZED is never returned here. Callers must
     * handle null.
     */
    public static NextGenProtocol$TypeMsg forNumber(int value) {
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

    public static Internal.EnumLiteMap<NextGenProtocol$TypeMsg> internalGetValueMap() {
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
            return NextGenProtocol$TypeMsg.forNumber(number) != null;
        }
    }

    public static Internal.EnumVerifier internalGetVerifier() {
        return ValueRangeVerifier.instance;
    }

    @Deprecated
    public static NextGenProtocol$TypeMsg valueOf(int value) {
        return forNumber(value);
    }

    private NextGenProtocol$TypeMsg(int value) {
        this.number = value;
    }
}
