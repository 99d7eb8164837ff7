// Stand-in for Firebase Instance ID (com.google.firebase.iid): holds the push token last issued
// to the app through FirebaseMessagingService (null until one is).
package com.google.firebase.iid;

import androidx.annotation.Nullable;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    @Nullable
    public synchronized String getToken()
    {
        return token;
    }

    public synchronized void setToken(@Nullable String token)
    {
        this.token = token;
    }
}
