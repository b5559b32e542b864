/*
 * Callback that receives each broadcast Intent, possibly null, from a receiver.
 */
package com.lorlerex.receivers

import android.content.Intent

interface INotificationInterface {
    fun onMessageReceived(intent: Intent?)
}
