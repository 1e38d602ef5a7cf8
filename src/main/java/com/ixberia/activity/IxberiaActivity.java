/*
 * Extends Unity's player activity and passes each resume, pause and activity result on to
 * listeners kept in a static list. Listeners join through regActivityResult and are called in the
 * order they registered, each after the superclass has handled the event.
 */
package com.ixberia.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏主Activity, 把生命周期和回调结果转给已注册的IActivityResult <br>
 * The game's activity: forwards its lifecycle and activity results to every registered IActivityResult
 */
public class IxberiaActivity extends UnityPlayerActivity {
    /**
     * Static, so listeners registered before the activity exists still receive its events, and
     * each registration stays for the life of the process.
     */
    private static final List<IActivityResult> activityResults = new ArrayList<>();

    public static void regActivityResult(IActivityResult activityResult) {
        activityResults.add(activityResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every listener sees every request code, so each one must ignore results it did not ask
        // for.
        for (IActivityResult activityResult : activityResults) {
            activityResult.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IActivityResult activityResult : activityResults) {
            activityResult.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IActivityResult activityResult : activityResults) {
            activityResult.onActivityResult(requestCode, resultCode, data);
        }
    }
}
