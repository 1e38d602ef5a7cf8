package com.ixberia.example;

import com.ixberia.activity.IxberiaActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part and no more. It starts the game's activity under Robolectric, so that
 * it is Unity's current activity, calls the library's entry points as Unity's C# does, and prints what
 * Unity receives. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        IxberiaActivity activity = Robolectric.buildActivity(IxberiaActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + "; Unity's current activity: "
                + UnityPlayer.currentActivity.getLocalClassName());
    }
}
