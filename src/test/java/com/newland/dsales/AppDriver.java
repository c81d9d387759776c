package com.newland.dsales;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.newland.dsales.main.NIWebView;
import com.newland.dsales.main.PluginActivity;
import com.newland.dsales.plugin.util.StoreUtil;
import com.newland.dsales.plugin.util.UpdateSoftUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as its host and its page do: the launcher activity from the manifest, the
 * page's bridge calls, and a server on 127.0.0.1 that serves what a test gives it.
 */
public class AppDriver {

    private static volatile boolean blockExit;

    private static volatile int exits;

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                if (blockExit) {
                    exits++;
                    throw new SecurityException("the app exits");
                }
            }
        });
    }

    /** Runs the action, and holds the app's System.exit back until it comes: the app has exited. */
    public static void awaitExit(Runnable action) throws Exception {
        int before = exits;
        blockExit = true;
        try {
            action.run();
            idleUntil(() -> exits > before);
        } finally {
            blockExit = false;
        }
    }

    /** Serves each path's bytes; the settings store points the app at it, as a user would. */
    public static HttpServer serve(Map<String, byte[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        StoreUtil.save(RuntimeEnvironment.getApplication(), "server_addresss", address);
        UpdateSoftUtil.JSON_URL = null;
        return server;
    }

    public static byte[] versionDocument(String version, String minVersion, String black, String url) {
        return ("callback({\"version\":\"" + version + "\",\"black\":[" + black + "],\"minVersion\":\"" + minVersion
                + "\",\"content\":\"new " + version + "\",\"publish\":\"2026-12-01\",\"url\":\"" + url + "\"})")
                .getBytes();
    }

    /** Serves the app's own version, starts the app and waits for its version check. */
    public static PluginActivity launchUpToDate(Map<String, byte[]> files, HttpServer server) throws Exception {
        files.put("/info/info!apadVersion.do", versionDocument("1.0.0", "1.0.0", "",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk"));
        PluginActivity activity = launch().get();
        awaitVersionCheck(activity);
        return activity;
    }

    /** The launcher activity from the manifest, started; the welcome pages count as seen. */
    public static ActivityController<PluginActivity> launch() throws Exception {
        StoreUtil.save(RuntimeEnvironment.getApplication(), "local_version", "1.0.0");
        return launchFirstTime();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<PluginActivity> launchFirstTime() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.newland.dsales");
        Class<PluginActivity> launcher = (Class<PluginActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper, with the app's threads, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Waits for the version check to end in a dialog, a started activity or a page. */
    public static void awaitVersionCheck(PluginActivity activity) throws Exception {
        idleUntil(() -> showingDialog() != null || shadowOf(activity).peekNextStartedActivity() != null
                || shadowOf(webView(activity)).getLastLoadedUrl() != null);
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static NIWebView webView(Activity activity) {
        ViewGroup web = activity.findViewById(R.id.main_web);
        return (NIWebView) ((ViewGroup) web.getChildAt(0)).getChildAt(0);
    }

    /** The page's bridge call: prompt(arguments, "gap:" + [service, action, callbackId]). */
    public static void exec(Activity activity, String service, String action, String callbackId, Object... args) {
        NIWebView webView = webView(activity);
        String call = "gap:" + new JSONArray().put(service).put(action).put(callbackId).put(true);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(),
                new JSONArray(java.util.Arrays.asList(args)).toString(), call, new JsPromptResult(result -> { }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The javascript: URL that last went back to the page. */
    public static String lastCallback(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
