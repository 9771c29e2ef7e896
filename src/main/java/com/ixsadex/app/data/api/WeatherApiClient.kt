/*
 * Declares the weather service's login, menu and report calls for Retrofit and builds one shared
 * instance. Its cookie store carries the login session into later calls, and bodies come back raw
 * for the caller to parse.
 */
package com.ixsadex.app.data.api

import java.net.CookieManager

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WeatherApi {
    @FormUrlEncoded
    @POST("login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): ResponseBody

    @GET("menu")
    suspend fun getMenu(@Query("opt1") opt1: String): ResponseBody

    @GET("report")
    suspend fun getReport(@Query("opt1") opt1: String, @Query("opt2") opt2: String): ResponseBody
}

object WeatherApiClient {
    val api: WeatherApi = Retrofit.Builder()
        .baseUrl(System.getProperty("weather.url", "http://127.0.0.1:8080/"))
        .client(OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager())).build()) // keeps the session
        .build()
        .create(WeatherApi::class.java)
}
