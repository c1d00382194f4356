/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt: only the
 * members ad.AdmobManager uses. No network and no ads: a load never delivers an ad.
 */
package com.google.ads;

import java.util.Date;

public class AdRequest {
    public enum Gender { MALE, FEMALE }

    public enum ErrorCode { NO_FILL }

    public AdRequest setGender(Gender gender) {
        return this;
    }

    public AdRequest setBirthday(Date birthday) {
        return this;
    }
}
