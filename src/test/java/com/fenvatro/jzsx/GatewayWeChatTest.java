/*
 * Robolectric tests for the login, payment and withdrawal paths through WXEntryActivity and
 * JsBridge, run against a MockWebServer that the static ProductConst URLs point at before each
 * test. Results reach the page as javascript: URLs loaded into MainActivity's static web view,
 * which page() reads. Replies arrive on background threads, so waitFor sleeps and idles the main
 * looper until a condition holds; BridgeTest uses waitFor and page too.
 */
package com.fenvatro.jzsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.base.adsdk.api.bean.UserReqBean;
import com.fenvatro.jzsx.jsbg.JsBridge;
import com.fenvatro.jzsx.wxapi.WXEntryActivity;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GatewayWeChatTest {
    private final MockWebServer server = new MockWebServer();
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        server.start();
        // hostUrl is set first because requestUrl and dxrequestUrl are built from it.
        ProductConst.hostUrl = server.url("/").toString();
        ProductConst.requestUrl = ProductConst.hostUrl + ProductConst.hostUrlMd;
        ProductConst.dxrequestUrl = ProductConst.hostUrl + "sqx_fast/";
        // Building MainActivity sets the static web view that page() and the bridge use.
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface(JsBridge.NAME);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until done holds, as the app's main thread would. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about 5 s: the sleep gives background work time and
        // idle runs what it posted to the main thread. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String page() {
        // The last URL loaded into the web view, which is how the bridge hands results to the
        // page.
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private static SendAuth.Resp authResp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginCodeReachesTheServerEncryptedWithEveryHeaderAndStoresTheUser() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"data\":{\"user\":{\"id\":7,\"authToken\":\"tok-7\",\"userName\":\"seven\"}}}"));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();

        // An OK auth response carrying a code makes the activity post the login request.
        activity.onResp(authResp(BaseResp.ErrCode.ERR_OK, "code-1"));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/th-api/p/user/wx/login", request.getPath());
        // Every one of these headers must be present; product and channel have fixed values.
        for (String header : new String[]{"product", "authToken", "channel", "oaid", "sdkVersion", "appVersion",
                "brand", "ipcl", "bd_did", "imei", "userId", "os"}) {
            assertNotNull(header, request.getHeader(header));
        }
        assertEquals("jzsx", request.getHeader("product"));
        assertEquals("mi-jzsx-01", request.getHeader("channel"));
        // The code never appears in plain text; it travels only inside the encoded jstr field,
        // whose decoded length is a multiple of 256 bytes.
        String body = request.getBody().readUtf8();
        assertFalse(body.contains("code-1"));
        String jstr = JsonParser.parseString(body).getAsJsonObject().get("jstr").getAsString();
        assertEquals(0, Base64.getDecoder().decode(jstr).length % 256);

        // The activity finishes once the login reply is handled; by then the page and the user
        // singleton hold the returned token and id.
        waitFor(activity::isFinishing);
        assertTrue(page().startsWith("javascript:wxCallBack('success',"));
        assertEquals("tok-7", UserReqBean.getInstance().userToken);
        assertEquals("7", UserReqBean.getInstance().userId);

        // The next start restores the user.
        UserReqBean.getInstance().userToken = "";
        // Only the in-memory token was cleared, yet token and name come back, so loadReqBean reads
        // them from stored state.
        UserReqBean.getInstance().loadReqBean(RuntimeEnvironment.getApplication());
        assertEquals("tok-7", UserReqBean.getInstance().userToken);
        assertEquals("seven", UserReqBean.getInstance().userName);
    }

    @Test
    public void cancelledOrEmptyLoginTellsThePageError() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // A cancelled auth reports the error and finishes the activity.
        activity.onResp(authResp(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("javascript:wxCallBack('error', '用户取消授权')", page());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onResp(authResp(BaseResp.ErrCode.ERR_OK, null));
        // An OK response with a null code is also an error, and the server sees no request in
        // either case.
        assertEquals("javascript:wxCallBack('error', '授权失败：code为空')", page());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void withdrawalGoesToWeChatOrBackToThePage() throws Exception {
        UserReqBean.getInstance().userToken = "tok-7";
        // A reply with wxTransRst hands the transfer on, and its amt ends up in the static
        // WXEntryActivity.tixamt.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"tixianRstVo\":{\"wxTransRst\":"
                + "{\"mchId\":\"m1\",\"appId\":\"wxa\",\"pkgInfo\":\"p1\",\"amt\":\"0.3\"}}}}"));
        bridge.wxTixian(0.3);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The request's query carries the amount and then the user token.
        assertTrue(request.getPath(), request.getPath().contains("/order/wx/submit?"));
        assertTrue(request.getPath().contains("amt=0.3&userToken=tok-7"));
        waitFor(() -> "0.3".equals(WXEntryActivity.tixamt));

        // A JSON error reply goes to wxCallBack with the server's msg; a non-JSON body and an HTTP
        // 500 go to txcw instead, the 500 with its status in the text.
        server.enqueue(new MockResponse().setBody("{\"code\":401,\"msg\":\"unknown userToken\"}"));
        bridge.wxTixian(1);
        waitFor(() -> page().startsWith("javascript:wxCallBack("));
        assertTrue(page().contains("unknown userToken"));

        server.enqueue(new MockResponse().setBody("<html>"));
        bridge.wxTixian(1);
        waitFor(() -> page().startsWith("javascript:txcw("));

        server.enqueue(new MockResponse().setResponseCode(500));
        bridge.wxTixian(1);
        waitFor(() -> page().contains("HTTP 500"));
        assertTrue(page().startsWith("javascript:txcw("));
    }

    @Test
    public void payResultReachesWXEntryActivityAndShowsItsToast() throws Exception {
        // The pay entry activity is an alias targeting WXEntryActivity, so pay responses reach the
        // same onResp.
        ComponentName payEntry = new ComponentName("com.fenvatro.jzsx", "com.fenvatro.jzsx.wxapi.WXPayEntryActivity");
        assertEquals(WXEntryActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(payEntry, 0).targetActivity);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment shows a toast and finishes the activity.
        activity.onResp(resp);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getReqReturnsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"kf\":1}"));
        // getReq returns the body directly, so the request has finished by the time it returns.
        assertEquals("{\"kf\":1}", bridge.getReq(ProductConst.dxrequestUrl + "app/common/type/342"));
        assertEquals("/sqx_fast/app/common/type/342", server.takeRequest().getPath());
    }

    @Test
    public void loginAndPayRequestsReachTheWeChatSdk() {
        // The log is cleared first so logged sees only this call's lines; sendReq reports false
        // here.
        ShadowLog.clear();
        bridge.wxLogin();
        assertTrue(logged("WeChat: sendReq result: false"));

        ShadowLog.clear();
        // The SDK's own log shows an API object created with the appId from the JSON and
        // checkSignature true, then the send refused at its signature check.
        bridge.sendWxPay("{\"appId\":\"wxpay\",\"partnerId\":\"p\",\"prepayId\":\"pre\","
                + "\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"paySign\":\"s\"}");
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10: <init>, appId = wxpay, checkSignature = true, launchMode = 2"));
        assertTrue(logged("MicroMsg.SDK.WXApiImplV10: sendReq failed for wechat app signature check failed"));
    }

    private static boolean logged(String line) {
        // Matches a whole line formed as tag, colon, space, message.
        return ShadowLog.getLogs().stream().anyMatch(log -> line.equals(log.tag + ": " + log.msg));
    }
}
