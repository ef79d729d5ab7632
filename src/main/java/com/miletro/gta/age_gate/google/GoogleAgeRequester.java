/*
 * Obtains age signals through the Play Age Signals library and converts them into an AgeResult.
 * getAgeInfo uses the real manager when resultId is 0. Otherwise it creates a
 * FakeAgeSignalsManager and uses setNextSignalResult to prime it with a canned result from
 * buildResult, or with an exception, before the request runs. The request is awaited
 * synchronously, and the returned fields are gathered into JSON that travels with the result.
 * Failures are sorted into API errors, which carry a status code and retry flag, and generic
 * errors.
 */
package com.miletro.gta.age_gate.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.miletro.gta.age_gate.AgeResult;
import com.miletro.gta.age_gate.AgeSignalStatus;
import com.miletro.gta.age_gate.IAgeRequester;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class GoogleAgeRequester implements IAgeRequester {
    /**
     * resultId 1 gives a verified user aged 18 and up, 2 a supervised user aged 13 to 17, and 3 an
     * unknown status; 4 to 6 set library exceptions. Any other value sets nothing on the fake
     * manager.
     */
    public void setNextSignalResult(FakeAgeSignalsManager fakeAgeSignalsManager, int resultId) {
        Log.println(Log.INFO, "GoogleAgeRequester", "setNextSignalResult: " + resultId);

        if (resultId == 1) {
            fakeAgeSignalsManager.setNextAgeSignalsResult(buildResult(18, null, AgeSignalsVerificationStatus.VERIFIED));
        } else if (resultId == 2) {
            fakeAgeSignalsManager.setNextAgeSignalsResult(buildResult(13, 17, AgeSignalsVerificationStatus.SUPERVISED));
        } else if (resultId == 3) {
            fakeAgeSignalsManager.setNextAgeSignalsResult(buildResult(null, null, AgeSignalsVerificationStatus.UNKNOWN));
        } else if (resultId == 4) {
            fakeAgeSignalsManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE));
        } else if (resultId == 5) {
            fakeAgeSignalsManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED));
        } else if (resultId == 6) {
            fakeAgeSignalsManager.setNextAgeSignalsException(new AgeSignalsException(AgeSignalsErrorCode.INTERNAL_ERROR));
        }
    }

    @Override
    public AgeResult getAgeInfo(Context context, int resultId) {
        Log.println(Log.INFO, "GoogleAgeRequester", "ResultId: " + resultId);
        AgeSignalsManager ageSignalsManager;
        try {
            // A new fake is built on each call, so the primed outcome applies only to this one
            // request.
            if (resultId != 0) {
                FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
                ageSignalsManager = fakeAgeSignalsManager;
                // Only want to do this for the test stuff
                setNextSignalResult(fakeAgeSignalsManager, resultId);
            } else {
                ageSignalsManager = AgeSignalsManagerFactory.create(context);
            }

            AgeSignalsRequest request = AgeSignalsRequest.builder().build();

            Log.println(Log.INFO, "GoogleAgeRequester", "Starting age request: ");

            // Tasks.await blocks the calling thread until the task finishes, rethrows a task
            // failure wrapped in ExecutionException, and throws if called on the main thread; the
            // general catch below turns that into GenericError.
            AgeSignalsResult ageResult = Tasks.await(ageSignalsManager.checkAgeSignals(request));

            Integer userStatus = ageResult.userStatus();
            Integer ageLower = ageResult.ageLower();
            Integer ageUpper = ageResult.ageUpper();

            // On this JSONObject, put with a null value removes the key, so absent age bounds or
            // an absent approval date are left out of the logged and returned JSON.
            JSONObject data = new JSONObject();

            data.put("userStatus", userStatus);
            data.put("ageLower", ageLower);
            data.put("ageUpper", ageUpper);
            data.put("installId", ageResult.installId());
            data.put("mostRecentApprovalDate", ageResult.mostRecentApprovalDate());

            Log.println(Log.INFO, "GoogleAgeRequester", "Finished age request: " + JSONObjectInstrumentation.toString(data));

            // The null check comes first; an absent or UNKNOWN status yields code -1 with retry
            // false and still carries the JSON.
            if (userStatus == null || userStatus == AgeSignalsVerificationStatus.UNKNOWN) {
                return new AgeResult(-1, false, JSONObjectInstrumentation.toString(data));
            } else if (userStatus == AgeSignalsVerificationStatus.VERIFIED) {
                return new AgeResult(AgeSignalStatus.Verified, "GooglePlayStore", ageLower, ageUpper, JSONObjectInstrumentation.toString(data));
            } else if (userStatus == AgeSignalsVerificationStatus.SUPERVISED) {
                return new AgeResult(AgeSignalStatus.Supervised, "GooglePlayStore", ageLower, ageUpper, JSONObjectInstrumentation.toString(data));
            } else if (userStatus == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING) {
                return new AgeResult(AgeSignalStatus.NotVerified, "GooglePlayStore", ageLower, ageUpper, JSONObjectInstrumentation.toString(data));
            } else if (userStatus == AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED) {
                return new AgeResult(AgeSignalStatus.NotVerified, "GooglePlayStore", ageLower, ageUpper, JSONObjectInstrumentation.toString(data));
            }
        }
        catch (InterruptedException e) {
            // Catching the interrupt clears the thread's flag, so it is set again here for code
            // further up the thread.
            Thread.currentThread().interrupt();
            Log.println(Log.INFO, "GoogleAgeRequester", "Interrupted: ");
            return new AgeResult(AgeSignalStatus.GenericError, "GooglePlayStore", null, null, null);
        } catch (ExecutionException e) {
            // Unwrap the cause of the ExecutionException
            Throwable cause = e.getCause();
            // An ApiException cause supplies the result code directly, and
            // isRetryableAgeSignalsError decides the retry flag from it.
            if (cause instanceof ApiException) {
                ApiException apiException = (ApiException) cause;
                int statusCode = apiException.getStatusCode();
                Log.println(Log.INFO, "GoogleAgeRequester", "ApiException: " + statusCode);
                JSONObject data = new JSONObject();
                // put can throw JSONException; it is ignored so that a partly filled object is
                // still returned.
                try {
                    data.put("errorType", "ApiException");
                    data.put("statusMessage", apiException.getStatusMessage());
                } catch (Exception ignored) {

                }
                return new AgeResult(statusCode, isRetryableAgeSignalsError(statusCode), JSONObjectInstrumentation.toString(data));
            } else {
                JSONObject data = new JSONObject();
                try {
                    // When there is no cause, the label "ExecutionException" and the wrapper's own
                    // message are used instead.
                    data.put("errorType", cause != null ? cause.getClass().getName() : "ExecutionException");
                    data.put("message", cause != null ? cause.getMessage() : e.getMessage());
                } catch (Exception ignored) {

                }
                Log.println(Log.INFO, "GoogleAgeRequester", "Execute exception: ");
                return new AgeResult(AgeSignalStatus.GenericError, "GooglePlayStore", null, null, JSONObjectInstrumentation.toString(data));
            }
        } catch (Exception ex) {
            // Catches anything else, such as a JSON error while building the success data or a
            // main-thread call to Tasks.await, and reports GenericError with the exception's class
            // and message.
            JSONObject data = new JSONObject();
            try {
                data.put("errorType", ex.getClass().getName());
                data.put("message", ex.getMessage());
            } catch (Exception ignored) {

            }
            Log.println(Log.INFO, "GoogleAgeRequester", "Unknown exception: ");
            return new AgeResult(AgeSignalStatus.GenericError, "GooglePlayStore", null, null, JSONObjectInstrumentation.toString(data));
        }

        // Reached only when userStatus matched none of the branches above.
        Log.println(Log.INFO, "GoogleAgeRequester", "All Failed exception: ");
        return new AgeResult(AgeSignalStatus.GenericError, "GooglePlayStore", null, null, null);
    }

    /**
     * install id is always the empty string and the approval date is always null.
     */
    private AgeSignalsResult buildResult(Integer ageLower, Integer ageUpper, Integer userStatus) {
        return new AgeSignalsResult() {
            @Override public Integer ageLower() { return ageLower; }
            @Override public Integer ageUpper() { return ageUpper; }
            @Override public Integer userStatus() { return userStatus; }
            @Override public String installId() { return ""; }
            @Override public Date mostRecentApprovalDate() { return null; }
        };
    }

    /**
     * Every code except APP_NOT_OWNED and INTERNAL_ERROR counts as retryable; for example,
     * API_NOT_AVAILABLE returns true.
     */
    private static boolean isRetryableAgeSignalsError(int statusCode) {
        return statusCode != AgeSignalsErrorCode.APP_NOT_OWNED
                && statusCode != AgeSignalsErrorCode.INTERNAL_ERROR;
    }
}
