/*
 * Builds Retrofit service proxies from one Retrofit.Builder kept in the companion object. Each
 * createService call first assembles a fresh OkHttpClient with an optional auth interceptor,
 * optional logging and an optional read timeout. It then resets the shared builder's converters
 * and base URL, attaches that client and creates the service. The converters, base URL and client
 * on the builder are overwritten by every call.
 */
package com.galritro.apac.common.net

import android.annotation.SuppressLint

import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("unused")
class TNNetworkServiceGenerator {
    companion object {

        /**
         * The Gson factory added here is cleared at the start of the first createService call.
         */
        private val builder = Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
        /**
         * All clients get this same interceptor instance, and BASIC logs only the request and
         * response lines.
         */
        private val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)

        //Create a trust manager that does not validate certificate chains
        private val trustAllCerts: Array<TrustManager> = arrayOf<TrustManager>(object : X509TrustManager {
            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
            }

            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
        })

        //Warning: the bypassSSL option trusts every certificate and does not verify the hostname!
        @JvmOverloads
        fun <S> createService(serviceClass: Class<S>, baseUrl: String, authHeader: String? = null, token: String? = null, deviceId: String? = null, disableLogging: Boolean = false, bypassSSL: Boolean = false, timeoutInSec : Long = -1): S {

            // A new client builder is made per call, so interceptors and timeouts never carry over
            // between services.
            var httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
            // Added only when token is non-null, and authHeader and deviceId are captured as
            // passed.
            token?.let { httpClient.addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val original: Request = chain.request()

                    // For token "abc", a null or empty authHeader gives "Bearer abc", while
                    // authHeader "Token" gives Token "abc". A null deviceId sends an empty header.
                    val request: Request = original.newBuilder()
                            .header("Authorization", if (authHeader.isNullOrEmpty()) "Bearer $token" else "$authHeader \"$token\"")
                            .header("deviceId", deviceId ?: "")
                            .build()

                    return chain.proceed(request)
                } })
            }

            if (!disableLogging) {
                httpClient.addInterceptor(logging)
            }
            // Clearing first keeps factories from piling up across calls. Retrofit asks factories
            // in order, so ToStringConverterFactory gets first pick of each type and Gson takes
            // what it declines.
            builder.converterFactories().clear()
            builder.addConverterFactory(ToStringConverterFactory())
            builder.addConverterFactory(GsonConverterFactory.create())
            builder.baseUrl(baseUrl)

            // The default -1 keeps OkHttp's own read timeout, and connect and write timeouts are
            // left unchanged.
            if (timeoutInSec > -1)
                httpClient.readTimeout(timeoutInSec, TimeUnit.SECONDS)

            var okHttpClient : OkHttpClient

            if (bypassSSL) {
                //create an ssl socket factory with our all-trusting manager
                val sslContext: SSLContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, java.security.SecureRandom())
                val sslSocketFactory : SSLSocketFactory = sslContext.socketFactory

                okHttpClient = httpClient
                        .sslSocketFactory(sslSocketFactory)
                        .hostnameVerifier(HostnameVerifier { _, _ -> true })
                        .build()
            } else {
                okHttpClient = httpClient.build()
            }

            // The client must be set before build(), because build() takes the builder's current
            // settings.
            builder.client(okHttpClient)
            return builder.build().create(serviceClass)
        }
    }
}
