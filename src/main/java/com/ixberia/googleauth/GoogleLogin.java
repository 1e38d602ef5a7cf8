package com.ixberia.googleauth;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixberia.activity.IActivityResult;
import com.ixberia.activity.IxberiaActivity;
import com.ixberia.sdk.AppUtils;

/**
 * Google sign-in bridge. Init registers for activity results and builds the client, OnSignIn
 * starts the sign-in screen, and the result is passed to Unity.
 */
public class GoogleLogin implements IActivityResult {
    private static final String TAG = "GoogleLogin";
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * This request code ties the started sign-in activity to its result; onActivityResult ignores
     * every other code.
     */
    private static final int RC_SIGN_IN = 9001;

    // Handles the result of the RC_SIGN_IN request
    private void RCSignIn(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            //把邮箱回调给Unity
            AppUtils.CallUnity("P_SDK/GoogleAuthAdapter","NativeCallBack", account.getEmail());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "Google sign in failed", e);
            // On failure Unity gets an empty string through the same callback that carries the
            // email on success.
            AppUtils.CallUnity("P_SDK/GoogleAuthAdapter","NativeCallBack", "");
        }
    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            RCSignIn(data);
        }
    }


    public void Init()
    {
        IxberiaActivity.regActivityResult(this);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(AppUtils.getActivity(), gso);
    }


    /**
     * Init must run first, because mGoogleSignInClient stays null until it does.
     */
    public void OnSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        AppUtils.getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
