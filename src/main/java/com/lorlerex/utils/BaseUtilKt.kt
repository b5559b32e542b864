/*
 * Declares an integer code that Java callers reach through class BaseUtilKt.
 */
@file:JvmName("BaseUtilKt")

package com.lorlerex.utils

const val CODE_READ_GOOGLE_ACC = 18
