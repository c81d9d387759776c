/*
 * Drives the launcher activity end to end against a local HTTP server: the version check and its
 * dialogs, the update download with its wifi prompt, install and failure paths, the welcome pages,
 * the page-driven top menu, the slide menu, the options menu, the page's bridge calls and dialing.
 * Each test gets a fresh server whose version document matches the app's version unless the test
 * replaces it, and reads results from the web view's last URL, the showing dialog and the started
 * intents.
 */
package com.newland.dsales.main;

import static com.newland.dsales.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.StoreUtil;
import com.newland.dsales.plugin.util.UpdateSoftUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The xlarge landscape qualifier gives a tablet-sized screen; phoneScreenIsRefused overrides it
 * with a normal one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PluginActivityTest {

    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String home;

    @Before
    public void startServer() throws Exception {
        // serve stores this server as the app's address before any activity starts.
        server = serve(files);
        home = "http://127.0.0.1:" + server.getAddress().getPort();
        // Version 1.0.0 with a minimum of 1.0.0 and an empty black list shows no dialog; tests
        // call version again before starting to change it.
        version("1.0.0", "1.0.0", "");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void version(String version, String minVersion, String black) {
        files.put("/info/info!apadVersion.do", versionDocument(version, minVersion, black, home + "/app.apk"));
    }

    /**
     * launch stores local_version 1.0.0 first, so the welcome pages are skipped, then this waits
     * until the check shows a dialog, starts an activity or loads a page.
     */
    private PluginActivity start() throws Exception {
        PluginActivity activity = launch().get();
        awaitVersionCheck(activity);
        return activity;
    }

    private String url(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Only valid while an AlertDialog is showing.
     */
    private static ShadowAlertDialog alert() {
        return shadowOf((AlertDialog) showingDialog());
    }

    private static void click(int which) {
        ((AlertDialog) showingDialog()).getButton(which).performClick();
        // Idling runs what the button posted to the main looper, such as a following dialog or a
        // page load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void awaitHome(Activity activity) throws Exception {
        // Polls, with AppDriver's timeout, until the last loaded URL is exactly the server's
        // address.
        idleUntil(() -> home.equals(url(activity)));
    }

    @Test
    public void startOnTabletLoadsHomeAfterVersionCheck() throws Exception {
        PluginActivity activity = start();
        // The home URL is the bare server address.
        assertEquals(home, url(activity));
        assertNull(showingDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bg).getVisibility());
        PopupWindow loading = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The loading popup either was never created or is closed by now.
        assertTrue(loading == null || !loading.isShowing());
    }

    @Test
    @Config(qualifiers = "normal")
    public void phoneScreenIsRefused() throws Exception {
        // No wait for the version check: the refusal is looked for among every dialog shown during
        // launch.
        launch();
        boolean refused = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            refused |= text(R.string.main_force_exit_message).equals(shadowOf((AlertDialog) dialog).getMessage());
        }
        assertTrue(refused);
    }

    @Test
    public void newerMajorForcesUpdate() throws Exception {
        // A new major version forces the update even though the local 1.0.0 still meets
        // minVersion.
        version("2.0.0", "1.0.0", "");
        start();
        assertEquals(text(R.string.main_update_soft_dialog_title), alert().getTitle());
        assertEquals("new 2.0.0", alert().getMessage());
        AlertDialog dialog = (AlertDialog) showingDialog();
        assertEquals(text(R.string.main_update_soft_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Exit is the only choice: no ignore button and no dismissal with the back key.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void newerMinorNotifiesAndCancelGoesHome() throws Exception {
        // A newer minor version shows no ignore button.
        version("1.1.0", "1.0.0", "");
        PluginActivity activity = start();
        assertEquals(View.GONE, ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The positive button here leads on to the home page.
        click(DialogInterface.BUTTON_POSITIVE);
        awaitHome(activity);
    }

    @Test
    public void ignoredPatchIsSkippedNextTime() throws Exception {
        // A patch-level change offers the ignore button.
        version("1.0.1", "1.0.0", "");
        PluginActivity activity = start();
        assertEquals(text(R.string.main_update_soft_ignore),
                ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(DialogInterface.BUTTON_NEGATIVE);
        awaitHome(activity);
        // Ignoring stores the skipped version under ignore_version.
        assertEquals("1.0.1", StoreUtil.get(activity, "ignore_version"));
        // Clears recorded dialogs so the second start is judged only by its own.
        ShadowDialog.reset();
        assertEquals(home, url(start()));
        assertNull(showingDialog());
    }

    @Test
    public void malformedDocumentOffersTryAgain() throws Exception {
        // Without the callback( ) wrapper and a version, the document cannot be parsed.
        files.put("/info/info!apadVersion.do", "{\"black\":[]}".getBytes());
        PluginActivity activity = start();
        assertEquals(text(R.string.main_parse_error_message), alert().getMessage());
        // Serving a valid document before pressing try again lets the repeated check succeed.
        version("1.0.0", "1.0.0", "");
        click(DialogInterface.BUTTON_NEGATIVE);
        awaitHome(activity);
    }

    private void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void updateOffWifiAsksThenDownloadsAndInstalls() throws Exception {
        version("1.0.1", "1.0.0", "");
        // Off wifi, choosing to update asks before downloading.
        wifi(false);
        PluginActivity activity = start();
        // The package is served only after the activity is up, because updatePackage uses its
        // package manager.
        files.put("/app.apk", updatePackage(activity));
        // Neutral is the update choice.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(text(R.string.main_download_wifi_title), alert().getTitle());
        // The negative button of the wifi prompt goes on with the download; the app exits after
        // starting the installer, which awaitExit catches.
        awaitExit(() -> click(DialogInterface.BUTTON_NEGATIVE));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the download's file, and its size equals the served bytes, so the
        // whole package was written.
        assertEquals(UpdateSoftUtil.APK_STORE.getAbsolutePath(), install.getData().getPath());
        assertEquals(files.get("/app.apk").length, UpdateSoftUtil.APK_STORE.length());
    }

    /**
     * The build's resource apk, package com.newland.dsales. Robolectric can't read an archive's
     * signatures, so its parse without them stands for the host's at the download's path.
     */
    private static byte[] updatePackage(Activity activity) throws Exception {
        String apk = new File("target/resources.ap_").getAbsolutePath();
        // The archive info is registered under the download's path, where the app's package check
        // looks it up.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(UpdateSoftUtil.APK_STORE.getAbsolutePath(),
                activity.getPackageManager().getPackageArchiveInfo(apk, 0));
        return Files.readAllBytes(Paths.get(apk));
    }

    @Test
    public void foreignPackageFailsWithRetry() throws Exception {
        // Bytes that are no package; with wifi connected the download starts without asking.
        files.put("/app.apk", "not an apk".getBytes());
        version("1.0.1", "1.0.0", "");
        wifi(true);
        start();
        click(DialogInterface.BUTTON_NEUTRAL);
        idleUntil(() -> showingDialog() instanceof AlertDialog
                && text(R.string.main_downerror_message).equals(alert().getMessage()));
        // The failed download's file is removed.
        assertFalse(UpdateSoftUtil.APK_STORE.exists());
        assertEquals(text(R.string.main_overtime_try_again),
                ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void cancelledDownloadDeletesFileAndChecksAgain() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Declares 100000 bytes but sends 4096, then holds the connection until the test has
        // cancelled, so the download is part-way when the dialog is cancelled.
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        version("1.0.1", "1.0.0", "");
        wifi(true);
        start();
        click(DialogInterface.BUTTON_NEUTRAL);
        // Waits until the progress dialog shows some bytes received before cancelling.
        idleUntil(() -> showingDialog() instanceof ProgressDialog && ((ProgressDialog) showingDialog()).getProgress() > 0);
        showingDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the server only after the cancel keeps the download from finishing first.
        cancelled.countDown();
        idleUntil(() -> showingDialog() instanceof AlertDialog);
        assertFalse(UpdateSoftUtil.APK_STORE.exists());
        // After the cancel the version check runs again and shows the same update offer.
        assertEquals("new 1.0.1", alert().getMessage());
    }

    @Test
    public void welcomePagesOnFirstStartOnly() throws Exception {
        PluginActivity activity = launchFirstTime().get();
        awaitVersionCheck(activity);
        // The welcome pages are started for a result, with WELCOME_REQ as the request code.
        ShadowActivityResult welcome = new ShadowActivityResult(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(PluginActivity.WELCOME_REQ, welcome.requestCode);
        WelcomeActivity pages = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
        ViewPager pager = pages.findViewById(R.id.welcome_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // After moving to item 2, the last created child is the third page.
        View last = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.welcome_item_start_btn);
        assertEquals(View.VISIBLE, last.getVisibility());
        last.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
        // Delivering RESULT_OK to the launcher loads the home page straight away.
        shadowOf(activity).receiveResult(welcome.intent, Activity.RESULT_OK, shadowOf(pages).getResultIntent());
        assertEquals(home, url(activity));

        WelcomeActivity swiped = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
        swiped.onPageSelected(2);
        // On the last page a leftward swipe of 15 px, from x 300 to 285, also finishes the welcome
        // activity.
        swiped.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        swiped.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 285, 10, 0));
        assertTrue(swiped.isFinishing());

        // getNextStartedActivity removes each intent it returns, so this empties the queue before
        // the next launch is checked.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        // start goes through launch, which has stored local_version, so no welcome activity is
        // expected now.
        PluginActivity next = start();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertEquals(home, url(next));
    }

    /** The started intent and its request code. */
    private static class ShadowActivityResult {
        final Intent intent;
        final int requestCode;

        ShadowActivityResult(org.robolectric.shadows.ShadowActivity.IntentForResult result) {
            intent = result.intent;
            requestCode = result.requestCode;
        }
    }

    @Test
    public void topMenuFollowsThePageDocument() throws Exception {
        PluginActivity activity = start();
        NIWebView webView = webView(activity);
        // Finishing a page load makes the app ask the page for window.topMenu.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, home);
        assertEquals("window.topMenu", shadowOf(webView).getLastEvaluatedJavascript());
        // Four entries, with B the checked one.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"menuList\":["
                + "{\"menu\":\"" + home + "/a\",\"checked\":\"false\",\"name\":\"A\"},"
                + "{\"menu\":\"" + home + "/b\",\"checked\":\"true\",\"name\":\"B\"},"
                + "{\"menu\":\"" + home + "/c\",\"checked\":\"false\",\"name\":\"C\"},"
                + "{\"menu\":\"" + home + "/d\",\"checked\":\"false\",\"name\":\"D\"}]}");
        shadowOf(Looper.getMainLooper()).idle();
        Button second = activity.findViewById(R.id.top_menu_3);
        // B, C and D land on top_menu_3 to top_menu_5, and the unused top_menu_6 is hidden.
        assertEquals("B", second.getText());
        assertEquals("C", ((Button) activity.findViewById(R.id.top_menu_4)).getText());
        assertEquals("D", ((Button) activity.findViewById(R.id.top_menu_5)).getText());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_menu_6).getVisibility());
        // The checked entry gets the nav_bg background.
        assertEquals(R.drawable.nav_bg, shadowOf(second.getBackground()).getCreatedFromResId());
        second.performClick();
        assertEquals(home + "/b", url(activity));
        // top_menu_1 loads the home address.
        activity.findViewById(R.id.top_menu_1).performClick();
        assertEquals(home, url(activity));

        // "null" is what an undefined window.topMenu evaluates to; it sends no update, so the
        // labels stay.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", second.getText());
    }

    @Test
    public void slideMenuShiftsContentAndTapBringsItBack() throws Exception {
        PluginActivity activity = start();
        ViewGroup content = activity.findViewById(R.id.main_view);
        int children = content.getChildCount();
        // The bridge call adds the slide menu as an extra child of the content view.
        exec(activity, "HomeViewPlugin", "showSlideMenu", "slide");
        assertEquals(children + 1, content.getChildCount());
        // 500 ms of looper time lets the slide animation run; computeScroll applies the scroller's
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        content.computeScroll();
        // A negative scroll X means the content has moved right to reveal the menu.
        assertTrue(content.getScrollX() < 0);
        long now = SystemClock.uptimeMillis();
        // A tap at x 900 on the shifted content closes the menu and removes the extra child.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 900, 300, 0));
        assertEquals(children, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        content.computeScroll();
        // After the closing animation the content is back at scroll 0.
        assertEquals(0, content.getScrollX());
    }

    @Test
    public void optionsMenuOpensSettingsAndExitAsksFirst() throws Exception {
        PluginActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Two entries: settings and exit.
        assertEquals(2, menu.size());
        shadowOf(activity).clickMenuItem(R.id.menu_main_set);
        assertEquals(SystemSetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_main_exit);
        assertEquals(text(R.string.main_exit_message), alert().getMessage());
        // Neutral confirms the exit; awaitExit waits for the app's System.exit.
        awaitExit(() -> click(DialogInterface.BUTTON_NEUTRAL));
    }

    @Test
    public void tabBarCallsAndBackHome() throws Exception {
        PluginActivity activity = start();
        // reloadTabbar with "home" while on the home page leaves the page as it is.
        exec(activity, "HomeViewPlugin", "reloadTabbar", "tab1", "home");
        exec(activity, "HomeViewPlugin", "hideTabbar", "tab2");
        exec(activity, "HomeViewPlugin", "showTabbar", "tab3");
        assertEquals(home, url(activity));
        exec(activity, "HomeViewPlugin", "reloadTabbar", "tab4", "shop");
        // For "shop" a result goes back to the page as a javascript URL in which the callback id
        // tab4 is followed by false.
        assertTrue(url(activity).contains("\"tab4\",false"));
        webView(activity).loadUrl(home + "/other");
        // backHome loads the home address again from another page.
        exec(activity, "HomeViewPlugin", "backHome", "home");
        assertEquals(home, url(activity));
    }

    @Test
    public void callPhoneDials() throws Exception {
        PluginActivity activity = start();
        activity.callPhone("95561");
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The number is called directly with ACTION_CALL rather than only shown in the dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:95561", call.getDataString());
    }
}
