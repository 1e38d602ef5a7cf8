/*
 * Checks that GoogleLogin's sign-in result reaches Unity through IxberiaActivity's forwarding of
 * activity results, and that registered listeners receive lifecycle calls. Each test starts a
 * fresh activity, clears UnityPlayer.messages and signs in the way Unity does, then feeds a result
 * back through the activity's Robolectric shadow.
 */
package com.ixberia.googleauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInScreen;
import com.ixberia.activity.IActivityResult;
import com.ixberia.activity.IxberiaActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private ActivityController<IxberiaActivity> game;

    @Before
    public void startGame() {
        // setup runs create, start and resume; the sign-in screen is later found among the
        // activities started from this one.
        game = Robolectric.buildActivity(IxberiaActivity.class).setup();
        // UnityPlayer.messages is static, so it is cleared to drop messages from earlier tests and
        // from startup.
        UnityPlayer.messages.clear();
    }

    /** Signs in as Unity does and returns the sign-in screen's Intent that the game started. */
    private Intent signIn() {
        GoogleLogin login = new GoogleLogin();
        login.Init();
        login.OnSignIn();
        // The shadow records started activities instead of launching them; this takes the sign-in
        // request off that record.
        return shadowOf(game.get()).getNextStartedActivityForResult().intent;
    }

    private String lastUnityMessage() {
        // Throws when nothing was sent, so the asserts that use it also require that a message
        // exists.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void signedInResultSendsTheEmailToUnity() {
        Intent screen = signIn();
        shadowOf(game.get()).receiveResult(screen, Activity.RESULT_OK, GoogleSignInScreen.signedIn("player@example.com"));
        // Unity receives "object.method(argument)", with the signed-in address as the argument.
        assertEquals("P_SDK/GoogleAuthAdapter.NativeCallBack(player@example.com)", lastUnityMessage());
    }

    @Test
    public void cancelledResultSendsEmptyEmail() {
        Intent screen = signIn();
        // A cancel that carries no data still answers Unity, with an empty argument.
        shadowOf(game.get()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("P_SDK/GoogleAuthAdapter.NativeCallBack()", lastUnityMessage());
    }

    @Test
    public void resultOfAnotherRequestSendsNothing() {
        signIn();
        // The result for request code 7 also reaches GoogleLogin's listener, and the test expects
        // it to send nothing to Unity.
        game.get().startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
        Intent other = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        shadowOf(game.get()).receiveResult(other, Activity.RESULT_OK, GoogleSignInScreen.signedIn("player@example.com"));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void lifecycleReachesRegisteredListeners() {
        List<String> calls = new ArrayList<>();
        // The list of listeners is static, so this one stays registered for the rest of the run.
        IxberiaActivity.regActivityResult(new IActivityResult() {
            @Override
            public void onResume() {
                calls.add("onResume");
            }

            @Override
            public void onPause() {
                calls.add("onPause");
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("onActivityResult " + requestCode);
            }
        });
        game.pause().resume();
        // Only pause and then resume are recorded, in that order, because setup's earlier resume
        // happened before registration.
        assertEquals(List.of("onPause", "onResume"), calls);
    }
}
