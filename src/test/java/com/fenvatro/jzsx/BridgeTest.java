/*
 * Robolectric tests that call the bridge's methods directly, as page script would, and check what
 * reaches the page as the last javascript: URL loaded into the web view. Before each test there is
 * a fresh activity, a started MockWebServer for downloads, and a provider under the "media"
 * authority that backs content Uris with cache files. Timers, audio completion and dialog delays
 * are advanced by hand on the shadowed main looper, while network work is awaited with the shared
 * waitFor helper. AdJsService keeps ad state in static fields, so setUp resets it and tests read
 * it by reflection.
 */
package com.fenvatro.jzsx;

import static com.fenvatro.jzsx.GatewayWeChatTest.page;
import static com.fenvatro.jzsx.GatewayWeChatTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.TextView;

import com.fenvatro.jzsx.jsbg.AdJsService;
import com.fenvatro.jzsx.jsbg.JsBridge;
import com.fenvatro.jzsx.utils.PermissionExplanationDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Started in setUp and shut down in tearDown, so responses enqueued in one test never reach
     * another; it serves the APK, image and customer-service requests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Kept so a test can later drive the activity through pause, stop and destroy after setup has
     * resumed it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge bridge;
    /**
     * Posted tasks run only when a test calls idle, idleFor or runOneTask, which lets tests count
     * posted steps and step over exact delays.
     */
    private ShadowLooper main;
    /**
     * Used to fake installed apps, the app's own signatures and the signature read from a
     * downloaded APK.
     */
    private ShadowPackageManager packages;

    /** Android's media store and a picker's documents, which Robolectric lacks: each Uri is a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Per-instance counter for insert; setUp registers a new provider before each test, so ids
         * start again at 1.
         */
        private int inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getPath().replace('/', '_'));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++inserted);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the resolver's mode string into flags, so opening with "w" creates
            // or truncates the cache file, while reading a Uri never written fails with
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports image/png, whatever was written to it.
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows are kept: query returns null, and update and delete report zero rows
            // changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // setup() takes the activity through create, start and resume, which sets the static
        // MainActivity.webView the bridge is read from.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is the object MainActivity registered on its web view under JsBridge.NAME, so
        // calls here reach the app as page script calls would.
        bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface(JsBridge.NAME);
        main = shadowOf(Looper.getMainLooper());
        packages = shadowOf(activity.getPackageManager());
        // The timer and interstitial count live in static fields that carry over between tests;
        // stopping, closing and then idling away posted work leaves each test with zero
        // interstitials and no running timer.
        AdJsService.stopIstTimerByUser();
        AdJsService.closeIstIfShowing();
        main.idle();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Reads a private field of AdJsService by reflection; get(null) works only because the field
     * is static.
     */
    private static Object adState(String name) throws Exception {
        Field field = AdJsService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int interstitialsOnScreen() throws Exception {
        // The value comes back as Object and is unboxed, so this needs the field to hold an int or
        // Integer.
        return (int) adState("istOnScreenCount");
    }

    private void installApp(String packageName) {
        // A launcher activity with a MAIN/LAUNCHER filter is enough for the package manager to
        // treat the package as installed and to resolve a launch intent for it.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    // Ads (J5, J6)

    @Test
    public void rewardedVideoReportsRewardAndCloseAndInterstitialsResumeSixSecondsLater() throws Exception {
        // The user timer is started first so the test can check that a rewarded video suspends it
        // and later restores it.
        bridge.startIstTimer();
        bridge.showIst("", false);
        main.idle();
        assertEquals(1, interstitialsOnScreen());

        // The interstitial closes and the timer runnable is cleared at once, before any posted
        // work runs.
        bridge.showRewardVideo(false, "reward", false);
        assertEquals(0, interstitialsOnScreen());
        assertNull(adState("istTimerRunnable"));

        // The video's events are separate main-looper tasks: after the first two the reward event
        // has reached the page, and the third delivers the close event.
        main.runOneTask();
        main.runOneTask();
        assertEquals("javascript:rewardHuidiao('onRewardArrived','0')", page());
        main.runOneTask();
        assertEquals("javascript:rewardHuidiao('onClose','')", page());

        // Interstitials return exactly 6000 ms after the close: none 5900 ms later, then the last
        // 100 ms brings one back with the timer runnable set again.
        main.idleFor(Duration.ofMillis(5900));
        assertEquals(0, interstitialsOnScreen());
        main.idleFor(Duration.ofMillis(100));
        assertEquals(1, interstitialsOnScreen());
        assertTrue(adState("istTimerRunnable") != null);
    }

    @Test
    public void interstitialsStopAtEightAndTheTimerShowsOneEveryThirtySeconds() throws Exception {
        // Ten requests in a row leave eight on screen, so showIst stops adding once eight are
        // showing.
        for (int i = 0; i < 10; i++) {
            bridge.showIst("", false);
        }
        assertEquals(8, interstitialsOnScreen());
        // With the timer stopped by setUp, showing at once and resetting leaves the timer runnable
        // null.
        bridge.showIstNowAndResetTimer();
        assertNull(adState("istTimerRunnable"));
        AdJsService.closeIstIfShowing();
        assertEquals(0, interstitialsOnScreen());

        // The first timed interstitial needs a full 30 seconds: none at 29 s, one at 30 s.
        bridge.startIstTimer();
        assertTrue(bridge.isIstTimerEnabledByUser());
        main.idleFor(Duration.ofSeconds(29));
        assertEquals(0, interstitialsOnScreen());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(1, interstitialsOnScreen());

        // At 50 s, showing one now also restarts the 30-second wait: the old cycle would fire at
        // 60 s, yet the count stays 2 until 80 s.
        main.idleFor(Duration.ofSeconds(20));
        bridge.showIstNowAndResetTimer();
        assertEquals(2, interstitialsOnScreen());
        main.idleFor(Duration.ofSeconds(29));
        assertEquals(2, interstitialsOnScreen());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(3, interstitialsOnScreen());

        // Once stopped by the user, a full minute passes without another interstitial.
        bridge.stopIstTimerByUser();
        assertFalse(bridge.isIstTimerEnabledByUser());
        main.idleFor(Duration.ofSeconds(60));
        assertEquals(3, interstitialsOnScreen());
    }

    // Browser (J7)

    @Test
    public void openBrowserAddsHttpToABareAddressAndRefusesAnEmptyOne() {
        // A browser claiming both the http and weixin schemes lets the started VIEW intents
        // resolve so they can be read back.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("weixin");
        packages.addIntentFilterForActivity(browser, filter);

        bridge.openBrowser("example.com/a");
        assertEquals("http://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.openBrowser("weixin://dl/business");
        assertEquals("weixin://dl/business", shadowOf(activity).getNextStartedActivity().getDataString());

        // Whitespace-only input counts as empty: nothing is started and a toast is shown instead.
        bridge.openBrowser(" ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("网址不能为空", ShadowToast.getTextOfLatestToast());
    }

    // APK update (J8), reward page (J3 from the page)

    @Test
    public void apkUpdateComparesVersionsAndInstallsOnlyAnApkSignedLikeTheApp() throws Exception {
        // With "102" the page hears no_update, while the dotted "1.0.3" gets the check-failed
        // error instead of a download.
        bridge.checkAndDownloadApk("102", "", "cb");
        assertEquals("javascript:cb('no_update', '已是最新版本', '')", page());
        bridge.checkAndDownloadApk("1.0.3", "", "cb");
        assertEquals("javascript:cb('error', '检查版本失败', '')", page());

        // The app gets signature {1,2,3}, while the archive info registered for the download path
        // carries {9}, so the first download must fail the signature check.
        Signature appSignature = new Signature(new byte[]{1, 2, 3});
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{appSignature};
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{new Signature(new byte[]{9})};
        packages.setPackageArchiveInfo(apk.getPath(), archive);
        String apkUrl = server.url("/update.apk").toString();

        // A failed check reports the error to the page and deletes the downloaded file.
        server.enqueue(new MockResponse().setBody("apk"));
        bridge.checkAndDownloadApk("103", apkUrl, "cb");
        waitFor(() -> page().startsWith("javascript:cb('error', '下载失败: 安装包校验失败'"));
        assertFalse(apk.exists());

        // With the archive's signature equal to the app's, the same download is installed: the
        // intent points at the file through the app's FileProvider Uri with the APK MIME type.
        archive.signatures = new Signature[]{appSignature};
        server.enqueue(new MockResponse().setBody("apk"));
        bridge.checkAndDownloadApk("103", apkUrl, "cb");
        waitFor(() -> page().equals("javascript:cb('installing', '正在安装', '')"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.fenvatro.jzsx.fileprovider/downloads/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void rewardPageResultReachesThePage() {
        // The reward page is started for result, and its answer is routed back to the named
        // callback.
        bridge.openRewardActivity("cb");
        ShadowActivity.IntentForResult reward = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RewardActivity.class.getName(), reward.intent.getComponent().getClassName());

        // RESULT_OK passes the result_key extra as the third argument; a cancel with no data
        // intent still yields the cancel callback.
        shadowOf(activity).receiveResult(reward.intent, Activity.RESULT_OK, new Intent().putExtra("result_key", "done"));
        assertEquals("javascript:cb('success', '', 'done')", page());
        bridge.openRewardActivity("cb");
        reward = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(reward.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb('cancel', '已取消', '')", page());
    }

    // Audio (J9)

    @Test
    public void audioPlaysWithEventsToThePageAndIsReleasedWithTheActivity() throws Exception {
        String source = "https://cdn.example/a.mp3";
        // ShadowMediaPlayer plays only sources it has been told about; this one lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(source)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        // playAudio returns the audio id, and the start event is posted, so the page sees it only
        // after idling. A volume of 1.5 is reported back as 1.0.
        assertEquals("a1", bridge.playAudio("{\"audioId\":\"a1\",\"source\":\"" + source + "\",\"volume\":1.5}", "cb"));
        main.idle();
        assertEquals("javascript:cb('start', '', 'a1')", page());
        assertTrue(bridge.isPlaying("a1"));
        assertEquals(1.0, new JSONObject(bridge.getAudioStatus("a1")).getDouble("volume"), 0);

        // Destroying the activity releases the player: afterwards the id is not playing and its
        // status is an empty string.
        controller.pause().stop().destroy();
        assertFalse(bridge.isPlaying("a1"));
        assertEquals("", bridge.getAudioStatus("a1"));
    }

    @Test
    public void audioStateFollowsPauseResumeVolumeCompletionAndStop() throws Exception {
        String source = "https://cdn.example/b.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(source)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        bridge.playAudio("{\"audioId\":\"b\",\"source\":\"" + source + "\"}", "cb");

        // Pause and resume each succeed only from the opposite state, so a second call in a row
        // returns false.
        assertTrue(bridge.pauseAudio("b"));
        assertFalse(bridge.isPlaying("b"));
        assertFalse(bridge.pauseAudio("b"));
        assertTrue(new JSONObject(bridge.getAudioStatus("b")).getBoolean("isPaused"));
        assertTrue(bridge.resumeAudio("b"));
        assertFalse(bridge.resumeAudio("b"));
        assertTrue(bridge.isPlaying("b"));
        // A negative volume is reported back as 0.
        assertTrue(bridge.setVolume("b", -1f));
        assertEquals(0.0, new JSONObject(bridge.getAudioStatus("b")).getDouble("volume"), 0);

        // Two seconds outlast the 1000 ms clip, so it completes; a completed clip is neither
        // playing nor resumable.
        main.idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:cb('complete', '', 'b')", page());
        assertFalse(bridge.isPlaying("b"));
        assertFalse(bridge.resumeAudio("b"));

        // The completed player is still tracked, so stopAllAudios stops one; after that the id is
        // gone and stopAudio and setVolume return false.
        assertEquals(1, bridge.stopAllAudios());
        assertFalse(bridge.stopAudio("b"));
        assertFalse(bridge.setVolume("b", 1f));

        // Without a source playAudio returns an empty string, and the error, tagged with the given
        // id c, reaches the page only after idling.
        assertEquals("", bridge.playAudio("{\"audioId\":\"c\"}", "cb"));
        main.idle();
        assertEquals("javascript:cb('error', 'audioId 和 source 不能为空', 'c')", page());
    }

    // Images (J10, J11, J12)

    @Test
    public void downloadedImageGoesToTheGallery() throws Exception {
        server.enqueue(new MockResponse().setBody("png-bytes"));
        bridge.downloadImageToGallery(server.url("/a.png").toString(), "cb");
        waitFor(() -> page().startsWith("javascript:cb('success', '图片已保存到相册', 'content://media/"));
        String saved = page().substring(page().indexOf("content://"), page().length() - 2);
        // The provider maps that inserted Uri to a cache file, so reading it shows the downloaded
        // bytes were written through the resolver.
        assertEquals("png-bytes", new String(Files.readAllBytes(MediaProvider.file(Uri.parse(saved)).toPath())));
    }

    @Test
    public void chosenImagesReachThePageAsDataUrlsUpToTheMaximum() throws Exception {
        // Three real 8x8 PNGs are written through the resolver into provider-backed files so the
        // bridge can read and encode them.
        Uri[] picked = new Uri[3];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = Uri.parse("content://media/picked/" + i);
            try (OutputStream out = activity.getContentResolver().openOutputStream(picked[i])) {
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        // The first request shows the album rationale dialog; confirming it and idling one second
        // starts the picker for result with request code 1003.
        bridge.chooseImage(2, "cb");
        main.idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.album_rationale_title),
                ((TextView) rationale.findViewById(R.id.tv_title)).getText().toString());
        rationale.findViewById(R.id.btn_confirm).performClick();
        main.idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, chooser.requestCode);

        // The picker returns three items but the limit is 2, so exactly two data URLs appear:
        // splitting on "base64," gives three pieces, hence 3 - 1 = 2.
        ClipData clip = ClipData.newRawUri("", picked[0]);
        clip.addItem(new ClipData.Item(picked[1]));
        clip.addItem(new ClipData.Item(picked[2]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertTrue(page().startsWith("javascript:cb('success', '', '["));
        assertEquals(2, page().split("base64,").length - 1);

        // A second request goes straight to the picker without the rationale dialog, and a
        // cancelled result reports the cancel message.
        bridge.chooseImage(1, "cb");
        main.idle();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:cb('cancel', '用户取消选择', '')", page());
    }

    @Test
    public void chunksOfEachUploadAreJoinedAndSavedInsideThePicturesFolder() throws Exception {
        // Worked sizes: the 13 image bytes encode to 20 base64 characters, and the 22-character
        // data: prefix makes 42, so half is 21 and the first chunk ends just before the prefix's
        // comma.
        byte[] image = "a whole image".getBytes();
        String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(image);
        int half = base64.length() / 2;

        bridge.receiveChunk(0, 2, base64.substring(0, half), "a.png", "cbA");
        bridge.receiveChunk(0, 2, "data:image/png;base64,", "b.png", "cbB");
        bridge.receiveChunk(1, 2, base64.substring(half), "a.png", "cbA");
        waitFor(() -> page().startsWith("javascript:cbA('success', '图片已保存', 'content://media/"));
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.png");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));

        // b.png's second chunk is bare base64, which completes the data URL begun by its first
        // chunk.
        bridge.receiveChunk(1, 2, Base64.getEncoder().encodeToString(image), "b.png", "cbB");
        waitFor(() -> page().startsWith("javascript:cbB('success'"));

        // A name containing ../ is refused before anything is written, so no file appears in the
        // folder above Pictures; a null name gets the same invalid-parameter error.
        bridge.receiveChunk(0, 1, base64, "../escape.png", "cbC");
        waitFor(() -> page().equals("javascript:cbC('error', '参数无效', '')"));
        assertFalse(new File(activity.getExternalFilesDir(null), "escape.png").exists());

        bridge.receiveChunk(0, 1, base64, null, "cbD");
        waitFor(() -> page().equals("javascript:cbD('error', '参数无效', '')"));
    }

    // Customer service (J17), device checks (J19)

    @Test
    public void customerServiceNeedsWeChatAndOpensIt() throws Exception {
        // Without the WeChat app installed, the bridge shows a toast and starts nothing.
        bridge.openWeChatCustomerService("corp", "https://work.weixin.qq.com/kfid/k1");
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // dxrequestUrl is a static the bridge builds request URLs from, so pointing it at the mock
        // server captures openWxKfu's request; the expected path keeps the double slash from
        // joining a base ending in / with a path starting with /.
        ProductConst.dxrequestUrl = server.url("/sqx_fast/").toString();
        server.enqueue(new MockResponse().setBody("{}"));
        bridge.openWxKfu();
        assertEquals("/sqx_fast//app/common/type/342", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        // Once the package has a launcher activity, the same call starts an activity in that
        // package.
        installApp("com.tencent.mm");
        bridge.openWeChatCustomerService("corp", "https://work.weixin.qq.com/kfid/k1");
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void deviceChecks() throws Exception {
        // isAppInstalled and openApp both follow installApp; openApp then starts the package's
        // launcher.
        assertFalse(bridge.isAppInstalled("com.tencent.mm"));
        assertFalse(bridge.openApp("com.tencent.mm"));
        installApp("com.tencent.mm");
        assertTrue(bridge.isAppInstalled("com.tencent.mm"));
        assertTrue(bridge.openApp("com.tencent.mm"));
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // Every user is on the white list, so the root and USB checks pass.
        installApp("eu.chainfire.supersu");
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertFalse(bridge.isRootedByPackage());
        assertFalse(bridge.isRooted());
        assertFalse(bridge.isUsbDebugEnabled());

        // A model name of this form is detected as an emulator.
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        assertTrue(bridge.isEmulator());

        // Before any signature is set, the SHA-256 value is null and validation fails.
        assertNull(bridge.getAppSignatureSha256());
        assertFalse(bridge.validateSignature());
        byte[] certificate = {4, 5, 6};
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        // Expected value: lowercase two-digit hex of the SHA-256 of the raw certificate bytes.
        // SHA-1 and MD5 give 20 and 16 bytes, hence 40 and 32 hex characters.
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            sha256.append(String.format("%02x", b));
        }
        assertEquals(sha256.toString(), bridge.getAppSignatureSha256());
        assertEquals(40, bridge.getAppSignatureSha1().length());
        assertEquals(32, bridge.getAppSignatureMd5().length());
        // Validation still fails for this made-up certificate.
        assertFalse(bridge.validateSignature());
    }

    // Location (J20) and clipboard (J21)

    @Test
    public void locationAsksOnceThenRequestsThePermissionAndSendsTheFix() throws Exception {
        // The first call shows the location rationale; confirming it shows the explanation dialog
        // and requests permissions, fine location first.
        bridge.getLocation("cb");
        main.idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_rationale_title),
                ((TextView) rationale.findViewById(R.id.tv_title)).getText().toString());
        rationale.findViewById(R.id.btn_confirm).performClick();
        main.idleFor(Duration.ofSeconds(1));
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Grants the requested permissions and gives an enabled GPS provider a last known fix
        // before the result is delivered by hand.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setTime(1000);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The result dismisses the explanation dialog and sends the fix as JSON, read back by
        // stripping javascript:cb( and the final parenthesis.
        main.idleFor(Duration.ofSeconds(1));
        assertFalse(explanation.isShowing());
        JSONObject json = new JSONObject(page().substring("javascript:cb(".length(), page().length() - 1));
        assertEquals(30.5, json.getDouble("latitude"), 0);
        assertEquals("gps", json.getString("provider"));

        bridge.getLocation("cb2");
        main.idleFor(Duration.ofSeconds(1));
        // With permission now granted, the last recorded permission request still carries the
        // first request's code.
        assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Shown again while sliding out: the slide-out closes only the old window.
        PermissionExplanationDialog again = new PermissionExplanationDialog(activity, "why");
        again.show();
        main.idle();
        Dialog first = ShadowDialog.getLatestDialog();
        again.dismiss();
        again.show();
        main.idleFor(Duration.ofSeconds(1));
        assertFalse(first.isShowing());
        assertTrue(again.isShowing());
    }

    @Test
    public void locationErrorCodesReachThePage() {
        bridge.getLocation("cb");
        main.idle();
        // Cancelling the rationale reports no_permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        main.idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:cb({\"error\":\"no_permission\"})", page());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.getLocation("cb");
        main.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        main.idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With fine denied and coarse granted, no provider has a last known fix, so
        // no_last_location is already on the page when onRequestPermissionsResult returns.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:cb({\"error\":\"no_last_location\"})", page());
    }

    @Test
    public void clipboardGivesTrimmedTextOnly() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Surrounding spaces are trimmed, and the retry variant gives the same text.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "  invite-42 "));
        assertEquals("invite-42", bridge.getClipboardText());
        assertEquals("invite-42", bridge.getClipboardTextWithRetry(3, 1));

        // A clip described only as image/png yields null though its item holds text, so the
        // description's MIME type decides.
        clipboard.setPrimaryClip(new ClipData(new ClipDescription("image", new String[]{"image/png"}),
                new ClipData.Item("not text")));
        assertNull(bridge.getClipboardText());
        assertNull(bridge.getClipboardTextWithRetry(2, 1));
    }
}
