// Stand-in for the Qonversion SDK's purchase callback.
package com.qonversion.android.sdk.listeners;

import com.qonversion.android.sdk.dto.QPurchaseResult;

public interface QonversionPurchaseCallback {
    void onResult(QPurchaseResult result);
}
