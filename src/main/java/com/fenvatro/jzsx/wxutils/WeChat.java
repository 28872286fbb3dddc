/*
 * Owns the app's single IWXAPI and the requests the app starts in WeChat. Each public action first
 * calls initialize, which replaces the api with a new one registered under ProductConst.wxAppid.
 * It then sends one request: a login authorization, a merchant-transfer business view, or a
 * customer-service business view that falls back to launching the WeChat app. Replies come back
 * through WXEntryActivity, which uses getApi to decode them and stores the login code with
 * setCode. wxConfirm also leaves the amount in WXEntryActivity.tixamt.
 */
package com.fenvatro.jzsx.wxutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.fenvatro.jzsx.ProductConst;
import com.fenvatro.jzsx.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChat {

    /**
     * The enum holds the instance: the JVM builds INSTANCE, and with it the WeChat object, once
     * when getInstance first touches the enum. That gives one WeChat per process without locking.
     */
    private enum singleton {
        INSTANCE;

        private WeChat weChat = null;

        singleton() {
            weChat = new WeChat();
        }

        private WeChat getSingleton() {
            return weChat;
        }
    }

    /**
     * Stays null until initialize runs, and WXEntryActivity calls handleIntent on it, so one of
     * the actions below must have run in this process first.
     */
    private IWXAPI api;
    private String code = "";

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static WeChat getInstance() {
        return singleton.INSTANCE.getSingleton();
    }

    public IWXAPI getApi() {
        return api;
    }

    /**
     * Called at the start of every action, so each call builds and registers a fresh api and drops
     * the previous one.
     */
    public void initialize(Context c) {
        String appId = ProductConst.wxAppid;
        api = WXAPIFactory.createWXAPI(c, appId,  true);
        //  应用注册到微信调用方式
        api.registerApp(appId);
    }

    public void wxLogin(Context c) {
        initialize(c);

        //  发送授权登录
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for user-profile scope, and state is carried back in the auth
        // reply.
        req.scope = "snsapi_userinfo";
        req.state = "goldenballhall";

        // sendReq returns false when the request could not be handed to WeChat, and the supported
        // API level is then logged.
        boolean result = api.sendReq(req);

        Log.d("WeChat", "sendReq result: " + result);
        
        // 如果发送失败，输出微信支持的API版本
        if (!result) {
            Log.d("WeChat", "WXAppSupportAPI: " + api.getWXAppSupportAPI());
        }
    }

    public void wxConfirm(String mchId, String appId, String packageExt, String amount, Context c) {

        Log.d("wx确认开始 ", "wxConfirm: " + mchId + " " + appId + " " + packageExt);
        //  应用注册到微信调用方式
        initialize(c);

        api.getWXAppSupportAPI();

        WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
        req.businessType = "requestMerchantTransfer";
        // The amount rides in extInfo and is also kept in WXEntryActivity.tixamt for the reply
        // side.
        req.extInfo = amount;

        WXEntryActivity.tixamt = amount;
        try{
            // Values are joined without encoding: mchId 100, appId a1 and package p give
            // mchId=100&appId=a1&package=p.
            req.query ="mchId=" + mchId +"&appId="  + appId + "&package=" + packageExt;
            Log.d("wx支付",String.valueOf(api.sendReq(req)));
        } catch (Exception e){

        }
    }

    /**
     * 打开微信客服（SDK方式，失败时直接打开微信）
     * @param context 上下文
     * @param corpId 企业ID
     * @param sessionFrom 客服链接
     */
    public void openCustomerService(Context context, String corpId, String sessionFrom) {
        // The SDK route is tried first, and either a false result or a thrown exception falls
        // through to launching the WeChat app directly.
        try{
            //尝试SDK方式
            boolean success = openWeChatBySDK(context, corpId,sessionFrom);
            if (success) {
                return;
            }
            openWeChatDirectly(context);
        } catch (Exception e) {
            Log.e("WeChat", "打开微信客服异常", e);
            openWeChatDirectly(context);
        }
    }

    /**
     * 方式0：打开微信，由用户自行搜索公众号或联系客服
     */
    private boolean openWeChatOfficialCustomerService(Context context) {
        try {
            // 打开微信，用户可以在微信中搜索公众号或联系客服
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Toast.makeText(context, "已打开微信，请搜索公众号或联系客服", Toast.LENGTH_LONG).show();
                return true;
            }
        } catch (Exception e) {
            Log.e("WeChat", "打开微信官方客服失败", e);
        }
        return false;
    }

    /**
     * 方式1：使用URL Scheme打开微信客服
     */
    private boolean openWeChatByUrlScheme(Context context, String corpId, String sessionFrom) {
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("weixin://dl/business/?t=contact_service");
            
            if (corpId != null && !corpId.isEmpty()) {
                urlBuilder.append("&corpId=").append(corpId);
            }
            
            if (sessionFrom != null && !sessionFrom.isEmpty()) {
                urlBuilder.append("&url=").append(Uri.encode(sessionFrom));
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlBuilder.toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            Log.d("WeChat", "使用URL Scheme打开微信客服: " + urlBuilder.toString());
            return true;
        } catch (Exception e) {
            Log.e("WeChat", "URL Scheme方式失败", e);
            return false;
        }
    }

    /**
     * 方式2：使用SDK方式打开微信客服
     */
    private boolean openWeChatBySDK(Context context, String corpId, String sessionFrom) {
        // initialize runs here too, so this path works even when no other action ran first.
        try {
            // 初始化微信API
            initialize(context);
            
            // 创建请求
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            
            // 设置业务类型：客服
            req.businessType = "contact_service";
            
            // 构建query参数
            StringBuilder queryBuilder = new StringBuilder();
            
            // 企业ID
            if (corpId != null && !corpId.isEmpty()) {
                queryBuilder.append("corpId=").append(corpId);
            }
            
            // 客服链接
            if (sessionFrom != null && !sessionFrom.isEmpty()) {
                // The & is added only when corpId was written. So corpId c1 with link a/b c gives
                // corpId=c1&url=a%2Fb%20c, and two empty values give an empty query.
                if (queryBuilder.length() > 0) {
                    queryBuilder.append("&");
                }
                queryBuilder.append("url=").append(Uri.encode(sessionFrom));
            }
            
            req.query = queryBuilder.toString();
            req.extInfo = "customer_service";
            
            Log.d("WeChat", "SDK方式 - businessType: " + req.businessType + ", query: " + req.query);
            
            // 发送请求并返回结果
            boolean result = api.sendReq(req);
            Log.d("WeChat", "SDK方式发送结果: " + result);
            // In openCustomerService, this boolean decides whether the fallback runs.
            return result;
            
        } catch (Exception e) {
            Log.e("WeChat", "SDK方式失败", e);
            return false;
        }
    }

    /**
     * 方式3：直接打开微信（降级方案）
     */
    private void openWeChatDirectly(Context context) {
        try {
            // getLaunchIntentForPackage returns null when no launchable WeChat package is
            // installed, which selects the not-installed toast. FLAG_ACTIVITY_NEW_TASK lets a
            // non-Activity context start it.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Toast.makeText(context, "已打开微信，请手动联系客服", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "微信未安装，请先安装微信", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("WeChat", "直接打开微信失败", e);
            Toast.makeText(context, "无法打开微信，请检查微信是否已安装", Toast.LENGTH_SHORT).show();
        }
    }
}
