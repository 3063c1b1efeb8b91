/*
 * Holds a token string and a status flag from the payment calls' replies.
 */
package com.galvivik.pro.model

data class TokenResponse(val token: String,
                         val status: Boolean)
