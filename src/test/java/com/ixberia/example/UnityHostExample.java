/*
 * Walks through the library as Unity would, in one Robolectric test. It starts IxberiaActivity so
 * that it becomes UnityPlayer.currentActivity, then drives billing, Google sign-in, and WeChat
 * login and share through their public entry points, printing what each step sends back. Every
 * section depends on the activity created first, and the main looper is idled by hand because
 * Robolectric holds posted work until then.
 */
package com.ixberia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreTestRunner;
import com.google.android.gms.auth.api.signin.GoogleSignInScreen;
import com.ixberia.activity.IxberiaActivity;
import com.ixberia.google.purchasing.GoogleBilling_Tools;
import com.ixberia.google.purchasing.Purchasing;
import com.ixberia.googleauth.GoogleLogin;
import com.ixberia.sdk.wxapi.WXEntryActivity;
import com.ixberia.wechatsdk.WXHttp;
import com.ixberia.wechatsdk.WeChatSDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.weixin.WeChatApp;
import com.tencent.weixin.api.WeChatApiServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does Unity's part and no more. It starts the game's activity under Robolectric, so that
 * it is Unity's current activity, calls the library's entry points as Unity's C# does, and prints what
 * Unity receives. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(PlayStoreTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

    /**
     * Runs every task already due on the main looper, which is where billing callbacks,
     * runOnUiThread work and WXHttp answers land.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume; the print below confirms it
        // is then UnityPlayer.currentActivity.
        IxberiaActivity activity = Robolectric.buildActivity(IxberiaActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + "; Unity's current activity: "
                + UnityPlayer.currentActivity.getLocalClassName());

        System.out.println("== Google Play billing (the store stand-in answers unpaid)");
        // Products must be parsed before Purchasing.Init, because the details query after
        // connecting reads these lists.
        GoogleBilling_Tools.ParseProduct("{\"Datas\":[{\"ProductId\":\"gems_100\",\"ProductType\":1},"
                + "{\"ProductId\":\"remove_ads\",\"ProductType\":0},{\"ProductId\":\"vip_month\",\"ProductType\":3}]}");
        Purchasing.Init(new UnityBilling(), "public-key", 0);
        // Lets the connection and the details query answer before anything is bought.
        idle();
        // No payment is arranged, so this purchase ends in OnPurchaseFailed for gems, as in
        // PurchasingTest.
        Purchasing.BuyProduct("gems_100", "player-1");
        idle();

        System.out.println("== Google sign-in (the sign-in screen stand-in signs player@example.com in)");
        GoogleLogin googleLogin = new GoogleLogin();
        googleLogin.Init();
        // Starts the sign-in screen for a result from the current activity; the Robolectric shadow
        // records the start instead of launching anything.
        googleLogin.OnSignIn();
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Started for a result: " + signInScreen.getComponent().getClassName());
        // Delivering the result runs IxberiaActivity.onActivityResult, which forwards it to
        // registered listeners; GoogleLoginTest shows this sends the signed-in address to Unity.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, GoogleSignInScreen.signedIn("player@example.com"));

        System.out.println("== WeChat login and share (WeChat app and web API stand-ins)");
        WeChatApiServer weChatApi = new WeChatApiServer("wx-example", "wx-example-secret");
        // Must be set before any login, since WXHttp rewrites WeChat API addresses onto apiOrigin.
        WXHttp.apiOrigin = weChatApi.origin();
        // Without WeChat installed, login sends no request at all, as WeChatSDKTest shows.
        WeChatApp.install(activity.getApplication());
        WeChatSDK.init("wx-example", "wx-example-secret");
        WeChatSDK.weChatLogin();
        SendAuth.Req login = new SendAuth.Req();
        // Reads back the request WeChat received, decoded as a SendAuth request.
        login.fromBundle(WeChatApp.nextRequest(activity.getApplication()));
        System.out.println("WeChat received a login request, scope " + login.scope);
        // Issues a code for the nickname Player, which the login answer below carries.
        String code = weChatApi.authorize("Player");
        // Hands WeChat's answer to a fresh WXEntryActivity, as WeChat would by starting it.
        Robolectric.buildActivity(WXEntryActivity.class).create().get()
                .onResp(WeChatApp.loginAnswer(login, BaseResp.ErrCode.ERR_OK, code));
        // The web requests that follow run on WXHttp's own threads, so the loop sleeps 20 ms and
        // idles the looper to deliver their callbacks, giving up after about 10 s if Unity never
        // receives NativeLoginCallBack.
        for (int waited = 0; waited < 10000 && !UnityPlayer.messages.toString().contains("NativeLoginCallBack"); waited += 20) {
            Thread.sleep(20);
            idle();
        }
        weChatApi.stop();

        // Shares to a mini program; WeChatSDKTest shows the thumbnail comes from the asset
        // share.png and the user name gets "@app" appended.
        WeChatSDK.weChatShare("gh_0123456789ab", "Play with me", "A new level", "share.png");
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        share.fromBundle(WeChatApp.nextRequest(activity.getApplication()));
        System.out.println("WeChat received a share request: " + share.message.mediaObject.getClass().getSimpleName()
                + " \"" + share.message.title + "\", thumbnail " + share.message.thumbData.length + " bytes, scene " + share.scene);
    }
}
