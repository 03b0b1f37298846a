// Stand-in for the Qonversion SDK's entitlements cache lifetimes.
package com.qonversion.android.sdk.dto.entitlements;

public enum QEntitlementsCacheLifetime {
    Week,
    Month
}
