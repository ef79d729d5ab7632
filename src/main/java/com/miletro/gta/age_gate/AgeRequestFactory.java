/*
 * Chooses an age requester from the installer package name. The Google Play Store package yields a
 * GoogleAgeRequester and the Amazon Appstore package an AmazonAgeRequester. Any other value,
 * including null, yields null.
 */
package com.miletro.gta.age_gate;

import com.miletro.gta.age_gate.amazon.AmazonAgeRequester;
import com.miletro.gta.age_gate.google.GoogleAgeRequester;

public class AgeRequestFactory {

    public IAgeRequester Create(String installerPackageName) {
        IAgeRequester requester = null;
        if ("com.android.vending".equals(installerPackageName)) {
            requester = new GoogleAgeRequester();
        } else if ("com.amazon.venezia".equals(installerPackageName)) {
            requester = new AmazonAgeRequester();
        }

        return requester;
    }
}
