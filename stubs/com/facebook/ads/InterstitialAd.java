// Stand-in for the ad service SDK, which is not rebuilt here: there is no ad server, so nothing loads and nothing is shown.
package com.facebook.ads;

import android.content.Context;
import java.util.EnumSet;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
    }

    public void show() {
    }

    public void destroy() {
    }

    public static class LoadConfig {
    }

    public static class LoadConfigBuilder {
        /**
         * The listener is dropped here, so onAdLoaded, onError and the other callbacks are never
         * called, unlike the real SDK, which calls them as the ad loads.
         */
        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            return this;
        }

        public LoadConfigBuilder withCacheFlags(EnumSet<CacheFlag> flags) {
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig();
        }
    }
}
