/*
 * Outcome categories of an age check; GenericError marks results built from an error code.
 */
package com.miletro.gta.age_gate;

public enum AgeSignalStatus {
    Verified,
    Supervised,
    NotVerified,
    UserDeclined,
    GenericError
}
