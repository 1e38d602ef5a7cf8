// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the game's activity, which makes
// itself Unity's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No player or engine view is made here, unlike Unity's activity.
        UnityPlayer.currentActivity = this;
    }
}
