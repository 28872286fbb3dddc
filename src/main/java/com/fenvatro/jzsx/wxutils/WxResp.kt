/*
 * Carries fourteen strings that Gson maps: a state, a user id and token, device and app details,
 * and a user image and name.
 */
package com.fenvatro.jzsx.wxutils

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null var Strings without defaults, and the last two JSON keys are capitalised
 * while their properties are not.
 */
data class WxResp(
    @SerializedName("state") var state: String,
    @SerializedName("userid") var userid: String,
    @SerializedName("token") var token: String,
    @SerializedName("oaid")  var oaid: String,
    @SerializedName("channel") var channel: String,
    @SerializedName("deviceIMEI") var deviceIMEI: String,
    @SerializedName("sdkVersion") var sdkVersion: String,
    @SerializedName("product") var product: String,
    @SerializedName("os") var os: String,
    @SerializedName("brand") var brand: String,
    @SerializedName("appVersion") var appVersion: String,
    @SerializedName("bdDid") var bdDid: String,
    @SerializedName("UserImage") var userImage: String,
    @SerializedName("UserName") var userName: String
)
