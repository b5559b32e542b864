package com.lorlerex.domain

import com.google.gson.annotations.SerializedName

/**
 * The notification settings a push carries (the "settings" JSON): ids to search by and the
 * notification period in days (0, 1, 7 or 30).
 */
class NotificationSettings {
    @field:SerializedName("categories")
    var categories: List<Int>? = null

    @field:SerializedName("cities")
    var cities: List<Int>? = null

    @field:SerializedName("companies")
    var companies: List<Int>? = null

    @field:SerializedName("notifications")
    var notifications: Int? = null
}
