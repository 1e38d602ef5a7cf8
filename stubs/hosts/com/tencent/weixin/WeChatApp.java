// Stand-in for the WeChat app, which is not on this machine: installs com.tencent.mm in
// Robolectric's package manager, reporting the open SDK version it supports, reads the request that
// the game started WeChat with, and builds WeChat's answer to a login request.
package com.tencent.weixin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    public static void install(Application app) {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = PACKAGE;
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = PACKAGE;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        // Only the package and its SDK-version metadata are installed, with none of the real app's
        // activities or signatures.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The extras of the next request that the game started WeChat with, or null. */
    public static Bundle nextRequest(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && PACKAGE.equals(intent.getComponent().getPackageName()) ? intent.getExtras() : null;
    }

    /** WeChat's answer to a login request: a code once the user agrees, else an error code. */
    public static SendAuth.Resp loginAnswer(SendAuth.Req req, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = req.state;
        return resp;
    }
}
