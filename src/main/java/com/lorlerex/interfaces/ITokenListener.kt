/*
 * Receives the result of an asynchronous token request: a token or an error.
 */
package com.lorlerex.interfaces

interface ITokenListener {
    fun onTokenReady(token: String)
    fun onTokenError()
}
