package com.brivono.fs.trframework;

/**
 * Sixteen-byte chunk (format 0x03): one AES block of encrypted event data, kept as is.
 */
class EventDataRecord extends ChunkReader {
    byte[] data;

    EventDataRecord() {
        super(16);
    }

    @Override
    protected boolean isChunkReady() {
        this.data = this.chunk;
        return true;
    }
}
