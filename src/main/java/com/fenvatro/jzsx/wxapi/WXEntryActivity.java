/*
 * Receives the results WeChat sends back to the app and routes them by type. onCreate and
 * onNewIntent hand the intent to the shared IWXAPI from WeChat, which calls onReq or onResp.
 * Business-view replies go to the page as a JSON string, and payment replies show a toast. Every
 * other reply is treated as a login authorization: a code is passed to BindWX.bind, which finishes
 * this activity once the server answers, while failures notify MainActivity.webView and finish at
 * once. The static fields are shared state: BindWX reads phone and yaoqingCode, and
 * WeChat.wxConfirm writes tixamt.
 */
package com.fenvatro.jzsx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.wxutils.WeChat;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static String phone ="";

    public static String yaoqingCode;

    public static String tixamt = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChat.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when the activity is reused
        // instead of recreated.
        setIntent(intent);

        WeChat.getInstance().getApi().handleIntent(intent, this);
    }

    // 微信发送请求给第三方应用时，会回调该接口
    @Override
    public void onReq(BaseReq baseReq) {
        // Requests started from WeChat are not handled, and the activity just closes.
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该接口
    @Override
    public void onResp(BaseResp baseResp) {

        android.util.Log.d("微信回调",JSON.toJSONString(baseResp));

        // 类型 26：业务视图回调（如客服、商家转账），交给H5处理
        if(baseResp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            String respStr = JSON.toJSONString(baseResp);
            // Business-view replies call wxCallBack with one argument, the whole response
            // serialized by fastjson, unlike the login paths, which pass a status plus a message.
            MainActivity.webView.loadUrl("javascript:wxCallBack(" + toJsString(respStr) + ")");
            finish();
        } else if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 类型 5：支付成功或者失败的回调
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    break;
            }
            finish();
        } else {
            // 这里处理登录授权回调
            // 先检查 errCode
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 授权成功，拿到 code
                SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                if (authResp != null && authResp.code != null) {
                    android.util.Log.d("微信登录", "授权成功，已获取code");
                    // 保存 code
                    WeChat.getInstance().setCode(authResp.code);
                    // 调用绑定/交换 token 方法
                    BindWX.bind(authResp.code, this);
                } else {
                    android.util.Log.e("微信登录", "授权成功但code为空");
                    // code 空也应提示失败
                    if(MainActivity.webView != null){
                        MainActivity.webView.loadUrl("javascript:wxCallBack('error', '授权失败：code为空')");
                    }
                    finish();
                }
            } else {
                // 授权失败或用户取消
                String errorMsg = "授权失败";
                // Cancel and denial get their own messages, and any other code keeps the generic
                // text and is logged with its number.
                if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    errorMsg = "用户取消授权";
                    android.util.Log.d("微信登录", "用户取消授权");
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    errorMsg = "授权被拒绝";
                    android.util.Log.d("微信登录", "授权被拒绝");
                } else {
                    android.util.Log.d("微信登录", "授权失败，错误码: " + baseResp.errCode);
                }
                
                // 通知H5页面登录失败
                if(MainActivity.webView != null){
                    MainActivity.webView.loadUrl("javascript:wxCallBack('error', " + toJsString(errorMsg) + ")");
                }
                
                // 设置activity结果为失败
                Intent errorIntent = new Intent();
                // The caller gets both the serialized response and the message.
                errorIntent.putExtra("resp", JSON.toJSONString(baseResp));
                errorIntent.putExtra("error", errorMsg);
                setResult(RESULT_CANCELED, errorIntent);
                
                // Resets the amount stored by WeChat.wxConfirm to its initial "0".
                tixamt = "0";
                finish();
            }
        }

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
                    if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append("'").toString();
    }
}
