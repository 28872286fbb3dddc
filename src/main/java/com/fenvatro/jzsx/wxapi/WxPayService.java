/*
 * Turns the server's payment order into a WeChat PayReq and sends it with an IWXAPI created and
 * registered for that order's own appId. The outcome arrives later in WXEntryActivity.onResp as a
 * COMMAND_PAY_BY_WX reply.
 */
package com.fenvatro.jzsx.wxapi;

import android.content.Context;

import com.base.adsdk.rsp.WxPayReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayService {

    public static void sendWxPay(WxPayReq wxPayReq, Context context) {
        PayReq req = new PayReq();
        req.appId = wxPayReq.getAppId();
        req.partnerId = wxPayReq.getPartnerId();
        req.prepayId = wxPayReq.getPrepayId();
        req.packageValue = wxPayReq.getPackageValue();
        req.nonceStr = wxPayReq.getNonceStr();
        req.timeStamp = wxPayReq.getTimeStamp();
        req.sign = wxPayReq.getPaySign();

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, wxPayReq.getAppId(), true);
        iwxapi.registerApp(wxPayReq.getAppId());
        iwxapi.sendReq(req);
    }
}
