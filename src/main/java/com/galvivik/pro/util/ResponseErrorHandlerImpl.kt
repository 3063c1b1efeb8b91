/*
 * Converts exceptions into failed Retrofit responses whose body is a Gson-serialized ErrorModel
 * sent as JSON. Connection and unknown-host failures carry the localized no-internet string, and
 * any other exception carries its own message.
 */
package com.galvivik.pro.util

import android.content.Context
import com.google.gson.Gson
import com.galvivik.pro.R
import com.galvivik.pro.model.ErrorModel
import java.net.ConnectException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class ResponseErrorHandlerImpl(
    private val gson: Gson,
    private val context: Context
) : ResponseErrorHandler {

    /**
     * Built once per instance and used by both branches as the error body's content type.
     */
    private val jsonMediaType = "application/json".toMediaTypeOrNull()

    // Client-side failures are reported as a synthetic HTTP 600 error response.
    override fun <T> toResponseError(throwable: Throwable): Response<T> {
        return if (throwable is ConnectException || throwable is UnknownHostException) {
            Response.error(600, gson.toJson(ErrorModel(
                context.getString(R.string.no_internet)
            )).toResponseBody(jsonMediaType))
        } else {
            // Falls back to toString() when localizedMessage is null, so ErrorModel always gets a
            // non-null text.
            Response.error(600, gson.toJson(ErrorModel(
                throwable.localizedMessage ?: throwable.toString()
            )).toResponseBody(jsonMediaType))
        }
    }
}
