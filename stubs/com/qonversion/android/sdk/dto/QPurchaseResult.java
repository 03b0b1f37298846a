// Stand-in for the Qonversion SDK's purchase result: entitlements and the Play purchase on
// success, an error otherwise.
package com.qonversion.android.sdk.dto;

import com.android.billingclient.api.Purchase;
import com.qonversion.android.sdk.dto.entitlements.QEntitlement;

import java.util.Collections;
import java.util.Map;

public class QPurchaseResult {
    private final Map<String, QEntitlement> entitlements;
    private final Purchase purchase;
    private final boolean fallbackGenerated;
    private final QonversionError error;

    public QPurchaseResult(Map<String, QEntitlement> entitlements, Purchase purchase, boolean fallbackGenerated) {
        this.entitlements = entitlements;
        this.purchase = purchase;
        this.fallbackGenerated = fallbackGenerated;
        this.error = null;
    }

    public QPurchaseResult(QonversionError error) {
        this.entitlements = Collections.emptyMap();
        this.purchase = null;
        this.fallbackGenerated = false;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public boolean isCanceledByUser() {
        return error != null && error.getCode() == QonversionErrorCode.PurchaseCanceled;
    }

    public boolean isFallbackGenerated() {
        return fallbackGenerated;
    }

    public Map<String, QEntitlement> getEntitlements() {
        return entitlements;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public QonversionError getError() {
        return error;
    }
}
