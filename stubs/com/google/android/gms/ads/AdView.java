package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view, inflated from the layout. A load answers as
 * AdRequest describes; a filled banner is logged under the tag "AdView".
 */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request argument is ignored here, whereas the SDK sends its contents with the ad
     * request.
     */
    public void loadAd(AdRequest adRequest) {
        AdRequest.answerLater(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (AdRequest.canFill(getContext())) {
                    Log.i("AdView", "banner loaded");
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
