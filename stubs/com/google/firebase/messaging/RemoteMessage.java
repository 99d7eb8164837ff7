// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a push message; its
// data map is the string extras of the intent that delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = (bundle != null) ? bundle : new Bundle();
    }

    public Map<String, String> getData()
    {
        HashMap<String, String> data = new HashMap<>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            if (value instanceof String)
            {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
