// Stand-in for the Unity Ads SDK's MetaData: keeps the values set and committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> pending = new HashMap<>();
    private static final Map<String, Object> committed = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        pending.put(key, value);
        return true;
    }

    public void commit() {
        committed.putAll(pending);
    }
}
