// Stand-in for Firebase Cloud Messaging: a received push message (its data map and collapse key).
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();
    @Nullable
    private final String mCollapseKey;

    /** The bundle's string values are the data map; "collapse_key" is also the collapse key. */
    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                mData.put(key, (String) value);
            }
        }
        mCollapseKey = bundle.getString("collapse_key");
    }

    @NonNull
    public Map<String, String> getData() {
        return mData;
    }

    @Nullable
    public String getCollapseKey() {
        return mCollapseKey;
    }
}
