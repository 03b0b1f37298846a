package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app as Android does and runs the main looper, for the tests. */
final class AppLauncher {
    private AppLauncher() {
    }

    static ActivityController<AppActivity> launch() throws ReflectiveOperationException {
        // App statics outlive a test in Robolectric's sandbox, and its main looper is emptied
        // between tests: the banner statics are put back as a new process has them.
        setBannerStatic("bannerVisibilityMonitorStarted", false);
        setBannerStatic("sceneBannerAdsHidden", true);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        idle(1600);
        return app;
    }

    private static void setBannerStatic(String name, boolean value) throws ReflectiveOperationException {
        Field field = ADActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static long logCount(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }
}
