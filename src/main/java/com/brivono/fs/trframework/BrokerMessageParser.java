/*
 * Converts broker data between raw bytes and protobuf objects. parseBrokerMessage picks one of
 * seven response parsers by an integer message type, and parseCredentialData, reached directly or
 * through parseTypedPayload, picks one of eight credential parsers by payload type. Both return
 * null for an unmatched type, a parse failure or, for credentials, a null payload, so callers
 * never see an exception from them. toMillis and toDeviceDateTime convert between epoch
 * milliseconds and the UTC DeviceDateTime fields and are inverses down to the whole second. The
 * ByteString helpers map null input to ByteString.EMPTY.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;

import java.util.Calendar;
import java.util.Date;

/**
 * This contains utilities converting between protobuf message types and their raw data.
 */
class BrokerMessageParser {
    /**
     * Parse the raw bytes of protobuf data to the protobuf message class
     * that corresponds to the message type. This implementation is not exhaustive and may not
     * cover all message types.
     * @param type The type of the message per the wrapper's raw type.
     * @param bytes The raw bytes.
     * @return The parsed protobuf message, or null if the type is not handled or parsing fails.
     */
    @Nullable
    static Object parseBrokerMessage(int type, byte[] bytes) {
        // Assigned only after a parseFrom call returns, so it stays null both for an unmatched
        // type and for a parse that throws.
        GeneratedMessageLite payload = null;

        // Any exception from parseFrom, such as malformed bytes, is caught here, so the method
        // only reports failure through a null result.
        try {
            // Only the seven listed codes are parsed, for example 0x0081 or 0x0095; a type such as
            // 0x0082 reaches the default branch and yields null.
            switch (type) {
                case 0x0081:
                    payload = NextGenProtocol.ConnectResponseInEccMode.parseFrom(bytes);
                    break;
                case 0x0083:
                    payload = NextGenProtocol.AuthorizePrimaryOpenResponseInEccMode.parseFrom(bytes);
                    break;
                case 0x0085:
                    payload = NextGenProtocol.AuthorizeSecondaryOpenResponseInEccMode.parseFrom(bytes);
                    break;
                case 0x0087:
                    payload = NextGenProtocol.UpdateEnvironmentPublicKeyResponseInEccMode.parseFrom(bytes);
                    break;
                case 0x0089:
                    payload = NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.parseFrom(bytes);
                    break;
                case 0x0093:
                    payload = NextGenProtocol.RequestDevicePublicInfoResponse.parseFrom(bytes);
                    break;
                case 0x0095:
                    payload = NextGenProtocol.ProvisionDeviceWithNewPayloadResponse.parseFrom(bytes);
                    break;
                default:
                    logFormat("parseBrokerMessage", "Unknown or Unhandled Raw Type Message: %d", type);
                    break;
            }
        } catch (Exception inner) {
            // The exception is swallowed and payload keeps its null value.
            logError("parseBrokerMessage", inner);
        }

        return payload;
    }

    /**
     * Parse the payload of the cookie to a protobuf credential object.
     * @return A generated protobuf object corresponding to the payload type.
     */
    @Nullable
    static Object parseTypedPayload(@NonNull AuthCookie cookie) {
        // Hands the cookie's raw payload bytes and its payload type code to parseCredentialData.
        return parseCredentialData(cookie.getPayload(), cookie.getPayloadType());
    }

    @Nullable
    static Object parseCredentialData(@Nullable byte[] payload, int payloadType) {
        // A null payload returns before any parser or logging runs.
        if (payload == null) {
            return null;
        }

        GeneratedMessageLite builder = null;

        try {
            // Types 1 to 8 each select one credential message; any other value leaves builder
            // null.
            switch (payloadType) {
                case 1:
                    builder = NextGenCredential.KeyIdentityCredential.parseFrom(payload);
                    break;
                case 2:
                    builder = NextGenCredential.KeyConfigurationCredential.parseFrom(payload);
                    break;
                case 3:
                    builder = NextGenCredential.KeyIdentityConfigurationCredentialSignature.parseFrom(payload);
                    break;
                case 4:
                    builder = NextGenCredential.KeyAuthorizationCredential.parseFrom(payload);
                    break;
                case 5:
                    builder = NextGenCredential.KeyAuthorizationCredentialWithSignature.parseFrom(payload);
                    break;
                case 6:
                    builder = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.parseFrom(payload);
                    break;
                case 7:
                    builder = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.parseFrom(payload);
                    break;
                case 8:
                    builder = NextGenCredential.RemoteMCSDevicePayloadCredential.parseFrom(payload);
                    break;
                default:
                    logFormat("parseCredentialData", "Unknown or Unhandled Raw Type Message: %d", payload);
                    break;
            }
        } catch (Exception inner) {
            // Parse failures are swallowed, so a corrupt payload gives the same null result as an
            // unknown type.
            logError("parseCredentialData", inner);
        }

        return builder;
    }

