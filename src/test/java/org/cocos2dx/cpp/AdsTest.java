/*
 * Robolectric tests of `ADActivity`'s ad layer. Each test launches `AppActivity` through
 * `AppLauncher`, which idles long enough for the first banner and full-screen loads to answer. The
 * tests then call `ADActivity`'s statics and advance the main looper. The ad classes here post
 * every load, show and reward callback to the main looper, so a test can stop between a show and
 * its reload. Results are read from `ADActivity` fields, from log lines counted by `logCount`, and
 * from Robolectric's toast and intent shadows.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.AppLauncher.idle;
import static org.cocos2dx.cpp.AppLauncher.logCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AppLauncher.launch().get();
    }

    /**
     * Runs just the next queued main-looper task. A test can then observe the state after a posted
     * show but before the reload that the show's callbacks queue.
     */
    private static void runOneTask() {
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * `ADActivity`'s own visibility flag and the banner view's visibility must both say shown.
     */
    private static boolean bannerShown() {
        return ADActivity.BannerVisibility() && ADActivity.mAdView.getVisibility() == View.VISIBLE;
    }

    @Test
    public void bannerShowsOnceLoadedAndAskedForAndHidesOnRequest() {
        assertTrue(ADActivity.BannerLoadStatus());
        assertFalse(bannerShown());

        ADActivity.showBannerAd();
        // The banner changes on a later main-looper task, so the looper is advanced before each
        // check.
        idle(300);
        assertTrue(bannerShown());
        // The banner size used here is 50 dp high, so a shown and measured banner reports a
        // positive height.
        assertTrue(ADActivity.GetBannerHeight() > 0);

        ADActivity.hideBannerAd();
        idle(300);
        assertFalse(bannerShown());
    }

    @Test
    public void bannerRuleJoinsSceneFlagLoadStateAndPurchasePrefs() {
        ADActivity.showBannerAd();
        // HideBanner hides at once but leaves the rule, so the next monitor tick shows it again.
        ADActivity.HideBanner();
        assertFalse(bannerShown());
        idle(300);
        assertTrue(bannerShown());

        // Each purchase pref is checked on its own. Setting it hides the banner within the next
        // ticks, and clearing it shows the banner again while the scene still allows it.
        for (String key : new String[] {"PURCHASE", "SUB_ACTIVE"}) {
            Cocos2dxHelper.setBoolForKey(key, true);
            idle(250);
            assertFalse(key, bannerShown());
            Cocos2dxHelper.setBoolForKey(key, false);
            idle(250);
            assertTrue(key, bannerShown());
        }

        // A failed load keeps the new banner hidden although the scene allows it.
        ADActivity.LoadBannerAd("");
        idle(1000);
        // The empty ad unit id makes the load fail, which clears the load status.
        assertFalse(ADActivity.BannerLoadStatus());
        assertFalse(bannerShown());
    }

    @Test
    public void interstitialShowClearsTheFlagAndLoadsTheNext() {
        // Kept so the test can prove the reload produced a new ad object rather than reusing the
        // shown one.
        InterstitialAd shown = ADActivity.mInterstitialAd;
        assertTrue(ADActivity.IsInterstitalLoaded());

        ADActivity.ShowInterstitialAd();
        // One task runs the posted show together with its dismiss callback. The flag is already
        // false at this point, before the reload answers; `idle(10)` then runs that reload.
        runOneTask();
        assertFalse(ADActivity.IsInterstitalLoaded());
        idle(10);
        assertTrue(ADActivity.IsInterstitalLoaded());
        assertNotSame(shown, ADActivity.mInterstitialAd);

        // A second tap on the same ad fails to show, and that failure loads a fresh one too.
        ADActivity.ShowInterstitialAd();
        ADActivity.ShowInterstitialAd();
        idle(10);
        // The first call shows the freshly reloaded ad. The second reaches the same object before
        // the first show's callbacks replace it, so it fails with "already been shown" once, and
        // that failure also reloads.
        assertEquals(1, logCount("Interstitial Ad Failed to Show"));
        assertTrue(ADActivity.IsInterstitalLoaded());
    }

    @Test
    public void withNoInterstitialTheUnityVideoShowsAndReloads() {
        ADActivity.ShowInterstitialAd();
        runOneTask();
        // The show's dismiss has cleared the AdMob ad and its reload has not run, so the next two
        // calls fall back to the Unity video placement.
        assertNull(ADActivity.mInterstitialAd);
        // Baseline of Unity load logs before the two fallback shows.
        long unityLoads = logCount("Ad for video loaded");

        // The second fallback comes before the placement has reloaded, fails and reloads too.
        ADActivity.ShowInterstitialAd();
        ADActivity.ShowInterstitialAd();
        idle(10);
        assertEquals(1, logCount("onUnityAdsShowStart: video"));
        assertEquals(1, logCount("onUnityAdsShowFailure: NOT_READY"));
        // +2 comes from one reload after the started video plus one after the `NOT_READY` failure.
        assertEquals(unityLoads + 2, logCount("Ad for video loaded"));
    }

    @Test
    public void rewardedVideoGrantsTheRewardOnceAndLoadsTheNext() {
        RewardedAd shown = ADActivity.mRewardedAd;
        assertTrue(ADActivity.IsRewardedLoaded());

        ADActivity.ShowRewardedVideoAd();
        idle(10);

        // `ISREWARDGRANT` reads and clears the grant, so it is true once and then false.
        assertTrue(ADActivity.ISREWARDGRANT());
        assertFalse(ADActivity.ISREWARDGRANT());
        assertTrue(ADActivity.IsRewardedLoaded());
        assertNotSame(shown, ADActivity.mRewardedAd);
    }

    @Test
    public void rewardedInterstitialRewardsTheActivityAndLoadsWhenNoneIsReady() {
        ADActivity.ShowRewardedInterstitialAd();
        idle(10);
        // The reward reaches `AppActivity`'s listener, which only logs it, so the shared grant
        // flag stays false.
        assertEquals(1, logCount("Rew Interstitial Reward Earned"));
        assertFalse(ADActivity.ISREWARDGRANT());

        // Baseline of rewarded-interstitial load logs before the second round.
        long loads = logCount("Rew Interstitial Ad Loaded");
        ADActivity.ShowRewardedInterstitialAd();
        runOneTask();
        // The show at 219 ran in this one task and cleared the field, with its reload still
        // queued. The call at 222 therefore finds no ad and starts a load of its own.
        assertNull(ADActivity.mRewardedInterstitialAd);
        ADActivity.ShowRewardedInterstitialAd();
        idle(10);
        // Two loads: the reload after 219's show and the load started at 222. Only 219 showed an
        // ad, which brings earned rewards to 2.
        assertEquals(loads + 2, logCount("Rew Interstitial Ad Loaded"));
        assertEquals(2, logCount("Rew Interstitial Reward Earned"));
    }

    @Test
    public void paidEventsOfEveryAdKindReachSingularAsUnitsWhenValid() {
        // The banner and the three full-screen ads each carry the paid-event listener that
        // `ADActivity` set on them.
        List<OnPaidEventListener> listeners = List.of(
                ((AdView) ADActivity.mAdView).getOnPaidEventListener(),
                ADActivity.mInterstitialAd.getOnPaidEventListener(),
                ADActivity.mRewardedAd.getOnPaidEventListener(),
                ADActivity.mRewardedInterstitialAd.getOnPaidEventListener());
        for (OnPaidEventListener listener : listeners) {
            // Only this first value is valid. Zero, a negative amount, a null currency and an
            // empty currency are each dropped.
            listener.onPaidEvent(new AdValue(12_500, "USD"));
            listener.onPaidEvent(new AdValue(0, "USD"));
            listener.onPaidEvent(new AdValue(-5, "USD"));
            listener.onPaidEvent(new AdValue(12_500, null));
            listener.onPaidEvent(new AdValue(12_500, ""));
        }
        // 12,500 micros ÷ 1,000,000 = 0.0125 USD. Four listeners with one valid event each gives
        // 4, and the second assert shows no other revenue line was logged.
        assertEquals(4, logCount("adRevenue network=Admob currency=USD revenue=0.0125"));
        assertEquals(4, logCount("adRevenue"));
    }

    @Test
    public void messagesEventsAndShare() {
        AppActivity.logEvent("onAdClicked");
        assertEquals(1, logCount("event onAdClicked"));

        ADActivity.ShowMessage();
        assertEquals("NO VIDEO AVAILABLE, PLEASE TRY AGAIN!", ShadowToast.getTextOfLatestToast());

        ADActivity.shareinfonew();
        // The share goes out as an `ACTION_CHOOSER` intent wrapping a plain-text `ACTION_SEND`
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }
}
