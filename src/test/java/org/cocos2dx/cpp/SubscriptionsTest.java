/*
 * Robolectric tests of `IAPManager`'s subscription logic, driven through the Qonversion shared
 * instance, whose products, entitlements, next purchase result and deferred-purchase listener the
 * tests set directly. Game product names map to store ids: `SubA` and `SubAFT` to the annual id,
 * `SubM` to the `.m` id and `SubW` to the `.w` id. Time moves through `ShadowSystemClock` (wall
 * clock) and `simulateDeepSleep` (realtime only), and network state through the
 * `ConnectivityManager` shadow. Each outcome is read from Cocos2dx bool prefs such as
 * `SUB_ACTIVE`, `PURCHASE` and `SUBEXPIRED`, or from log counts.
 */
package org.cocos2dx.cpp;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.cocos2dx.cpp.AppLauncher.idle;
import static org.cocos2dx.cpp.AppLauncher.logCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.android.billingclient.api.Purchase;
import com.qonversion.android.sdk.Qonversion;
import com.qonversion.android.sdk.dto.QPurchaseResult;
import com.qonversion.android.sdk.dto.QonversionError;
import com.qonversion.android.sdk.dto.QonversionErrorCode;
import com.qonversion.android.sdk.dto.entitlements.QEntitlement;
import com.qonversion.android.sdk.dto.entitlements.QEntitlementRenewState;
import com.qonversion.android.sdk.dto.products.QProduct;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private static final String ANNUAL = "com.gfarm.constructiontruck.subs.a";
    private static final long HOUR = 3_600_000L;
    /**
     * 30 days × 24 h × 3,600,000 ms = 2,592,000,000 ms. The value is a long because `HOUR` is a
     * long literal.
     */
    private static final long MONTH = 30 * 24 * HOUR;
    private static final QEntitlementRenewState WILL_RENEW = QEntitlementRenewState.WillRenew;
    private static final QEntitlementRenewState UNKNOWN = QEntitlementRenewState.Unknown;

    private ActivityController<AppActivity> app;
    private Qonversion billing;

    private void launch() throws Exception {
        app = AppLauncher.launch();
        billing = Qonversion.getSharedInstance();
    }

    /**
     * The shadowed wall clock, which `advanceBy` moves, so entitlement expiry dates follow
     * simulated time.
     */
    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /**
     * Builds the one-entry map under `premium_access` with an expiry relative to now. A negative
     * `expiresIn`, as in `-HOUR`, gives an already past expiry.
     */
    private static Map<String, QEntitlement> premium(String productId, boolean active,
                                                     QEntitlementRenewState state, long expiresIn) {
        return Map.of("premium_access", new QEntitlement(productId, active, state, new Date(now() + expiresIn)));
    }

    private static Map<String, QEntitlement> premium(boolean active, QEntitlementRenewState state, long expiresIn) {
        return premium(ANNUAL, active, state, expiresIn);
    }

    private static boolean pref(String key) {
        return Cocos2dxHelper.getBoolForKey(key, false);
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * Gives the active network `INTERNET` and, when asked, `VALIDATED`. The short idle lets the
     * manager's network callback run.
     */
    private static void setValidatedNetwork(boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), capabilities);
        idle(10);
    }

    /**
     * Asking for a price is what starts the product load; the idle lets the answer arrive.
     */
    private void loadProducts() {
        billing.setProducts(Map.of(ANNUAL, new QProduct("$29.99"),
                "com.gfarm.constructiontruck.subs.m", new QProduct("$4.99")));
        IAPManager.Get_Product_Price("SubA");
        idle(10);
    }

    /**
     * `Restore_Purchases` forces an entitlement check against whatever was just set.
     */
    private void checkWith(Map<String, QEntitlement> entitlements) {
        billing.setEntitlements(entitlements);
        IAPManager.Restore_Purchases();
        idle(10);
    }

    /**
     * A pause then resume runs the manager's resume-time checks, which then get 10 ms of looper
     * time.
     */
    private void resume() {
        app.pause().resume();
        idle(10);
    }

    /**
     * Builds a failed purchase result carrying the given error code.
     */
    private static QPurchaseResult failure(QonversionErrorCode code) {
        return new QPurchaseResult(new QonversionError(code, "Requested product is not available for purchase"));
    }

    @Test
    public void pricesLoadOnRequestAndReadinessNeedsThem() throws Exception {
        launch();
        // Launch does not fall back to a built-in product config.
        assertEquals(0, logCount("Using built-in Qonversion product config"));
        idle(5000);
        billing.setProducts(Map.of(ANNUAL, new QProduct("$29.99")));
        // Even 5 s after launch and with products on offer, readiness stays false, because nothing
        // has asked for prices yet.
        assertFalse(IAPManager.Is_Initialized());

        // The first request starts the load and returns empty until the answer arrives on the
        // looper.
        assertEquals("", IAPManager.Get_Product_Price("SubA"));
        idle(10);
        assertEquals("$29.99", IAPManager.Get_Product_Price("SubA"));
        // The trial tap shares the annual product, so it gets the same price.
        assertEquals("$29.99", IAPManager.Get_Product_Price("SubAFT"));
        assertTrue(IAPManager.Is_Initialized());
    }

    @Test
    public void aFailedEntitlementCheckStillCountsAsAnswered() throws Exception {
        shadowOf(connectivity()).setDefaultNetworkActive(false);
        launch();
        // With no network at launch the entitlement check fails and is logged once. Readiness
        // later still becomes true once products load, so the failed check counts as answered.
        assertEquals(1, logCount("Entitlement check failed"));
        shadowOf(connectivity()).setDefaultNetworkActive(true);
        idle(5000);
        assertFalse(IAPManager.Is_Initialized());

        loadProducts();
        assertTrue(IAPManager.Is_Initialized());
    }

    @Test
    public void tapsForUnknownMissingAndLateProducts() throws Exception {
        launch();
        // A name with no product mapping is rejected at once, without waiting for products.
        IAPManager.Purchase_Product("Lifetime");
        assertEquals(1, logCount("Unknown Qonversion product: Lifetime"));

        IAPManager.Purchase_Product("SubW");
        idle(5100);
        // `SubW` stayed missing for the whole retry window, so the tap gave up. The later load
        // that does bring `.w` starts no purchase.
        assertEquals(1, logCount("still unavailable after retry window: SubW"));
        billing.setProducts(Map.of(ANNUAL, new QProduct("$29.99"),
                "com.gfarm.constructiontruck.subs.w", new QProduct("$1.99")));
        IAPManager.Get_Product_Price("SubA");
        idle(10);
        // `purchase $` matches every purchase attempt whatever its offer.
        assertEquals(0, logCount("purchase $"));

        // SubM is missing from the loaded products: the tap waits for a load that brings it.
        IAPManager.Purchase_Product("SubM");
        billing.setProducts(Map.of(ANNUAL, new QProduct("$29.99"),
                "com.gfarm.constructiontruck.subs.m", new QProduct("$4.99")));
        idle(600);
        // The pending `SubM` tap buys once a load brings its product, well within 600 ms.
        assertEquals(1, logCount("purchase $4.99 offer=null"));
        assertEquals(1, logCount("purchase $"));
    }

    @Test
    public void aSecondTapWhilePurchasingIsIgnored() throws Exception {
        launch();
        loadProducts();
        IAPManager.Purchase_Product("SubM");
        // This second tap comes before the first purchase has answered on the looper, so it is
        // dropped.
        IAPManager.Purchase_Product("SubM");
        idle(10);
        assertEquals(1, logCount("Ignoring duplicate purchase tap"));
        assertEquals(1, logCount("purchase $4.99"));

        // After the first purchase has finished, a new tap goes through again.
        IAPManager.Purchase_Product("SubM");
        assertEquals(2, logCount("purchase $4.99"));
    }

    @Test
    public void trialOfferRetriesOnceWithoutItWhenUnavailableButNeverAfterACancel() throws Exception {
        launch();
        loadProducts();
        billing.setNextPurchaseResult(failure(QonversionErrorCode.ProductNotFound));
        IAPManager.Purchase_Product("SubAFT");
        idle(1000);
        // `ProductNotFound` on the trial offer leads to one retry with no offer, and no cancel
        // event is sent.
        assertEquals(1, logCount("offer=freetrial"));
        assertEquals(1, logCount("offer=null"));
        assertEquals(0, logCount("event inappFullVersionCanceled"));

        billing.setNextPurchaseResult(failure(QonversionErrorCode.PurchaseCanceled));
        IAPManager.Purchase_Product("SubAFT");
        idle(1000);
        // After a cancel the trial is not retried without the offer, so `offer=null` stays at 1
        // and the cancel event is logged.
        assertEquals(2, logCount("offer=freetrial"));
        assertEquals(1, logCount("offer=null"));
        assertEquals(1, logCount("event inappFullVersionCanceled"));

        // The error text is matched the same way whatever the device's language.
        Locale.setDefault(new Locale("tr", "TR"));
        billing.setNextPurchaseResult(new QPurchaseResult(
                new QonversionError(QonversionErrorCode.ProductNotFound, "Product ID was not found")));
        IAPManager.Purchase_Product("SubAFT");
        idle(1000);
        // Reaching 2 shows the offer-less retry also ran under the Turkish locale.
        assertEquals(2, logCount("offer=null"));
    }

    @Test
    public void aTrialPurchaseTurnsAccessOnAndHidesTheBanner() throws Exception {
        launch();
        loadProducts();
        ADActivity.showBannerAd();
        idle(300);
        assertTrue(ADActivity.BannerVisibility());

        billing.setNextPurchaseResult(new QPurchaseResult(premium(true, WILL_RENEW, MONTH),
                new Purchase(Purchase.PurchaseState.PURCHASED, "token", now()), false));
        IAPManager.Purchase_Product("SubAFT");
        idle(300);

        // A trial purchase sets all four prefs, `SUBSFT` among them.
        for (String key : new String[] {"SUB_ACTIVE", "PURCHASE", "SUBS", "SUBSFT"}) {
            assertTrue(key, pref(key));
        }
        // Gaining access hides the banner without any further call.
        assertFalse(ADActivity.BannerVisibility());
    }

    @Test
    public void restoreForcesAnEntitlementCheckAndAProductRefresh() throws Exception {
        launch();
        setValidatedNetwork(true);
        idle(5000);
        billing.setProducts(Map.of(ANNUAL, new QProduct("$29.99")));
        // Products were never requested before this point. The restore checks entitlements and
        // also refreshes products, so the price is ready right after.
        checkWith(premium(true, WILL_RENEW, MONTH));
        assertTrue(pref("SUB_ACTIVE"));
        assertEquals("$29.99", IAPManager.Get_Product_Price("SubA"));
    }

    @Test
    public void entitlementChecksTurnAccessOnAndOff() throws Exception {
        launch();
        setValidatedNetwork(true);
        assertFalse(pref("SUBEXPIRED"));
        // Three ways to lose access are tried in turn: expired an hour ago, active with a billing
        // issue, and no entitlement at all. Each loses access after first having it.
        for (Map<String, QEntitlement> lost : List.of(premium(false, WILL_RENEW, -HOUR),
                premium(true, QEntitlementRenewState.BillingIssue, MONTH), Map.<String, QEntitlement>of())) {
            checkWith(premium(true, WILL_RENEW, MONTH));
            assertTrue(pref("SUB_ACTIVE") && pref("PURCHASE") && !pref("SUBEXPIRED"));
            checkWith(lost);
            assertFalse(pref("SUB_ACTIVE") || pref("PURCHASE"));
            assertTrue(pref("SUBEXPIRED"));
        }

        // A lifetime owner keeps PURCHASE whatever the subscription does.
        Cocos2dxHelper.setBoolForKey("LIFE", true);
        // Checks with an active and then an empty entitlement, to show the loss leaves `PURCHASE`
        // set for a lifetime owner.
        checkWith(premium(true, WILL_RENEW, MONTH));
        checkWith(Map.of());
        assertTrue(pref("PURCHASE"));
    }

    @Test
    public void accessEndsAfter24HoursWithoutServerVerification() throws Exception {
        launch();
        setValidatedNetwork(true);
        checkWith(premium(true, WILL_RENEW, MONTH));
        shadowOf(connectivity()).setDefaultNetworkActive(false);

        // Verified online at time zero, then offline. At 23 h access remains; at 25 h it is gone,
        // past the 24 h limit since the last verification.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        resume();
        assertTrue(pref("SUB_ACTIVE"));
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        resume();
        assertFalse(pref("SUB_ACTIVE"));
    }

    @Test
    public void cachedExpiryEndsAccessAfterTheOnlineRenewalWait() throws Exception {
        launch();
        setValidatedNetwork(true);
        checkWith(premium(true, WILL_RENEW, HOUR));
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        // By now the cached expiry (1 h) has passed, and the server answers with an `Unknown`
        // state and a past expiry.
        billing.setEntitlements(premium(true, UNKNOWN, -HOUR));

        resume();
        // Right after resume access is still on while the online check is awaited. After 10 s that
        // answer has ended it.
        assertTrue(pref("SUB_ACTIVE"));
        idle(10_000);
        assertFalse(pref("SUB_ACTIVE"));
    }

    @Test
    public void aFallbackPurchaseGetsAWindowBoundedByItsPurchaseTime() throws Exception {
        launch();
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // Bought 23 h ago, so a 24 h window from the purchase time leaves 1 h.
        long bought = now() - 23 * HOUR;
        Map<String, QEntitlement> active = premium(true, UNKNOWN, MONTH);
        // Refused in turn: a pending purchase, an empty token, an entitlement for another product,
        // and a purchase time 7 h in the future.
        List<QPurchaseResult> refused = List.of(
                new QPurchaseResult(active, new Purchase(Purchase.PurchaseState.PENDING, "token", bought), true),
                new QPurchaseResult(active, new Purchase(Purchase.PurchaseState.PURCHASED, "", bought), true),
                new QPurchaseResult(premium("other.product", true, UNKNOWN, MONTH),
                        new Purchase(Purchase.PurchaseState.PURCHASED, "token", bought), true),
                new QPurchaseResult(active, new Purchase(Purchase.PurchaseState.PURCHASED, "token", now() + 7 * HOUR), true));
        for (QPurchaseResult result : refused) {
            billing.getDeferredPurchasesListener().onDeferredPurchaseCompleted(result);
            idle(10);
            assertFalse(pref("SUB_ACTIVE"));
        }

        billing.getDeferredPurchasesListener().onDeferredPurchaseCompleted(
                new QPurchaseResult(active, new Purchase(Purchase.PurchaseState.PURCHASED, "token", bought), true));
        idle(10);
        assertTrue(pref("SUB_ACTIVE"));
        // Still on at 59 minutes; off by 61 minutes, once the purchase time + 24 h has passed.
        idle(HOUR - 60_000);
        assertTrue(pref("SUB_ACTIVE"));
        idle(120_000);
        assertFalse(pref("SUB_ACTIVE"));
    }

    @Test
    public void aClockMovedBackBlocksAccessUntilItCatchesUpOrTheServerVerifies() throws Exception {
        launch();
        setValidatedNetwork(true);
        checkWith(premium(true, WILL_RENEW, MONTH));
        billing.setEntitlements(premium(true, UNKNOWN, MONTH));

        // Seven hours pass by the realtime clock but not by the wall clock: it was set back.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(7));
        resume();
        // Access is blocked even though the entitlement was verified and is still active.
        assertFalse(pref("SUB_ACTIVE"));
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // After an hour's wall-clock advance, a check with an `Unknown` renew state restores
        // access.
        checkWith(premium(true, UNKNOWN, MONTH));
        assertTrue(pref("SUB_ACTIVE"));

        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(7));
        resume();
        assertFalse(pref("SUB_ACTIVE"));
        // With no wall-clock advance, a check returning `WillRenew` restores access.
        checkWith(premium(true, WILL_RENEW, MONTH));
        assertTrue(pref("SUB_ACTIVE"));
    }

    @Test
    public void pauseStopsRetriesAndAValidatedNetworkBringsACheck() throws Exception {
        launch();
        setValidatedNetwork(true);
        checkWith(premium(true, WILL_RENEW, MONTH));
        checkWith(premium(false, WILL_RENEW, -HOUR));
        long checks = logCount("syncPurchases");
        idle(5000);
        // After access is lost the manager retries the check, giving one more sync within 5 s.
        assertEquals(checks + 1, logCount("syncPurchases"));

        app.pause();
        idle(30_000);
        // No retries run while paused, even over 30 s.
        assertEquals(checks + 1, logCount("syncPurchases"));

        app.resume();
        idle(40_000);
        // Counted after 40 s so retries started by the resume are already in the baseline.
        checks = logCount("syncPurchases");
        setValidatedNetwork(false);
        setValidatedNetwork(true);
        // Losing and then regaining validation brings one new sync.
        assertEquals(checks + 1, logCount("syncPurchases"));
    }
}
