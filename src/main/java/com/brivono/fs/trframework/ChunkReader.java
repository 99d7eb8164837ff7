package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

/**
 * Reads a one-byte prefix followed by a body of fixed size.
 * Subclasses override {@link #isChunkReady()} to add command-specific acceptance rules.
 */
class ChunkReader {
    /** Expected body length in bytes. */
    int chunkSize;
    /** Body bytes read by the last call. */
    byte[] chunk;
    /** True once a body has been read and accepted. */
    boolean finished;

    ChunkReader() {
        this(0);
    }

    ChunkReader(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Reads bytes starting at {@code offset}: skips a one-byte prefix if present, then
     * copies {@code chunkSize} body bytes if enough remain.
     *
     * @return number of bytes consumed from {@code data}
     */
    int readChunk(@NonNull byte[] data, int offset) {
        finished = false;
        int originalSize = data.length;
        int remaining = originalSize - offset;
        int consumed = 0;

        if (remaining >= 1) {
            ByteCodec.readUnsignedByte(data, offset);
            offset += 1;
            consumed += 1;
        }

        remaining = data.length - offset;
        if (remaining >= chunkSize) {
            chunk = new byte[chunkSize];
            ByteCodec.copyBytes(data, offset, chunk, 0, chunkSize);
            consumed += chunkSize;
            finished = isChunkReady();
        }
        return consumed;
    }

    /** Decides whether the accumulated chunk is acceptable. Override for validation. */
    protected boolean isChunkReady() {
        return false;
    }
}
