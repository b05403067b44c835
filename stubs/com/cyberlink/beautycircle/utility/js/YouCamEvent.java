// Stand-in for the community module's events to shop pages: account, cart and lifecycle changes, delivered as page events.
package com.cyberlink.beautycircle.utility.js;

import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class YouCamEvent {
    private static final Gson GSON = new Gson();
    private static final Set<JsEventBridge> REGISTERED = new CopyOnWriteArraySet<>();

    private YouCamEvent() {
    }

    /** Registers a page for app-wide events. */
    public static void register(JsEventBridge bridge) {
        if (bridge != null) {
            REGISTERED.add(bridge);
        }
    }

    public static void unregister(JsEventBridge bridge) {
        REGISTERED.remove(bridge);
    }

    /** Asks the page to load another URL itself. */
    public static void loadUrl(JsBridge bridge, String url) {
        bridge.run("window.location.href=" + GSON.toJson(url));
    }

    public static void setAffiliateInfo(JsEventBridge bridge, String name, String value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", name);
        data.put("value", value);
        bridge.sendEvent("setAffiliateInfo", data);
    }

    public static void notifyLogin(WebView webView, long userId, String token, String source, String loginSource) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("token", token);
        data.put("source", source);
        data.put("loginSource", loginSource);
        post(webView, "login", data);
    }

    public static void notifyLogout(WebView webView) {
        post(webView, "logout", null);
    }

    public static void notifyResume(WebView webView) {
        post(webView, "resume", null);
    }

    public static void updateAccountId(WebView webView, String accountId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accountId", accountId);
        post(webView, "updateAccountId", data);
    }

    public static void updateCart(WebView webView, String cartId, int totalQuantity) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cartId", cartId);
        data.put("totalQuantity", totalQuantity);
        post(webView, "updateCart", data);
    }

    private static void post(final WebView webView, String name, Object data) {
        if (webView == null) {
            return;
        }
        final String script = "window.onAppEvent && window.onAppEvent(" + GSON.toJson(name) + "," + GSON.toJson(data) + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
