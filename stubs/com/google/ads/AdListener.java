/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt: only the
 * members ad.AdmobManager uses. No network and no ads: a load never delivers an ad.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
