// Stand-in for the Singular attribution SDK: logs (tag Singular) what would be sent, no network.
package com.singular.sdk;

import android.util.Log;

public class Singular {
    private static final String TAG = "Singular";

    public static void adRevenue(SingularAdData data) {
        Log.i(TAG, "adRevenue network=" + data.network + " currency=" + data.currency + " revenue=" + data.revenue);
    }

    public static void event(String name) {
        Log.i(TAG, "event " + name);
    }
}
