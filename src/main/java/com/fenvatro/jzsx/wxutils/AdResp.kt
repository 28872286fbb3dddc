/*
 * Gson-mapped ad result; only ecpm has a Kotlin default, so every other field must be passed when
 * built in code.
 */
package com.fenvatro.jzsx.wxutils

import com.google.gson.annotations.SerializedName

data class AdResp(
    @SerializedName("result") var result: String,
    @SerializedName("isRewardValid") var isRewardValid: Boolean,
    @SerializedName("ecpm") var ecpm: String = "",
    @SerializedName("adType") var adType: Int,
    @SerializedName("state") var state: Int
)
