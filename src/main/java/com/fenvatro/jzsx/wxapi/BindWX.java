/*
 * Exchanges a WeChat login authorization code for a signed-in user through the app gateway. bind
 * collects the code, product, channel and device fields into a JSON object, encrypts its text with
 * RsaClientUtil.encodeReq, and posts it wrapped as {"jstr": ...} through ApiService.wxLogin on an
 * I/O thread. The reply is handled on the main thread. A usable user is copied into the shared
 * UserReqBean, then the page in MainActivity.webView gets wxCallBack('success', ...) and the
 * activity gets RESULT_OK. Anything else reports wxCallBack('error', ...) with RESULT_CANCELED,
 * and both the response handler and the error handler finish the passed activity.
 */
package com.fenvatro.jzsx.wxapi;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.base.adsdk.api.AppGateWayNetWorkManager;
import com.base.adsdk.api.DeviceIdHelper;
import com.base.adsdk.api.bean.UserReqBean;
import com.base.adsdk.api.rsa.RsaClientUtil;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.ProductConst;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

public class BindWX {

    public static void bind(String authCode, Activity activity) {
        // Gson's addProperty stores a JSON null for a null string, so a yaoqingCode that
        // WXEntryActivity never set is sent as null rather than left out.
        JsonObject data = new JsonObject();
        data.addProperty("authCode", authCode);
        data.addProperty("product", ProductConst.product);
        data.addProperty("channel", ProductConst.channel);
        data.addProperty("os", "android");
        data.addProperty("source", "");
        data.addProperty("phone", WXEntryActivity.phone);
        data.addProperty("oaid", UserReqBean.getInstance().oaid);
        data.addProperty("imei", DeviceIdHelper.getDeviceIMEI());
        data.addProperty("distinctId", "");
        data.addProperty("yaoqingCode", WXEntryActivity.yaoqingCode);
        
        // 打印请求参数（授权码不输出到日志）
        android.util.Log.d("wxLogin", "========== 微信登录请求参数 ==========");
        android.util.Log.d("wxLogin", "参数详情:");
        android.util.Log.d("wxLogin", "  - authCode: ***");
        android.util.Log.d("wxLogin", "  - product: " + ProductConst.product);
        android.util.Log.d("wxLogin", "  - channel: " + ProductConst.channel);
        android.util.Log.d("wxLogin", "  - os: android");
        android.util.Log.d("wxLogin", "  - source: ");
        android.util.Log.d("wxLogin", "  - phone: " + WXEntryActivity.phone);
        android.util.Log.d("wxLogin", "  - oaid: " + UserReqBean.getInstance().oaid);
        android.util.Log.d("wxLogin", "  - imei: " + DeviceIdHelper.getDeviceIMEI());
        android.util.Log.d("wxLogin", "  - distinctId: ");
        android.util.Log.d("wxLogin", "  - yaoqingCode: " + WXEntryActivity.yaoqingCode);
        
        // The whole payload text is encrypted as one string, so the request carries no plain
        // fields besides the jstr field built below.
        String encodeData = RsaClientUtil.encodeReq(data.toString());
        android.util.Log.d("wxLogin", "加密后参数: " + encodeData);
        
        JsonObject body = new JsonObject();
        body.addProperty("jstr", encodeData);
        String requestBody = body.toString();
        android.util.Log.d("wxLogin", "最终请求体: " + requestBody);
        android.util.Log.d("wxLogin", "=====================================");
        
        final RequestBody params = RequestBody.create(MediaType.parse("application/json"), requestBody);

        Retrofit retrofit = AppGateWayNetWorkManager.getWayNetWorkManage().initRetrofit();
        ApiService apiService = retrofit.create(ApiService.class);

        Observable<ResponseBody> wxLoginObservable = apiService.wxLogin(params);
        // The request runs on the I/O scheduler, and both handlers are moved to the main thread
        // because they touch the WebView and the Activity.
        wxLoginObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            try {
                                // The body is read once as text, and that same string is parsed,
                                // forwarded to the page and put in the result Intent.
                                String resp = responseBody.string();
                                android.util.Log.d("wxLogin", "服务器返回数据已接收");
                                
                                // A body that fastjson cannot parse throws here, and the catch
                                // block reports it as a parse error.
                                WXLoginData wxLoginData = JSON.parseObject(resp, WXLoginData.class);
                                
                                // 检查解析后的数据是否有效
                                if (wxLoginData == null || wxLoginData.getData() == null || 
                                    wxLoginData.getData().getUser() == null) {
                                    android.util.Log.e("wxLogin", "服务器返回数据格式错误");
                                    if (MainActivity.webView != null) {
                                        // toJsJson inserts the body as a JSON literal, so the page
                                        // receives an object here, while the success call below
                                        // passes the same text as a quoted string.
                                        MainActivity.webView.loadUrl("javascript:wxCallBack('error', " + toJsJson(resp) + ")");
                                    }
                                    activity.setResult(Activity.RESULT_CANCELED);
                                    // Returning still runs the finally block, so the activity is
                                    // finished on this path too.
                                    return;
                                }
                                
                                saveLoginUser(wxLoginData);
                                android.util.Log.d("wxLogin", "登录成功，userId: " + UserReqBean.getInstance().userId);
                                
                                if (MainActivity.webView != null) {
                                    // 转义后作为JS字符串参数传入
                                    MainActivity.webView.loadUrl("javascript:wxCallBack('success'," + toJsString(resp) + ")");
                                }
                                Intent intent = new Intent();
                                // The raw response text goes back under the extra "resp" to
                                // whoever started the activity for a result.
                                intent.putExtra("resp", resp);
                                activity.setResult(Activity.RESULT_OK, intent);
                            } catch (Exception e) {
                                android.util.Log.e("wxLogin", "解析服务器返回数据失败", e);
                                if (MainActivity.webView != null) {
                                    MainActivity.webView.loadUrl("javascript:wxCallBack('error', '登录失败：数据解析错误')");
                                }
                                activity.setResult(Activity.RESULT_CANCELED);
                            } finally {
                                // This runs on every path of the handler, including the early
                                // return and the catch.
                                activity.finish();
                            }
                        },
                        throwable -> {
                            // getMessage may be null, and both the page message and the error
                            // extra then fall back to a fixed text.
                            String errorMsg = throwable.getMessage();
                            android.util.Log.e("wxLogin", "微信登录失败: " + errorMsg, throwable);
                            
                            if (MainActivity.webView != null) {
                                String safeError = errorMsg != null ? errorMsg : "登录失败";
                                // 替换可能导致JS错误的特殊字符
                                safeError = safeError.replace("\n", " ");
                                MainActivity.webView.loadUrl("javascript:wxCallBack('error', " + toJsString(safeError) + ")");
                            }
                            
                            // 设置activity结果为失败
                            Intent intent = new Intent();
                            intent.putExtra("error", errorMsg != null ? errorMsg : "登录失败");
                            activity.setResult(Activity.RESULT_CANCELED, intent);
                            activity.finish();
                        }
                );
    }

    private static String toJsString(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    // U+2028 and U+2029 end a line inside older JavaScript string literals, and
                    // escaping % keeps any %xx sequence out of the javascript: URL text.
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append("'").toString();
    }

    private static String toJsJson(String json) {
        return new JsonParser().parse(json).toString()
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Copies the token, id and name from the reply's user into the shared UserReqBean singleton,
     * turning the id into text by string concatenation, and only then calls updReqBean. It
     * requires data and user to be non-null, which bind checks first.
     */
    private static void saveLoginUser(WXLoginData wxLoginData) {
        UserReqBean userReqBean = UserReqBean.getInstance();
        userReqBean.userToken = wxLoginData.getData().getUser().getAuthToken();
        userReqBean.userId = wxLoginData.getData().getUser().getId() + "";
        userReqBean.userName = wxLoginData.getData().getUser().getUserName();
        userReqBean.updReqBean();
    }
}
