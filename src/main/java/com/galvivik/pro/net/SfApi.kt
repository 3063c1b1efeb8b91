/*
 * Declares two calls that return the raw reply body as a string, each wrapped in a Single of
 * Response.
 */
package com.galvivik.pro.net

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface SfApi {
    @POST
    fun getGeo(@Url url : String): Single<Response<String>>

    @POST("savefrom.php")
    @FormUrlEncoded
    fun getHtml(@Field("sf_url") sfUrl : String, @Field("sf_submit") sfSubmit: String, @Field("lang") lang : String,
                @Field("app") appName : String, @Field("new") serviceParameter : Int): Single<Response<String>>

}
