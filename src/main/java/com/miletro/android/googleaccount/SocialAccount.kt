package com.miletro.android.googleaccount

/**
 * An abstraction representing an social account. See [GoogleSocialAccount] for the
 * implementation of account metadata specific to the Google identity API.
 */
interface SocialAccount
