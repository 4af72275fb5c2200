package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' AdRequest. A load answers later on the main looper: it fills
 * when the device reports a connected network at that moment, and fails with the network error
 * code when it does not.
 */
public class AdRequest {

    /**
     * Package-private here, unlike the public constant of the same name in the ads SDK.
     */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    static void answerLater(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static boolean canFill(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
