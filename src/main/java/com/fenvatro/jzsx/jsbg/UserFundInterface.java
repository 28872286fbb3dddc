package com.fenvatro.jzsx.jsbg;

import android.webkit.JavascriptInterface;

public class UserFundInterface {
    /**
     * 获取资金信息接口
     * 此方法供前端通过 JavaScript 接口调用，当前返回空字符串
     *
     * @return String 资金信息字符串
     */
    @JavascriptInterface
    public String getFundInfos() {
        return "";
    }
}
