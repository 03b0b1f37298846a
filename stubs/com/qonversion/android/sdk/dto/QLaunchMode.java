// Stand-in for the Qonversion SDK's launch modes.
package com.qonversion.android.sdk.dto;

public enum QLaunchMode {
    SubscriptionManagement
}
