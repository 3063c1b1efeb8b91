/*
 * Koin module that wires the app's networking as singletons. One OkHttpClient, built with the
 * logging interceptor, JSON headers and a disk cache, is shared by two Retrofit instances. The
 * Gson-based one is registered in the graph and serves DownloadHelperApi. A separate scalars-based
 * one is built inline for SfApi. The Gson singleton also feeds the response error handler.
 */
package com.galvivik.pro.di

import android.content.Context
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.galvivik.pro.net.DownloadHelperApi
import com.galvivik.pro.net.SfApi
import com.galvivik.pro.util.ResponseErrorHandler
import com.galvivik.pro.util.ResponseErrorHandlerImpl
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

val networkModule = module {

    single { gson() }

    single { glide(androidContext()) }

    single { interceptor() }

    // The first get() resolves the interceptor singleton; the cache is not registered, so it is
    // created once, when the client is first resolved.
    single { httpClient(get(), cache(androidContext())) }

    // This is the only Retrofit registered, so any get() of Retrofit in this module, such as the
    // one for DownloadHelperApi, receives this Gson instance.
    single { retrofitWithGson(get()) }

    // SfApi gets its own scalars-based Retrofit on top of the shared client
    single<SfApi> { sfApi(retrofit(get())) }

    single<DownloadHelperApi> { downloadHelperApi(get()) }

    single<ResponseErrorHandler> { getResponseErrorHandler(get(), androidApplication()) }

}

internal fun gson() = GsonBuilder().create()!!

internal fun glide(context: Context) = Glide.with(context)

/**
 * BODY level logs headers and full bodies of every call made through the shared client.
 */
internal fun interceptor() = HttpLoggingInterceptor().apply {
    level = HttpLoggingInterceptor.Level.BODY
}

internal fun cache(context: Context): Cache {
    val httpCacheDirectory = File(context.cacheDir, "responses")
    // 10 × 1024 × 1024 = 10,485,760 bytes; beyond this size OkHttp evicts cached responses.
    val cacheSize = 10L * 1024L * 1024L // 10 MiB
    return Cache(httpCacheDirectory, cacheSize)
}

internal fun httpClient(
    interceptor: HttpLoggingInterceptor, cache: Cache
) = OkHttpClient.Builder().apply {
    readTimeout(60, TimeUnit.SECONDS)
    connectTimeout(30, TimeUnit.SECONDS)
    // addHeader appends, so a request that already carries Accept or Content-Type ends up with two
    // values for that header instead of a replaced one.
    addInterceptor { chain ->
        chain.request().newBuilder().run {

            addHeader("Accept", "application/json").addHeader("Content-Type", "application/json")

            chain.proceed(build())
        }
    }
    cache(cache)
}.build()!!

/**
 * The base URL comes from the sf.base.url system property, falling back to the default; the
 * scalars converter maps String and primitive bodies.
 */
internal fun retrofit(client: OkHttpClient) = Retrofit.Builder().baseUrl(System.getProperty("sf.base.url", "https://media-api.example/")).client(client)
    .addConverterFactory(ScalarsConverterFactory.create())
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()!!
/**
 * Same setup as above, but it reads payment.base.url and converts bodies through Gson.
 */
internal fun retrofitWithGson(client: OkHttpClient) = Retrofit.Builder().baseUrl(System.getProperty("payment.base.url", "https://billing.example/api/payment/")).client(client)
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()!!

internal fun sfApi(retrofit: Retrofit) = retrofit.create(SfApi::class.java)!!

internal fun downloadHelperApi(retrofit: Retrofit) = retrofit.create(DownloadHelperApi::class.java)!!

internal fun getResponseErrorHandler(gson: Gson, context: Context) = ResponseErrorHandlerImpl(gson, context)
