/*
 * Gets the Firebase Cloud Messaging registration token and reports it to an ITokenListener. It
 * also holds endpoint names and a settable context as shared state.
 */
package com.solvidor.module.token

import android.content.Context
import android.util.Log

import com.lorlerex.interfaces.ITokenListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

object TokenHelper {
    val endpoint : String = "create_firebase_token"
    val deleteEndpoint : String = "delete_firebase_token"

    var context: Context? = null

    fun requestToken(listener: ITokenListener) {
        // The callback runs when the asynchronous task finishes, and each request calls exactly
        // one of onTokenError or onTokenReady.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TokenHelper", "Fetching FCM registration token failed", task.exception)
                listener.onTokenError()
                // Returning here keeps a failed task from reaching task.result.
                return@OnCompleteListener
            }
            val token = task.result
            listener.onTokenReady(token)
        })
    }
}
