/*
 * Builds a command frame in a growable byte buffer whose first byte is the command id; callers
 * then append payload fields with the write methods and take the result from toByteArray. A frame
 * can wrap existing raw bytes, or start from a protocol message pair or a TrCommandType pair,
 * which also record the codes kept in errorId and ackErrorId. The field length counts the bytes
 * written so far. Every write first calls ensureCapacity and then advances length by the count the
 * codec returns.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

class BrokerCommand {

    int commandId;
    public int errorId;
    int ackErrorId;
    private int length;
    private byte[] buffer;

    /**
     * The data is copied, so changes to the caller's array later have no effect here. The first
     * byte is read as a signed Java byte, so 0x86 becomes -122. errorId stays 0, and empty input
     * leaves commandId, ackErrorId and length at 0.
     */
    BrokerCommand(@NonNull byte[] data) {
        com.brivono.fs.trframework.TRLog.logInfo(BrokerCommand.class,
            "ctor",
            "Creating raw broker command: " + StringTools.byteToHex(data));

        buffer = ByteArrayUtils.copy(data);
        if (buffer != null && buffer.length > 0) {
            commandId = buffer[0];
            ackErrorId = commandId;
            length = buffer.length;
        }
    }

    /**
     * Here ackErrorId copies errorId, which comes from ack. The buffer starts at 1024 bytes and
     * already holds the command id as its first byte.
     */
    BrokerCommand(@NonNull com.brivono.fs.trframework.NextGenProtocol.TypeMsg msg, @NonNull com.brivono.fs.trframework.NextGenProtocol.TypeMsg ack) {

        commandId = msg.getNumber();
        errorId = ack.getNumber();
        ackErrorId = errorId;
        buffer = new byte[1024];
        length = 0;

        writeByte(commandId);

        com.brivono.fs.trframework.TRLog.logInfo(BrokerCommand.class,
            "ctor",
            "Creating broker command, commandId: " + commandId + ", ackErrorId: " + ackErrorId);
    }

    /**
     * The same type is used as both the command and the acknowledgement.
     */
    BrokerCommand(@NonNull TrCommandType msg) {
        this(msg, msg);
    }

    /**
     * Unlike the protocol-message constructor, errorId takes the command's own code, and only
     * ackErrorId comes from ack.
     */
    BrokerCommand(@NonNull TrCommandType msg, @NonNull TrCommandType ack) {

        commandId = msg.code;
        errorId = msg.code;
        ackErrorId = ack.code;
        buffer = new byte[1024];
        length = 0;

        writeByte(commandId);

        com.brivono.fs.trframework.TRLog.logInfo(BrokerCommand.class,
            "ctor",
            "Creating broker command, commandId: "
                + TrCommandType.class.cast(msg)
                + ", ackErrorId: "
                + TrCommandType.class.cast(ack));
    }

    /**
     * For example, with length 1020, a 1024-byte buffer and 10 more bytes needed, the new size is
     * max(2048, 1030) = 2048, and only the 1020 written bytes are copied.
     */
    private void ensureCapacity(int i) {
        if (length + i > buffer.length) {
            // Grow to at least the required size, doubling when that is enough
            byte[] array = new byte[Math.max(buffer.length * 2, length + i)];
            ByteCodec.copyBytes(buffer, 0, array, 0, length);
            buffer = array;
        }
    }

    /**
     * Returns only the written prefix, not the spare capacity. If copying fails it logs the error
     * and returns an empty array, so it never returns null.
     */
    @NonNull byte[] toByteArray() {
        byte[] result;
        try {
            result = ByteArrayUtils.copyOfRange(buffer, 0, length);
        } catch (Exception e) {
            com.brivono.fs.trframework.TRLog.logDebugError(BrokerCommand.class, "data", e);
            result = null;
        }

        if (result == null) {
            result = new byte[0];
        }

        return result;
    }

    void writeByte(byte b) {
        ensureCapacity(1);
        length += ByteCodec.writeByte(buffer, length, b);
    }

    /**
     * The int is written as one unsigned 8-bit value, so codes such as 0x86 fit in a single byte.
     */
    void writeByte(int i) {
        ensureCapacity(1);
        length += ByteCodec.writeUInt8(buffer, length, i);
    }

    void writeBytes(@NonNull byte[] array) {
        ensureCapacity(array.length);
        length += ByteCodec.copyBytes(array, 0, buffer, length, array.length);
    }

    /**
     * Writes four bytes, in the byte order chosen by endian.
     */
    void writeInt(long l, int endian) {
        ensureCapacity(4);
        length += ByteCodec.writeUInt32(endian, buffer, length, l);
    }

    /**
     * This method takes endian before the value, while writeInt takes it after.
     * ByteCodec.writeUInt16 is passed the value first and endian last.
     */
    void writeShort(int endian, int val) {
        ensureCapacity(2);
        length += ByteCodec.writeUInt16(val, buffer, length, endian);
    }
}
