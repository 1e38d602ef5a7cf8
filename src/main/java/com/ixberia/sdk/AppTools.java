/*
 * Reads UnityPlayer's static currentActivity by reflection and posts delayed tasks to the main
 * looper.
 */
package com.ixberia.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;

/**
 * Unity的当前Activity和主线程延时任务 <br>
 * Unity's current activity and delayed tasks on the main thread
 */
public class AppTools {
    public static Activity GetActivity() {
        try {
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = clz.getDeclaredField("currentActivity");
            // The field is static, so get ignores the object passed to it.
            return (Activity) field.get(clz);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached on any reflection failure, after the stack trace has been printed.
        return null;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Every Handler built here uses the main looper, so the runnable runs on the UI thread no
        // sooner than delayMillis from now.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
