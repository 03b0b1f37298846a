/*
 * Static ad layer for the game. It starts the Mobile Ads SDK after a short delay, then loads an
 * anchored adaptive banner and an interstitial, and separately offers rewarded,
 * rewarded-interstitial and Unity Ads loading and showing. Work that touches views or ad objects
 * is posted to the UI thread through the shared activity field, so that field must be set before
 * these methods run. Whether the banner shows is decided in one place from a load flag, a
 * scene-level hide switch and saved ad-removal flags, and a 250 ms repeating task keeps applying
 * that decision. Loaded ads and status flags sit in static fields that callers poll, and
 * paid-event listeners forward valid revenue to Singular.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.MetaData;

import java.util.Map;

public class ADActivity extends MultiDexApplication {

    /**
     * Host used for every UI-thread post, ad load and ad show. Methods that post work or load or
     * show ads dereference it without a null check, so it must be assigned before they are called.
     */
    public static AppActivity activity;
    /**
     * Set to true by the rewarded ad's earned-reward callback and cleared only by ISREWARDGRANT,
     * so each earned reward is reported to one poll.
     */
    public static boolean ISREWARDCOMPLETED = false;
    /**
     * Current banner view. Each LoadBannerAd call replaces it with a new instance, and the
     * visibility poll always acts on whichever instance is stored here.
     */
    public static AdView mAdView;
    public static boolean InterstitialLoadedFlag = false;
    /**
     * Scene-level hide switch. It starts true, so a banner that finishes loading stays hidden
     * until showBannerAd clears the switch. It is volatile because callers write it and the
     * UI-thread poll reads it.
     */
    private static volatile boolean sceneBannerAdsHidden = true;
    /**
     * Bound to the main looper, so the visibility poll runs on the UI thread no matter which
     * thread starts it.
     */
    private static final Handler bannerVisibilityHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops a second polling loop from being scheduled. Nothing in this class clears it, so once
     * started the loop keeps running.
     */
    private static boolean bannerVisibilityMonitorStarted = false;
    /**
     * Loaded full-screen ads. Null means nothing is ready to show. Each one is cleared when it is
     * shown or fails to show, so it is never shown twice.
     */
    public static InterstitialAd mInterstitialAd;
    public static RewardedAd mRewardedAd;
    public static RewardedInterstitialAd mRewardedInterstitialAd;
    public static FrameLayout.LayoutParams frameLayout;
    /**
     * Ad unit id of the latest interstitial request. The load reads this field, while reloads
     * triggered after showing always pass the constant id.
     */
    private static String currentInterId;
    private static String currentRewInterId;
    public static boolean RewInterstitialLoadedFlag = false;
    /**
     * Both banner flags are volatile because polling callers may read them off the UI thread while
     * the callbacks write them on it.
     */
    public static volatile boolean BannerLoadedFlag = false;
    public static volatile boolean BannerVisibleFlag = false;
    /**
     * Rewarded-ad readiness. It is false until a rewarded load succeeds, and is cleared again
     * after a failed load, a failed show or a dismissal.
     */
    public static boolean VideoLodedFlag;

    public static String AdId_Rewarded = "YOUR_ADMOB_REWARDED_ID";

    public static final String AD_MOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID";

    public static final String AD_MOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";

    public static final String AD_MOB_REWINTER_ID = "YOUR_ADMOB_REWARDED_INTERSTITIAL_ID";

    public static final String UNITY_AD_ID = "YOUR_UNITY_GAME_ID";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns true, meaning suppress ads, when there is no activity, when either saved flag is
     * set, or when the flags cannot be read. Every failure case leans toward hiding.
     */
    private static boolean shouldHideAds() {
        if (activity == null) {
            return true;
        }

        // Mode 0 is private mode. Either the PURCHASE key or the SUB_ACTIVE key being true is
        // enough to hide ads, and a missing key counts as false.
        SharedPreferences sp = activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
        try {
            return sp.getBoolean("PURCHASE", false) || sp.getBoolean("SUB_ACTIVE", false);
        } catch (Exception e) {
            Log.e("ContentValues", "Failed reading ad removal state", e);
            return true;
        }
    }

    private static boolean shouldHideBanner() {
        // The banner is hidden if the scene asked for it or if ads are removed. Only when both
        // allow it can a loaded banner appear.
        return sceneBannerAdsHidden || shouldHideAds();
    }

    /**
     * Starts at most one polling loop, so repeated banner loads do not stack extra timers.
     */
    private static void startBannerVisibilityMonitor() {
        if (bannerVisibilityMonitorStarted) {
            return;
        }

        bannerVisibilityMonitorStarted = true;
        // The runnable reposts itself after each run, which gives roughly four visibility syncs
        // per second. The first sync happens 250 ms after start.
        bannerVisibilityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncBannerVisibility();
                bannerVisibilityHandler.postDelayed(this, 250);
            }
        }, 250);
    }

    /**
     * Applies the banner visibility rule on the UI thread. Its only callers are the polling loop
     * and ShowBanner's posted runnable. With no banner view it just reports not visible.
     */
    private static void syncBannerVisibility() {
        if (mAdView == null) {
            BannerVisibleFlag = false;
            return;
        }

        // Visible only when a banner has loaded and nothing asks for it to be hidden. bringToFront
        // moves it above sibling views added later, so other content cannot cover it.
        if (BannerLoadedFlag && !shouldHideBanner()) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.bringToFront();
            BannerVisibleFlag = true;
        } else {
            // GONE rather than INVISIBLE, so a hidden banner takes no layout space.
            mAdView.setVisibility(View.GONE);
            BannerVisibleFlag = false;
        }

        // Layout and redraw requests are issued every sync, on both the banner and its parent, so
        // a change in visibility shows up without waiting for another layout trigger.
        mAdView.requestLayout();
        mAdView.invalidate();

        if (mAdView.getParent() instanceof View) {
            View parent = (View) mAdView.getParent();
            parent.requestLayout();
            parent.invalidate();
        }
    }

    /**
     * Entry point for ad startup. After a 1500 ms delay on the main thread it initialises the SDK.
     * Once that completes, it loads the banner and the interstitial. Rewarded,
     * rewarded-interstitial and Unity ads are not started here.
     */
    public static void AdsInitialize() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                                // Logs each mediation adapter's description and latency, one line
                                // per adapter.
                                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                                for (String adapterClass : statusMap.keySet()) {
                                    AdapterStatus status = statusMap.get(adapterClass);
                                    Log.e("MyApp", String.format(
                                            "Adapter name: %s, Description: %s, Latency: %d",
                                            adapterClass, status.getDescription(), status.getLatency()));
                                }
                                LoadBannerAd(AD_MOB_BANNER_ID);
                                LoadInterstitialAd(AD_MOB_INTERSTITIAL_ID);
                                // Called right after the banner load is requested, before the view
                                // has been laid out. Its return value is not used here.
                                GetBannerHeight();
                            }
                        });
                    }
                }, 1500);
            }
        });
    }
    /**
     * Converts the display width from pixels to dp for the adaptive size. For example, 1080 px at
     * density 2.75 is 392.7, which is truncated to 392 dp, and the landscape anchored adaptive
     * size is then requested for that width.
     */
    private static AdSize getAdSize(AppActivity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
    /**
     * Creates a new banner view, adds it to the activity's content and starts its load. Visibility
     * is not set here; it comes from the load callbacks and the polling loop.
     */
    public static void LoadBannerAd(final String AdId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Anchors the banner to the bottom centre, sized to its content.
                frameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                // Both flags are reset before the new load, so pollers do not see the previous
                // banner's state while the new one is loading.
                BannerLoadedFlag = false;
                BannerVisibleFlag = false;

                mAdView = new AdView(activity);

                AdSize adSize = getAdSize(activity);
                mAdView.setAdSize(adSize);
                mAdView.setAdUnitId(AdId);
                // Starts hidden until a successful load and the visibility rule allow it to
                // appear.
                mAdView.setVisibility(View.GONE);

                // Added as an extra layer on top of the existing content rather than inserted into
                // the game's own layout.
                activity.addContentView(mAdView, frameLayout);

                startBannerVisibilityMonitor();

                // Keeps focus from going into the banner's child views.
                mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                mAdView.setOnPaidEventListener(adValue -> {
                    try {
                        // Revenue arrives in micros, so it is divided by one million. For example,
                        // 25000 micros becomes 0.025 in the reported currency. Zero or negative
                        // values, or a missing currency, are logged and not reported.
                        double rev = adValue.getValueMicros() / 1000000.0d;
                        String currency = adValue.getCurrencyCode();

                        if (rev <= 0 || currency == null || currency.isEmpty()) {
                            Log.e("AdManager","Invalid ad revenue data: revenue = " + rev + ", currency = " + currency);
                            return;
                        }

                        // Any exception thrown while reporting is caught below, so a reporting
                        // error never reaches the ad SDK callback.
                        Singular.adRevenue(new SingularAdData("Admob", currency, rev));
                    } catch (Exception e) {
                        Log.e("ContentValues","Failed to report revenue to Singular", e);

                    }
                });

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.d("ContentValues","Ads Test : Banner Ad Loaded");

                        // Set before the show-or-hide choice, so the sync run by ShowBanner sees
                        // the banner as loaded.
                        BannerLoadedFlag = true;

                        // Even after a successful load, the banner stays hidden while the scene
                        // switch or the ad-removal flags say so. The poller keeps enforcing the
                        // same rule.
                        if (shouldHideBanner()) {
                            HideBanner();
                        } else {
                            ShowBanner();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Code to be executed when an ad request fails.
                        Log.d("ContentValues","Ads Test : Banner Ad Failed " + adError.getMessage());

                        // A failed load leaves the banner hidden and marked not loaded. This
                        // method does not retry on its own.
                        mAdView.setVisibility(View.GONE);
                        BannerLoadedFlag = false;
                        BannerVisibleFlag = false;
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d("ContentValues","Ads Test : Banner Ad Opned");
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                        AppActivity.logEvent("onAdClicked");
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        Log.d("ContentValues","Ads Test : Banner Ad Closed");
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();

                mAdView.loadAd(adRequest);

            }
        });
    }
    /**
     * Does not force the banner visible. It re-runs the visibility rule on the UI thread, so
     * nothing appears if the banner is not loaded or hiding is requested.
     */
    public static void ShowBanner()
    {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncBannerVisibility();
            }
        });
    }
    /**
     * Sets the scene switch before hiding, so the polling loop keeps the banner hidden instead of
     * restoring it.
     */
    public static void hideBannerAd()
    {
        sceneBannerAdsHidden = true;
        HideBanner();
    }
    /**
     * Clears the scene switch, then re-evaluates. The banner appears only if it has loaded and ads
     * are not removed.
     */
    public static void showBannerAd()
    {
        sceneBannerAdsHidden = false;
        ShowBanner();
    }

    /**
     * Hides the current banner without touching the scene switch. If the switch and the saved
     * flags still allow showing, the next poll within about 250 ms makes a loaded banner visible
     * again.
     */
    public static void HideBanner()
    {
        if (activity == null) {
            BannerVisibleFlag = false;
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                    mAdView.requestLayout();
                }
                BannerVisibleFlag = false;
            }
        });
    }

    /**
     * Reports the result of the last sync or hide, so it can lag a visibility change by up to one
     * poll interval.
     */
    public static boolean BannerVisibility()
    {
        return BannerVisibleFlag;
    }

    public static boolean BannerLoadStatus()
    {
        return BannerLoadedFlag;
    }

    /**
     * Loads a rewarded ad for AdId_Rewarded and stores it in mRewardedAd. A failed load is not
     * retried. Dismissal and failed-show both reload automatically.
     */
    public static void LoadRewardedVideoAd()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AdRequest adRequest = new AdRequest.Builder().build();

                RewardedAd.load(activity, AdId_Rewarded, adRequest, new RewardedAdLoadCallback(){
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // Handle the error.
                        Log.d("ContentValues","Ads Test : Rewarded Ad Failed" + adError.getMessage());
                        mRewardedAd = null;
                        VideoLodedFlag = false;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // The paid-event and full-screen callbacks are attached before
                        // VideoLodedFlag becomes true, so an ad reported as ready already has its
                        // handlers.
                        mRewardedAd = rewardedAd;

                        mRewardedAd.setOnPaidEventListener(adValue -> {
                            try {
                                double rev = adValue.getValueMicros() / 1000000.0d;
                                String currency = adValue.getCurrencyCode();

                                if (rev <= 0 || currency == null || currency.isEmpty()) {
                                    Log.e("AdManager","Invalid ad revenue data: revenue = " + rev + ", currency = " + currency);
                                    return;
                                }

                                Singular.adRevenue(new SingularAdData("Admob", currency, rev));
                            } catch (Exception e) {
                                Log.e("ContentValues","Failed to report revenue to Singular", e);

                            }
                        });

                        Log.d("ContentValues","Ads Test : Rewarded Ad Loaded");
                        VideoLodedFlag = true;
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d("ContentValues","Ads Test : Rewarded Ad Shown");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d("ContentValues","Ads Test : Rewarded Ad Failed to show");
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                mRewardedAd = null;
                                VideoLodedFlag = false;
                                LoadRewardedVideoAd();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d("ContentValues","Ads Test : Rewarded Ad Dismissed");
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                mRewardedAd = null;
                                VideoLodedFlag = false;

                                LoadRewardedVideoAd();
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Shows the stored rewarded ad if there is one. Otherwise it only logs, with no reload and no
     * message to the user. Whether the reward was earned is read later through ISREWARDGRANT.
     */
    public static void ShowRewardedVideoAd()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedAd != null) {
                    mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // Handle the reward.
                            Log.d("ContentValues","Ads Test : Rewarded Earned");

                            // Set only when the reward is earned, so closing the ad early leaves
                            // the flag false.
                            ISREWARDCOMPLETED = true;
                        }
                    });
                } else {
                    Log.d("ContentValues","Ads Test : Rewarded Ad Not ready");
                }
            }
        });
    }
    /**
     * Read-and-clear. After one earned reward the first call returns true and the next returns
     * false until another reward is earned.
     */
    public static boolean ISREWARDGRANT()
    {
        boolean result = ISREWARDCOMPLETED;
        ISREWARDCOMPLETED = false;
        return result;
    }

    public static boolean IsRewardedLoaded() {
        return VideoLodedFlag;
    }

    /**
     * Loads an interstitial for the given ad unit and stores it with its callbacks. The flag is
     * set only after the callbacks are attached.
     */
    public static void LoadInterstitialAd(String AdId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                currentInterId = AdId;

                InterstitialAd.load(activity,currentInterId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // The mInterstitialAd reference will be null until
                                // an ad is loaded.
                                mInterstitialAd = interstitialAd;
                                mInterstitialAd.setOnPaidEventListener(adValue -> {
                                    try {
                                        double rev = adValue.getValueMicros() / 1000000.0d;
                                        String currency = adValue.getCurrencyCode();

                                        if (rev <= 0 || currency == null || currency.isEmpty()) {
                                            Log.e("AdManager","Invalid ad revenue data: revenue = " + rev + ", currency = " + currency);
                                            return;
                                        }

                                        Singular.adRevenue(new SingularAdData("Admob", currency, rev));
                                    } catch (Exception e) {
                                        Log.e("ContentValues","Failed to report revenue to Singular", e);

                                    }
                                });

                                Log.d("ContentValues","Ads Test : Interstitial Ad Loaded");
                                InterstitialLoadedFlag = true;
                                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("ContentValues","Ads Test : Interstitial Ad Dismissed");

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("ContentValues","Ads Test : Interstitial Ad Failed to Show");
                                        mInterstitialAd = null;
                                        InterstitialLoadedFlag = false;

                                        // A failed show discards the ad and immediately starts a
                                        // fresh load with the constant interstitial id.
                                        LoadInterstitialAd(AD_MOB_INTERSTITIAL_ID);
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd = null;
                                        InterstitialLoadedFlag = false;
                                        Log.d("ContentValues","Ads Test : Interstitial Ad Shown");
                                        LoadInterstitialAd(AD_MOB_INTERSTITIAL_ID);
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked

                                        AppActivity.logEvent("onAdClicked");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                mInterstitialAd = null;
                                InterstitialLoadedFlag = false;
                                Log.d("ContentValues","Ads Test : Interstitial Ad Failed to load" + loadAdError.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * Shows the loaded interstitial. If none is loaded, it starts a reload and tries a Unity Ads
     * "video" placement in the same call, so one request can still show something.
     */
    public static void ShowInterstitialAd()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(activity);
                } else {
                    LoadInterstitialAd(AD_MOB_INTERSTITIAL_ID);

                    // Fall back to a Unity ad while the interstitial reloads.
                    try {
                        // The fallback depends on initUnityAds having run and a Unity ad having
                        // loaded. If not, the failure callback fires and schedules a new Unity
                        // load.
                        UnityAds.show(activity, "video", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                            @Override
                            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                                Log.e("ContentValues", "onUnityAdsShowFailure: " + error + " - " + message);
                                // The Unity placement is reloaded after both failure and
                                // completion, so the next fallback has a chance of being ready.
                                loadUnityAd();
                            }

                            @Override
                            public void onUnityAdsShowStart(String placementId) {
                                Log.v("ContentValues", "onUnityAdsShowStart: " + placementId);
                            }

                            @Override
                            public void onUnityAdsShowClick(String placementId) {
                                Log.v("ContentValues", "onUnityAdsShowClick: " + placementId);
                            }

                            @Override
                            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                                Log.v("ContentValues", "onUnityAdsShowComplete: " + placementId);
                                loadUnityAd();
                            }
                        });
                    } catch (Exception e) {

                    }

                }
            }
        });
    }

    public static boolean IsInterstitalLoaded() {
        return InterstitialLoadedFlag;
    }

    /**
     * Posts a short toast on the UI thread. It is not called anywhere in this class.
     */
    public static void ShowMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "NO VIDEO AVAILABLE, PLEASE TRY AGAIN!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the system share chooser with a plain-text message. Unlike most methods here, it is
     * not posted to the UI thread and relies on the caller's thread.
     */
    public static void shareinfonew() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Try this new Makeover game \n https://play.google.com/store/apps/details?id=com.example.makeupgame");
        activity.startActivity(Intent.createChooser(share, "High School Teenage Couple Makeup"));
    }

    /**
     * Returns the banner's height in pixels from its last layout. It is 0 when no banner exists or
     * before its first layout pass.
     */
    public static int GetBannerHeight()
    {
        if (mAdView != null) {
            return mAdView.getHeight();
        }

        return 0;
    }

    /**
     * Sets the Unity privacy mode metadata to "app" before initialising. Test mode and debug mode
     * are off, and on success one "video" ad is preloaded for the interstitial fallback. A failed
     * initialisation is only logged.
     */
    public static void initUnityAds() {
        try {
            MetaData metaData = new MetaData(activity);
            metaData.set("privacy.mode", "app");
            metaData.commit();

            UnityAds.setDebugMode(false);
            UnityAds.initialize(activity, UNITY_AD_ID, false, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    Log.e("ContentValues", "Unity Ads initialization complete");
                    loadUnityAd();
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                    Log.e("ContentValues", "Unity Ads initialization failed: [" + unityAdsInitializationError + "] " + s);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Preloads the "video" placement used by the interstitial fallback. The result is only logged,
     * and no flag records whether an ad is ready.
     */
    private static void loadUnityAd() {
        try {
            UnityAds.load("video", new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    Log.e("ContentValues", "Ad for " + placementId + " loaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String s) {
                    Log.e("ContentValues", "Ad for " + placementId + " failed to load: [" + unityAdsLoadError + "] " + s);

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Loads a rewarded interstitial for the given ad unit. It mirrors the interstitial flow, with
     * its own object, flag and reload on show or failed show.
     */
    public static void LoadRewardedInterstitialAd(String AdId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                currentRewInterId = AdId;

                RewardedInterstitialAd.load(activity,currentRewInterId, adRequest,
                        new RewardedInterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                                // The mRewardedInterstitialAd reference will be null until
                                // an ad is loaded.
                                mRewardedInterstitialAd = rewardedInterstitialAd;
                                Log.d("ContentValues","Ads Test : Rew Interstitial Ad Loaded");

                                mRewardedInterstitialAd.setOnPaidEventListener(adValue -> {
                                    try {
                                        double rev = adValue.getValueMicros() / 1000000.0d;
                                        String currency = adValue.getCurrencyCode();

                                        if (rev <= 0 || currency == null || currency.isEmpty()) {
                                            Log.e("AdManager","Invalid ad revenue data: revenue = " + rev + ", currency = " + currency);
                                            return;
                                        }

                                        Singular.adRevenue(new SingularAdData("Admob", currency, rev));
                                    } catch (Exception e) {
                                        Log.e("ContentValues","Failed to report revenue to Singular", e);

                                    }
                                });

                                // Set only after the paid-event listener is attached and before
                                // the full-screen callback is attached.
                                RewInterstitialLoadedFlag = true;
                                mRewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("ContentValues","Ads Test : Rew Interstitial Ad Dismissed");

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("ContentValues","Ads Test : Rew Interstitial Ad Failed to Show");
                                        mRewardedInterstitialAd = null;
                                        RewInterstitialLoadedFlag = false;
                                        LoadRewardedInterstitialAd(AD_MOB_REWINTER_ID);
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mRewardedInterstitialAd = null;
                                        RewInterstitialLoadedFlag = false;
                                        Log.d("ContentValues","Ads Test : Rew Interstitial Ad Shown");
                                        LoadRewardedInterstitialAd(AD_MOB_REWINTER_ID);
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked

                                        AppActivity.logEvent("onAdClicked");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                mRewardedInterstitialAd = null;
                                RewInterstitialLoadedFlag = false;
                                Log.d("ContentValues","Ads Test : Rew Interstitial Ad Failed to load" + loadAdError.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * Shows the loaded rewarded interstitial, passing the activity as the earned-reward listener
     * as well as the host. If none is loaded, it only starts a reload, and the current request
     * shows nothing.
     */
    public static void ShowRewardedInterstitialAd()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedInterstitialAd != null) {
                    mRewardedInterstitialAd.show(activity, activity);
                } else {
                    LoadRewardedInterstitialAd(AD_MOB_REWINTER_ID);
                }
            }
        });
    }
}
