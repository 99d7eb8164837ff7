package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

/**
 * A device permission payload to send to the server, as a hex string.
 */
public final class TRPayloadRequest {

    @NonNull final String payload;

    public TRPayloadRequest(@NonNull String payload) {
        this.payload = payload;
    }

    @NonNull
    public String getPayload() {
        return payload;
    }
}
