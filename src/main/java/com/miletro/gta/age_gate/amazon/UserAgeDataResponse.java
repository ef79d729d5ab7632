/*
 * Holds the column names that AmazonAgeRequester looks up in the age data cursor, and the private
 * constructor keeps it from being instantiated.
 */
package com.miletro.gta.age_gate.amazon;

public final class UserAgeDataResponse {

    private UserAgeDataResponse() {
    }

    public static final String COLUMN_RESPONSE_STATUS = "responseStatus";
    public static final String COLUMN_USER_STATUS = "userStatus";
    public static final String COLUMN_AGE_LOWER = "ageLower";
    public static final String COLUMN_AGE_UPPER = "ageUpper";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_MOST_RECENT_APPROVAL_DATE = "mostRecentApprovalDate";
}
