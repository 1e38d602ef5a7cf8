/*
 * Drives WeChat login and share as Unity would, with WeChatApp installed as the WeChat client and
 * WeChatApiServer answering WXHttp's web requests. Login requests are read back from WeChatApp,
 * answers go to a fresh WXEntryActivity, and because the web calls run on WXHttp's background
 * threads, the tests poll the main looper until Unity's NativeLoginCallBack message arrives. The
 * tests cover a first login and its profile, saved tokens reused or refreshed, a new authorization
 * once the refresh token expires, denied and cancelled logins, a missing client, and a
 * mini-program share.
 */
package com.ixberia.wechatsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.ixberia.activity.IxberiaActivity;
import com.ixberia.sdk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.weixin.WeChatApp;
import com.tencent.weixin.api.WeChatApiServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatSDKTest {
    /**
     * Prefix of the message Unity receives; awaitLoginCallback strips it and the closing
     * parenthesis to leave only the argument.
     */
    private static final String LOGIN_CALLBACK = "P_SDK/WeChatAppAdapter.NativeLoginCallBack(";
    private WeChatApiServer weChatApi;
    private Application app;

    @Before
    public void startGame() throws Exception {
        // A new game process: WeChatSDK keeps its instance and Unity's activity in statics.
        for (String name : new String[] {"mWXChat", "unityActivity"}) {
            // Both statics are set to null by reflection so that WeChatSDK.init below builds its
            // state anew.
            Field field = WeChatSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.buildActivity(IxberiaActivity.class).setup();
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        weChatApi = new WeChatApiServer("wx-app", "wx-secret");
        // Set before init and before every login, so token and profile requests reach this test's
        // server.
        WXHttp.apiOrigin = weChatApi.origin();
        WeChatApp.install(app);
        // Uses the same app ID and secret the server was created with.
        WeChatSDK.init("wx-app", "wx-secret");
    }

    @After
    public void stopWeChatApi() {
        // Stops the server that each test started.
        weChatApi.stop();
    }

    /** Unity's login call; returns the SendAuth request that WeChat received, or null. */
    private SendAuth.Req login() {
        WeChatSDK.weChatLogin();
        Bundle sent = WeChatApp.nextRequest(app);
        // Null means WeChat received no request, either because a saved token was used or because
        // WeChat is not installed.
        if (sent == null) return null;
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sent);
        return req;
    }

    /** WeChat's answer, handed to the game's WXEntryActivity. */
    private static void weChatAnswers(SendAuth.Resp resp) {
        // A fresh entry activity each time, as WeChat would start it; onResp passes the answer to
        // WeChatSDK and then finishes.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    /** Runs the main thread until found gives a value, for at most 10 s; returns it, or null. */
    private static <T> T runMainThreadUntil(Supplier<T> found) throws InterruptedException {
        T value = null;
        // Idles the looper before each check and sleeps 20 ms between checks, stopping at the
        // first non-null value or after 10 s; a callback posted after 60 ms is found on about the
        // fourth pass.
        for (long end = System.currentTimeMillis() + 10000; value == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            value = found.get();
        }
        return value;
    }

    private static String loginCallback() {
        // Only the first matching message counts, which is why awaitLoginCallback clears the list
        // afterwards.
        return UnityPlayer.messages.stream().filter(message -> message.startsWith(LOGIN_CALLBACK)).findFirst().orElse(null);
    }

    /** Runs the main thread until Unity receives the login callback, and returns its message. */
    private static String awaitLoginCallback() throws InterruptedException {
        String message = runMainThreadUntil(WeChatSDKTest::loginCallback);
        assertNotNull("Unity received no login callback", message);
        // Clearing lets a later login in the same test be waited for on its own.
        UnityPlayer.messages.clear();
        // For the prefix followed by "{...})" this returns "{...}", and an empty argument returns
        // "".
        return message.substring(LOGIN_CALLBACK.length(), message.length() - 1);
    }

    private JSONObject firstLogin(String nickname) throws Exception {
        SendAuth.Req req = login();
        assertEquals("snsapi_userinfo", req.scope);
        weChatAnswers(WeChatApp.loginAnswer(req, BaseResp.ErrCode.ERR_OK, weChatApi.authorize(nickname)));
        return new JSONObject(awaitLoginCallback());
    }

    @Test
    public void firstLoginSendsTheUsersProfile() throws Exception {
        JSONObject profile = firstLogin("Player");
        assertEquals("Player", profile.getString("nickname"));
        // The test fixes only the leading u of unionid.
        assertTrue(profile.getString("unionid").startsWith("u"));
        assertEquals("wechat", profile.getString("logintype"));
    }

    @Test
    public void appWithoutOpenPlatformLogsInWithoutUnionid() throws Exception {
        // Without the open-platform binding the profile has no unionid, yet login still succeeds.
        weChatApi.unbindOpenPlatform();
        JSONObject profile = firstLogin("Player");
        assertEquals("Player", profile.getString("nickname"));
        assertFalse(profile.has("unionid"));
    }

    @Test
    public void laterLoginWithValidSavedTokenNeedsNoNewCode() throws Exception {
        JSONObject profile = firstLogin("Player");
        // A valid saved token means WeChat receives no new request, yet Unity still gets the same
        // profile.
        assertNull(login());
        assertEquals(profile.toString(), awaitLoginCallback());
    }

    @Test
    public void invalidSavedTokenIsRefreshed() throws Exception {
        JSONObject profile = firstLogin("Player");
        // getAccess_token reads the stored value on every call, which lets this one object show
        // the token both before and after the refresh.
        WeChatUserInfo saved = new WeChatUserInfo(app);
        String expired = saved.getAccess_token();
        weChatApi.expireAccessTokens();

        // With only the access token expired, login refreshes it without asking WeChat and returns
        // the same profile.
        assertNull(login());
        assertEquals(profile.toString(), awaitLoginCallback());
        assertNotEquals(expired, saved.getAccess_token());
    }

    @Test
    public void expiredRefreshTokenAsksForNewAuthorization() throws Exception {
        firstLogin("Player");
        weChatApi.expireAccessTokens();
        weChatApi.expireRefreshTokens();

        WeChatSDK.weChatLogin();
        // The new request follows a failed refresh over WXHttp, so it arrives later and has to be
        // polled for, unlike in login().
        Bundle sent = runMainThreadUntil(() -> WeChatApp.nextRequest(app));
        assertNotNull("WeChat received no new login request", sent);
        // While a new authorization is pending, Unity gets no callback and no dialog is left
        // showing.
        assertNull(loginCallback());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sent);
        weChatAnswers(WeChatApp.loginAnswer(req, BaseResp.ErrCode.ERR_OK, weChatApi.authorize("Player")));
        assertEquals("Player", new JSONObject(awaitLoginCallback()).getString("nickname"));
        // The new authorization saves a fresh refresh token.
        assertNotEquals("", new WeChatUserInfo(app).getRefresh_token());
    }

    @Test
    public void deniedAndCancelledLoginsSendEmptyToUnity() throws Exception {
        // A denial and a cancel both answer Unity with an empty argument and show a toast giving
        // the reason.
        weChatAnswers(WeChatApp.loginAnswer(login(), BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertEquals("", awaitLoginCallback());
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast());

        weChatAnswers(WeChatApp.loginAnswer(login(), BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("", awaitLoginCallback());
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWeChatNoRequestIsSent() {
        // Once WeChat's package is removed, login sends no request and only shows a toast.
        shadowOf(app.getPackageManager()).removePackage(WeChatApp.PACKAGE);
        assertNull(login());
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsMiniProgramWithTheAssetAsThumbnail() {
        WeChatSDK.weChatShare("gh_0123456789ab", "Play with me", "A new level", "share.png");

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChatApp.nextRequest(app));
        WXMiniProgramObject miniProgram = (WXMiniProgramObject) req.message.mediaObject;
        // The mini-program user name is the given ID with "@app" appended.
        assertEquals("gh_0123456789ab@app", miniProgram.userName);
        assertEquals("Play with me", req.message.title);
        // Shared to a chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // thumbData must decode back into a bitmap.
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertNotNull(thumb);
        // The width and the colour of the pixel at (100, 100) tie the thumbnail to the asset
        // share.png.
        assertEquals(349, thumb.getWidth());
        assertEquals(0xFF07C160, thumb.getPixel(100, 100));
    }
}
