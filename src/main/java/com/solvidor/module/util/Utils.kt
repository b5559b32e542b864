/*
 * Supplies Google-specific helpers to the shared base utility. These are an account chooser
 * limited to Google accounts, a Play services check, and Crashlytics reporting for exceptions and
 * plain messages. When Play services are unavailable, the check either shows the user a dialog to
 * resolve the problem or closes the activity.
 */
package com.solvidor.module.util

import android.app.Activity
import android.widget.Toast
import com.lorlerex.utils.BaseUtil
import com.lorlerex.utils.CODE_READ_GOOGLE_ACC
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics

private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

object Utils : BaseUtil() {

    override fun openMailPicker(activity : Activity) {
        // "com.google" is the Google account type
        val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"),
            false, null, null, null, null)
        // The picked account comes back in the activity's result callback under
        // CODE_READ_GOOGLE_ACC.
        activity.startActivityForResult(intent, CODE_READ_GOOGLE_ACC)
    }

    override fun isGoogleServicesAvailable(activity : Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST)!!.show()
            } else {
                Toast.makeText(activity, "Nije moguće pokrenuti Google Play servise!", Toast.LENGTH_LONG).show()
                activity.finish()
            }
            // Returns false even when the resolution dialog is shown, so the caller stops here in
            // both branches.
            return false
        }
        return true
    }

    override fun logException(exception : Exception?) {
        if(exception != null) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    override fun logException(message : String?) {
        // Null input is ignored. A message is added to Crashlytics as a log line rather than as a
        // recorded exception.
        if(message != null) {
            FirebaseCrashlytics.getInstance().log(message)
        }
    }

}
