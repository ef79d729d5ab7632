/*
 * Queries an app store content provider for the user's age data and turns the first row into an
 * AgeResult. getAgeInfo picks the provider URI through GetContentUri and reads the columns named
 * in UserAgeDataResponse. It logs them and maps the response status to a result, with
 * GetUserStatus translating the user status text of a SUCCESS row. Any failure, including a null
 * or empty cursor, is logged and becomes a result with code -100.
 */
package com.miletro.gta.age_gate.amazon;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.miletro.gta.age_gate.AgeResult;
import com.miletro.gta.age_gate.AgeSignalStatus;
import com.miletro.gta.age_gate.IAgeRequester;

public class AmazonAgeRequester implements IAgeRequester {
    @Override
    public AgeResult getAgeInfo(Context context, int resultId) {
        // A resultId of 0 targets the live provider; any other value targets the test provider and
        // is passed on as testOption.
        Uri contentProviderUri = GetContentUri(resultId);

        // try-with-resources closes the cursor on every path, including the returns inside the
        // block.
        try (Cursor cursor = context.getContentResolver().query(contentProviderUri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Get column indices
                int responseStatusIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_RESPONSE_STATUS);
                int userStatusIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_USER_STATUS);
                int ageLowerIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_LOWER);
                int ageUpperIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_UPPER);
                int userIdIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_USER_ID);
                int mostRecentApprovalDateIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_MOST_RECENT_APPROVAL_DATE);

                // Age bounds may be absent, so a null column is kept as a null Integer instead of
                // being read as an int.
                Integer ageLower = cursor.isNull(ageLowerIndex) ? null : cursor.getInt(ageLowerIndex);
                Integer ageUpper = cursor.isNull(ageUpperIndex) ? null : cursor.getInt(ageUpperIndex);

                String responseStatus = cursor.getString(responseStatusIndex);
                String userStatus = cursor.getString(userStatusIndex);
                String userId = cursor.getString(userIdIndex);
                String mostRecentApprovalDate = cursor.getString(mostRecentApprovalDateIndex);

                Log.println(Log.INFO, "StoreAgePlugin", "responseStatus: " + responseStatus);
                Log.println(Log.INFO, "StoreAgePlugin", "userStatus: " + userStatus);
                Log.println(Log.INFO, "StoreAgePlugin", "userId: " + userId);
                Log.println(Log.INFO, "StoreAgePlugin", "approvalDate: " + mostRecentApprovalDate);

                Log.println(Log.INFO, "StoreAgePlugin", "ageLower: " + ageLower);
                Log.println(Log.INFO, "StoreAgePlugin", "ageUpper: " + ageUpper);

                // Status comparisons are exact and case-sensitive; a null responseStatus throws
                // here and ends in the catch below with code -100.
                if (responseStatus.equals("SUCCESS")) {
                    return new AgeResult(GetUserStatus(userStatus), "AmazonStore", ageLower, ageUpper, null);
                }

                if (responseStatus.equals("APP_NOT_OWNED")) {
                    return new AgeResult(-9, false, null);
                }

                if (responseStatus.equals("FEATURE_NOT_SUPPORTED")) {
                    return new AgeResult(-1, false, null);
                }

                // Any other response status.
                return new AgeResult(0, true, null);
            }

            // Reached only when the cursor is null or has no rows; the catch just below turns this
            // into the -100 result instead of letting it escape.
            throw new RuntimeException("No user data available");
        } catch (Exception e) {
            Log.println(Log.ERROR, "StoreAgePlugin", e.toString());
        }

        return new AgeResult(-100, false, null);

    }

    /**
     * UNKNOWN maps to NotVerified and unrecognised text maps to GenericError; a null string makes
     * the switch throw, which getAgeInfo's catch turns into -100.
     */
    private AgeSignalStatus GetUserStatus(String userStatus) {
        switch (userStatus)
        {
            case "VERIFIED": return AgeSignalStatus.Verified;
            case "SUPERVISED": return AgeSignalStatus.Supervised;
            case "UNKNOWN": return AgeSignalStatus.NotVerified;
            case "CONSENT_NOT_GRANTED": return AgeSignalStatus.UserDeclined;
            default: return AgeSignalStatus.GenericError;
        }
    }

    /**
     * For example, testOption 3 gives the test provider URI ending in ?testOption=3.
     */
    public Uri GetContentUri(int testOption) {
        if (testOption == 0) {
            return Uri.parse("content://amzn_appstore/getUserAgeData");
        }

        return Uri.parse(String.format("content://amzn_test_appstore/getUserAgeData?testOption=%d", testOption));
    }
}
