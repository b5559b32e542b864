/*
 * Keeps the logged-in user's profile in one SharedPreferences file through a single process-wide
 * instance. getInstance creates it once, and init opens the file and one editor that every write
 * method reuses and commits synchronously. createLoginSession sets the login flag that isLoggedIn
 * and getUser read. updateUserSession rewrites some of the profile fields, and logoutUser removes
 * everything except the stored account entry.
 */
package com.lorlerex.session

import android.content.Context
import android.content.SharedPreferences

import com.lorlerex.domain.User
import com.lorlerex.interfaces.ISession

class SessionManager private constructor(private val context: Context?) {
    private var pref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var PRIVATE_MODE = 0

    /**
     * Stores user.token under KEY_USER_ID. The listener is called only after commit, so it sees
     * the saved session.
     */
    fun createLoginSession(user: User, listener: ISession? = null) : User {
        editor!!.putBoolean(IS_LOGIN, true)
        editor!!.putString(KEY_USER_ID, user.token)
        editor!!.putString(KEY_EMAIL, user.email)
        editor!!.putString(KEY_FIRST_NAME, user.firstName)
        editor!!.putString(KEY_LAST_NAME, user.lastName)
        editor!!.putString(KEY_PROFILE_IMAGE_FILE_NAME, user.profileImageFilename)
        editor!!.putString(KEY_BIRTH_DATE, user.dateOfBirth)
        if(user.havePass != null) {
            editor!!.putBoolean(HAVE_PASS, user.havePass!!)
        } else {
            editor!!.putBoolean(HAVE_PASS, false)
        }
        editor!!.putBoolean(TOS_ACCEPTED, user.tos ?: false)
        editor!!.commit()
        listener?.onLoginSessionDone(user.token!!)
        return user
    }

    /**
     * Rewrites only email, names and HAVE_PASS, and leaves the token, image name, birth date, tos
     * and login flag unchanged.
     */
    fun updateUserSession(user: User) : User {
        editor!!.putString(KEY_EMAIL, user.email)
        editor!!.putString(KEY_FIRST_NAME, user.firstName)
        editor!!.putString(KEY_LAST_NAME, user.lastName)
        editor!!.putBoolean(HAVE_PASS, user.havePass!!)
        editor!!.commit()
        return user
    }

    /**
     * Returns null when the login flag is missing or false. A missing HAVE_PASS reads as true
     * here, while createLoginSession stores false for a null value.
     */
    fun getUser(): User? {
        var user: User? = null
        if (isLoggedIn()) {
            user = User()
            user.token = pref!!.getString(KEY_USER_ID, null)
            user.email = pref!!.getString(KEY_EMAIL, null)
            user.firstName = pref!!.getString(KEY_FIRST_NAME, null)
            user.lastName = pref!!.getString(KEY_LAST_NAME, null)
            user.profileImageFilename = pref!!.getString(KEY_PROFILE_IMAGE_FILE_NAME, null)
            user.dateOfBirth = pref!!.getString(KEY_BIRTH_DATE, null)
            user.havePass = pref!!.getBoolean(HAVE_PASS, true)
            user.tos = pref!!.getBoolean(TOS_ACCEPTED, false)
        }
        return user
    }

    fun logoutUser() {
        // Keep the stored account entry across logout
        val G_ACCInfo = pref!!.getString(G_ACC,"")
        // The value was read before clearing. At commit the clear is applied before the put below,
        // so the account value written back survives.
        editor!!.clear()
        editor!!.putString(G_ACC,G_ACCInfo)
        editor!!.commit()
    }

    fun isLoggedIn(): Boolean {
        return pref!!.getBoolean(IS_LOGIN, false)
    }

    companion object {

        private var instance : SessionManager? = null
        private const val PREF_NAME = "taltenor_sessions.prefs"

        private const val IS_LOGIN = "is_logged_in"

        const val KEY_USER_ID = "user_id"

        const val KEY_EMAIL = "email"

        const val KEY_FIRST_NAME = "first_name"

        const val KEY_LAST_NAME = "last_name"

        const val KEY_PROFILE_IMAGE_FILE_NAME = "profile_image_file_name"

        const val KEY_BIRTH_DATE = "birth_date"

        const val HAVE_PASS = "have_pass"

        const val TOS_ACCEPTED = "tos_accepted"

        /**
         * The first call fixes the context for the process (its application context), and later
         * context arguments are ignored.
         */
        fun getInstance (context: Context?): SessionManager? {
            if (instance==null)
                instance = SessionManager(context?.applicationContext ?: context)
            return instance
        }
    }

    /**
     * Runs after the property initializers. With a null context, pref and editor stay null.
     */
    init {
        if (context != null) {
            pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
            editor = pref?.edit()
        }
    }
}
