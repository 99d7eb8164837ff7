/*
 * Holds mutable fields with no behaviour of its own; each new instance reads its first two values
 * from the TRDatabase singleton and fills seed and digest with 0xFF bytes.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

class TrafficState {
    /**
     * Both values are read once per instance, so later database changes leave an existing instance
     * unchanged.
     */
    boolean compressed = TRDatabase.getInstance().isTrustKeyTimeSet();
    int maxSize = TRDatabase.getInstance().getNumBackReads();
    boolean paused = false;
    int count = 0;
    byte[] seed, secret;
    byte[] nonce, digest;
    int sequence;
    long timestamp;
    boolean encrypted;
    byte flags;
    long offset;
    String token;
    boolean closed;

    ArrayList<byte[]> chunks;
    String label;
    BrokerCommand payload;

    byte[] salt;
    byte[] key;
    byte[] iv;
    byte[] cipherText;
    byte[] data;
    byte[] signature;
    byte[] mac;

    TrafficState() {
        seed = new byte[16];
        ByteCodec.fillBytes(seed, 0, 16, (byte) 0xFF);
        digest = new byte[32];
        ByteCodec.fillBytes(digest, 0, 32, (byte) 0xFF);
    }
}
