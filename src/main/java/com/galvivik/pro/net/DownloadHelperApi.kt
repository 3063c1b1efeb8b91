/*
 * Declares form-encoded POST calls to one bluesnap endpoint, told apart only by the action field,
 * with env defaulting to prod. Each returns an RxJava Single wrapping the Retrofit Response, so
 * callers must check the HTTP status and body themselves.
 */
package com.galvivik.pro.net

import com.galvivik.pro.model.ContractResponse
import com.galvivik.pro.model.TokenResponse

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface DownloadHelperApi {

    @POST("bluesnap")
    @FormUrlEncoded
    fun getContract(@Field("action") action: String = "contract", @Field("env") env: String = "prod"):
            Single<Response<ContractResponse>>

    @POST("bluesnap")
    @FormUrlEncoded
    fun getToken(@Field("action") action: String = "payment-fields-token", @Field("env") env: String = "prod"):
            Single<Response<TokenResponse>>

    /**
     * Token and contract have no defaults and must be passed; the reply reuses TokenResponse.
     */
    @POST("bluesnap")
    @FormUrlEncoded
    fun saveSubscription(@Field("action") action: String = "create-subscription", @Field("env") env: String = "prod",
                         @Field("pf-token") token : String,
                         @Field("contract") contract : String
    ): Single<Response<TokenResponse>>
}
