/*
 * Opens WeChat customer-service chat from the app. openWxKfu builds an SDK request with the shared
 * app id, sends it, and logs a gateway response fetched by getReq. openWeChatCustomerService first
 * checks that the WeChat package is installed and then delegates to the WeChat helper.
 */
package com.fenvatro.jzsx.jsbg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.base.adsdk.api.AppGateWayNetWorkManager;
import com.base.adsdk.api.bean.UserReqBean;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.ProductConst;
import com.fenvatro.jzsx.wxapi.ApiService;
import com.fenvatro.jzsx.wxutils.WeChat;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class WxInterface {

    /**
     * 打开微信客服（使用 IWXAPI 发送请求并上报）
     */
    public static void openWxKfu(Activity activity) {
        // Every exception is swallowed without feedback, including one thrown from getReq's
        // network call.
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(activity, UserReqBean.getInstance().wchatAppId);
            WXOpenCustomerServiceChat.Req req = new  WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID";
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KFID";
            api.sendReq(req);
            // getReq blocks this thread until the request finishes, so calling openWxKfu on the
            // main thread stalls the UI for that time.
            Log.d("wx",getReq(ProductConst.dxrequestUrl+"/app/common/type/"+
                    "342"));
        } catch (Exception e) {
            // 忽略打开客服失败
        }
    }


    public static void openWeChatCustomerService(MainActivity activity, String corpId, String url) {
        // 使用 WeChat 工具类来打开客服，需检查微信是否安装
        if (!isWeChatInstalled(activity)) {
            Toast.makeText(activity, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        WeChat.getInstance().openCustomerService(activity, corpId, url);
    }

    /**
     * 检查微信客户端是否安装
     * @param activity 上下文
     * @return true 表示已安装，false 表示未安装
     */
    private static boolean isWeChatInstalled(MainActivity activity) {
        try {
            // The lookup succeeds only when the WeChat package is installed; NameNotFoundException
            // marks it as missing.
            activity.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String  getReq(String url) {
        // subscribeOn(io) moves the request onto an IO thread, but blockingFirst still makes the
        // caller wait. The method returns the body text, or null on any error.
        Observable<ResponseBody> wxFundQy = AppGateWayNetWorkManager.getWayNetWorkManage().initRetrofit().create(ApiService.class).wxFundQy(url).subscribeOn(Schedulers.io());
        try {
            // 阻塞获取第一个结果
            ResponseBody result = wxFundQy.blockingFirst();
            return result.string();
        } catch (Exception e) {
            Log.e("RxBlocking","Error" , e);
        }
        return null;
    }


}
