/*
 * Stand-in for the ad SDK (not served by any registry), with the called members only. It shows no
 * ad content and uses no network: it keeps which locations were cached for each kind of ad and
 * answers the show calls through the delegate as the service would. Showing a location that was
 * never cached fails to load with an impression error; a shown one stays on screen until Back
 * (onBackPressed) dismisses it.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static ChartboostDelegate delegate;
    private static Activity host;
    private static final Set<String> cachedInterstitials = new HashSet<String>();
    private static final Set<String> cachedMoreApps = new HashSet<String>();
    /** The location on screen, or null; shownIsMoreApps tells which kind it is. */
    private static String shownLocation;
    private static boolean shownIsMoreApps;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        host = activity;
        cachedInterstitials.clear();
        cachedMoreApps.clear();
        shownLocation = null;
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static void onCreate(Activity activity) {
        host = activity;
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        if (host == activity) {
            shownLocation = null;
        }
    }

    public static void cacheInterstitial(String location) {
        cachedInterstitials.add(location);
    }

    public static void cacheMoreApps(String location) {
        cachedMoreApps.add(location);
    }

    public static void showInterstitial(String location) {
        show(location, false);
    }

    public static void showMoreApps(String location) {
        show(location, true);
    }

    /** Dismisses a shown ad and reports it; false when none is on screen. */
    public static boolean onBackPressed() {
        if (shownLocation == null) {
            return false;
        }
        String location = shownLocation;
        shownLocation = null;
        if (delegate != null) {
            if (shownIsMoreApps) {
                delegate.didDismissMoreApps(location);
            } else {
                delegate.didDismissInterstitial(location);
            }
        }
        return true;
    }

    private static void show(String location, boolean moreApps) {
        Set<String> cache = moreApps ? cachedMoreApps : cachedInterstitials;
        if (!cache.remove(location)) {
            if (delegate != null) {
                if (moreApps) {
                    delegate.didFailToLoadMoreApps(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            }
            return;
        }
        shownLocation = location;
        shownIsMoreApps = moreApps;
    }
}
