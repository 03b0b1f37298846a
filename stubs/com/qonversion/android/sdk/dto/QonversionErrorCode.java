// Stand-in for the Qonversion SDK's error codes.
package com.qonversion.android.sdk.dto;

public enum QonversionErrorCode {
    BillingUnavailable,
    NetworkConnectionFailed,
    ProductNotFound,
    PurchaseCanceled
}
