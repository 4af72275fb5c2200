package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Stand-in for the StartApp SDK's interstitial. A load answers later on the main looper: it is
 * received when the device reports a connected network at that moment, and fails when it does
 * not. There is no ad screen: showAd logs the ad under the tag "StartAppAd", then reports it
 * displayed and hidden at once.
 */
public class StartAppAd extends Ad {

    /**
     * Only VIDEO exists here; the SDK's AdMode also has other modes, such as AUTOMATIC.
     */
    public enum AdMode {
        VIDEO
    }

    private final Context context;
    private AdMode adMode;
    private boolean loaded;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /**
     * Empty here, while in the StartApp SDK this call turns off the splash ad it otherwise shows.
     */
    public static void disableSplash() {
    }

    public void loadAd(AdEventListener listener) {
        loadAd(null, listener);
    }

    public void loadAd(AdMode adMode, final AdEventListener listener) {
        this.adMode = adMode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo info = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                loaded = info != null && info.isConnected();
                if (loaded) {
                    listener.onReceiveAd(StartAppAd.this);
                } else {
                    listener.onFailedToReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public void showAd(AdDisplayListener listener) {
        if (!loaded) {
            listener.adNotDisplayed(this);
            return;
        }
        loaded = false;
        Log.i("StartAppAd", adMode == AdMode.VIDEO ? "video ad shown" : "interstitial shown");
        listener.adDisplayed(this);
        listener.adHidden(this);
    }
}
