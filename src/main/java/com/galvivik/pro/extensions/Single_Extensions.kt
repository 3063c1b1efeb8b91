/*
 * Runs a Retrofit call on the IO scheduler and delivers results on the Android main thread. Any
 * upstream error becomes a Response built by the given ResponseErrorHandler, so it reaches
 * subscribers as a value rather than as onError.
 */
package com.galvivik.pro.extensions

import com.galvivik.pro.util.ResponseErrorHandler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

fun<T> Single<Response<T>>.toResponse(errorHandler: ResponseErrorHandler) : Single<Response<T>> {
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn(object : Function<Throwable, Response<T>> {
            override fun apply(t: Throwable): Response<T> {
                return errorHandler.toResponseError(t)
            }
        })
}
