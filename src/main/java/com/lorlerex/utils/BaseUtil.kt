/*
 * Base class whose methods do nothing by default. Both service-availability checks return false
 * unless a subclass overrides them.
 */
package com.lorlerex.utils

import android.app.Activity

abstract class BaseUtil {

    open fun logException(message: String? = null) {}

    open fun openMailPicker(activity: Activity) {}

    open fun logException(exception: Exception? = null) {}

    open fun isGoogleServicesAvailable(activity: Activity): Boolean { return false }

    open fun isHuaweiServicesAvailable(activity: Activity): Boolean { return false }

}
