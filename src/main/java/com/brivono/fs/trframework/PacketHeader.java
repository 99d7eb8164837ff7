/*
 * Decodes a packet header from a byte array, beginning at index 8 with a protocol byte, then a
 * sequence byte and a flags byte. The bits of the flags byte decide which optional fields follow.
 * Parsing walks a single offset forward, and each optional section that is present shifts
 * everything after it, so the order of the checks must match the byte order of the packet.
 */
package com.brivono.fs.trframework;

final class PacketHeader {

    /**
     * Fixed-size buffers that are filled in place only when their flag bit is set and otherwise
     * stay zero.
     */
    public final byte[] extraBytes = new byte[2];
    public final byte[] checksum = new byte[4];

    public char type;
    public int timestamp;
    public int flags;
    public int sequence;
    public int length;
    public int payloadLength;
    public byte[] payload;
    public byte[] tail;
    public boolean hasExtra;
    public boolean hasChecksum;
    public boolean hasType;
    public boolean hasLength;

    protected void parse(byte[] bytes) {
        DateTimeUtils.toMillisLocal(2000,1,1,0,0,0);

        @SuppressWarnings("unused")
        int protocol = ByteCodec.readUnsignedByte(bytes, 8);
        // Reading starts after the protocol byte at index 8; bytes 0 to 7 are not read here.
        int offset = 9;
        this.sequence = ByteCodec.readByte(bytes, offset);
        offset += 1;
        this.flags = ByteCodec.readUnsignedByte(bytes, offset);
        offset += 1;

        // The low three bits give an inline payload of 0 to 7 bytes. For example, flags 0x4B
        // yields a 3-byte payload, sets bit 8 so a 3-byte length follows, and sets bit 64 so a
        // type byte is read.
        this.payloadLength = (this.flags) & 7;
        if (this.payloadLength > 0) {
            this.payload = new byte[this.payloadLength];
            offset += ByteCodec.copyBytes(bytes, offset, this.payload, 0, this.payloadLength);
        }

        this.hasLength = ByteCodec.hasBits(this.flags, 8);
        if (this.hasLength) {
            this.length = ByteCodec.readUInt24(1, bytes, offset);
            offset += 3;
        }

        // The 3-byte timestamp is always present and comes right after the optional length.
        this.timestamp = ByteCodec.readUInt24(1, bytes, offset);
        offset += 3;

        this.hasExtra = ByteCodec.hasBits(this.flags, 16);
        if (this.hasExtra) {
            offset += ByteCodec.copyBytes(bytes, offset, this.extraBytes, 0, this.extraBytes.length);
        }

        this.hasChecksum = ByteCodec.hasBits(this.flags, 32);
        if (this.hasChecksum) {
            // Four checksum bytes are copied, then one more byte is read and passed over.
            offset += ByteCodec.copyBytes(bytes, offset, this.checksum, 0, this.checksum.length);
            @SuppressWarnings("unused")
            int checksum = ByteCodec.readUnsignedByte(bytes, offset);
            offset += 1;
        }

        this.hasType = ByteCodec.hasBits(this.flags, 64);
        if (this.hasType) {
            // The type byte is read; the following data starts after it
            this.type = (char)ByteCodec.readUnsignedByte(bytes, offset);
            offset += 1;

            if (this.type == 'D') {
                // For type D, the tail is everything after the type byte except the last 4 bytes.
                // For example, a 30-byte array with offset 20 gives a 6-byte tail, while a
                // negative size leaves tail null.
                int payloadLength = bytes.length - offset - 4;
                if (payloadLength >= 0) {
                    this.tail = new byte[payloadLength];
                    ByteCodec.copyBytes(bytes, offset, this.tail, 0, payloadLength);
                }
            } else if (this.type == 'A') {
                ByteCodec.readDigits(bytes, offset, 18);
            }
        }
    }
}
