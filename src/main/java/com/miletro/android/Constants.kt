/*
 * Holds string constants shared by name across the package, grouped by prefix into JSON_ keys,
 * ITERABLE_ keys and KEY_ values, plus two standalone names.
 */
package com.miletro.android

object Constants {

    /**
     * Every value in this group is a lowercase snake_case field name, so a key must match its
     * counterpart exactly, including underscores.
     */
    const val JSON_REGISTRATION_ID_KEY = "registration_id"
    const val JSON_APP_REQUEST_UID_KEY = "app_request_uid"
    const val JSON_PROVIDER_KEY = "provider"
    const val JSON_ID_KEY = "id"
    const val JSON_TITLE_KEY = "title"
    const val JSON_TEXT_KEY = "text"
    const val JSON_USER_DATA_KEY = "user_data"
    const val JSON_CHANNELID_KEY = "channel_id"
    const val JSON_BIGPIC_URL = "bigpic_url"
    const val JSON_TRIGGER_TIME_KEY = "trigger_time"
    const val JSON_NOTIFICATION_PROFILE_KEY = "notification_profile"

    /**
     * These values are mostly camelCase, but the attachment key is hyphenated and ITERABLE_KEY is
     * a short lowercase value, so they cannot be derived from the constant names.
     */
    const val ITERABLE_TEMPLATE_KEY = "templateId"
    const val ITERABLE_MESSAGE_KEY = "messageId"
    const val ITERABLE_CAMPAIGN_KEY = "campaignId"
    const val ITERABLE_ATTACHMENT_URL_KEY = "attachment-url"
    const val ITERABLE_DEFAULT_ACTION_KEY = "defaultAction"
    const val ITERABLE_BODY_KEY = "body"
    const val ITERABLE_KEY = "itbl"

    /**
     * Every KEY_ value carries the same _CT_ prefix followed by an uppercase name.
     */
    const val KEY_TITLE = "_CT_TITLE"
    const val KEY_TEXT = "_CT_TEXT"
    const val KEY_USER_DATA = "_CT_USER_DATA"
    const val KEY_ID = "_CT_ID"
    const val KEY_BIG_PICTURE_URL = "_CT_BIG_PICTURE_URL"
    const val KEY_NOTIFICATION_PROFILE = "_CT_NOTIFICATION_PROFILE"
    const val KEY_NOTIFICATION = "_CT_NOTIFICATION"
    const val KEY_CHANNEL_ID = "_CT_CHANNEL_ID"

    const val DEFAULT_PUSH_CHANNEL = "DefaultPushChannel"
    /**
     * Despite its name, this value is snake_case like the JSON_ group, not camelCase like the
     * other ITERABLE_ values.
     */
    const val ITERABLE_CUSTOM_DATA = "custom_data"
}
