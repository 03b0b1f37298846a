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

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsTheActivityOnAndStartsBillingAndAds() throws Exception {
        ADActivity app = (ADActivity) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        AppActivity activity = AppLauncher.launch();

        assertSame(activity, ADActivity.activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(AppLauncher.logCount("Qonversion entitlement check complete.") > 0);
        assertTrue(AppLauncher.logCount("No Qonversion products found") > 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, ADActivity.mAdView.getParent());
    }
}
