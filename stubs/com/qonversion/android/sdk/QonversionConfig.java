// Stand-in for the Qonversion SDK's configuration: keeps what the app sets.
package com.qonversion.android.sdk;

import android.content.Context;

import com.qonversion.android.sdk.dto.QLaunchMode;
import com.qonversion.android.sdk.dto.entitlements.QEntitlementsCacheLifetime;

public class QonversionConfig {
    final Context context;
    final String projectKey;
    final QLaunchMode launchMode;
    final QEntitlementsCacheLifetime cacheLifetime;
    final boolean kidsMode;

    private QonversionConfig(Builder builder) {
        context = builder.context;
        projectKey = builder.projectKey;
        launchMode = builder.launchMode;
        cacheLifetime = builder.cacheLifetime;
        kidsMode = builder.kidsMode;
    }

    public static class Builder {
        private final Context context;
        private final String projectKey;
        private final QLaunchMode launchMode;
        private QEntitlementsCacheLifetime cacheLifetime = QEntitlementsCacheLifetime.Month;
        private boolean kidsMode;

        public Builder(Context context, String projectKey, QLaunchMode launchMode) {
            this.context = context.getApplicationContext();
            this.projectKey = projectKey;
            this.launchMode = launchMode;
        }

        public Builder setEntitlementsCacheLifetime(QEntitlementsCacheLifetime lifetime) {
            cacheLifetime = lifetime;
            return this;
        }

        public Builder enableKidsMode() {
            kidsMode = true;
            return this;
        }

        public QonversionConfig build() {
            return new QonversionConfig(this);
        }
    }
}
