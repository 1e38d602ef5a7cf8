/*
 * Sends a message to a named Unity object by invoking UnityPlayer.UnitySendMessage through
 * reflection, and offers AppTools' activity lookup under a second name.
 */
package com.ixberia.sdk;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * 调用Unity <br>
 * Calls into Unity
 */
public class AppUtils {

    public static Activity getActivity() {
        return AppTools.GetActivity();
    }

    public static boolean CallUnity(String objectName, String method, String msg) {
        try {
            Class<?> clz = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessageMethod = clz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // The method is static, so the receiver argument is ignored.
            sendMessageMethod.invoke(clz, objectName, method, msg);
            // True only when the call went through; any reflection failure, including an exception
            // thrown inside UnitySendMessage, is printed and returns false.
            return true;
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        return false;
    }
}
