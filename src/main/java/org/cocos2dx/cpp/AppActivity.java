/*
 * Sets the activity up in a fixed order once the Cocos2dx base `onCreate` has run: it stores
 * itself in `ADActivity.activity`, sets the cutout mode, creates the billing manager, then starts
 * the ad SDKs and the first rewarded loads. Afterwards the lifecycle overrides pass each resume,
 * pause and destroy to that `IAPManager` instance.
 */
package org.cocos2dx.cpp;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.singular.sdk.Singular;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It hands itself to ADActivity, creates the IAPManager and starts the ads;
 * it is also the reward listener of rewarded interstitials.
 */
public class AppActivity extends Cocos2dxActivity implements OnUserEarnedRewardListener {

    private IAPManager iapManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ADActivity.activity = this;

        // The cutout-mode field only exists from API 28 (P). Older devices skip this block and
        // keep the default window layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            DisplayCutoutModeHelper.setLayoutInDisplayCutoutMode(layoutParams,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            // Changing the fetched attributes does not update the window by itself.
            // `setAttributes` applies the new cutout mode.
            getWindow().setAttributes(layoutParams);
        }

        iapManager = new IAPManager(this);

        ADActivity.AdsInitialize();
        ADActivity.initUnityAds();
        ADActivity.LoadRewardedVideoAd();
        ADActivity.LoadRewardedInterstitialAd(ADActivity.AD_MOB_REWINTER_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iapManager.onAppResumed();
    }

    @Override
    protected void onPause() {
        // The manager hears of pause and destroy before the base class handles them, and of resume
        // only after `super.onResume`.
        iapManager.onAppPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        iapManager.onDestroy();
        super.onDestroy();
    }

    public static void logEvent(String eventName) {
        Singular.event(eventName);
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // The reward is only logged here. This listener sets no grant state, so `ADActivity`'s
        // reward flag is not touched by rewarded interstitials.
        Log.d("ContentValues", "Ads Test : Rew Interstitial Reward Earned: "
                + rewardItem.getType() + " x " + rewardItem.getAmount());
    }
}
