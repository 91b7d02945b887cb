/*
 * Holds the app's single OkHttp client and the Retrofit Service built on it. The interceptor adds
 * the Authorization and App-Agent headers to every request and reads the token at send time.
 * Retrofit fixes its base URL when it is built, so resetUrl builds a new service, while the client
 * and its interceptor stay shared. Callbacks are posted to the main looper.
 */
package com.solvotra.qudou.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.solvotra.qudou.Constant
import com.solvotra.qudou.manager.UserInfoManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url
import java.net.URLEncoder
import java.util.concurrent.Executor

/**
 * The one Retrofit client of the app, on Constant.BASE_HOST. Every request carries the token and
 * the App-Agent header; answers come back on the main thread.
 */
object Retrofits {

    interface Service {
        @FormUrlEncoded
        @POST
        fun post(@Url url: String, @FieldMap fields: Map<String, String>): Call<ResponseBody>
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val appAgent = "platform=android,package_name=com.solvotra.zhishi,app_store_name=qudou-qq,models=${URLEncoder.encode(Build.MODEL, "UTF-8")},software_version=${Build.VERSION.SDK_INT},version=4.3.0,timestamp=${System.currentTimeMillis()}"
            // With no token, Authorization is sent as an empty value rather than left out.
            chain.proceed(chain.request().newBuilder()
                .header("Authorization", UserInfoManager.token?.token ?: "")
                .header("App-Agent", appAgent)
                .build())
        })
        .build()

    /**
     * Built on first use of Retrofits, with the BASE_HOST of that moment.
     */
    var service: Service = create()
        private set

    /**
     * Rebuilds the client on the current Constant.BASE_HOST.
     */
    fun resetUrl() {
        service = create()
    }

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in "/".
     */
    private fun create(): Service = Retrofit.Builder()
        .baseUrl(Constant.BASE_HOST)
        .client(client)
        .callbackExecutor(Executor { Handler(Looper.getMainLooper()).post(it) })
        .build()
        .create(Service::class.java)
}
