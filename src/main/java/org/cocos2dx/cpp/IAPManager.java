/*
 * Manages subscription purchases and entitlement checks through the Qonversion SDK and stores the
 * resulting access state in Cocos2dx key/value preferences. The constructor first applies local
 * rules to the stored state: clock rollback detection, the cached expiration, and the 24-hour
 * offline grace window. It then initializes the SDK and starts an entitlement check, product
 * loading and a connectivity listener. Callbacks, retries and timeouts are posted to a main-thread
 * Handler, and they drop their work when the static iapManager no longer points at this instance
 * or a request counter has moved on. handleEntitlements is the central decision on whether the
 * subscription is active, and applySubscriptionState writes the flags the rest of the program
 * reads.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.qonversion.android.sdk.Qonversion;
import com.qonversion.android.sdk.QonversionConfig;
import com.qonversion.android.sdk.dto.QLaunchMode;
import com.qonversion.android.sdk.dto.QPurchaseOptions;
import com.qonversion.android.sdk.dto.QPurchaseResult;
import com.qonversion.android.sdk.dto.QonversionError;
import com.qonversion.android.sdk.dto.QonversionErrorCode;
import com.qonversion.android.sdk.dto.entitlements.QEntitlement;
import com.qonversion.android.sdk.dto.entitlements.QEntitlementRenewState;
import com.qonversion.android.sdk.dto.entitlements.QEntitlementsCacheLifetime;
import com.qonversion.android.sdk.dto.products.QProduct;
import com.qonversion.android.sdk.listeners.QonversionEntitlementsCallback;
import com.qonversion.android.sdk.listeners.QonversionProductsCallback;
import com.qonversion.android.sdk.listeners.QonversionPurchaseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager
{
	private static final String TAG = "Qonversion";
	/**
	 * Preference keys. Every *_MS value is stored as a string through setLongPreference, and a
	 * missing or unparsable value reads back as 0, which these methods treat as "unset".
	 */
	private static final String PREF_PURCHASE = "PURCHASE";
	private static final String PREF_LIFE = "LIFE";
	/**
	 * Set true whenever a subscription becomes active; nothing in this class clears it, so it
	 * marks "was ever a subscriber". PREF_SUB_ACTIVE holds the current state.
	 */
	private static final String PREF_SUBS = "SUBS";
	private static final String PREF_SUB_EXPIRED = "SUBEXPIRED";
	private static final String PREF_SUB_FT = "SUBSFT";
	private static final String PREF_SUB_ACTIVE = "SUB_ACTIVE";
	private static final String PREF_SUB_EXPIRATION_MS = "SUB_EXPIRATION_MS";
	/**
	 * Token-and-purchase-time identity of the SDK-generated (fallback) purchase that was granted a
	 * pending window, paired with the wall-clock end of that window.
	 */
	private static final String PREF_SUB_PENDING_PURCHASE_ID = "SUB_PENDING_PURCHASE_ID";
	private static final String PREF_SUB_PENDING_PURCHASE_UNTIL_MS = "SUB_PENDING_PURCHASE_UNTIL_MS";
	/**
	 * The cached expiration for which a renewal wait has already been opened, so each expiration
	 * value gets at most one 10-second wait.
	 */
	private static final String PREF_SUB_RENEWAL_CHECK_EXPIRATION_MS = "SUB_RENEWAL_CHECK_EXPIRATION_MS";
	private static final String PREF_SUB_RENEWAL_CHECK_UNTIL_MS = "SUB_RENEWAL_CHECK_UNTIL_MS";
	private static final String PREF_SUB_LAST_SERVER_VERIFIED_MS = "SUB_LAST_SERVER_VERIFIED_MS";
	/**
	 * Last trusted clock sample (wall time, elapsedRealtime, boot count), plus the block flag and
	 * the wall time the clock must reach before the block lifts.
	 */
	private static final String PREF_SUB_CLOCK_WALL_MS = "SUB_CLOCK_WALL_MS";
	private static final String PREF_SUB_CLOCK_ELAPSED_MS = "SUB_CLOCK_ELAPSED_MS";
	private static final String PREF_SUB_CLOCK_BOOT_COUNT = "SUB_CLOCK_BOOT_COUNT";
	private static final String PREF_SUB_CLOCK_BLOCKED = "SUB_CLOCK_BLOCKED";
	private static final String PREF_SUB_CLOCK_REQUIRED_MS = "SUB_CLOCK_REQUIRED_MS";
	private static final String QONVERSION_PROJECT_KEY = "YOUR_QONVERSION_PROJECT_KEY";
	private static final String PREMIUM_ENTITLEMENT_ID = "premium_access";
	/**
	 * With instant responses, retries fire at 5, 10, 15, 20 and 25 s. A retry that would fire at
	 * 30 s fails the strict "before deadline" test, so at most five retries follow the first
	 * check.
	 */
	private static final long ENTITLEMENT_RETRY_DELAY_MS = 5_000L;
	private static final long ENTITLEMENT_RETRY_WINDOW_MS = 30_000L;
	private static final long ENTITLEMENT_REQUEST_TIMEOUT_MS = 15_000L;
	/**
	 * Product loads repeat every 500 ms until 5 s after the window opened, which allows about ten
	 * attempts.
	 */
	private static final long PRODUCT_RETRY_DELAY_MS = 500L;
	private static final long PRODUCT_RETRY_WINDOW_MS = 5_000L;
	/**
	 * 10 minutes = 600,000 ms between unforced entitlement checks.
	 */
	private static final long ENTITLEMENT_REFRESH_INTERVAL_MS = 10L * 60L * 1000L;
	private static final long RENEWAL_CHECK_WAIT_MS = 10_000L;
	/**
	 * 24 hours = 86,400,000 ms. Subscription access lasts this long after the last accepted server
	 * verification, and a fallback purchase gets at most this much pending access.
	 */
	private static final long SUBSCRIPTION_OFFLINE_GRACE_MS = 24L * 60L * 60L * 1000L;
	/**
	 * 6 hours = 21,600,000 ms of allowed backwards clock drift, also used as the allowed lead of a
	 * purchase time over the device clock.
	 */
	private static final long CLOCK_ROLLBACK_TOLERANCE_MS = 6L * 60L * 60L * 1000L;
	/**
	 * Static and volatile because Is_Initialized reads them without an instance. The constructor
	 * resets both, and they only latch true afterwards.
	 */
	private static volatile boolean sEntitlementsReady = false;
	private static volatile boolean sProductPricesReady = false;

	private final AppActivity mGameActivity;
	/**
	 * Logical product name (SubW, SubM, SubA, SubAFT) mapped to a store product ID. Filled once in
	 * loadProductConfig before any lookup.
	 */
	private final HashMap<String, String> configProducts = new HashMap<>();
	/**
	 * Qonversion products keyed by the IDs in configProducts. Every access, including the
	 * wholesale replacement in loadProducts, happens inside synchronized(products).
	 */
	private final Map<String, QProduct> products = new HashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int productLoadAttempts = 0;
	private boolean productRequestInFlight = false;
	/**
	 * elapsedRealtime deadline of the current product retry window. Retries stop once it passes
	 * and productLoadAttempts is above zero.
	 */
	private long productRetryDeadlineMs;
	/**
	 * Incremented for each entitlement request and for each completed purchase. A callback or
	 * timeout carrying an older id is discarded.
	 */
	private int entitlementRequestId = 0;
	private boolean entitlementRequestInFlight = false;
	/**
	 * Monotonic time of the last entitlement request, compared against the 10-minute refresh
	 * interval.
	 */
	private long lastEntitlementRequestElapsedMs = 0L;
	/**
	 * Lets the 5-second give-up timer of a pending purchase tell whether a newer purchase attempt
	 * has replaced it.
	 */
	private int pendingPurchaseRequestId = 0;
	/**
	 * Product whose purchase waits for its details to load. It is read off the main thread through
	 * needsProductLoad and launchPendingPurchaseIfReady.
	 */
	private volatile String pendingPurchaseName;
	// One purchase flow at a time; repeated taps are ignored while it runs.
	private volatile boolean purchaseFlowInProgress = false;
	/**
	 * False until onAppResumed runs. Entitlement retries and network-triggered checks run only
	 * while it is true.
	 */
	private boolean appInForeground;
	/**
	 * Set by a failed or timed-out entitlement check and cleared by a successful one. While set,
	 * needsEntitlementRecovery keeps retries going.
	 */
	private boolean entitlementCheckFailed;
	private long entitlementRetryDeadlineMs;
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * The live instance. Callbacks compare against it, so an instance that is replaced or
	 * destroyed stops reacting to late SDK responses.
	 */
	private static IAPManager iapManager = null;

	/**
	 * Origin of an entitlement map: CHECK from checkEntitlements, API_PURCHASE from a real
	 * purchase result, PURCHASE_FALLBACK from a result the SDK generated as a fallback.
	 */
	private enum EntitlementSource
	{
		CHECK,
		API_PURCHASE,
		PURCHASE_FALLBACK
	}

	/**
	 * Order matters. The migration gives an existing subscriber a fresh verification time before
	 * the offline deadline is checked. The clock check runs before expiry checks. The renewal wait
	 * is opened before the cached expiration is enforced, so an online device gets 10 seconds to
	 * confirm a renewal instead of being disabled at once.
	 */
	public IAPManager(AppActivity gameActivity)
	{
		iapManager = this;
		mGameActivity = gameActivity;
		sEntitlementsReady = false;
		sProductPricesReady = false;
		productRetryDeadlineMs = SystemClock.elapsedRealtime() + PRODUCT_RETRY_WINDOW_MS;
		migrateSubscriptionVerificationTimestamp();
		validateSubscriptionClock();
		prepareRenewalVerificationWait();
		enforceCachedSubscriptionExpiration();
		// Offline, or with a pending-purchase window on record, only the local grace deadline can
		// decide. Online, the entitlement check started below decides instead.
		if (!hasValidatedInternetConnection()
				|| getLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS) > 0L)
		{
			enforceOfflineVerificationDeadline();
		}

		loadProductConfig();

		QonversionConfig config = new QonversionConfig.Builder(
			gameActivity,
			QONVERSION_PROJECT_KEY,
			QLaunchMode.SubscriptionManagement)
			.setEntitlementsCacheLifetime(QEntitlementsCacheLifetime.Week)
			.enableKidsMode()
			.build();

		Qonversion.initialize(config);
		// Deferred results arrive outside a purchase call, so no product name is passed and
		// PREF_SUB_FT is never set from this path.
		Qonversion.getSharedInstance().setDeferredPurchasesListener(result ->
			mainHandler.post(() -> handleCompletedPurchase(result, null)));

		startEntitlementRecovery();
		refreshEntitlements(true);
		registerConnectivityListener();
		scheduleRecoveryDeadlineCheck();
		loadProducts();
	}

	/**
	 * Built-in IDs are written first. Each entry found at android.items.<key>.id in
	 * assets/iap_config.json then overrides or adds one key. On a read or parse error the
	 * remaining built-ins are kept, along with any overrides already applied.
	 */
	private void loadProductConfig()
	{
		// Built-in subscription product IDs; iap_config.json may override them.
		configProducts.put("SubW", "com.gfarm.constructiontruck.subs.w");
		configProducts.put("SubM", "com.gfarm.constructiontruck.subs.m");
		configProducts.put("SubA", "com.gfarm.constructiontruck.subs.a");
		// SubAFT shares the yearly product ID; the free trial is chosen through the offer ID at
		// purchase time, not through a separate product.
		configProducts.put("SubAFT", "com.gfarm.constructiontruck.subs.a");

		try
		{
			InputStream is = mGameActivity.getAssets().open("iap_config.json");
			byte[] buffer = new byte[is.available()];

			if (is.read(buffer) > 0)
			{
				JSONObject json = new JSONObject(new String(buffer));
				JSONObject items = json.getJSONObject("android").getJSONObject("items");
				Iterator<?> keys = items.keys();

				while (keys.hasNext())
				{
					String key = (String) keys.next();
					String productId = items.getJSONObject(key).getString("id");
					configProducts.put(key, productId);
				}
			}
		}
		catch (IOException | JSONException exception)
		{
			Log.w(TAG, "Using built-in Qonversion product config", exception);
		}
	}

	/**
	 * Skips when the instance is stale, prices are ready with no pending purchase, or a request is
	 * outstanding. The attempts check always lets the first attempt through, even after the window
	 * has expired.
	 */
	private void loadProducts()
	{
		if (iapManager != this || !needsProductLoad() || productRequestInFlight)
		{
			return;
		}

		if (productLoadAttempts > 0 && SystemClock.elapsedRealtime() >= productRetryDeadlineMs)
		{
			Log.w(TAG, "Product price retry window expired.");
			return;
		}

		productLoadAttempts++;
		productRequestInFlight = true;
		Qonversion.getSharedInstance().products(new QonversionProductsCallback()
		{
			@Override
			public void onSuccess(@NonNull Map<String, QProduct> productMap)
			{
				if (iapManager != IAPManager.this)
				{
					return;
				}

				productRequestInFlight = false;
				synchronized (products)
				{
					products.clear();
					products.putAll(productMap);
				}
				// Readiness depends only on the annual price (SubAFT, falling back to SubA). A
				// response without it is stored but keeps retrying.
				sProductPricesReady = hasAnnualPrice();
				if (sProductPricesReady)
				{
					Log.i(TAG, "Annual product price loaded after " + productLoadAttempts + " attempt(s).");
				}
				else
				{
					Log.w(TAG, "Annual product price missing from Qonversion response.");
				}

				// Runs before the retry check, so a waiting purchase starts as soon as its product
				// appears in this response.
				launchPendingPurchaseIfReady();
				if (needsProductLoad())
				{
					scheduleProductRetry();
				}
			}

			@Override
			public void onError(@NonNull QonversionError error)
			{
				if (iapManager != IAPManager.this)
				{
					return;
				}

				productRequestInFlight = false;
				Log.w(TAG, "No Qonversion products found: " + error.getDescription());
				scheduleProductRetry();
			}
		});
	}

	private boolean hasAnnualPrice()
	{
		// getProductPrice returns an empty string rather than null when the product is missing;
		// the null check covers a null pretty price.
		String annualPrice = getProductPrice("SubAFT");
		return annualPrice != null && !annualPrice.trim().isEmpty();
	}

	/**
	 * Loading is needed while the annual price is missing, or while a queued purchase still has no
	 * product details.
	 */
	private boolean needsProductLoad()
	{
		if (!sProductPricesReady)
		{
			return true;
		}

		String pendingProduct = pendingPurchaseName;
		return pendingProduct != null && getProductDetails(pendingProduct) == null;
	}

	/**
	 * Opens a fresh 5-second window when asked, before the first attempt, or after expiry. For
	 * example, with 3 attempts and a passed deadline, attempts resets to 0 and the deadline moves
	 * to now + 5,000 ms, so loadProducts may run again.
	 */
	private void refreshProductsIfNeededOnMainThread(boolean resetRetryWindow)
	{
		if (iapManager != this || !needsProductLoad())
		{
			return;
		}

		long now = SystemClock.elapsedRealtime();
		if (resetRetryWindow || productLoadAttempts == 0 || now >= productRetryDeadlineMs)
		{
			productRetryDeadlineMs = now + PRODUCT_RETRY_WINDOW_MS;
			productLoadAttempts = 0;
		}
		loadProducts();
	}

	public void refreshProductsIfNeeded()
	{
		// Public entry point that may be called from any thread; the counters it touches are only
		// changed on the main thread.
		mainHandler.post(() -> refreshProductsIfNeededOnMainThread(false));
	}

	/**
	 * Clears the pending name before posting, so purchaseProduct goes straight to billing and
	 * needsProductLoad can report false.
	 */
	private void launchPendingPurchaseIfReady()
	{
		String pendingProduct = pendingPurchaseName;
		if (pendingProduct == null || getProductDetails(pendingProduct) == null)
		{
			return;
		}

		pendingPurchaseName = null;
		mainHandler.post(() -> purchaseProduct(pendingProduct));
	}

	private void scheduleProductRetry()
	{
		if (iapManager != this || !needsProductLoad())
		{
			return;
		}

		long remainingMs = productRetryDeadlineMs - SystemClock.elapsedRealtime();
		if (remainingMs <= 0L)
		{
			Log.w(TAG, "Product price retry window expired after " + productLoadAttempts + " attempt(s).");
			return;
		}

		// If 300 ms remain, the delay is 300 ms. The next loadProducts then sees the passed
		// deadline with attempts above zero and stops, so no attempt starts outside the window.
		long delayMs = Math.min(PRODUCT_RETRY_DELAY_MS, remainingMs);
		mainHandler.postDelayed(() ->
		{
			if (iapManager == this)
			{
				loadProducts();
			}
		}, delayMs);
	}

	/**
	 * The request id is captured here. A mismatch means the 15-second timeout already handled the
	 * request, or a completed purchase replaced it.
	 */
	private QonversionEntitlementsCallback getEntitlementsCallback(int requestId)
	{
		return new QonversionEntitlementsCallback()
		{
			@Override
			public void onSuccess(@NonNull Map<String, QEntitlement> entitlements)
			{
				if (iapManager != IAPManager.this || requestId != entitlementRequestId)
				{
					return;
				}

				entitlementRequestInFlight = false;
				entitlementCheckFailed = false;
				handleEntitlements(entitlements);
				markEntitlementsReady();
				scheduleEntitlementRetry();
			}

			@Override
			public void onError(@NonNull QonversionError error)
			{
				if (iapManager != IAPManager.this || requestId != entitlementRequestId)
				{
					return;
				}

				// On failure only the stored state is enforced: the cached expiration and the
				// 24-hour grace. Readiness is still marked, so Is_Initialized does not wait on the
				// network.
				entitlementRequestInFlight = false;
				entitlementCheckFailed = true;
				Log.w(TAG, "Entitlement check failed: " + error.getDescription());
				enforceCachedSubscriptionExpiration();
				enforceOfflineVerificationDeadline();
				markEntitlementsReady();
				scheduleEntitlementRetry();
			}
		};
	}

	private void startEntitlementRecovery()
	{
		// Opens a 30-second window during which scheduleEntitlementRetry may keep re-checking.
		entitlementRetryDeadlineMs = SystemClock.elapsedRealtime() + ENTITLEMENT_RETRY_WINDOW_MS;
	}

	/**
	 * A lifetime purchase never needs recovery. Otherwise recovery is needed when the last check
	 * failed, a pending-purchase window is on record, or a known subscriber is inactive, past its
	 * cached expiration, or past its grace deadline. A subscriber never verified gets deadline 0,
	 * so now >= 0 holds and recovery is needed.
	 */
	private boolean needsEntitlementRecovery()
	{
		if (Cocos2dxHelper.getBoolForKey(PREF_LIFE, false))
		{
			return false;
		}
		long now = System.currentTimeMillis();
		long expiration = getCachedSubscriptionExpiration();
		return entitlementCheckFailed
			|| getLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS) > 0L
			|| (Cocos2dxHelper.getBoolForKey(PREF_SUBS, false)
					&& (!Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false)
						|| (expiration > 0L && now >= expiration)
						|| now >= getOfflineVerificationDeadline(getLastServerVerifiedTime())));
	}

	/**
	 * Only one request runs at a time. force skips the interval test, and otherwise a request runs
	 * when recovery is needed, readiness is not yet reached, or 10 minutes have passed.
	 */
	private void refreshEntitlements(boolean force)
	{
		if (iapManager != this || entitlementRequestInFlight)
		{
			return;
		}

		long now = SystemClock.elapsedRealtime();
		boolean refreshDue = force
			|| needsEntitlementRecovery()
			|| !sEntitlementsReady
			|| now - lastEntitlementRequestElapsedMs >= ENTITLEMENT_REFRESH_INTERVAL_MS;
		if (!refreshDue)
		{
			return;
		}

		// A queued retry is dropped because this request replaces it. The result handler schedules
		// a new retry if one is still needed.
		mainHandler.removeCallbacks(entitlementRetry);
		entitlementRequestInFlight = true;
		lastEntitlementRequestElapsedMs = now;
		int requestId = ++entitlementRequestId;
		// If no callback clears the in-flight flag within 15 s, the request counts as failed.
		// Stored-state enforcement runs, and retries continue as they would after an SDK error.
		mainHandler.postDelayed(() ->
		{
			if (iapManager != this
				|| requestId != entitlementRequestId
				|| !entitlementRequestInFlight)
			{
				return;
			}

			entitlementRequestInFlight = false;
			entitlementCheckFailed = true;
			recoveryDeadlineCheck.run();
			markEntitlementsReady();
			scheduleEntitlementRetry();
		}, ENTITLEMENT_REQUEST_TIMEOUT_MS);
		// Sync runs before the check, so the check can see purchases the SDK has not yet recorded.
		syncPurchases();
		Qonversion.getSharedInstance().checkEntitlements(getEntitlementsCallback(requestId));
	}

	private void scheduleEntitlementRetry()
	{
		// The queued retry is always cancelled first, so each call leaves at most one retry
		// pending. A new one is posted only if it fires before the recovery deadline.
		mainHandler.removeCallbacks(entitlementRetry);
		if (iapManager != this
			|| !appInForeground
			|| !needsEntitlementRecovery()
			|| !hasValidatedInternetConnection())
		{
			return;
		}

		if (SystemClock.elapsedRealtime() + ENTITLEMENT_RETRY_DELAY_MS < entitlementRetryDeadlineMs)
		{
			mainHandler.postDelayed(entitlementRetry, ENTITLEMENT_RETRY_DELAY_MS);
		}
	}

	/**
	 * Held in a field so removeCallbacks matches the exact Runnable that was posted.
	 */
	private final Runnable entitlementRetry = () -> refreshEntitlements(true);

	private void syncPurchases()
	{
		try
		{
			Qonversion.getSharedInstance().syncPurchases();
		}
		catch (Exception exception)
		{
			// The entitlement check still runs after a failed sync.
			Log.w(TAG, "Qonversion syncPurchases failed", exception);
		}
	}

	private void markEntitlementsReady()
	{
		// A one-way latch; the log line appears once per instance.
		if (sEntitlementsReady)
		{
			return;
		}

		sEntitlementsReady = true;
		Log.i(TAG, "Qonversion entitlement check complete.");
	}

	private void handleEntitlements(Map<String, QEntitlement> entitlements)
	{
		handleEntitlements(entitlements, EntitlementSource.CHECK);
	}

	/**
	 * With a CHECK source, renew state WillRenew, an online device and an active entitlement, the
	 * result counts as verified. The grace window restarts, the server expiration is cached, and
	 * access follows isActive. If the same check arrives offline, it is not verified, so access
	 * ends 24 hours after the last verification. The exceptions are an open pending-purchase or
	 * renewal window.
	 */
	private void handleEntitlements(Map<String, QEntitlement> entitlements, EntitlementSource source)
	{
		QEntitlement premium = entitlements.get(PREMIUM_ENTITLEMENT_ID);
		long now = System.currentTimeMillis();
		long previousStoredExpiration = getCachedSubscriptionExpiration();
		long entitlementExpiration = 0L;
		if (premium != null && premium.getExpirationDate() != null)
		{
			entitlementExpiration = premium.getExpirationDate().getTime();
		}
		// Fallback results, and check results whose renew state is Unknown, are treated as
		// unconfirmed. Their expiration is not trusted or cached.
		boolean unverifiedPendingAccess = premium != null
			&& (source == EntitlementSource.PURCHASE_FALLBACK
				|| (source != EntitlementSource.API_PURCHASE
					&& premium.getRenewState() == QEntitlementRenewState.Unknown));
		long lastServerVerified = getLastServerVerifiedTime();
		boolean hasConnection = hasValidatedInternetConnection();
		// A real purchase result counts as verified even offline; a check result needs a confirmed
		// state and a validated connection.
		boolean verifiedNow = premium != null
			&& (source == EntitlementSource.API_PURCHASE
				|| (!unverifiedPendingAccess && hasConnection));
		if (verifiedNow)
		{
			// A single accepted server response resets the subscription grace window.
			setLastServerVerifiedTime(now);
			lastServerVerified = now;
		}
		boolean offlineVerification = premium != null && !verifiedNow;
		// Unconfirmed results keep the previously cached expiration for the expiry test.
		// effectiveExpiration below only feeds the diagnostic log.
		long storedExpiration = unverifiedPendingAccess ? previousStoredExpiration : entitlementExpiration;
		long offlineDeadline = getOfflineVerificationDeadline(lastServerVerified);
		long effectiveExpiration = offlineVerification
			? earlierPositiveTimestamp(storedExpiration, offlineDeadline)
			: entitlementExpiration;
		Log.i(TAG, "Subscription diagnostic: now=" + describeTimestamp(now)
			+ ", entitlementExpiration=" + describeTimestamp(entitlementExpiration)
			+ ", storedExpiration=" + describeTimestamp(previousStoredExpiration)
			+ ", lastServerVerified=" + describeTimestamp(lastServerVerified)
			+ ", offlineDeadline=" + describeTimestamp(offlineDeadline)
			+ ", effectiveExpiration=" + describeTimestamp(effectiveExpiration)
			+ ", entitlementActive=" + (premium != null && premium.isActive())
			+ ", renewState=" + (premium == null ? "missing" : premium.getRenewState())
			+ ", source=" + source
			+ ", validatedInternet=" + hasConnection
			+ ", PURCHASE=" + Cocos2dxHelper.getBoolForKey(PREF_PURCHASE, false)
			+ ", LIFE=" + Cocos2dxHelper.getBoolForKey(PREF_LIFE, false)
			+ ", SUB_ACTIVE=" + Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false)
			+ ", SUBEXPIRED=" + Cocos2dxHelper.getBoolForKey(PREF_SUB_EXPIRED, false));
		// Only confirmed results with a positive expiration overwrite the cache. A missing
		// entitlement or date leaves the old value in place.
		if (unverifiedPendingAccess)
		{
			if (entitlementExpiration != previousStoredExpiration)
			{
				Log.w(TAG, "Ignoring unverified offline expiration "
					+ describeTimestamp(entitlementExpiration)
					+ "; keeping " + describeTimestamp(previousStoredExpiration));
			}
		}
		else if (entitlementExpiration > 0L)
		{
			setCachedSubscriptionExpiration(entitlementExpiration);
		}
		boolean billingIssue = premium != null && premium.getRenewState() == QEntitlementRenewState.BillingIssue;
		// An expiration of 0 means "none known" and never counts as expired.
		boolean localExpired = storedExpiration > 0L && now >= storedExpiration;
		// A subscriber never verified (time 0) counts as past the grace window.
		boolean offlineAccessExpired = offlineVerification
			&& (lastServerVerified <= 0L || now >= offlineDeadline);
		boolean clockBlocked = isSubscriptionClockBlocked();
		// A rollback block lifts early only on a verified, active, non-billing-issue entitlement
		// whose cached expiration lies in the future. verifiedNow guarantees premium is non-null
		// here.
		if (clockBlocked && verifiedNow && premium.isActive()
				&& !billingIssue && storedExpiration > now
				&& !Cocos2dxHelper.getBoolForKey(PREF_LIFE, false))
		{
			Cocos2dxHelper.setBoolForKey(PREF_SUB_CLOCK_BLOCKED, false);
			setLongPreference(PREF_SUB_CLOCK_REQUIRED_MS, 0L);
			clockBlocked = false;
			Log.i(TAG, "Cleared subscription clock block after accepted entitlement verification: source=" + source);
		}
		if (premium == null || !premium.isActive() || billingIssue || !unverifiedPendingAccess)
		{
			// Verified or inactive results end any pending purchase or renewal wait.
			setLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS, 0L);
			setLongPreference(PREF_SUB_RENEWAL_CHECK_UNTIL_MS, 0L);
		}
		// Read after the possible clearing above, so a verified result is judged without any
		// leftover window.
		boolean pendingPurchaseAccess = hasPendingPurchaseAccess();
		boolean renewalVerificationAccess = isWaitingForRenewalVerification();

		// An open pending-purchase or renewal window overrides both expiry tests, but never a
		// billing issue or a clock block.
		boolean active = premium != null
			&& premium.isActive()
			&& !billingIssue
			&& (pendingPurchaseAccess || renewalVerificationAccess
				|| (!localExpired && !offlineAccessExpired))
			&& !clockBlocked;
		applySubscriptionState(active);
		// Re-arms the deadline timer against the window values as just updated.
		scheduleRecoveryDeadlineCheck();
		if (active)
		{
			// A fresh clock sample is taken only while access is granted, which moves forward the
			// baseline that rollback detection compares against.
			recordSubscriptionClockSample(System.currentTimeMillis());
			Log.i(TAG, "Subscription entitlement active: " + premium.getProductId());
		}
		else if (clockBlocked)
		{
			Log.i(TAG, "Subscription entitlement disabled because the device clock moved backwards.");
		}
		else if (billingIssue)
		{
			Log.i(TAG, "Subscription entitlement disabled because of a billing issue.");
		}
		else if (offlineAccessExpired)
		{
			Log.i(TAG, "Subscription entitlement disabled after 24 hours without server verification.");
		}
		else if (localExpired)
		{
			Log.i(TAG, "Subscription entitlement disabled at its cached expiration time.");
		}
		else
		{
			Log.i(TAG, "Subscription entitlement inactive or missing.");
		}
	}

	/**
	 * Called on the main thread from the purchase callback, and from the deferred listener with a
	 * null product name.
	 */
	private void handleCompletedPurchase(@NonNull QPurchaseResult result, String purchasedProductName)
	{
		if (iapManager != this || !result.isSuccessful())
		{
			return;
		}

		QEntitlement premium = result.getEntitlements().get(PREMIUM_ENTITLEMENT_ID);
		boolean promisedAccessActive = premium != null
			&& premium.isActive()
			&& premium.getRenewState() != QEntitlementRenewState.BillingIssue;
		// A fallback result that claims active access goes on only if a pending window can be
		// granted or is still open. An inactive fallback goes on and ends up inactive.
		if (result.isFallbackGenerated() && promisedAccessActive)
		{
			// A fallback result is accepted only while a bounded verification window can be granted.
			if (!grantCompletedPurchaseVerificationTime(result))
			{
				return;
			}
		}

		// Invalidates any outstanding entitlement request, so its late response or timeout cannot
		// overwrite this purchase result.
		entitlementRequestId++;
		entitlementRequestInFlight = false;
		if ("SubAFT".equals(purchasedProductName))
		{
			Cocos2dxHelper.setBoolForKey(PREF_SUB_FT, true);
		}
		handleEntitlements(
			result.getEntitlements(),
			result.isFallbackGenerated()
				? EntitlementSource.PURCHASE_FALLBACK
				: EntitlementSource.API_PURCHASE);
		// Starts a fresh 30-second recovery window so the server is asked to confirm the purchase.
		startEntitlementRecovery();
		scheduleEntitlementRetry();
	}

	private boolean grantCompletedPurchaseVerificationTime(@NonNull QPurchaseResult result)
	{
		Purchase billingPurchase = result.getPurchase();
		// Only a successful Play purchase that Qonversion returned as active may
		// start local subscription access.
		QEntitlement premium = result.getEntitlements().get(PREMIUM_ENTITLEMENT_ID);
		// The returned product ID must be one of the configured products, and the purchase token
		// must be non-empty.
		if (Cocos2dxHelper.getBoolForKey(PREF_LIFE, false)
			|| billingPurchase == null
			|| billingPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
			|| premium == null
			|| !premium.isActive()
			|| premium.getRenewState() == QEntitlementRenewState.BillingIssue
			|| !configProducts.containsValue(premium.getProductId())
			|| billingPurchase.getPurchaseToken().isEmpty())
		{
			return false;
		}

		long purchaseTime = billingPurchase.getPurchaseTime();
		long now = System.currentTimeMillis();
		// A purchase time may lead the device clock by at most 6 hours; a larger lead or a
		// non-positive time is refused.
		if (purchaseTime <= 0L || purchaseTime > now + CLOCK_ROLLBACK_TOLERANCE_MS)
		{
			return false;
		}

		String purchaseIdentity = billingPurchase.getPurchaseToken() + ":" + purchaseTime;
		// Repeat delivery of the same purchase reports whether its existing window is still open
		// and never extends it.
		if (purchaseIdentity.equals(Cocos2dxHelper.getStringForKey(PREF_SUB_PENDING_PURCHASE_ID, "")))
		{
			return hasPendingPurchaseAccess();
		}

		// Grant at most the offline grace window, counted from purchase time and from now.
		long until = Math.min(
			purchaseTime + SUBSCRIPTION_OFFLINE_GRACE_MS,
			now + SUBSCRIPTION_OFFLINE_GRACE_MS);
		if (now >= until)
		{
			return false;
		}
		Cocos2dxHelper.setStringForKey(PREF_SUB_PENDING_PURCHASE_ID, purchaseIdentity);
		setLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS, until);
		Log.i(TAG, "Completed Play purchase awaiting verification until " + describeTimestamp(until));
		return true;
	}

	private boolean hasPendingPurchaseAccess()
	{
		// An unset deadline reads as 0, which the current time always exceeds, so no window is
		// open.
		return System.currentTimeMillis() < getLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS);
	}

	/**
	 * When an active subscription's cached expiration has passed and the device is online, a
	 * 10-second wait opens before that expiration is enforced. The wait opens only once per
	 * expiration value. A later call for the same expiration keeps the original deadline and only
	 * re-arms the timer.
	 */
	private void prepareRenewalVerificationWait()
	{
		long storedExpiration = getCachedSubscriptionExpiration();
		long now = System.currentTimeMillis();
		if (Cocos2dxHelper.getBoolForKey(PREF_LIFE, false)
			|| !Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false)
			|| storedExpiration <= 0L
			|| now < storedExpiration
			|| hasPendingPurchaseAccess()
			|| !hasValidatedInternetConnection())
		{
			return;
		}

		if (getLongPreference(PREF_SUB_RENEWAL_CHECK_EXPIRATION_MS) != storedExpiration)
		{
			setLongPreference(PREF_SUB_RENEWAL_CHECK_EXPIRATION_MS, storedExpiration);
			setLongPreference(PREF_SUB_RENEWAL_CHECK_UNTIL_MS, now + RENEWAL_CHECK_WAIT_MS);
			Log.i(TAG, "Checking renewal before applying the previous subscription expiration.");
		}
		scheduleRecoveryDeadlineCheck();
	}

	private boolean isWaitingForRenewalVerification()
	{
		// The wait counts only while online; offline, the expiration applies at once.
		return System.currentTimeMillis() < getLongPreference(PREF_SUB_RENEWAL_CHECK_UNTIL_MS)
			&& hasValidatedInternetConnection();
	}

	/**
	 * The timer is set for whichever of the two window deadlines comes first and is still in the
	 * future. For example, pending = now + 22 h and renewal = now + 10 s post the check in 10 s.
	 * Past deadlines count as 0 and never post.
	 */
	private void scheduleRecoveryDeadlineCheck()
	{
		mainHandler.removeCallbacks(recoveryDeadlineCheck);
		long now = System.currentTimeMillis();
		long pendingDeadline = getLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS);
		long renewalDeadline = getLongPreference(PREF_SUB_RENEWAL_CHECK_UNTIL_MS);
		long nextDeadline = earlierPositiveTimestamp(
			pendingDeadline <= now ? 0L : pendingDeadline,
			renewalDeadline <= now ? 0L : renewalDeadline);
		if (nextDeadline > 0L)
		{
			mainHandler.postDelayed(recoveryDeadlineCheck, nextDeadline - now);
		}
	}

	/**
	 * Re-runs the local enforcement when a window closes, a request times out, or the network is
	 * lost. At that point isWaitingForRenewalVerification or hasPendingPurchaseAccess has turned
	 * false.
	 */
	private final Runnable recoveryDeadlineCheck = () ->
	{
		if (iapManager != this)
		{
			return;
		}
		validateSubscriptionClock();
		enforceCachedSubscriptionExpiration();
		enforceOfflineVerificationDeadline();
	};

	private void setCachedSubscriptionExpiration(long expirationMs)
	{
		Cocos2dxHelper.setStringForKey(PREF_SUB_EXPIRATION_MS, Long.toString(expirationMs));
	}

	private long getCachedSubscriptionExpiration()
	{
		return getLongPreference(PREF_SUB_EXPIRATION_MS);
	}

	private void setLastServerVerifiedTime(long verifiedMs)
	{
		setLongPreference(PREF_SUB_LAST_SERVER_VERIFIED_MS, verifiedMs);
	}

	private long getLastServerVerifiedTime()
	{
		return getLongPreference(PREF_SUB_LAST_SERVER_VERIFIED_MS);
	}

	/**
	 * A non-positive value means "absent". (0, 500) gives 500 and (300, 500) gives 300; if both
	 * are absent, the second is returned.
	 */
	private long earlierPositiveTimestamp(long first, long second)
	{
		if (first <= 0L)
		{
			return second;
		}
		if (second <= 0L)
		{
			return first;
		}
		return Math.min(first, second);
	}

	private String describeTimestamp(long timestampMs)
	{
		return timestampMs > 0L
			? timestampMs + " (" + new Date(timestampMs) + ")"
			: "none";
	}

	/**
	 * Shared reader for every *_MS key. Missing, blank or malformed values all give 0.
	 */
	private long getLongPreference(String key)
	{
		String value = Cocos2dxHelper.getStringForKey(key, "");
		if (value == null || value.trim().isEmpty())
		{
			return 0L;
		}
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException exception)
		{
			Log.w(TAG, "Invalid long preference " + key + ": " + value, exception);
			return 0L;
		}
	}

	private void setLongPreference(String key, long value)
	{
		Cocos2dxHelper.setStringForKey(key, Long.toString(value));
	}

	/**
	 * Counts as online only if the active network reports both internet and validated
	 * capabilities. A missing service, no active network or a SecurityException all count as
	 * offline.
	 */
	private boolean hasValidatedInternetConnection()
	{
		ConnectivityManager manager = (ConnectivityManager) mGameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
		{
			return false;
		}
		try
		{
			Network activeNetwork = manager.getActiveNetwork();
			if (activeNetwork == null)
			{
				return false;
			}
			NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
			return capabilities != null
				&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		catch (SecurityException exception)
		{
			Log.w(TAG, "Could not verify network connectivity", exception);
			return false;
		}
	}

	/**
	 * Applies only to an active, non-lifetime subscriber that has no verification time and no
	 * recorded pending purchase.
	 */
	private void migrateSubscriptionVerificationTimestamp()
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		boolean subscriptionActive = Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false);
		if (lifetime
			|| !subscriptionActive
			|| getLastServerVerifiedTime() > 0L
			|| !Cocos2dxHelper.getStringForKey(PREF_SUB_PENDING_PURCHASE_ID, "").isEmpty())
		{
			return;
		}

		// An active subscriber without a verification timestamp starts the grace window now.
		long now = System.currentTimeMillis();
		setLastServerVerifiedTime(now);
		Log.i(TAG, "Initialized the subscription verification deadline for an existing subscriber: "
			+ describeTimestamp(now));
	}

	/**
	 * Returns -1 when the count is unavailable. The Settings.Global.BOOT_COUNT lookup is only
	 * attempted from API 24 (N) upward.
	 */
	private int getBootCount()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			return -1;
		}
		try
		{
			return Settings.Global.getInt(mGameActivity.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
		}
		catch (Exception exception)
		{
			Log.w(TAG, "Could not read Android boot count", exception);
			return -1;
		}
	}

	/**
	 * Skipped while blocked, so the baseline that set the required time cannot be overwritten by a
	 * rolled-back clock.
	 */
	private void recordSubscriptionClockSample(long wallMs)
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		boolean subscriptionActive = Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false);
		if (lifetime || !subscriptionActive || Cocos2dxHelper.getBoolForKey(PREF_SUB_CLOCK_BLOCKED, false))
		{
			return;
		}
		setLongPreference(PREF_SUB_CLOCK_WALL_MS, wallMs);
		setLongPreference(PREF_SUB_CLOCK_ELAPSED_MS, SystemClock.elapsedRealtime());
		Cocos2dxHelper.setIntegerForKey(PREF_SUB_CLOCK_BOOT_COUNT, getBootCount());
	}

	/**
	 * The block lifts once the clock is within 6 hours of the required time. With required time R,
	 * now = R − 5 h unblocks and now = R − 7 h stays blocked. A required time of 0 never lifts it
	 * here.
	 */
	private boolean isSubscriptionClockBlocked()
	{
		if (!Cocos2dxHelper.getBoolForKey(PREF_SUB_CLOCK_BLOCKED, false))
		{
			return false;
		}

		long requiredTime = getLongPreference(PREF_SUB_CLOCK_REQUIRED_MS);
		long now = System.currentTimeMillis();
		if (requiredTime > 0L && now + CLOCK_ROLLBACK_TOLERANCE_MS >= requiredTime)
		{
			Cocos2dxHelper.setBoolForKey(PREF_SUB_CLOCK_BLOCKED, false);
			Log.i(TAG, "Device clock has caught up to the trusted subscription time.");
			return false;
		}
		return true;
	}

	/**
	 * Returns false, and turns access off, when an earlier block still holds or a new rollback is
	 * found. Lifetime and inactive states always pass.
	 */
	private boolean validateSubscriptionClock()
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		if (lifetime)
		{
			return true;
		}
		if (isSubscriptionClockBlocked())
		{
			applySubscriptionState(false);
			return false;
		}
		boolean subscriptionActive = Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false);
		if (!subscriptionActive)
		{
			return true;
		}

		long previousWall = getLongPreference(PREF_SUB_CLOCK_WALL_MS);
		long previousElapsed = getLongPreference(PREF_SUB_CLOCK_ELAPSED_MS);
		// Integer.MIN_VALUE marks "never stored" and is negative, so it never matches a known
		// current boot count.
		int previousBootCount = Cocos2dxHelper.getIntegerForKey(PREF_SUB_CLOCK_BOOT_COUNT, Integer.MIN_VALUE);
		long wallNow = System.currentTimeMillis();
		long elapsedNow = SystemClock.elapsedRealtime();
		int currentBootCount = getBootCount();

		if (previousWall <= 0L || previousElapsed <= 0L)
		{
			recordSubscriptionClockSample(wallNow);
			return true;
		}

		// Boot counts are authoritative after a reboot. Without that counter, a device that has
		// been continuously powered on is known to have advanced only monotonically. A lower
		// realtime clock after an unverifiable restart is treated conservatively as a reboot.
		boolean sameBootSession = (currentBootCount < 0 && previousBootCount < 0
				&& elapsedNow >= previousElapsed)
			|| (currentBootCount >= 0 && currentBootCount == previousBootCount);
		// The expected time is never below the last sample. In the same boot session it also
		// advances by the elapsed time. For example, sample W with 2 h elapsed gives W + 2 h. A
		// wall clock at W − 5 h then fails, since W − 5 h + 6 h is below W + 2 h. After a reboot
		// the expected time stays W, and the same clock passes.
		long expectedWall = previousWall;
		if (sameBootSession && elapsedNow >= previousElapsed)
		{
			expectedWall = Math.max(expectedWall, previousWall + (elapsedNow - previousElapsed));
		}

		if (wallNow + CLOCK_ROLLBACK_TOLERANCE_MS < expectedWall)
		{
			Cocos2dxHelper.setBoolForKey(PREF_SUB_CLOCK_BLOCKED, true);
			setLongPreference(PREF_SUB_CLOCK_REQUIRED_MS, expectedWall);
			Log.w(TAG, "Device clock rollback detected for subscription access.");
			applySubscriptionState(false);
			return false;
		}

		// The larger value is stored so the baseline never moves backwards within the tolerance.
		recordSubscriptionClockSample(Math.max(wallNow, expectedWall));
		return true;
	}

	/**
	 * Turns an active subscription off once its cached expiration has passed. It waits while a
	 * pending-purchase or renewal window is open, and a stored expiration of 0 leaves access on.
	 */
	private void enforceCachedSubscriptionExpiration()
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		boolean subscriptionActive = Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false);
		if (lifetime || !subscriptionActive || hasPendingPurchaseAccess()
			|| isWaitingForRenewalVerification())
		{
			return;
		}

		long expiration = getCachedSubscriptionExpiration();
		if (expiration <= 0L)
		{
			Log.i(TAG, "Preserving legacy subscription until its first successful entitlement migration.");
			return;
		}
		if (System.currentTimeMillis() >= expiration)
		{
			Log.i(TAG, "Subscription disabled because its cached expiration has passed.");
			applySubscriptionState(false);
		}
	}

	/**
	 * Turns an active subscription off when it was never verified or its 24-hour grace has ended,
	 * unless a pending-purchase or renewal window is open.
	 */
	private void enforceOfflineVerificationDeadline()
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		boolean subscriptionActive = Cocos2dxHelper.getBoolForKey(PREF_SUB_ACTIVE, false);
		if (lifetime
			|| !subscriptionActive
			|| hasPendingPurchaseAccess()
			|| isWaitingForRenewalVerification())
		{
			return;
		}

		long lastVerified = getLastServerVerifiedTime();
		long deadline = getOfflineVerificationDeadline(lastVerified);
		if (lastVerified > 0L && System.currentTimeMillis() < deadline)
		{
			return;
		}

		Log.i(TAG, "Subscription disabled after 24 hours without server verification: lastVerified="
			+ describeTimestamp(lastVerified) + ", deadline=" + describeTimestamp(deadline));
		applySubscriptionState(false);
	}

	/**
	 * PREF_SUB_ACTIVE is written in every case, lifetime included. Going inactive marks a former
	 * subscriber expired and clears PREF_PURCHASE only for non-lifetime users, so a lifetime
	 * purchase keeps PREF_PURCHASE.
	 */
	private void applySubscriptionState(boolean active)
	{
		boolean lifetime = Cocos2dxHelper.getBoolForKey(PREF_LIFE, false);
		boolean previousSubscription = Cocos2dxHelper.getBoolForKey(PREF_SUBS, false);
		Cocos2dxHelper.setBoolForKey(PREF_SUB_ACTIVE, active);

		if (active)
		{
			Cocos2dxHelper.setBoolForKey(PREF_SUBS, true);
			Cocos2dxHelper.setBoolForKey(PREF_SUB_EXPIRED, false);
			Cocos2dxHelper.setBoolForKey(PREF_PURCHASE, true);
			ADActivity.HideBanner();
		}
		else
		{
			if (previousSubscription && !lifetime)
			{
				Cocos2dxHelper.setBoolForKey(PREF_SUB_EXPIRED, true);
			}
			if (!lifetime)
			{
				Cocos2dxHelper.setBoolForKey(PREF_PURCHASE, false);
			}
		}
	}

	/**
	 * Returns null until products have loaded, or for an unknown name. SubAFT falls back to the
	 * SubA product when its own ID has no match.
	 */
	private QProduct getProductDetails(String productName)
	{
		synchronized (products)
		{
			if (products.isEmpty())
			{
				return null;
			}

			String productId = configProducts.get(productName);
			QProduct product = productId == null ? null : products.get(productId);
			if (product == null && "SubAFT".equals(productName))
			{
				String yearlyProductId = configProducts.get("SubA");
				product = yearlyProductId == null ? null : products.get(yearlyProductId);
			}
			return product;
		}
	}

	/**
	 * Same SubAFT fallback as getProductDetails, but it works from the config alone, before
	 * products load.
	 */
	private String getProductId(String productName)
	{
		String productId = configProducts.get(productName);
		if (productId == null && "SubAFT".equals(productName))
		{
			productId = configProducts.get("SubA");
		}
		return productId;
	}

	/**
	 * The call hops to the main thread first, which keeps purchaseFlowInProgress and the pending
	 * state single-threaded. Unknown names stop here. Known names without loaded details are
	 * queued: the product retry window reopens, and the queue entry is dropped after 5 s if still
	 * unresolved.
	 */
	private void purchaseProduct(String productName)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(() -> purchaseProduct(productName));
			return;
		}

		if (purchaseFlowInProgress)
		{
			// Only reached on the main thread, so this check-and-set cannot race.
			Log.i(TAG, "Ignoring duplicate purchase tap while billing is active: " + productName);
			return;
		}

		QProduct productDetails = getProductDetails(productName);
		String productId = getProductId(productName);
		if (productId == null)
		{
			Log.w(TAG, "Unknown Qonversion product: " + productName);
			return;
		}

		if (productDetails == null)
		{
			pendingPurchaseName = productName;
			int requestId = ++pendingPurchaseRequestId;
			Log.i(TAG, "Loading Qonversion product before purchase: " + productName);
			refreshProductsIfNeededOnMainThread(true);
			mainHandler.postDelayed(() ->
			{
				// The id check stops an older timer from clearing a newer request for the same
				// product.
				if (requestId == pendingPurchaseRequestId && productName.equals(pendingPurchaseName))
				{
					pendingPurchaseName = null;
					Log.w(TAG, "Qonversion product still unavailable after retry window: " + productName);
				}
			}, PRODUCT_RETRY_WINDOW_MS);
			return;
		}

		pendingPurchaseName = null;
		// Set before billing starts and cleared in the callback on success or final failure.
		purchaseFlowInProgress = true;
		Log.i(TAG, "Purchase Product: " + productName + " / " + productId);
		purchase(productDetails, productName);
	}

	private void purchase(QProduct product, String productName)
	{
		purchase(product, productName, "SubAFT".equals(productName), true);
	}

	/**
	 * With useFreeTrial the offer is selected through its ID; otherwise any offer is explicitly
	 * removed. allowFreeTrialFallback permits one retry without the offer.
	 */
	private void purchase(QProduct product, String productName, boolean useFreeTrial, boolean allowFreeTrialFallback)
	{
		QPurchaseOptions.Builder purchaseOptions = new QPurchaseOptions.Builder();
		if (useFreeTrial)
		{
			purchaseOptions.setOfferId("freetrial");
		}
		else
		{
			purchaseOptions.removeOffer();
		}

		Qonversion.getSharedInstance().purchase(mGameActivity, product, purchaseOptions.build(), new QonversionPurchaseCallback()
		{
			@Override
			public void onResult(@NonNull QPurchaseResult result)
			{
				if (iapManager != IAPManager.this)
				{
					return;
				}

				if (result.isSuccessful())
				{
					purchaseFlowInProgress = false;
					handleCompletedPurchase(result, productName);
					return;
				}

				QonversionError error = result.getError();
				if (error != null)
				{
					Log.w(TAG, "Qonversion purchase failed: " + error.getDescription());
				}
				// The flow flag stays set during the 350 ms retry delay, so taps in between are
				// ignored; the retry itself has fallback disabled.
				if (error != null && useFreeTrial && allowFreeTrialFallback && shouldRetryWithoutTrialOffer(error))
				{
					Log.i(TAG, "Retrying subscription purchase without free trial offer for: " + productName);
					mainHandler.postDelayed(() ->
					{
						if (iapManager == IAPManager.this)
						{
							purchase(product, productName, false, false);
						}
					}, 350L);
					return;
				}

				// Reached on a failure that gets no retry, including a user cancellation.
				purchaseFlowInProgress = false;
				if (result.isCanceledByUser())
				{
					AppActivity.logEvent("inappFullVersionCanceled");
				}
			}
		});
	}

	/**
	 * Cancellation never retries. Otherwise the error description is matched case-insensitively
	 * against two product-availability messages, and a missing description never retries.
	 */
	private boolean shouldRetryWithoutTrialOffer(@NonNull QonversionError error)
	{
		if (error.getCode() == QonversionErrorCode.PurchaseCanceled)
		{
			return false;
		}

		String description = error.getDescription();
		if (description == null)
		{
			return false;
		}

		String normalizedDescription = description.toLowerCase(Locale.ROOT);
		return normalizedDescription.contains("requested product is not available for purchase")
			|| normalizedDescription.contains("product id was not found");
	}

	/**
	 * An empty string stands for "not loaded".
	 */
	private String getProductPrice(String productName)
	{
		QProduct productDetails = getProductDetails(productName);
		if (productDetails != null)
		{
			return productDetails.getPrettyPrice();
		}
		return "";
	}

	/**
	 * Used for restore: it opens a new recovery window, forces an entitlement check, and reloads
	 * prices if they are still missing.
	 */
	public void syncPurchasesOnResume()
	{
		mainHandler.post(() ->
		{
			if (iapManager != this)
			{
				return;
			}
			startEntitlementRecovery();
			refreshEntitlements(true);
			refreshProductsIfNeeded();
		});
	}

	/**
	 * Repeats the constructor's local enforcement for time spent in the background. It then asks
	 * for an unforced check, which runs only if recovery is needed, readiness is missing, or 10
	 * minutes have passed.
	 */
	public void onAppResumed()
	{
		appInForeground = true;
		validateSubscriptionClock();
		prepareRenewalVerificationWait();
		enforceCachedSubscriptionExpiration();
		if (!hasValidatedInternetConnection()
			|| getLongPreference(PREF_SUB_PENDING_PURCHASE_UNTIL_MS) > 0L)
		{
			enforceOfflineVerificationDeadline();
		}
		startEntitlementRecovery();
		refreshEntitlements(false);
		scheduleRecoveryDeadlineCheck();
	}

	public void onAppPaused()
	{
		appInForeground = false;
		mainHandler.removeCallbacks(entitlementRetry);
		// Samples or checks the clock on pause, so a rollback made while paused is measured
		// against a recent baseline.
		validateSubscriptionClock();
	}

	/**
	 * A callback that reports validated capabilities triggers a forced check, but only while in
	 * the foreground, online and still needing recovery. A network loss re-runs local enforcement
	 * once no validated connection remains.
	 */
	private void registerConnectivityListener()
	{
		connectivityManager = (ConnectivityManager) mGameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return;
		}

		networkCallback = new ConnectivityManager.NetworkCallback()
		{
			@Override
			public void onCapabilitiesChanged(@NonNull Network network,
				@NonNull NetworkCapabilities capabilities)
			{
				if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
				{
					return;
				}
				mainHandler.post(() ->
				{
					if (iapManager == IAPManager.this
						&& appInForeground
						&& hasValidatedInternetConnection()
						&& needsEntitlementRecovery())
					{
						startEntitlementRecovery();
						refreshEntitlements(true);
					}
				});
			}

			@Override
			public void onLost(@NonNull Network network)
			{
				mainHandler.post(() ->
				{
					if (iapManager == IAPManager.this && !hasValidatedInternetConnection())
					{
						recoveryDeadlineCheck.run();
					}
				});
			}
		};

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// The default-network callback requires API 24; older versions listen on any
				// network with internet capability.
				connectivityManager.registerDefaultNetworkCallback(networkCallback);
			}
			else
			{
				NetworkRequest request = new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.build();
				connectivityManager.registerNetworkCallback(request, networkCallback);
			}
		}
		catch (RuntimeException exception)
		{
			// Cleared so onDestroy does not unregister a callback that was never registered.
			networkCallback = null;
			Log.w(TAG, "Could not register subscription connectivity listener", exception);
		}
	}

	public void onDestroy()
	{
		if (connectivityManager != null && networkCallback != null)
		{
			connectivityManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
		}
		// A null token removes every queued runnable, including retries, timeouts and deadline
		// checks.
		mainHandler.removeCallbacksAndMessages(null);
		// Only clears the static reference if no newer instance has replaced it.
		if (iapManager == this)
		{
			iapManager = null;
		}
	}

	/**
	 * Does nothing when no instance exists.
	 */
	public static void Purchase_Product(String productName)
	{
		if (iapManager != null)
		{
			iapManager.purchaseProduct(productName);
		}
	}

	public static void Restore_Purchases()
	{
		if (iapManager != null)
		{
			iapManager.syncPurchasesOnResume();
		}
	}

	/**
	 * A missing price returns an empty string and triggers a product reload, so a later call may
	 * find it.
	 */
	public static String Get_Product_Price(String productName)
	{
		if (iapManager == null)
		{
			return "";
		}
		String price = iapManager.getProductPrice(productName);
		if (price != null && !price.trim().isEmpty())
		{
			return price;
		}
		iapManager.refreshProductsIfNeeded();
		return "";
	}

	/**
	 * True only when both the first entitlement result (or its timeout) and the annual price have
	 * arrived.
	 */
	public static boolean Is_Initialized()
	{
		return sEntitlementsReady && sProductPricesReady;
	}

	/**
	 * A last verification at time L gives the deadline L + 86,400,000 ms. Never verified (0) gives
	 * 0, which callers treat as already passed.
	 */
	private long getOfflineVerificationDeadline(long lastVerifiedMs)
	{
		return lastVerifiedMs > 0L ? lastVerifiedMs + SUBSCRIPTION_OFFLINE_GRACE_MS : 0L;
	}
}
