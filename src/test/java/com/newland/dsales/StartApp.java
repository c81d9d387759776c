/*
 * Starts the launcher activity as on a first run on an xlarge landscape screen, steps through the
 * welcome pages if they are started, and prints the dialog, loaded URL, top menu labels and
 * loading popup state it ends with. Nothing is asserted, so the output describes the state rather
 * than checking it.
 */
package com.newland.dsales;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.newland.dsales.main.PluginActivity;
import com.newland.dsales.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start as its host makes it (README): the launcher activity on a tablet screen against
 * the server that default_server_address names; prints what shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // launchFirstTime does not store local_version, so the welcome activity may be requested.
        PluginActivity activity = AppDriver.launchFirstTime().get();
        AppDriver.awaitVersionCheck(activity);
        // Takes the next started intent; null means the app went on without welcome pages.
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        if (welcome != null) {
            WelcomeActivity pages = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
            android.support.v4.view.ViewPager pager = pages.findViewById(R.id.welcome_viewpager);
            // Moving to the third page makes the pager create it, and only the last page's start
            // button is visible.
            pager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            // Every created page is checked because the pager may hold neighbouring pages as well;
            // only a visible start button is clicked.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View start = pager.getChildAt(i).findViewById(R.id.welcome_item_start_btn);
                if (start.getVisibility() == View.VISIBLE) {
                    start.performClick();
                }
            }
            System.out.println("welcome pages: " + pager.getAdapter().getCount() + ", start pressed on the last");
            // Hands the welcome activity's result back to the launcher activity as the system
            // would.
            shadowOf(activity).receiveResult(welcome, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = AppDriver.showingDialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("dialog: " + shown.getTitle() + " / " + shown.getMessage());
        }
        System.out.println("web view: " + shadowOf(AppDriver.webView(activity)).getLastLoadedUrl());
        StringBuilder menu = new StringBuilder();
        // The first four top-menu labels are collected whether or not the bar is shown.
        for (int id : new int[] {R.id.top_menu_1, R.id.top_menu_2, R.id.top_menu_3, R.id.top_menu_4}) {
            menu.append('[').append(((Button) activity.findViewById(id)).getText()).append(']');
        }
        System.out.println("top menu " + (activity.findViewById(R.id.top_menu).getVisibility() == View.VISIBLE
                ? "shown: " + menu : "hidden"));
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        System.out.println("loading popup: " + (popup != null && popup.isShowing() ? "showing" : "gone"));
    }
}
