package com.brivono.fs.trframework;

/**
 * Two-byte chunk (format 0x02): the device's big-endian event counter.
 */
class EventCounterRecord extends ChunkReader {
    Integer value;

    EventCounterRecord() {
        super(2);
    }

    @Override
    protected boolean isChunkReady() {
        this.value = ByteCodec.readUInt16(1, this.chunk, 0);
        return true;
    }
}
