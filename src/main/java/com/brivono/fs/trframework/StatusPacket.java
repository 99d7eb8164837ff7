/*
 * Decodes its six-byte chunk: bytes 0 to 3 as a most-significant-first unsigned uptime, byte 4 as
 * BCD voltage, and byte 5 as unsigned status. isChunkReady always returns true.
 */
package com.brivono.fs.trframework;

class StatusPacket extends ChunkReader {
    long uptime;
    int voltage;
    int status;

    StatusPacket() {
        super(6);
    }

    @Override
    protected boolean isChunkReady() {
        this.uptime = ByteCodec.readUInt32(1, this.chunk, 0);
        this.voltage = ByteCodec.readBcd8(this.chunk, 4);
        this.status = ByteCodec.readUInt8(this.chunk, 5);
        return true;
    }

}
