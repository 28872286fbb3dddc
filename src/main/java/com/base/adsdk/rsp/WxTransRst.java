/*
 * Four string properties of a merchant-transfer answer, each with a plain getter and setter and no
 * checks, so any of them is null until set.
 */
package com.base.adsdk.rsp;

/**
 * The server's merchant-transfer answer to a withdrawal, which WeChat confirms.
 */
public class WxTransRst {
    private String mchId;
    private String appId;
    private String pkgInfo;
    /**
     * A string rather than a number, so the amount keeps the server's exact text and nothing is
     * rounded here.
     */
    private String amt;

    public String getMchId() {
        return mchId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPkgInfo() {
        return pkgInfo;
    }

    public void setPkgInfo(String pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }
}
