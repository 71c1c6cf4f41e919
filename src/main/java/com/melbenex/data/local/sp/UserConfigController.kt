/*
 * Stores the user's recovery email and phone number in the private user_config preferences and
 * picks which of them serves as the recovery account.
 */
package com.melbenex.data.local.sp

import android.content.Context
import android.content.SharedPreferences
import com.melbenex.MainApplication

object UserConfigController {

    private const val SP_NAME = "user_config"
    private const val KEY_RECOVERY_EMAIL = "AuthenticationEmail"
    private const val KEY_RECOVERY_PHONE_NUMBER = "AuthenticationPhoneNumber"

    private val mSp: SharedPreferences by lazy {
        MainApplication.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    var recoveryEmail: String?
        get() = mSp.getString(KEY_RECOVERY_EMAIL, null)
        set(value) {
            // Passing null to putString removes the key, so the getter returns null again.
            val editor = mSp.edit()
            editor.putString(KEY_RECOVERY_EMAIL, value)
            editor.apply()
        }

    var recoveryPhoneNumber: String?
        get() = mSp.getString(KEY_RECOVERY_PHONE_NUMBER, null)
        set(value) {
            val editor = mSp.edit()
            editor.putString(KEY_RECOVERY_PHONE_NUMBER, value)
            editor.apply()
        }


    /**
     * Chooses the phone number when GlobalConfigController.isUsingPhoneForRecovery is true and the
     * email otherwise; the result is null if the chosen value was never stored.
     */
    val recoveryAccount: String?
        get() = when (GlobalConfigController.isUsingPhoneForRecovery) {
            true -> recoveryPhoneNumber
            false -> recoveryEmail
        }
}
