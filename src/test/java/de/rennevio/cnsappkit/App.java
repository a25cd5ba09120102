package de.rennevio.cnsappkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts CNSAPPKit as Android does, plays the WebView's part (the page finishing to load) and
 * makes the page's plugin calls, whose answers it keeps.
 */
public class App {
    public final ActivityController<CNSAPPKit> controller;
    public final CNSAPPKit activity;
    public final CordovaWebView webView;

    public App(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        controller = Robolectric.buildActivity(CNSAPPKit.class, intent).setup();
        activity = controller.get();
        webView = (CordovaWebView) activity.findViewById(100);
    }

    public String lastLoadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page reports that it finished loading, as the WebView does. */
    public void pageFinished() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
    }

    /** The page's cordova.exec(ok, fail, service, action, args). */
    public Reply exec(String service, String action, String args) throws JSONException {
        Reply reply = new Reply();
        webView.pluginManager.getPlugin(service).execute(action, new JSONArray(args), reply);
        return reply;
    }

    /** The answers that a plugin sent for one call. */
    public static class Reply extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        Reply() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            notifyAll();
        }

        /** The n-th answer, waiting for it up to 5 s when another thread sends it. */
        public synchronized PluginResult await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (results.size() <= n && System.currentTimeMillis() < end) {
                wait(100);
            }
            return results.size() > n ? results.get(n) : null;
        }

        public boolean ok(int n) throws InterruptedException {
            return await(n).getStatus() == PluginResult.Status.OK.ordinal();
        }

        public String message(int n) throws InterruptedException {
            return await(n).getStrMessage();
        }

        public JSONObject json(int n) throws InterruptedException, JSONException {
            return new JSONObject(await(n).getMessage());
        }
    }
}
