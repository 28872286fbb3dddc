/*
 * Declares Retrofit calls that hand back the raw ResponseBody as RxJava Observables, leaving
 * parsing to callers; only the login call has a fixed path, the others take a full URL.
 */
package com.fenvatro.jzsx.wxapi

import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {
    /**
     * The leading slash resolves this path from the host root, dropping any path set on the base
     * URL.
     */
    @POST("/th-api/p/user/wx/login")
    fun wxLogin(@Body requestBody: RequestBody): Observable<ResponseBody>

    @GET
    fun wxFundQy(@Url url: String): Observable<ResponseBody>

    @POST
    fun realName(@Url url: String, @Body requestBody: RequestBody): Observable<ResponseBody>

    @POST
    fun postReq(@Url url: String, @Body requestBody: RequestBody): Observable<ResponseBody>

    @POST
    fun tixian(@Url url: String, @Body requestBody: RequestBody): Observable<ResponseBody>

    @GET
    fun isshimin(@Url url: String): Observable<ResponseBody>
}
