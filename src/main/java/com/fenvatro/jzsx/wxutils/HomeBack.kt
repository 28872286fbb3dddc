/*
 * Gson maps one string to the JSON key HomeBack, capitalised unlike the property.
 */
package com.fenvatro.jzsx.wxutils

import com.google.gson.annotations.SerializedName

data class HomeBack(
    @SerializedName("HomeBack") var homeBack: String
)
