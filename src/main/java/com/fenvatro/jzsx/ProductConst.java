/*
 * Holds app-wide configuration as mutable static fields: identifiers, version, channel and service
 * endpoints. wxAppid is copied once from the UserReqBean singleton when the class is first
 * initialized.
 */
package com.fenvatro.jzsx;

import com.base.adsdk.api.bean.UserReqBean;

public class ProductConst {

    public static String wxAppid = UserReqBean.getInstance().wchatAppId;
    public static String appversion = "1.0.2";
    public static String product = "jzsx";
    public static String hostUrl = "https://smnh.service.example/";
    public static String hostUrlMd = "th-api/";
    /**
     * This value is joined together at class initialization, so later changes to hostUrl or
     * hostUrlMd do not update it.
     */
    public static String requestUrl = hostUrl + hostUrlMd;
    public static String dxrequestUrl = "https://wx.service.example/sqx_fast/";
    public static String channel = "mi-jzsx-01";
    public static String privacyPolicyUrl = "http://www.pages.example/dx/privacy.html";
    public static String userAgreementUrl = "http://www.pages.example/dx/agreement.html";


    public static Boolean isDebug = false;
    public static Boolean isPersion = true;

}
