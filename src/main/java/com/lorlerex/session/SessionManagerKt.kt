/*
 * Declares the preference key whose value logoutUser keeps across logout.
 */
@file:JvmName("SessionManagerKt")

package com.lorlerex.session

val G_ACC = "gmail"
