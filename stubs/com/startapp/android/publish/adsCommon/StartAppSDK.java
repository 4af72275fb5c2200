package com.startapp.android.publish.adsCommon;

import android.app.Activity;

/**
 * Stand-in for the StartApp SDK's entry point. Ads are not served here, so there is nothing to set
 * up.
 */
public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
