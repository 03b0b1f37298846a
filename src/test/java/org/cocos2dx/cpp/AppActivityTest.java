/*
 * Checks the launch wiring under Robolectric. The launch intent resolves to `AppActivity`; after
 * launch that activity is `ADActivity`'s handle, uses short-edge cutout mode, has run a Qonversion
 * entitlement check and product lookup, and holds the banner in its content view. After destroy, a
 * restore call starts no new sync.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsTheActivityOnAndStartsBillingAndAds() throws Exception {
        // The cast succeeds only because the app's `Application` class is `ADActivity`, so its
        // statics and the app object are the same class.
        ADActivity application = (ADActivity) RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<AppActivity> app = AppLauncher.launch();
        AppActivity activity = app.get();

        assertSame(activity, ADActivity.activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(AppLauncher.logCount("Qonversion entitlement check complete.") > 0);
        assertTrue(AppLauncher.logCount("No Qonversion products found") > 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, ADActivity.mAdView.getParent());

        // Once the activity is destroyed, the manager no longer answers the game's calls.
        app.pause().stop().destroy();
        // Counted after destroy, so only a sync started by the restore call below could raise it.
        long checks = AppLauncher.logCount("syncPurchases");
        IAPManager.Restore_Purchases();
        AppLauncher.idle(10);
        assertEquals(checks, AppLauncher.logCount("syncPurchases"));
    }
}
