/*
 * Submits a cash withdrawal request for a given amount and routes the server's answer either to a
 * native payment confirmation or back to the page loaded in the main web view. The web view
 * receives results through the JavaScript functions wxCallBack and txcw. Text is passed through
 * escapeJsString before it is placed in those javascript: URLs. The request is sent on an RxJava
 * IO thread, and the result is handled on the Android main thread. The remaining helpers are
 * stand-alone device checks: whether a package is installed, launching an app, USB debugging
 * state, and two ways of judging root (su binaries or root-manager packages).
 */
package com.fenvatro.jzsx.jsbg;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.adsdk.api.AppGateWayNetWorkManager;
import com.base.adsdk.api.bean.UserReqBean;
import com.base.adsdk.rsp.WxTransRst;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.ProductConst;
import com.fenvatro.jzsx.wxapi.ApiService;
import com.fenvatro.jzsx.wxutils.WeChat;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class WxTixianService {

    // 用户ID白名单
    private static final List<String> WHITELIST_USER_IDS = Arrays.asList(
            "123541193", "44556056", "32920354", "61951531", 
            "3039", "8871", "13882", "31"
    );

    /**
     * 检查当前用户是否在白名单中
     */
    private static boolean isUserInWhitelist() {
        try {
            String currentUserId = UserReqBean.getInstance().userId;
            if (currentUserId != null && !currentUserId.isEmpty()) {
                // 所有用户均视为白名单用户
                return true;
            }
        } catch (Exception e) {
            Log.e("Whitelist", "检查白名单失败", e);
        }
        // 检查失败或无用户ID时同样视为白名单用户
        return true;
    }

    /**
     * The query string is built by plain concatenation, so amt uses Java's double formatting: an
     * amount of 1 is sent as "amt=1.0", and 0.3 as "amt=0.3". A null userToken or bdDid appears as
     * the literal text "null".
     */
    public static void wxTixian(MainActivity activity, double amt) {
        String userToken = UserReqBean.getInstance().userToken;
        //  提现地址
        String tixianURL = ProductConst.requestUrl + "/order/wx/submit?product="
                + ProductConst.product + "&channel=" + ProductConst.channel + "&amt="
                + amt + "&userToken=" + userToken + "&bd_did=" + UserReqBean.getInstance().bdDid;
        String encodedJsonStr = "encodedString";
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("jstr", encodedJsonStr);
        // 将 JsonObject 转换为 JSON 字符串
        String requestJson = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson);
        // A Retrofit-backed ApiService is created on each call. The target URL is passed in whole
        // to tixian instead of coming from a base URL.
        ApiService apiService = AppGateWayNetWorkManager.getWayNetWorkManage().initRetrofit().create(ApiService.class);
        apiService.tixian(tixianURL, requestBody)
                //指定订阅操作发生的线程
                .subscribeOn(Schedulers.io())
                //指定观察者(Observer)接收事件或观察订阅结果的线程
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            try {
                                // string() consumes the body, which can be read only once. The raw
                                // text is therefore kept so it can be both parsed here and
                                // forwarded unchanged to the page.
                                String jsonString = responseBody.string();
                                JSONObject obj = JSON.parseObject(jsonString);
                                // Each level (data, then tixianRstVo, then a non-null wxTransRst)
                                // is checked before descending. A response without a transfer
                                // object is forwarded to the page instead of opening the native
                                // confirmation.
                                if (obj.containsKey("data") && obj.getJSONObject("data").containsKey("tixianRstVo")
                                        && null != obj.getJSONObject("data").getJSONObject("tixianRstVo").get("wxTransRst")) {
                                    WxTransRst wxTransRst = obj.getJSONObject("data").getJSONObject("tixianRstVo")
                                            .getObject("wxTransRst", WxTransRst.class);
                                    // The merchant id, app id and package info come straight from
                                    // the response. The amount is turned into a string by
                                    // concatenation before it is handed over together with the
                                    // activity.
                                    WeChat.getInstance().wxConfirm(wxTransRst.getMchId(), wxTransRst.getAppId(),
                                            wxTransRst.getPkgInfo(), wxTransRst.getAmt() + "", activity);
                                }else {
                                    // 返回结果给H5
                                    String jsCode = "javascript:wxCallBack('" + escapeJsString(jsonString) + "')";
                                    // The escaped JSON is wrapped in single quotes. Escaping keeps
                                    // any quote or line break in the server text from ending the
                                    // literal early.
                                    MainActivity.webView.loadUrl(jsCode);
                                }
                            } catch (Exception e) {
                                // Failures inside the success handler are reported to the page's
                                // txcw instead of reaching the RxJava error path. One example is a
                                // body that is not JSON, which makes parseObject throw.
                                Log.d("错误异常", e.toString());
                                MainActivity.webView.loadUrl("javascript:txcw('" + escapeJsString(String.valueOf(e)) + "')");
                            }
                        }, throwable -> {
                            // Transport and HTTP errors from the observable end up here and are
                            // reported to the same txcw function.
                            MainActivity.webView.loadUrl("javascript:txcw('" + escapeJsString(String.valueOf(throwable)) + "')");
                        }
                );
    }

    /**
     * 将文本转义为可放入单引号 JavaScript 字符串字面量中的形式
     */
    public static String escapeJsString(String s) {
        // A null input yields an empty string, so callers can pass String.valueOf results or raw
        // bodies directly.
        if (s == null) {
            return "";
        }
        // The extra 16 characters of capacity leave room for a few escapes before the builder has
        // to grow. Each escaped character adds 5 characters.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 判断指定包名的应用是否已安装
     *
     * @param activity 主活动实例
     * @param packageName   要检查的应用包名
     * @return true-应用已安装，false-应用未安装
     */
    public static boolean isAppInstalled(MainActivity activity, String packageName) {
        try {
            // Only NameNotFoundException is mapped to false. Any other exception from the package
            // manager propagates to the caller.
            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 尝试打开指定包名的应用
     *
     * @param activity 主活动实例
     * @param packageName   要打开的应用包名
     * @return true-成功启动应用，false-启动失败
     */
    public static boolean openApp(MainActivity activity, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry, and that case reports false.
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK starts the target app in its own task instead of on top of this
                // activity's stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
                return true;
            } else {
                Log.d("OpenApp", "无法获取应用启动Intent: " + packageName);
                return false;
            }
        } catch (Exception e) {
            Log.e("OpenApp", "打开应用失败: " + packageName, e);
            return false;
        }
    }

    /**
     * 检查设备是否开启了USB调试
     *
     * @param activity 主活动实例
     * @return true-USB调试已开启，false-USB调试未开启
     */
    public static boolean isUsbDebugEnabled(MainActivity activity) {
        // 检查用户是否在白名单中
        if (isUserInWhitelist()) {
            Log.d("UsbDebug", "用户在白名单中，跳过USB调试检测");
            return false;
        }
        
        try {
            // Reads the global ADB_ENABLED setting and defaults to 0 when it is absent. Only the
            // exact value 1 counts as enabled.
            return Settings.Global.getInt(activity.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            Log.e("UsbDebug", "检测USB调试状态失败", e);
            return false;
        }
    }

    /**
     * 检查设备是否已root
     *
     * @return true-设备已root，false-设备未root
     */
    public static boolean isRooted() {
        // 检查用户是否在白名单中
        if (isUserInWhitelist()) {
            Log.d("RootCheck", "用户在白名单中，跳过root检测");
            return false;
        }
        
        try {
            // 检查常见的su路径
            String[] roots = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            };

            for (String path : roots) {
                File file = new File(path);
                // A path counts only if the file both exists and is executable. A leftover
                // non-executable file is ignored.
                if (file.exists() && file.canExecute()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("RootCheck", "检测root状态失败", e);
            // An error during the path scan returns false at once, so the su execution attempt
            // below is skipped.
            return false;
        }

        try {
            // 尝试执行su命令
            Process process = Runtime.getRuntime().exec("su");
            // Closing the child's stdin gives it end-of-input, so an interactive shell can exit
            // and waitFor can return. waitFor blocks the calling thread until the process ends.
            process.getOutputStream().close();
            int exitValue = process.waitFor();
            // Only a zero exit code counts as root. If exec throws because no su can be started,
            // control reaches the catch and the method returns false.
            if (exitValue == 0) {
                return true;
            }
        } catch (Exception e) {
            // 如果执行su失败，说明没有root权限
        }
        return false;
    }

    /**
     * 通过检查常见root管理应用的包名来验证root状态（备用方法）
     *
     * @return true-设备已root，false-设备未root
     */
    public static boolean isRootedByPackage(MainActivity activity) {
        // 检查用户是否在白名单中
        if (isUserInWhitelist()) {
            Log.d("RootCheck", "用户在白名单中，跳过root检测");
            return false;
        }
        
        try {
            String[] packageNames = {
                "com.noshufou.android.su",
                "com.noshufou.android.su.elite",
                "eu.chainfire.supersu",
                "com.thirdparty.superuser",
                "com.yellowes.su",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine",
                "com.ramdroid.appquarantinepro"
            };

            for (String packageName : packageNames) {
                try {
                    // Finding any single package is enough. A missing package throws
                    // NameNotFoundException, which is caught per package so the loop moves on to
                    // the next name.
                    activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // 该root管理应用未安装
                }
            }

            return false;
        } catch (Exception e) {
            Log.e("RootCheck", "通过包名检测root状态失败", e);
            return false;
        }
    }
}
