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
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start: does Unity's part and no more. It starts the game's activity under Robolectric, so that
 * it is Unity's current activity, calls the library's entry points as Unity's C# does, and prints what
 * Unity receives. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(PlayStoreTestRunner.class)
public class UnityHostExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        IxberiaActivity activity = Robolectric.buildActivity(IxberiaActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + "; Unity's current activity: "
                + UnityPlayer.currentActivity.getLocalClassName());

        System.out.println("== Google Play billing (the store stand-in answers unpaid)");
        GoogleBilling_Tools.ParseProduct("{\"Datas\":[{\"ProductId\":\"gems_100\",\"ProductType\":1},"
                + "{\"ProductId\":\"remove_ads\",\"ProductType\":0},{\"ProductId\":\"vip_month\",\"ProductType\":3}]}");
        Purchasing.Init(new UnityBilling(), "public-key", 0);
        idle();
        Purchasing.BuyProduct("gems_100", "player-1");
        idle();

        System.out.println("== Google sign-in (the sign-in screen stand-in signs player@example.com in)");
        GoogleLogin googleLogin = new GoogleLogin();
        googleLogin.Init();
        googleLogin.OnSignIn();
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Started for a result: " + signInScreen.getComponent().getClassName());
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, GoogleSignInScreen.signedIn("player@example.com"));
    }
}
