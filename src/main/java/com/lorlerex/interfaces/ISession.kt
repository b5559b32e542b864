/*
 * Callback given the user's token after a login session is saved.
 */
package com.lorlerex.interfaces

interface ISession {
    fun onLoginSessionDone(token: String)
}
