/*
 * Checks BankListActivity both through the bridge and on its own. selectThroughBridge launches
 * PluginActivity, asks HomeViewPlugin to open the list, replays the started intent into a
 * separately built list, feeds its result back and returns the page callback. open builds the list
 * straight from title and bankgroup extras, and the remaining tests read its rows, letter bar,
 * search box and clear icon. Items are key|name|letter strings; rows come out grouped by letter,
 * with malformed items dropped.
 */
package com.newland.dsales.main.bankselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.newland.dsales.AppDriver;
import com.newland.dsales.R;
import com.newland.dsales.main.PluginActivity;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The bank list that HomeViewPlugin.showSelectView opens for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BankListActivityTest {

    /**
     * The letters g, h and z are deliberately out of key order: after grouping, k1 with letter z
     * is row 2, the row the bridge test picks.
     */
    private static final String[] BANKS = {"k2|工商银行|g", "k3|华夏证券|h", "k1|中国银行|z"};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's showSelectView, the list left by a pick of row 2 or by back_img; the page's callback. */
    private static String selectThroughBridge(boolean pick) throws Exception {
        // The server reports equal versions, so launching does not offer an update.
        HttpServer server = AppDriver.serve(Map.of("/info/info!apadVersion.do",
                AppDriver.versionDocument("1.0.0", "1.0.0", "", "http://127.0.0.1/x.apk")));
        try {
            PluginActivity a = AppDriver.launch().get();
            // The version check is awaited before the bridge call, so the list is opened only
            // after it finishes.
            AppDriver.awaitVersionCheck(a);
            // Arguments are the callback id b1, the list title and the items as a JSON array.
            AppDriver.exec(a, "HomeViewPlugin", "showSelectView", "b1", "选择银行", new JSONArray(List.of(BANKS)));
            // The plugin starts the list for a result; Robolectric records the intent without
            // running the activity, so the test builds the list itself from that intent.
            Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
            BankListActivity list = Robolectric.buildActivity(BankListActivity.class, started).setup().get();
            assertEquals("选择银行", ((TextView) list.findViewById(R.id.title)).getText().toString());
            if (pick) {
                ((ListView) list.findViewById(R.id.vip_myfriend_lv_1)).performItemClick(null, 2, 2);
            } else {
                list.findViewById(R.id.back_img).performClick();
            }
            assertTrue(list.isFinishing());
            // Delivering the list's result code and intent back to the plugin activity is what
            // produces the page callback.
            shadowOf(a).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            idle();
            // The callback is a javascript: URL calling cordova.callbackFromNative with the id, a
            // success flag and the payload.
            return AppDriver.lastCallback(a);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pickedBankGoesBackToPage() throws Exception {
        assertEquals("javascript:cordova.callbackFromNative(\"b1\",true,[\"k1\",\"中国银行\"]);",
                selectThroughBridge(true));
    }

    @Test
    public void leavingWithoutPickCancels() throws Exception {
        assertEquals("javascript:cordova.callbackFromNative(\"b1\",false,\"cancel\");", selectThroughBridge(false));
    }

    private static BankListActivity open(String... items) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankListActivity.class)
                .putExtra("title", "T").putExtra("bankgroup", items);
        BankListActivity list = Robolectric.buildActivity(BankListActivity.class, intent).setup().get();
        // Idling lets any work the activity posted during setup run before the tests read the
        // list.
        idle();
        return list;
    }

    @Test
    public void rowsShowLetterOnFirstOfGroupAndDropMalformedItems() {
        // "bad" has no separators and "x|y|z|w" has four fields, so both are dropped; G and g fall
        // in one group, and the letter shows upper-case only on a group's first row.
        BankListActivity list = open("a1|安徽银行|a", "bad", "g1|工商银行|G", "g2|广发银行|g", "x|y|z|w", "z1|中国银行|z");
        ListView lv = list.findViewById(R.id.vip_myfriend_lv_1);
        Adapter adapter = lv.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView inflates each row fresh, so the check does not
            // depend on the list having been laid out.
            View row = adapter.getView(i, null, lv);
            TextView letter = row.findViewById(R.id.vip_friend_letter);
            rows.append(letter.getVisibility() == View.VISIBLE ? letter.getText() : "-")
                    .append(((TextView) row.findViewById(R.id.vip_friend_item_name)).getText()).append(' ');
        }
        assertEquals("A安徽银行 G工商银行 -广发银行 Z中国银行 ", rows.toString());
    }

    private static void touchLetter(View bar, char letter) {
        // The bar is treated as 26 equal slots and the touch goes to the middle of the letter's
        // slot, e.g. 'G' is index 6, so y is 6.5/26 of the bar's height.
        float y = (letter - 'A' + 0.5f) * bar.getHeight() / 26;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        idle();
    }

    @Test
    public void letterBarScrollsToFirstEntryOfLetter() {
        // Thirty items each for A, G and Z in that order, so G's first entry is at position 30.
        String[] items = new String[90];
        for (int i = 0; i < items.length; i++) {
            items[i] = "k" + i + "|银行" + i + "|" + "AGZ".charAt(i / 30);
        }
        BankListActivity list = open(items);
        ListView lv = list.findViewById(R.id.vip_myfriend_lv_1);
        View bar = list.findViewById(R.id.LetterlistViewForFriend);
        assertTrue(bar.getHeight() > 0);
        // No item has letter M, so the list stays at the top and the overlay stays hidden.
        touchLetter(bar, 'M');
        assertEquals(0, lv.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, list.overlay.getVisibility());
        touchLetter(bar, 'G');
        // Touching G scrolls to position 30 and the overlay shows the letter.
        assertEquals(30, lv.getFirstVisiblePosition());
        assertEquals("G", list.overlay.getText().toString());
    }

    /** The soft keyboard is up, as on a device after typing in the search box. */
    @Implements(InputMethodManager.class)
    public static class ActiveKeyboard extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            return true;
        }
    }

    @Test
    @Config(shadows = ActiveKeyboard.class)
    public void searchListsMatchingNamesAndReturnsPick() {
        BankListActivity list = open(BANKS);
        EditText box = list.findViewById(R.id.key_words);
        ListView result = list.findViewById(R.id.search_result);
        // a touch on an empty result closes the search, with no view left holding focus
        box.requestFocus();
        box.setText("农业");
        assertEquals(0, result.getAdapter().getCount());
        // A touch on the empty result list hides it and empties the box.
        result.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, result.getVisibility());
        assertEquals("", box.getText().toString());
        box.setText("银行");
        assertEquals(View.VISIBLE, result.getVisibility());
        // The two names containing the search text match and the third does not, in the same order
        // as the main list.
        assertEquals(2, result.getAdapter().getCount());
        assertEquals("工商银行", ((GroupMember) result.getAdapter().getItem(0)).getName());
        // Result row 1 is k1, and the pick is returned with RESULT_OK and key and value extras.
        result.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("k1 中国银行", picked.getStringExtra("key") + " " + picked.getStringExtra("value"));
    }

    @Test
    public void clearIconShowsWithTextAndEmptiesBox() {
        EditText box = open(BANKS).findViewById(R.id.key_words);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the clear icon sits.
        assertNull(box.getCompoundDrawables()[2]);
        box.setText("工商");
        assertNotNull(box.getCompoundDrawables()[2]);
        int y = box.getHeight() / 2;
        // An ACTION_UP near the left edge is not on the icon, so the text stays.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals("工商", box.getText().toString());
        // An ACTION_UP just inside the right padding lands on the icon, which clears the box and
        // hides the icon again.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getWidth() - box.getPaddingRight() - 2, y, 0));
        assertEquals("", box.getText().toString());
        assertNull(box.getCompoundDrawables()[2]);
    }
}
