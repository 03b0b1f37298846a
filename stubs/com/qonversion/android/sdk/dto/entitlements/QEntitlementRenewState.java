// Stand-in for the Qonversion SDK's entitlement renew states.
package com.qonversion.android.sdk.dto.entitlements;

public enum QEntitlementRenewState {
    Unknown,
    WillRenew,
    BillingIssue
}
