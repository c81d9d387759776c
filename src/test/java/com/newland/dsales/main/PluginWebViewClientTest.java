/*
 * Exercises the web view client of a launched PluginActivity against a local HTTP server built
 * over the files map, covering app links, the version check, offline and error pages, and resource
 * interception. start gives each test a fresh server, activity and client, and stopServer shuts
 * the server after it. Robolectric's shadow WebView records loaded URLs and evaluated JavaScript
 * rather than rendering, and url() and the assertions read those records. check fires the
 * version-check link and waits for its dialog, so one test can run it several times and compare
 * messages.
 */
package com.newland.dsales.main;

import static com.newland.dsales.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.newland.dsales.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PluginWebViewClientTest {

    /**
     * Request paths mapped to response bodies, handed to serve;
     * checkLinkReportsNewestUpdateOrTimeout adds an entry mid-test and expects the next check to
     * see it.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String home;
    private PluginActivity activity;
    private NIWebView webView;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        server = serve(files);
        // Loopback base URL on the port the server actually bound, from which the tests build
        // server page URLs.
        home = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = launchUpToDate(files, server);
        webView = webView(activity);
        // The client is read back from the shadow, so the tests call its callbacks directly
        // instead of loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String check() throws Exception {
        // Clearing the shadow's dialog record first means the wait below ends only on a dialog
        // raised by this check, not on one left by an earlier call.
        org.robolectric.shadows.ShadowDialog.reset();
        assertTrue(client.shouldOverrideUrlLoading(webView, "lm://check"));
        // The version check answers asynchronously, so the test waits until a dialog is showing
        // before reading it.
        idleUntil(() -> showingDialog() != null);
        // String.valueOf turns a missing message into the text "null" instead of throwing, so the
        // comparison fails with a readable value.
        return String.valueOf(shadowOf((AlertDialog) showingDialog()).getMessage());
    }

    @Test
    public void appLinksAreHandledInTheApp() throws Exception {
        assertTrue(client.shouldOverrideUrlLoading(webView, "local://help.html"));
        assertEquals("file:///android_asset/www/help.html", url());
        // reloadMenu evaluates window.topMenu in the page instead of navigating.
        assertTrue(client.shouldOverrideUrlLoading(webView, "lm://reloadMenu"));
        assertEquals("window.topMenu", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(client.shouldOverrideUrlLoading(webView, "lm://goSetting"));
        assertEquals(SystemSetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A page on the configured server is not consumed (false), so the web view loads it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, home + "/page.do"));
    }

    @Test
    public void checkLinkReportsNewestUpdateOrTimeout() throws Exception {
        // With no version document served, the check reports the up-to-date message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_version_msg_newest), check());
        // Once a document offering 1.0.1 is served, the next check reports "new 1.0.1" and shows
        // the update dialog.
        files.put("/info/info!apadVersion.do", versionDocument("1.0.1", "1.0.0", "", home + "/app.apk"));
        assertEquals("new 1.0.1", check());
        AlertDialog update = (AlertDialog) showingDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_update_soft_sure),
                update.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the server stopped the next check cannot connect and is expected to report the
        // timeout message.
        server.stop(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_overtime_message), check());
    }

    @Test
    public void blackListedLinkOpensOutsideAndOtherSitesStop() {
        // This .apk URL is consumed and handed to another app through an ACTION_VIEW intent
        // carrying the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, home + "/app/new.apk"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(home + "/app/new.apk", browser.getDataString());

        org.robolectric.shadows.ShadowApplication application = shadowOf(activity.getApplication());
        // Each page event is followed by idling the main looper so work the client posted has run
        // before the popup is checked; a foreign host does not raise it.
        client.onPageStarted(webView, "http://example.com/", null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(application.getLatestPopupWindow().isShowing());
        // A page on the home server shows the loading popup, and finishing that page hides it
        // again.
        client.onPageStarted(webView, home + "/page.do", null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(application.getLatestPopupWindow().isShowing());
        client.onPageFinished(webView, home + "/page.do");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(application.getLatestPopupWindow().isShowing());
    }

    @Test
    public void serverPageOfflineShowsErrorPage() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the client.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Starting a server page while offline loads the packaged error page instead.
        client.onPageStarted(webView, home + "/page.do", null);
        assertEquals("file:///android_asset/www/error.html", url());
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; a failure on another server URL also ends on
        // the error page.
        client.onReceivedError(webView, -2, "offline", home + "/other.do");
        assertEquals("file:///android_asset/www/error.html", url());
    }

    private static String read(WebResourceResponse response) throws Exception {
        // readAllBytes drains the stream, so each response is read only once; bytes are decoded
        // with the platform default charset.
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void resourcesAreServedFromAssets() throws Exception {
        // Server requests under /p_resources/ are answered from app assets: common.js has an asset
        // copy, while other.js has none and gets null, so the web view fetches it normally.
        WebResourceResponse js = client.shouldInterceptRequest(webView, home + "/p_resources/js/common.js");
        assertEquals("application/javascript", js.getMimeType());
        assertTrue(read(js).contains("dsalesAssets"));
        assertNull(client.shouldInterceptRequest(webView, home + "/p_resources/js/other.js"));

        // The second client class is built directly to check its own rules: asset URLs are served
        // with the query string ignored, bare /p_resources/ paths resolve to the same asset, and
        // missing assets or ordinary pages give null.
        WebViewClient interceptor = new com.newland.yinyin.main.PluginWebViewClientFor11(activity, webView);
        WebResourceResponse asset = interceptor.shouldInterceptRequest(webView,
                "file:///android_asset/www/js/common.js?v=2");
        assertTrue(read(asset).contains("dsalesAssets"));
        assertTrue(read(interceptor.shouldInterceptRequest(webView, "/p_resources/js/common.js")).contains("dsalesAssets"));
        assertNull(interceptor.shouldInterceptRequest(webView, "file:///android_asset/www/css/none.css"));
        assertNull(interceptor.shouldInterceptRequest(webView, home + "/page.do"));
    }

    @Test
    public void cacheCopyIsLeftToOldWebViews() {
        // After a page starts, no webviewCache directory is expected in the cache dir; per the
        // test name, that copy is left to older web views.
        client.onPageStarted(webView, home + "/page.do", null);
        assertFalse(new File(activity.getCacheDir(), "webviewCache").exists());
    }
}
