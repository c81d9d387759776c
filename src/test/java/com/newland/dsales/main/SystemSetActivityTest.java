/*
 * Builds SystemSetActivity through its whole lifecycle and walks its two-row settings list: the
 * first row shows and edits the server address, the second shows the version and ignores clicks.
 * The edit dialog stores a new address only through its neutral button, which also refreshes the
 * row, while the positive button leaves the stored value unchanged. The return button finishes the
 * activity.
 */
package com.newland.dsales.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.InfoCtxUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SystemSetActivityTest {

    @Test
    public void serverAddressIsEditedAndStoredAndVersionShown() {
        ActivityController<SystemSetActivity> controller = Robolectric.buildActivity(SystemSetActivity.class).setup();
        SystemSetActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.system_set_list);
        // A Robolectric ListView has no child rows until populateItems, so getChildAt works only
        // after this call.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        TextView address = list.getChildAt(0).findViewById(R.id.system_set_text_item_value);
        // With nothing stored yet, the address row shows the default server address.
        assertEquals("http://127.0.0.1:8765", address.getText().toString());
        assertEquals("V1.0.0", ((TextView) list.getChildAt(1).findViewById(R.id.system_set_toggle_item_inst)).getText());

        // The version row at position 1 opens no dialog.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertNull(ShadowDialog.getLatestDialog());

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is the EditText itself, prefilled with the current address.
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("http://127.0.0.1:8765", edit.getText().toString());
        edit.setText("http://127.0.0.1:9000");
        // The neutral button saves the address; idling runs any posted work before both the stored
        // value and the row text are checked.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:9000", InfoCtxUtil.getCtx(activity));
        assertEquals("http://127.0.0.1:9000", address.getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:9999");
        // The positive button closes without saving, so the earlier 9000 address stays stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://127.0.0.1:9000", InfoCtxUtil.getCtx(activity));

        activity.findViewById(R.id.system_set_return_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
