/*
 * Declares how a caught Throwable is turned into a failed Retrofit Response of any body type.
 */
package com.galvivik.pro.util

import retrofit2.Response

interface ResponseErrorHandler {
    fun <T> toResponseError(throwable: Throwable): Response<T>
}
