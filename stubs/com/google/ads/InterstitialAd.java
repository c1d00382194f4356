/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt: only the
 * members ad.AdmobManager uses. No network and no ads: a load never delivers an ad.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    private AdListener _adListener;

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        if (_adListener != null)
            _adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void show() {
    }
}
