/*
 * Gson-mapped body carrying only a state string, apart from the fuller WxResp.
 */
package com.fenvatro.jzsx.wxutils

import com.google.gson.annotations.SerializedName

data class WxRespError(
    @SerializedName("state") var state: String
)
