package com.solvidor.module

import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The push service of the Google build: a message's data reaches onCustomMessageReceived as a
 * Bundle of strings, a new registration token reaches sendRegistrationToServerPrepare.
 */
open class MyMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = Bundle()
        for ((key, value) in remoteMessage.data) {
            data.putString(key, value)
        }
        onCustomMessageReceived(data)
    }

    override fun onNewToken(token: String) {
        sendRegistrationToServerPrepare(token, this)
    }

    open fun onCustomMessageReceived(data: Bundle?) {}

    /**
     * Subclasses send the token to their server here.
     */
    protected open fun sendRegistrationToServerPrepare(token: String?, context: Context?) {}
}
