// Stand-in for the Qonversion SDK, a billing service. It answers unpaid: no entitlements, no
// products, purchases failing as billing unavailable, nothing to sync. Only a test's own call sets
// other answers (setProducts, setEntitlements, setNextPurchaseResult) or delivers a deferred result.
// Answers are posted to the main looper; with no active network, checks fail as a real SDK would.
package com.qonversion.android.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qonversion.android.sdk.dto.QPurchaseOptions;
import com.qonversion.android.sdk.dto.QPurchaseResult;
import com.qonversion.android.sdk.dto.QonversionError;
import com.qonversion.android.sdk.dto.QonversionErrorCode;
import com.qonversion.android.sdk.dto.entitlements.QEntitlement;
import com.qonversion.android.sdk.dto.products.QProduct;
import com.qonversion.android.sdk.listeners.QonversionDeferredPurchasesListener;
import com.qonversion.android.sdk.listeners.QonversionEntitlementsCallback;
import com.qonversion.android.sdk.listeners.QonversionProductsCallback;
import com.qonversion.android.sdk.listeners.QonversionPurchaseCallback;

import java.util.Collections;
import java.util.Map;

public class Qonversion {
    private static final String TAG = "Qonversion";
    private static Qonversion sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QonversionConfig config;
    private QonversionDeferredPurchasesListener deferredPurchasesListener;
    private Map<String, QProduct> products = Collections.emptyMap();
    private Map<String, QEntitlement> entitlements = Collections.emptyMap();
    private QPurchaseResult nextPurchaseResult;

    private Qonversion(QonversionConfig config) {
        this.config = config;
    }

    public static Qonversion initialize(QonversionConfig config) {
        sharedInstance = new Qonversion(config);
        return sharedInstance;
    }

    public static Qonversion getSharedInstance() {
        return sharedInstance;
    }

    public void setDeferredPurchasesListener(QonversionDeferredPurchasesListener listener) {
        deferredPurchasesListener = listener;
    }

    /** For tests: the listener a test delivers a deferred purchase result to. */
    public QonversionDeferredPurchasesListener getDeferredPurchasesListener() {
        return deferredPurchasesListener;
    }

    /** For tests: the store's products, by store product id. */
    public void setProducts(Map<String, QProduct> products) {
        this.products = products;
    }

    /** For tests: the entitlements that the server reports for this user. */
    public void setEntitlements(Map<String, QEntitlement> entitlements) {
        this.entitlements = entitlements;
    }

    /** For tests: the answer to the next purchase. */
    public void setNextPurchaseResult(QPurchaseResult result) {
        nextPurchaseResult = result;
    }

    public void syncPurchases() {
        Log.i(TAG, "syncPurchases: nothing to sync");
    }

    public void checkEntitlements(QonversionEntitlementsCallback callback) {
        Map<String, QEntitlement> answer = entitlements;
        mainHandler.post(() -> {
            if (isOffline()) {
                callback.onError(new QonversionError(QonversionErrorCode.NetworkConnectionFailed, "No network connection"));
            } else {
                callback.onSuccess(answer);
            }
        });
    }

    public void products(QonversionProductsCallback callback) {
        Map<String, QProduct> answer = products;
        mainHandler.post(() -> {
            if (isOffline()) {
                callback.onError(new QonversionError(QonversionErrorCode.NetworkConnectionFailed, "No network connection"));
            } else if (answer.isEmpty()) {
                callback.onError(new QonversionError(QonversionErrorCode.ProductNotFound, "No products found"));
            } else {
                callback.onSuccess(answer);
            }
        });
    }

    public void purchase(Context context, QProduct product, QPurchaseOptions options, QonversionPurchaseCallback callback) {
        Log.i(TAG, "purchase " + product.getPrettyPrice() + " offer=" + options.getOfferId());
        QPurchaseResult result = nextPurchaseResult != null ? nextPurchaseResult
                : new QPurchaseResult(new QonversionError(QonversionErrorCode.BillingUnavailable, "Billing is unavailable"));
        nextPurchaseResult = null;
        mainHandler.post(() -> callback.onResult(result));
    }

    private boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetwork() == null;
    }
}