    /**
     * A null dateTime yields 0 rather than an exception.
     */
    static long toMillis(@Nullable NextGenCredential.DeviceDateTime dateTime) {
        if (dateTime == null) {
            return 0;
        }

        // We're assuming the protobuf timestamp is always in UTC
        final int monthMinus1 = dateTime.getMonth() - 1;
        // getInstance starts at the current time, so every field down to milliseconds is
        // overwritten below to keep the present moment out of the result.
        Calendar cal = Calendar.getInstance(DateFormats.getUtcTimeZone());
        cal.set(Calendar.YEAR, dateTime.getYear());
        cal.set(Calendar.MONTH, monthMinus1);
        cal.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
        cal.set(Calendar.HOUR_OF_DAY, dateTime.getHour());
        cal.set(Calendar.MINUTE, dateTime.getMinute());
        cal.set(Calendar.SECOND, dateTime.getSecond());
        // Zeroing milliseconds makes the result a whole second, matching what toDeviceDateTime
        // keeps, since DeviceDateTime carries no milliseconds.
        cal.set(Calendar.MILLISECOND, 0);

        // getTime() recomputes the fields into milliseconds since the epoch; the default Calendar
        // is lenient, so an out-of-range field such as month 13 rolls into the next year instead
        // of throwing.
        long offset = cal.getTime().getTime();

        logFormat("timestampFrom", "Protobuf Timestamp, %d-%d-%d %d:%d:%d ==> %s", dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), cal.toString());

        return offset;
    }



    /**
     * Breaks an epoch-millisecond value into UTC fields; milliseconds are dropped, so toMillis of
     * the result gives 1000 for an input of 1500.
     */
    static NextGenCredential.DeviceDateTime toDeviceDateTime(long attestedTime) {
        Date now = new Date(attestedTime);
        Calendar utcCal = Calendar.getInstance(DateFormats.getUtcTimeZone());
        utcCal.setTime(now);
        utcCal.set(Calendar.MILLISECOND, 0);

        // Converts Calendar's 0-based month to the 1-based month DeviceDateTime uses, so
        // Calendar.MONTH 0 becomes 1.
        final int monthPlus1 = utcCal.get(Calendar.MONTH) + 1;
        return NextGenCredential.DeviceDateTime.newBuilder()
                                            .setYear(utcCal.get(Calendar.YEAR))
                                            .setMonth(monthPlus1)
                                            .setDay(utcCal.get(Calendar.DAY_OF_MONTH))
                                            .setHour(utcCal.get(Calendar.HOUR_OF_DAY))
                                            .setMinute(utcCal.get(Calendar.MINUTE))
                                            .setSecond(utcCal.get(Calendar.SECOND))
                                            .build();
    }

    static ByteString payloadToByteString(@Nullable BrokerCommand command) {
        // A missing command serializes to an empty ByteString rather than null.
        if (command == null) {
            return ByteString.EMPTY;
        }

        byte[] payload = command.toByteArray();

        return toByteString(payload);
    }

    static ByteString toByteString(@Nullable byte[] payload) {
        // ByteString.copyFrom copies the array, so later writes to payload do not change the
        // returned ByteString.
        return payload == null ? ByteString.EMPTY : ByteString.copyFrom(payload);
    }

    private static void logFormat(@NonNull String svc, @NonNull String format, Object... objects) {
    }

    private static void logError(@NonNull String svc, @NonNull Exception inner) {
    }

}
