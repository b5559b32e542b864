/*
 * Holds a settable shared instance and no-op event hooks that subclasses override.
 */
package com.lorlerex.interfaces

import android.content.Context

abstract class BaseEvents {
    companion object {
        var mInstance: BaseEvents? = null
    }

    open fun init(context: Context) {}

    open fun logCustomLog(id: String, name: String, type: String) {}

    open fun setUserId(id: String?) {}
}
