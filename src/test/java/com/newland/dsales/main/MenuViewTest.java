/*
 * Checks the page's navigation bar built from a JSON navigation document on a running app: the
 * title's second-level menu, the back button's host check, the login and logout button with its
 * downloaded logo, and the right-hand menu's items. Each test runs against the local server
 * started before it and reads page loads from the web view's last loaded URL.
 */
package com.newland.dsales.main;

import static com.newland.dsales.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.JSONUtil;
import com.newland.dsales.plugin.util.ResourceUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs on an xlarge landscape screen, the tablet size the app is started on in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MenuViewTest {

    private static final String WWW = "file:///android_asset/www/";

    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String home;
    private PluginActivity activity;

    @Before
    public void start() throws Exception {
        // serve also saves this server's address in the store, which makes it the app's home
        // address.
        server = serve(files);
        home = "http://127.0.0.1:" + server.getAddress().getPort();
        // launchUpToDate serves the same version the app reports, so no update dialog interrupts
        // and the home page loads.
        activity = launchUpToDate(files, server);
        assertEquals(home, url());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The bar as the app builds it, from the page's navigation document. */
    private MenuView bar(String json) {
        // Builds a fresh bar on the activity's main view for each document, so one test can
        // compare several bars on the same page.
        MenuView bar = new MenuView(activity, activity.findViewById(R.id.main_view));
        bar.setAppView(webView(activity));
        bar.setNavigationModel(JSONUtil.jsonToNavigation(json));
        bar.setVisibility(View.VISIBLE);
        // Showing the bar must show its own view.
        assertEquals(View.VISIBLE, bar.getView().getVisibility());
        return bar;
    }

    private static View v(MenuView bar, int id) {
        return bar.getView().findViewById(id);
    }

    private static void tap(View view) {
        // performClick returns true only when a click listener is attached; idling then runs what
        // the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private PopupWindow popup() {
        // The application's latest popup, whichever bar created it.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void titleOpensSecondLevelMenuWhoseItemsLoad() throws Exception {
        MenuView bar = bar("{\"title\":\"理财\",\"menulist\":[{\"title\":\"基金\",\"url\":\"/fund.do\"},"
                + "{\"title\":\"保险\",\"url\":\"/ins.do\"}]}");
        assertEquals("理财", ((TextView) v(bar, R.id.webview_navigate_title)).getText().toString());
        // The arrow shows because the document has a menulist.
        assertEquals(View.VISIBLE, v(bar, R.id.webview_navigate_arrow_point).getVisibility());
        tap(v(bar, R.id.webview_navigate_title));
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.level_two_menu_list);
        String[] titles = {"基金", "保险"};
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // Position 1 picks the second entry, whose relative URL is resolved against the server
        // address; choosing it closes the popup.
        list.performItemClick(null, 1, 1);
        assertEquals(home + "/ins.do", url());
        assertFalse(popup.isShowing());

        MenuView plain = bar("{\"title\":\"t\"}");
        assertEquals(View.INVISIBLE, v(plain, R.id.webview_navigate_arrow_point).getVisibility());
        tap(v(plain, R.id.webview_navigate_title));
        // Without a menulist the tap opens no new popup, so the latest one is still the closed one
        // from above.
        assertSame(popup, popup());
        assertFalse(popup.isShowing());
    }

    @Test
    public void backLoadsWhiteListedUrlOnly() throws Exception {
        MenuView bar = bar("{\"title\":\"t\",\"backurl\":\"" + home + "/back.do\"}");
        assertEquals(View.VISIBLE, v(bar, R.id.navigate_left_btn).getVisibility());
        assertEquals(View.GONE, v(bar, R.id.ublogolayout).getVisibility());
        tap(v(bar, R.id.navigate_left_btn));
        assertEquals(home + "/back.do", url());

        // A back URL on another host is not loaded, so the page stays on the last accepted back
        // URL.
        tap(v(bar("{\"title\":\"t\",\"backurl\":\"http://example.com/a\"}"), R.id.navigate_left_btn));
        assertEquals(home + "/back.do", url());

        // a relative back URL on a page whose address has no port keeps the default port
        webView(activity).loadUrl("http://127.0.0.1/p.do");
        tap(v(bar("{\"title\":\"t\",\"backurl\":\"/back.do\"}"), R.id.navigate_left_btn));
        assertEquals("http://127.0.0.1/back.do", url());
    }

    @Test
    public void loginButtonLoadsItsUrl() throws Exception {
        MenuView bar = bar("{\"title\":\"t\",\"headButtons\":{\"text\":\"登录/签约\",\"url\":\"" + home + "/login.do\"}}");
        Button login = (Button) v(bar, R.id.loginout_btn);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("登录/签约", login.getText().toString());
        // The login button takes the 75 dp width, against 55 dp for the logout button below.
        assertEquals(ResourceUtil.DP_75, login.getLayoutParams().width);
        tap(login);
        assertEquals(home + "/login.do", url());

        assertEquals(View.GONE, v(bar("{\"title\":\"t\"}"), R.id.loginout_btn).getVisibility());
    }

    @Test
    public void logoutShowsDownloadedLogo() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        files.put("/logo.png", png.toByteArray());
        // uncode names the logo's URL; with it set, the logo area replaces the back button.
        MenuView bar = bar("{\"title\":\"t\",\"uncode\":\"" + home + "/logo.png\","
                + "\"headButtons\":{\"text\":\"退出\",\"url\":\"/out\"}}");
        assertEquals(ResourceUtil.DP_55, v(bar, R.id.loginout_btn).getLayoutParams().width);
        assertEquals(View.VISIBLE, v(bar, R.id.ublogolayout).getVisibility());
        assertEquals(View.GONE, v(bar, R.id.navigate_left_btn).getVisibility());
        // the download leaves the UI thread free; the logo shows once it has come
        ImageView ubLogo = (ImageView) v(bar, R.id.ublogo);
        // Right after building, the drawable holds no bitmap, because the download has not
        // finished on its own thread.
        assertNull(((BitmapDrawable) ubLogo.getDrawable()).getBitmap());
        idleUntil(() -> ((BitmapDrawable) ubLogo.getDrawable()).getBitmap() != null);
        assertEquals(7, ((BitmapDrawable) ubLogo.getDrawable()).getBitmap().getWidth());

        // An empty uncode still shows the logo area but sets no drawable at all.
        MenuView blank = bar("{\"title\":\"t\",\"uncode\":\"\"}");
        assertEquals(View.VISIBLE, v(blank, R.id.ublogolayout).getVisibility());
        assertNull(((ImageView) v(blank, R.id.ublogo)).getDrawable());
    }

    @Test
    public void rightMenuButtonsAct() throws Exception {
        MenuView bar = bar("{\"title\":\"t\"}");
        View menu = v(bar, R.id.navigate_menu_btn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        int[] ids = {R.id.webview_navigate_menu_main_menu, R.id.webview_navigate_menu_finance_msg,
                R.id.webview_navigate_menu_point_query, R.id.webview_navigate_menu_help, R.id.webview_navigate_menu_exit};
        // Local pages come from the app's assets, while the outlet query and logout go to the
        // server.
        String[] urls = {WWW + "index.html", WWW + "lczx.html", home + "/financing/outlet/outlet.do",
                WWW + "help.html", home + "/j_spring_security_logout"};
        // The menu is reopened for each item because choosing an item closes it.
        for (int i = 0; i < ids.length; i++) {
            tap(menu);
            PopupWindow popup = popup();
            assertTrue(popup.isShowing());
            tap(popup.getContentView().findViewById(ids[i]));
            assertEquals(urls[i], url());
            assertFalse(popup.isShowing());
        }
        // None of the five items starts an activity; only the settings entry below does.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(menu);
        tap(popup().getContentView().findViewById(R.id.webview_navigate_menu_set_center));
        assertEquals(SystemSetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup().isShowing());

        // hideRightMenu set to true removes the menu button.
        assertEquals(View.GONE, v(bar("{\"title\":\"t\",\"hideRightMenu\":true}"), R.id.navigate_menu_btn).getVisibility());
    }
}
