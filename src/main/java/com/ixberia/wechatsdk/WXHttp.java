/*
 * Runs each GET on a new thread, appending the parameters as a URL-encoded query, and posts either
 * the body or "-1" to the callback on the main looper. Addresses that begin with the WeChat API
 * origin are rewritten onto apiOrigin, which the tests point at WeChatApiServer.
 */
package com.ixberia.wechatsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 微信接口的GET请求: 后台线程请求, 主线程回调, 失败时回调"-1" <br>
 * GET requests to WeChat's web API: sent on a background thread, answered on the main thread, "-1" on failure
 */
public class WXHttp {
    private static final String WX_API_ORIGIN = "https://api.weixin.qq.com";
    /**
     * 微信接口的地址, 默认为api.weixin.qq.com
     */
    public static String apiOrigin = WX_API_ORIGIN;

    public interface WKHttpCallback {
        void OnCall(String data);
    }

    /**
     * Returns at once; the callback runs later on the main thread.
     */
    public static void get(String url, Map<String, Object> params, WKHttpCallback callback) {
        new Thread(() -> {
            String data = request(url, params);
            // data is computed before the post, and request always returns a string, so the
            // callback never receives null.
            new Handler(Looper.getMainLooper()).post(() -> callback.OnCall(data));
        }).start();
    }

    private static String request(String url, Map<String, Object> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Example: {code=b c} gives ?code=b+c, and a second entry is joined with &;
                // entries follow the map's iteration order.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            // Only the origin prefix is swapped, so WX_API_ORIGIN + "/path" becomes apiOrigin +
            // "/path"; any other host passes through unchanged.
            if (url.startsWith(WX_API_ORIGIN)) {
                url = apiOrigin + url.substring(WX_API_ORIGIN.length());
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 becomes "-1", the same answer as a network error, so
            // callers cannot tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "-1";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A connect or read timeout after 10 s is also an IOException and also ends here.
            return "-1";
        }
    }
}
