// Stand-in for the Qonversion SDK's listener for purchases completed outside the app's flow.
package com.qonversion.android.sdk.listeners;

import com.qonversion.android.sdk.dto.QPurchaseResult;

public interface QonversionDeferredPurchasesListener {
    void onDeferredPurchaseCompleted(QPurchaseResult result);
}
