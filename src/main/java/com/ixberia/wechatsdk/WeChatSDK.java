/*
 * Drives WeChat login and mini-program sharing for a Unity game through one static singleton, and
 * reports results back to Unity with reflective UnitySendMessage calls. init must run first.
 * weChatLogin then either checks a stored access token or sends an auth request whose result is
 * passed to onResp, which trades the code for tokens. Each step sends an HTTP GET through WXHttp,
 * and its callback chains to the next step: token check, refresh, or user-info fetch. Tokens and
 * profile JSON persist in WeChatUserInfo, and each path ends by sending NativeLoginCallBack to
 * Unity, with the user JSON on success or an empty string on failure.
 */
package com.ixberia.wechatsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatSDK {
    /**
     * Unity GameObject path that CallUnityLog addresses; CallUnity uses the adapter path on the
     * next line.
     */
    private static final String UnityObjectNameLog = "P_SDK/NativeCallBack";
    private static final String UnityObjectName = "P_SDK/WeChatAppAdapter";
    /**
     * Created in the constructor and registered with the app id; every static entry point reaches
     * it through mWXChat.
     */
    private IWXAPI mWXApi = null;

    /**
     * Built when the singleton is created, so getActivity must already find the Unity activity by
     * then; its preferences back every stored token and profile field.
     */
    private WeChatUserInfo m_WeChatUserInfo = new WeChatUserInfo(WeChatSDK.getActivity());
    /**
     * Set once by init; the static methods dereference it without a null check, so calling them
     * before init throws.
     */
    private static WeChatSDK mWXChat = null;

    private String m_wx_appid;
    /**
     * Sent together with the app id when an auth code is exchanged for tokens.
     */
    private String m_wx_secret;
    public WeChatSDK(String WXAppId) {
        mWXApi = WXAPIFactory.createWXAPI(WeChatSDK.getActivity(), WXAppId, false);
        mWXApi.registerApp(WXAppId);
    }

    /**
     * Only the first call takes effect; later calls with other ids or secrets are ignored.
     */
    public static void init(String wx_appid, String wx_secret)
    {
        if(null == mWXChat) {
            mWXChat = new WeChatSDK(wx_appid);
            mWXChat.m_wx_appid = wx_appid;
            mWXChat.m_wx_secret = wx_secret;
        }
    }

    /**
     * Reuses a stored token when one exists, otherwise requests fresh authorization; the outcome
     * reaches Unity later via NativeLoginCallBack, and when WeChat is not installed Unity receives
     * no callback at all.
     */
    public static void weChatLogin() {
        if(!mWXChat.mWXApi.isWXAppInstalled()) {
            Toast.makeText(WeChatSDK.getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        String access_token = mWXChat.getAccess_token();
        String openid = mWXChat.getOpenID();
        // An empty stored token, which is the preferences default, means there was no earlier
        // login, so authorization starts from scratch.
        if (null != access_token && access_token.length() > 0) {
            mWXChat.isAccessTokenIsInvalid(access_token, openid);
        }
        else {
            mWXChat.sendAuth();
        }
    }

    /**
     * 分享小程序
     * @param orig_id 小程序原始ID
     * @param title 标题
     * @param description 描述
     * @param imgName 封面图片的资源文件名
     */
    public static void weChatShare(String orig_id, String title, String description, String imgName) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://www.qq.com"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = orig_id;     // 小程序原始id
        miniProgramObj.path = "";            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = description;               // 小程序消息desc

        // The cover image is read from the app's assets; if it can't be opened the share is
        // abandoned without telling the user or Unity.
        AssetManager assetManager = WeChatSDK.getActivity().getAssets();
        InputStream bitmapIs = null;
        try {
            bitmapIs = assetManager.open(imgName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Drawable drawable = Drawable.createFromStream(bitmapIs, null);
        try {
            bitmapIs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The cast assumes the asset decodes to a bitmap image.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // Produces a fixed 349x279 thumbnail, and the source bitmap is recycled once the scaled
        // copy exists.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 349, 279, true);
        bitmap.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 目前支持会话

        // The install check comes after the thumbnail is built, so the image work is still done
        // when the share is then refused.
        if(!mWXChat.mWXApi.isWXAppInstalled()) {
            Toast.makeText(WeChatSDK.getActivity(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        mWXChat.mWXApi.sendReq(req);
    }

    /**
     * Appends the current millisecond time to the type, e.g. "miniProgram" at 123 ms gives
     * "miniProgram123"; a null type yields the bare timestamp.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public IWXAPI getWXApi()
    {
        return mWXApi;
    }

    public static WeChatSDK getInstance()
    {
        return mWXChat;
    }

    /**
     * Resolves UnityPlayer.UnitySendMessage by reflection at run time, so no compile-time Unity
     * dependency is needed; returns false after printing the stack trace when Unity is absent or
     * the call fails.
     */
    public static boolean CallUnity(String method, String msg) {
        try {
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessageMethod = clz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so invoke ignores the class object passed as its
            // receiver.
            sendMessageMethod.invoke(clz, UnityObjectName, method, msg);
            Log.i("===", "CallUnity");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same reflective send as CallUnity, but aimed at the log object and without the logcat line.
     */
    public static boolean CallUnityLog(String method, String msg) {
        try {
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessageMethod = clz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessageMethod.invoke(clz, UnityObjectNameLog, method, msg);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Activity unityActivity;
    /**
     * Caches the activity read from UnityPlayer's static currentActivity field; lookup failures
     * are swallowed and give null, and a null result is looked up again on the next call.
     */
    public static Activity getActivity() {
        if (unityActivity == null) {
            try {
                Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = clz.getDeclaredField("currentActivity");
                unityActivity = (Activity)field.get(clz);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }

        return unityActivity;
    }

    private ProgressDialog mProgressDialog;
    /**
     * Replaces mProgressDialog with a new spinner on each call; it can't be cancelled or closed by
     * tapping, so it stays until a later success or failure branch dismisses whatever dialog this
     * field holds.
     */
    private void createProgressDialog()
    {
        mProgressDialog = new ProgressDialog(WeChatSDK.getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("登录中，请稍后...");
        mProgressDialog.show();
    }

    /**
     * Requests the user-info scope with a fixed state string; the result comes back later through
     * onResp.
     */
    private void sendAuth()
    {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_ixberia";
        mWXChat.mWXApi.sendReq(req);
    }

    // 通过code获取access_token和openid
    private void getAccessToken(String code)
    {
        // Opens the dialog that the user-info step later dismisses; on success the tokens are
        // stored and control passes to getUserInfo, which ends the login.
        createProgressDialog();
        CallUnityLog("AdLog", "==getAccessToken");
        Map<String, Object> params = new HashMap<String, Object> ();
        params.put("appid", m_wx_appid);
        params.put("secret", m_wx_secret);
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        WXHttp.WKHttpCallback callback = new WXHttp.WKHttpCallback() {
            @Override
            public void OnCall(String data) {
                if(data != "-1"){
                    try {
                        // A response lacking any of the four fields makes getString or getInt
                        // throw, which ends the login with an empty callback.
                        JSONObject jsonObject = new JSONObject(data);
                        String access_token = jsonObject.getString("access_token");
                        String openid = jsonObject.getString("openid");
                        String refresh_token = jsonObject.getString("refresh_token");
                        int expires_in = jsonObject.getInt("expires_in");

                        m_WeChatUserInfo.setOpenid(openid);
                        m_WeChatUserInfo.setAccess_token(access_token);
                        m_WeChatUserInfo.setRefresh_token(refresh_token);
                        m_WeChatUserInfo.setExpires_in(expires_in);
                        getUserInfo(access_token, openid);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        Toast.makeText(WeChatSDK.getActivity(), "用户Code验证失败-1", Toast.LENGTH_SHORT).show();
                        WeChatSDK.CallUnity("NativeLoginCallBack", "");
                        return;
                    }
                }
                // Reached when the payload is not parsed; reports failure to Unity with an empty
                // string.
                mProgressDialog.dismiss();
                Toast.makeText(WeChatSDK.getActivity(), "用户Code验证失败-2", Toast.LENGTH_SHORT).show();
                WeChatSDK.CallUnity("NativeLoginCallBack", "");
            }
        };

        WXHttp.get("https://api.weixin.qq.com/sns/oauth2/access_token", params, callback);
    }

    /**
     * Dispatches by response type: pay responses are only logged, while auth responses either
     * continue to the token exchange or end the login with an empty callback; other types and
     * other auth error codes are ignored, leaving Unity without a callback.
     */
    public void onResp(BaseResp baseResp)
    {
        Log.i("====", "WeChatSDK.onResp");
        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            if(getInstance() != null && baseResp.errStr != null)
            {
                Log.e("wxpay", "errstr=" + baseResp.errStr);
            }
            return;
        }

        if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
        {
            switch (baseResp.errCode)
            {
                // Only the success case carries a usable code, and the cast holds because the type
                // was checked as SENDAUTH.
                case BaseResp.ErrCode.ERR_OK:
                    //处理成功返回
                    getAccessToken(((SendAuth.Resp)baseResp).code);
                    break;
                // On a first login no dialog is created before auth, so mProgressDialog may still
                // be null here.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    //用户拒绝授权
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(WeChatSDK.getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
                    WeChatSDK.CallUnity("NativeLoginCallBack", "");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    //取消授权
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(WeChatSDK.getActivity(), "用户取消", Toast.LENGTH_SHORT).show();
                    WeChatSDK.CallUnity("NativeLoginCallBack", "");
                    break;
            }
        }
    }


    //验证accesstoken是否有效
    public void isAccessTokenIsInvalid(String access_token, String openid)
    {
        // Checks the stored token: errcode 0 means it is still valid and login finishes from
        // stored data, and any other code tries the refresh token.
        createProgressDialog();
        CallUnityLog("AdLog", "==isAccessTokenIsInvalid");
        Map<String, Object> params = new HashMap<String, Object> ();
        params.put("access_token", access_token);
        params.put("openid", openid);

        WXHttp.WKHttpCallback callback = new WXHttp.WKHttpCallback() {
            @Override
            public void OnCall(String data) {
                if (data != "-1") {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // getInt throws when errcode is absent, and the login then ends through
                        // the catch branch.
                        int errCode = jsonObject.getInt("errcode");
                        if (errCode == 0) {
                            // Finishes with the stored user JSON only; no fresh profile fetch is
                            // made on this path.
                            LoginSuccCallUnity();
                            return;
                        }
                        refreshAccessToken();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        Toast.makeText(WeChatSDK.getActivity(), "验证accessToken失败-1", Toast.LENGTH_SHORT).show();
                        WeChatSDK.CallUnity("NativeLoginCallBack", "");
                        return;
                    }
                }
                mProgressDialog.dismiss();
                Toast.makeText(WeChatSDK.getActivity(), "验证accessToken失败-2", Toast.LENGTH_SHORT).show();
                WeChatSDK.CallUnity("NativeLoginCallBack", "");
            }
        };
        WXHttp.get("https://api.weixin.qq.com/sns/auth", params, callback);
    }

    // （5）https://api.weixin.qq.com/sns/oauth2/refresh_token?
    // appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN

    private void refreshAccessToken()
    {
        // Runs under the dialog that isAccessTokenIsInvalid opened; the request carries the app id
        // and stored refresh token but no secret.
        CallUnityLog("AdLog", "==refreshAccessToken");
        Map<String, Object> params = new HashMap<String, Object> ();
        params.put("appid", m_wx_appid);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", getRefresh_token());

        WXHttp.WKHttpCallback callback = new WXHttp.WKHttpCallback() {
            @Override
            public void OnCall(String data) {
                if(data != "-1"){
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String openid = null;
                        String refresh_token = null;
                        int expires_in = 0;
                        String access_token = null;

                        // openid, refresh_token and expires_in are optional here; when one is
                        // absent, null, null or 0 is passed to its setter.
                        if(jsonObject.has("openid"))
                            openid = jsonObject.getString("openid");
                        if(jsonObject.has("refresh_token"))
                            refresh_token = jsonObject.getString("refresh_token");
                        if(jsonObject.has("expires_in"))
                            expires_in = jsonObject.getInt("expires_in");
                        // access_token is required; without it the catch branch restarts
                        // authorization instead of reporting failure.
                        access_token = jsonObject.getString("access_token");

                        m_WeChatUserInfo.setOpenid(openid);
                        m_WeChatUserInfo.setAccess_token(access_token);
                        m_WeChatUserInfo.setRefresh_token(refresh_token);
                        m_WeChatUserInfo.setExpires_in(expires_in);
                        LoginSuccCallUnity();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        // Falls back to a full authorization request, so Unity hears nothing until
                        // that new attempt completes through onResp.
                        sendAuth();
                        return;
                    }
                }
                mProgressDialog.dismiss();
                Toast.makeText(WeChatSDK.getActivity(), "刷新AccessToken失败-2", Toast.LENGTH_SHORT).show();
                WeChatSDK.CallUnity("NativeLoginCallBack", "");
            }
        };
        WXHttp.get("https://api.weixin.qq.com/sns/oauth2/refresh_token", params, callback);
    }

    //获取用户信息Userinfo
    private void getUserInfo(String access_token, String openid)
    {
        // Last network step of a fresh login; the raw response text is stored as the user JSON
        // that LoginSuccCallUnity sends to Unity.
        CallUnityLog("AdLog", "==getUserInfo");
        Map<String, Object> params = new HashMap<String, Object> ();
        params.put("access_token", access_token);
        params.put("openid", openid);

        WXHttp.WKHttpCallback callback = new WXHttp.WKHttpCallback() {
            @Override
            public void OnCall(String data) {
                if (data != "-1") {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String openid = jsonObject.getString("openid");
                        String nickname = jsonObject.getString("nickname");
                        int sex = jsonObject.getInt("sex");
                        String language = jsonObject.getString("language");
                        String city = jsonObject.getString("city");
                        // unionid is optional: optString yields an empty string when it is
                        // missing, whereas the other fields throw.
                        String unionid = jsonObject.optString("unionid");

                        m_WeChatUserInfo.setOpenid(openid);
                        m_WeChatUserInfo.setNickname(nickname);
                        m_WeChatUserInfo.setSex(sex);
                        m_WeChatUserInfo.setLanguage(language);
                        m_WeChatUserInfo.setCity(city);
                        m_WeChatUserInfo.setUnionid(unionid);

                        m_WeChatUserInfo.setUserinfoJson(data);
                        // The dialog is dismissed here and again inside LoginSuccCallUnity.
                        mProgressDialog.dismiss();
                        LoginSuccCallUnity();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressDialog.dismiss();
                        Toast.makeText(WeChatSDK.getActivity(), "获取用户信息失败-1", Toast.LENGTH_SHORT).show();
                        WeChatSDK.CallUnity("NativeLoginCallBack", "");
                        return;
                    }
                }

                mProgressDialog.dismiss();
                Toast.makeText(WeChatSDK.getActivity(), "获取用户信息失败!-2", Toast.LENGTH_SHORT).show();
                WeChatSDK.CallUnity("NativeLoginCallBack", "");
            }
        };
        WXHttp.get("https://api.weixin.qq.com/sns/userinfo", params, callback);
    }

    /**
     * Sends the stored user JSON with a "logintype":"wechat" field added, so a stored
     * {"openid":"a"} goes out with both keys; if the stored JSON is empty, the user sees a failure
     * toast and Unity gets an empty string.
     */
    private void LoginSuccCallUnity()
    {
        mProgressDialog.dismiss();
        String userinfo = m_WeChatUserInfo.getUserinfoJson();
        boolean hasUserinfo = true;
        if (null == userinfo || userinfo.length() == 0) {
            hasUserinfo = false;
        }

        String returnMsg = userinfo;
        // An empty or malformed string fails to parse; the exception is only printed, returnMsg
        // keeps the raw text, and that text is sent only when it is non-empty.
        try {
            JSONObject jsonObject = new JSONObject(userinfo);
            jsonObject.put("logintype", "wechat");
            returnMsg = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (hasUserinfo){
            WeChatSDK.CallUnity("NativeLoginCallBack", returnMsg);
        }else{
            Toast.makeText(WeChatSDK.getActivity(), "获取用户信息失败-1", Toast.LENGTH_SHORT).show();
            WeChatSDK.CallUnity("NativeLoginCallBack", "");
        }
    }


    /**
     * These private getters read directly from the persisted preferences, so values survive app
     * restarts.
     */
    private String getAccess_token()
    {
        return m_WeChatUserInfo.getAccess_token();
    }

    private String getRefresh_token()
    {
        return m_WeChatUserInfo.getRefresh_token();
    }

    private String getOpenID()
    {
        return m_WeChatUserInfo.getOpenid();
    }

}
