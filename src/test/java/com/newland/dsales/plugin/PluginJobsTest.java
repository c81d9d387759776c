/*
 * Calls the date, info, number keypad, password and pick-list plugins through AppDriver.exec as a
 * page would and checks both their dialogs and their answers. launch starts a fresh PluginActivity
 * for each test against a local server reporting no newer version and waits out the version check;
 * stop shuts the server down. answer parses the page callback that each job ends with. One RSA key
 * pair serves every password test: its public key goes to the plugin as base64, and decrypt uses
 * the private key to recover what the plugin returned as hex.
 */
package com.newland.dsales.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.newland.dsales.AppDriver;
import com.newland.dsales.R;
import com.newland.dsales.main.PluginActivity;
import com.sun.net.httpserver.HttpServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The plugins' jobs as a page asks for them through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PluginJobsTest {

    /**
     * Generated once when the class loads and shared by every test.
     */
    private static final KeyPair KEYS = rsa();
    /**
     * getEncoded gives the X.509 form of the public key, base64-encoded as the plugin receives it.
     */
    private static final String PK = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    private HttpServer server;
    private PluginActivity a;

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit key with PKCS#1 padding holds up to 117 bytes of plaintext, which is
            // enough for a six-digit PIN or an 8-byte PIN block.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so any failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void launch() throws Exception {
        server = AppDriver.serve(Map.of("/info/info!apadVersion.do",
                AppDriver.versionDocument("1.0.0", "1.0.0", "", "http://127.0.0.1/x.apk")));
        a = AppDriver.launch().get();
        AppDriver.awaitVersionCheck(a);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The payload of the last callback, which must be for id with the given success flag. */
    private Object answer(String id, boolean ok) throws Exception {
        String url = AppDriver.lastCallback(a);
        // The head pins both the id and the flag, so a callback for another id or with the other
        // flag fails, with the URL as the message.
        String head = "javascript:cordova.callbackFromNative(\"" + id + "\"," + ok + ",";
        assertTrue(url, url.startsWith(head) && url.endsWith(");"));
        // Wrapping the payload in brackets lets JSONArray parse any JSON value, e.g.
        // ...("d1",true,"2025-12-31"); yields the string 2025-12-31.
        return new JSONArray("[" + url.substring(head.length(), url.length() - 2) + "]").get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> shown(DatePickerDialog d) {
        DatePicker p = d.getDatePicker();
        // DatePicker months are zero-based, so March shows as 2.
        return List.of(p.getYear(), p.getMonth(), p.getDayOfMonth());
    }

    @Test
    public void dateOpensOnPresetAndReturnsPickedDate() throws Exception {
        AppDriver.exec(a, "DatePlugin", "getDate", "d1", "2024-03-05");
        DatePickerDialog d = (DatePickerDialog) AppDriver.showingDialog();
        assertEquals(List.of(2024, 2, 5), shown(d));
        // Month 11 is December; the answer uses one-based months, giving 2025-12-31.
        d.getDatePicker().updateDate(2025, 11, 31);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2025-12-31", answer("d1", true));
    }

    @Test
    public void dateWithoutPresetOpensOnToday() {
        Calendar now = Calendar.getInstance();
        // The string "null", an empty string and JSON null all count as no preset.
        for (Object preset : new Object[] {"null", "", JSONObject.NULL}) {
            AppDriver.exec(a, "DatePlugin", "getDate", "d2", preset);
            DatePickerDialog d = (DatePickerDialog) AppDriver.showingDialog();
            assertEquals(String.valueOf(preset), List.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)), shown(d));
            // Each dialog is dismissed so that the next showingDialog returns the new one.
            d.dismiss();
            idle();
        }
    }

    @Test
    public void dateRejectsMalformedPreset() throws Exception {
        // A date with two parts gets a fixed format error, while non-numeric parts fail with the
        // number parser's "For input string" message; neither case opens a dialog.
        AppDriver.exec(a, "DatePlugin", "getDate", "d3", "2024-03");
        assertEquals("传入日期格式错误", answer("d3", false));
        AppDriver.exec(a, "DatePlugin", "getDate", "d4", "a-b-c");
        assertTrue(((String) answer("d4", false)).contains("For input string"));
        assertNull(AppDriver.showingDialog());
    }

    @Test
    public void infoReturnsServerAddressAndVersion() throws Exception {
        AppDriver.exec(a, "InfoPlugin", "getCtx", "i1");
        // getCtx answers with the address the launch set up, the local server's.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), answer("i1", true));
        AppDriver.exec(a, "InfoPlugin", "getVersion", "i2");
        assertEquals("1.0.0", answer("i2", true));
    }

    @Test
    public void infoRejectsUnknownAction() throws Exception {
        AppDriver.exec(a, "InfoPlugin", "getName", "i3");
        // An unknown action is rejected with a message naming it.
        assertEquals("Invalid action: getName", answer("i3", false));
    }

    /** The page asks for the keypad while no view holds focus. */
    private PopupWindow keypad(String id, String type, String value) {
        // The last popup window is taken to be the keypad opened by this call.
        AppDriver.exec(a, "NumberKeyBoardPlugin", "getNumber", id, type, value);
        PopupWindow pop = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    /** Presses the keys and returns the text in the input field. */
    private static String press(PopupWindow pop, int... keys) {
        for (int key : keys) {
            pop.getContentView().findViewById(key).performClick();
        }
        return ((EditText) pop.getContentView().findViewById(R.id.key_board_input)).getText().toString();
    }

    @Test
    public void keypadReturnsTypedNumber() throws Exception {
        // Type N with preset "12": keys 3 and 4 append, giving 1234.
        PopupWindow pop = keypad("k1", "N", "12");
        assertEquals("1234", press(pop, R.id.key_board_three, R.id.key_board_four));
        // a touch at the field's right edge puts the cursor at the end
        EditText input = pop.getContentView().findViewById(R.id.key_board_input);
        input.setSelection(0);
        // A touch one pixel inside the right edge, with the cursor first set to 0.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, input.getWidth() - 1, 1, 0));
        assertEquals(4, input.getSelectionStart());
        // The sure key answers the typed text and closes the keypad.
        press(pop, R.id.key_board_sure);
        assertEquals("1234", answer("k1", true));
        assertFalse(pop.isShowing());
    }

    @Test
    public void keypadBlankAreaCancelsWithoutAnswer() {
        PopupWindow pop = keypad("k2", "N", "");
        String before = AppDriver.lastCallback(a);
        // Text typed before the blank area is discarded, and the keypad closes with no new
        // callback.
        press(pop, R.id.key_board_one, R.id.blank_area);
        assertFalse(pop.isShowing());
        assertEquals(before, AppDriver.lastCallback(a));
    }

    @Test
    public void keypadRejectsWrongArgumentCount() throws Exception {
        // The type is given without a value, and the call fails.
        AppDriver.exec(a, "NumberKeyBoardPlugin", "getNumber", "k3", "N");
        answer("k3", false);
    }

    @Test
    public void keypadKeysFollowTypeRules() {
        int one = R.id.key_board_one, typeKey = R.id.key_board_type_key;
        // lower-case x is the identity-card type: X only at the end
        PopupWindow pop = keypad("k4", "x", "");
        // After "1X", both the later 2 and the second X are refused, since X must stay last.
        assertEquals("1X", press(pop, one, typeKey, R.id.key_board_two, typeKey));
        press(pop, R.id.blank_area);
        pop = keypad("k5", ".", "");
        // The type key inserts a decimal point, and the second press after 5 is refused, leaving
        // one point in 1.5.
        assertEquals("1.5", press(pop, one, typeKey, R.id.key_board_five, typeKey));
        press(pop, R.id.blank_area);
        // a password starts empty and takes at most 6 digits
        pop = keypad("k6", "P", "99");
        // The seventh press is refused once six digits are in.
        assertEquals("111111", press(pop, one, one, one, one, one, one, one));
        press(pop, R.id.blank_area);
        pop = keypad("k7", "N", "123");
        ((EditText) pop.getContentView().findViewById(R.id.key_board_input)).setSelection(1);
        // From "123" with the cursor after 1, the type key adds nothing for type N and back
        // deletes the 1.
        assertEquals("23", press(pop, typeKey, R.id.key_board_back));
    }

    private static byte[] decrypt(Object hex) throws Exception {
        // The plugin's answer is hex text that this cipher, matching the plugin's padding,
        // decrypts with the private key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        return cipher.doFinal(HexFormat.of().parseHex((String) hex));
    }

    private static String hex(byte[] bytes) {
        // Upper-case hex so the result can be compared directly with the expected block strings.
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    @Test
    public void encryptStrEncodesPinOrPinBlock() throws Exception {
        AppDriver.exec(a, "PasswordPlugin", "EncryptStr", "p1", PK, "123456");
        // With only a PIN after the key, the answer decrypts to the PIN itself.
        assertEquals("123456", new String(decrypt(answer("p1", true))));
        // With a card number too, the answer is an ISO 9564 format 0 PIN block: the PIN field is
        // XORed with the 12 card digits before the last one, here 123456789012.
        AppDriver.exec(a, "PasswordPlugin", "EncryptStr", "p2", PK, "6222021234567890123", "123456");
        // 06123456FFFFFFFF xor 0000123456789012
        assertEquals("06122662A9876FED", hex(decrypt(answer("p2", true))));
    }

    private Dialog pinDialog(String id, String... args) {
        // The public key always goes first, ahead of the caller's arguments.
        Object[] all = new Object[args.length + 1];
        all[0] = PK;
        System.arraycopy(args, 0, all, 1, args.length);
        AppDriver.exec(a, "PasswordPlugin", "EncryptStrWithView", id, all);
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog d, String pin) {
        ((EditText) d.findViewById(R.id.password_dialog_edit_text)).setText(pin);
        d.findViewById(R.id.password_dialog_btn_sure).performClick();
        idle();
    }

    @Test
    public void pinDialogReturnsEncodedPin() throws Exception {
        // Passing the string "null" as the title gives the default title.
        Dialog d = pinDialog("w1", "null", "No", "Yes");
        assertEquals(a.getString(R.string.pwd_default_title),
                ((TextView) d.findViewById(R.id.password_dialog_title)).getText().toString());
        enter(d, "123456");
        assertEquals("123456", new String(decrypt(answer("w1", true))));
        assertFalse(d.isShowing());
    }

    @Test
    public void pinDialogWithCustomIdReturnsPinBlock() throws Exception {
        // Card number 12345 loses its last digit, leaving 1234, which is left-padded with zeros to
        // 12 digits.
        enter(pinDialog("w2", "Title", "12345", "null", "null"), "123456");
        // 06123456FFFFFFFF xor 0000000000001234
        assertEquals("06123456FFFFEDCB", hex(decrypt(answer("w2", true))));
    }

    @Test
    public void pinDialogRefusesShortPinAndOtherCharacters() {
        Dialog d = pinDialog("w3", "T", "No", "Yes");
        EditText edit = d.findViewById(R.id.password_dialog_edit_text);
        edit.append("12");
        // The "#" is refused as the field accepts only digits.
        edit.append("#");
        assertEquals("12", edit.getText().toString());
        String before = AppDriver.lastCallback(a);
        // A five-digit PIN raises an alert, sends no callback and leaves the dialog open.
        enter(d, "12345");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.pwd_input_six_num), shadowOf(alert).getMessage().toString());
        assertEquals(before, AppDriver.lastCallback(a));
        assertTrue(d.isShowing());
    }

    @Test
    public void passwordRejectsWrongArgumentCount() throws Exception {
        // With too few arguments, both EncryptStr and EncryptStrWithView answer failure.
        AppDriver.exec(a, "PasswordPlugin", "EncryptStr", "p3", PK);
        answer("p3", false);
        AppDriver.exec(a, "PasswordPlugin", "EncryptStrWithView", "w4", PK);
        answer("w4", false);
    }

    private AlertDialog pick(String id, String current) {
        // Keys and labels are parallel arrays; current is the key to preselect.
        AppDriver.exec(a, "PickViewPlugin", "showPickView", id, new JSONArray(List.of("k1", "k2", "k3")),
                new JSONArray(List.of("甲", "乙", "丙")), current);
        return (AlertDialog) AppDriver.showingDialog();
    }

    private static void confirm(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickListReturnsChosenItem() throws Exception {
        AlertDialog d = pick("v1", "k2");
        // The preset k2 is checked at position 1.
        assertEquals(1, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(2);
        confirm(d);
        // The answer is the chosen key and its label.
        assertEquals("[\"k3\",\"丙\"]", answer("v1", true).toString());
    }

    @Test
    public void pickListConfirmsPresetOrFirstItem() throws Exception {
        confirm(pick("v2", "k2"));
        assertEquals("[\"k2\",\"乙\"]", answer("v2", true).toString());
        // An unknown preset key falls back to checking the first item, so confirming answers k1.
        AlertDialog d = pick("v3", "zz");
        assertEquals(0, d.getListView().getCheckedItemPosition());
        confirm(d);
        assertEquals("[\"k1\",\"甲\"]", answer("v3", true).toString());
    }
}
