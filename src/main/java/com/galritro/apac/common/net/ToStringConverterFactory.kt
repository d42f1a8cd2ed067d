package com.galritro.apac.common.net

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Hands a Call<String> its response body as plain text; every other type is left to the next
 * factory (Gson).
 */
class ToStringConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // A null lets Retrofit try the next factory. Gson accepts any type, so this factory has to
        // be added before it.
        return if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
    }
}
