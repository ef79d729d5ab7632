package com.miletro.android.googleaccount

import android.accounts.Account
import android.util.Base64
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.miletro.android.googleaccount.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * @property email the email address for this account
 * @property idToken a ID token that can be sent to a remote server as proof of identity
 * @property givenName the given name of this account
 * @property familyName the family name of this account
 * @property displayName human readable name of this account
 * @property photoUrl link to the profile picture of this account's owner
 * @property id the stable ID of this account, taken from the `sub` claim of the ID token
 * @property account a reference to this account's entry in the system's account manager, if available
 */
data class GoogleSocialAccount(
    val email: String?,
    val idToken: String?,
    val givenName: String?,
    val familyName: String?,
    val displayName: String?,
    val photoUrl: String?,
    val id: String?,
    val account: Account?
) : SocialAccount {

    /**
     * Builds the account from a Credential Manager result; the system account reference is never
     * available on this path, so it is always null.
     */
    constructor(googleIdTokenCredential: GoogleIdTokenCredential) : this(
        email = googleIdTokenCredential.id,
        idToken = googleIdTokenCredential.idToken,
        givenName = googleIdTokenCredential.givenName,
        familyName = googleIdTokenCredential.familyName,
        displayName = googleIdTokenCredential.displayName,
        photoUrl = googleIdTokenCredential.profilePictureUri?.toString(),
        id = extractSub(googleIdTokenCredential.idToken),
        account = null
    )

    companion object {
        private const val NUM_JWT_PARTS = 3
        private const val SUB_FIELD = "sub"

        private val log = Logger(this::class.java.simpleName)

        // Returns null rather than throwing on any malformed token, so account creation never
        // fails just because the ID cannot be read.
        private fun extractSub(idToken: String): String? {
            val jwt = idToken.split(".")
            // A JWT is header.payload.signature, so anything other than three dot-separated parts
            // is not a token we can read.
            if (jwt.size != NUM_JWT_PARTS) {
                return null
            }
            val payload = jwt[1]
            if (payload.isEmpty()) {
                return null
            }
            var decodedBytes: ByteArray
            try {
                // JWT parts use unpadded URL-safe Base64, so decoding needs these flags; standard
                // Base64 would reject '-' and '_'.
                decodedBytes =
                    Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                log.d("The decode failed. The input idToken contains an incorrect padding with message ${e.message}")
                return null
            }
            // Also check that id_token can be parsed by JSONObject.
            try {
                val jsonString = String(decodedBytes)
                // getString throws JSONException when "sub" is missing, which is caught below and
                // yields null.
                return JSONObject(jsonString).getString(SUB_FIELD)
            } catch (e: JSONException) {
                log.d("Fail to parse the JSon payload from JWT with message ${e.message}")
                return null
            }
        }
    }
}
