/*
 * Holds one age check outcome, built either as a status with an age range or as a GenericError
 * carrying an error code. Its fields are package-private and are read directly when the result is
 * serialized.
 */
package com.miletro.gta.age_gate;

public class AgeResult {

    AgeSignalStatus Status;
    String VerificationMethod;
    int ErrorCode;
    Integer AgeLower;
    Integer AgeUpper;
    Boolean Retryable;
    String RawResponse;

    public AgeResult(AgeSignalStatus status, String verificationMethod, Integer ageLower, Integer ageUpper, String rawResponse){
        Status = status;
        VerificationMethod = verificationMethod;
        AgeLower = ageLower;
        AgeUpper = ageUpper;
        // Results built with a status are always marked retryable; ErrorCode stays at its default
        // of 0.
        Retryable = true;
        RawResponse = rawResponse;
    }

    public AgeResult(int errorCode, Boolean retryable, String rawResponse){
        Status = AgeSignalStatus.GenericError;
        VerificationMethod = "None";
        ErrorCode = errorCode;
        // Both bounds are set to -1, so error results still carry numeric ages.
        AgeLower = AgeUpper = -1;
        Retryable = retryable;
        RawResponse = rawResponse;
    }
}
