/*
 * Passes each broadcast Intent to the callback given at construction and ignores the context, so
 * it must be registered in code.
 */
package com.lorlerex.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationBroadcastReceiver(private val notificationInterface: INotificationInterface) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        notificationInterface.onMessageReceived(intent)
    }
}
