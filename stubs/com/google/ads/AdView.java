/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt: only the
 * members ad.AdmobManager uses. No network and no ads: a load never delivers an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
