/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt: only the
 * members ad.AdmobManager uses. No network and no ads: a load never delivers an ad.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
