// Stand-in for WeChat's web API (api.weixin.qq.com), which no run may reach: a loopback HTTP server
// with its own state. A run asks it for a user's code, as the WeChat app hands one to the game once
// the user agrees; it trades a code once for tokens and an openid, checks and refreshes tokens,
// returns that user's profile, and answers errcode JSON to anything else. WXHttp.apiOrigin points
// the library at origin().
package com.tencent.weixin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApiServer {
    private final HttpServer server;
    private final String appid;
    private final String secret;
    /** Each user's profile, by openid. */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** openid by code, by access token and by refresh token. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Only an app bound to an open platform account gets unionids. */
    private boolean openPlatformBound = true;

    public WeChatApiServer(String appid, String secret) throws IOException {
        this.appid = appid;
        this.secret = secret;
        // Plain HTTP on a free loopback port, whereas WeChat's API is HTTPS; origin() gives the
        // address to use.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String origin() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code that WeChat hands the game once the user with this nickname agrees; one per call. */
    public synchronized String authorize(String nickname) throws JSONException {
        String openid = null;
        for (JSONObject user : users.values()) {
            if (user.getString("nickname").equals(nickname)) openid = user.getString("openid");
        }
        if (openid == null) {
            openid = "o" + randomId().substring(0, 27);
            users.put(openid, new JSONObject()
                    .put("openid", openid)
                    .put("nickname", nickname)
                    .put("sex", 1)
                    .put("language", "zh_CN")
                    .put("city", "Shenzhen")
                    .put("province", "Guangdong")
                    .put("country", "CN")
                    .put("headimgurl", "")
                    .put("privilege", new JSONArray())
                    .putOpt("unionid", openPlatformBound ? "u" + randomId().substring(0, 27) : null));
        }
        String code = randomId();
        // Codes never lapse here, and only a trade removes one, whereas WeChat's lapse within
        // minutes.
        codes.put(code, openid);
        return code;
    }

    /** Every access token issued so far stops being valid, as when they expire. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Every refresh token issued so far stops being valid, as after 30 days. */
    public synchronized void expireRefreshTokens() {
        refreshTokens.clear();
    }

    /** The game's app is no longer bound to an open platform account: users made after this have no unionid. */
    public synchronized void unbindOpenPlatform() {
        openPlatformBound = false;
    }

    /** 32 random hex digits, as WeChat's codes and tokens look. */
    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject error(int errcode, String errmsg) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
    }

    private JSONObject tokens(String openid, String refreshToken) throws JSONException {
        String accessToken = randomId();
        accessTokens.put(accessToken, openid);
        refreshTokens.put(refreshToken, openid);
        return new JSONObject()
                .put("access_token", accessToken)
                .put("expires_in", 7200)
                .put("refresh_token", refreshToken)
                .put("openid", openid)
                .put("scope", "snsapi_userinfo")
                .putOpt("unionid", users.get(openid).opt("unionid"));
    }

    private JSONObject answer(String path, Map<String, String> query) throws JSONException {
        boolean thisApp = appid.equals(query.get("appid"));
        String tokenOwner = accessTokens.get(query.get("access_token"));
        switch (path) {
            case "/sns/oauth2/access_token":
                if (!thisApp || !secret.equals(query.get("secret"))) return error(40125, "invalid appsecret");
                if (!"authorization_code".equals(query.get("grant_type"))) return error(40002, "invalid grant_type");
                String openid = codes.remove(query.get("code"));
                if (openid == null) return error(40029, "invalid code");
                return tokens(openid, randomId());
            case "/sns/oauth2/refresh_token":
                if (!thisApp) return error(40013, "invalid appid");
                if (!"refresh_token".equals(query.get("grant_type"))) return error(40002, "invalid grant_type");
                String refreshToken = query.get("refresh_token");
                if (!refreshTokens.containsKey(refreshToken)) return error(40030, "invalid refresh_token");
                return tokens(refreshTokens.get(refreshToken), refreshToken);
            case "/sns/auth":
            case "/sns/userinfo":
                if (tokenOwner == null) return error(40001, "invalid credential, access_token is invalid or not latest");
                if (!tokenOwner.equals(query.get("openid"))) return error(40003, "invalid openid");
                return path.equals("/sns/auth") ? error(0, "ok") : users.get(tokenOwner);
            default:
                return error(40066, "invalid url");
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        byte[] body;
        try {
            body = answer(exchange.getRequestURI().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
