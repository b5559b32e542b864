package com.lorlerex.domain

import com.google.gson.annotations.SerializedName

/**
 * The account as the server sends it (login, registration, profile, confirm and reset answers) and
 * as SessionManager stores it. The token is the user's only identity.
 */
class User {
    @field:SerializedName("token")
    var token: String? = null

    @field:SerializedName("email")
    var email: String? = null

    @field:SerializedName("name")
    var firstName: String? = null

    @field:SerializedName("last_name")
    var lastName: String? = null

    @field:SerializedName("phone")
    var phone: String? = null

    @field:SerializedName("password")
    var password: String? = null

    @field:SerializedName("password_repeat")
    var repeatPassword: String? = null

    @field:SerializedName("new_password")
    var newPassword: String? = null

    @field:SerializedName("profile_image_filename")
    var profileImageFilename: String? = null

    @field:SerializedName("date_of_birth")
    var dateOfBirth: String? = null

    @field:SerializedName("have_pass")
    var havePass: Boolean? = null

    @field:SerializedName("tos")
    var tos: Boolean? = null

    /**
     * First and last name as they stand now, so a name edited in place shows at once.
     */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
}
