// Stand-in for Google Play services (com.google.android.gms.common.api): the client connection
// to Play services. The stand-in's APIs (location) need no Play services, so connect() succeeds
// and reports onConnected on the main thread, as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder
    {
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(@NonNull Context context)
        {
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks callbacks)
        {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in's connection never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener)
        {
            return this;
        }

        /**
         * The api is dropped, so build() succeeds with none added, while the Play services builder
         * throws when addApi was never called.
         */
        public Builder addApi(@NonNull Api api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder)
    {
        this.builder = builder;
    }

    public void connect()
    {
        if (connected || connecting)
        {
            return;
        }

        connecting = true;
        mainHandler.post(() ->
        {
            if (!connecting)
            {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(builder.connectionCallbacks))
            {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        connecting = false;
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        return connecting;
    }
}
