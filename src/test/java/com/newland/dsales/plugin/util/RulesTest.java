/*
 * Robolectric tests that pin the app's utility rules by calling their static methods directly:
 * dotted version comparison, the three update levels (forced update, forced notice, plain notice),
 * fetching the version document from a local HTTP server, input validators, link hand-off to the
 * browser, menu and navigation JSON parsing, server address lookup, tablet detection and
 * density-scaled resources. Some tests set public static fields (JSON_URL, BLACK_NAME) and clear
 * them again. The class-level xlarge-land qualifier makes every test run as a tablet unless a
 * method overrides it.
 */
package com.newland.dsales.plugin.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.newland.dsales.R;
import com.newland.dsales.model.NavigationModel;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class RulesTest {

    /**
     * Builds a Version from a dotted string so the asserts stay short.
     */
    private static Version v(String s) {
        Version v = new Version();
        v.setVersion(s);
        return v;
    }

    /**
     * Builds a SoftVersionInfo with only a version set; each test adds a minimum, a black list or
     * an ignore version as needed.
     */
    private static SoftVersionInfo info(String version) {
        SoftVersionInfo i = new SoftVersionInfo();
        i.putVersion(version);
        return i;
    }

    @Test
    public void versionComparesNumericallyAndPadsMissingParts() {
        // Parts compare as numbers: 3 < 10 gives -1, though string order would put "10" first.
        assertEquals(-1, v("1.2.3").compareTo(v("1.2.10")));
        assertEquals(1, v("1.2.10").compareTo(v("1.2.3")));
        // The first part decides: 2 > 1, so the missing minor and patch of "2" never count.
        assertEquals(1, v("2").compareTo(v("1.9.9")));
        // Missing parts count as zero, so "2" and "2.0.0" match under both equals and compareTo.
        assertEquals(v("2.0.0"), v("2"));
        assertEquals(0, v("2").compareTo(v("2.0.0")));
        assertEquals(0, v("1.2.3").compareTo(v("1.2.3")));
        assertNotEquals(v("1.2.3"), v("1.2.4"));
    }

    @Test
    public void forceUpdateOnNewerMajorBelowMinVersionOrBlackListed() {
        // A newer major version alone forces the update.
        assertTrue(UpdateSoftUtil.forceUpdate(info("2.0.0"), info("1.9.9")));
        SoftVersionInfo server = info("1.5.0");
        server.putMinVersion("1.3.0");
        // Below the minimum forces, but a local version equal to the minimum (1.3.0) does not, so
        // the bound is inclusive.
        assertTrue(UpdateSoftUtil.forceUpdate(server, info("1.2.9")));
        assertFalse(UpdateSoftUtil.forceUpdate(server, info("1.3.0")));
        SoftVersionInfo same = info("1.2.3");
        same.addBlackVersion("1.0.1");
        same.addBlackVersion("1.2.3");
        // Same version as the server, yet 1.2.3 is black-listed, so the update is forced; 1.2.2 is
        // neither black-listed nor a major behind.
        assertTrue(UpdateSoftUtil.forceUpdate(same, info("1.2.3")));
        assertFalse(UpdateSoftUtil.forceUpdate(same, info("1.2.2")));
    }

    @Test
    public void newerMinorOnlyForcesNotifyNotUpdate() {
        SoftVersionInfo server = info("1.3.0");
        // A newer minor version asks for a forced notice, not a forced update; equal versions ask
        // for neither.
        assertFalse(UpdateSoftUtil.forceUpdate(server, info("1.2.0")));
        assertTrue(UpdateSoftUtil.forceNotify(server, info("1.2.0")));
        assertFalse(UpdateSoftUtil.forceNotify(server, info("1.3.0")));
    }

    @Test
    public void newerPatchNeedsNotifyUnlessIgnored() {
        SoftVersionInfo server = info("1.2.4");
        SoftVersionInfo local = info("1.2.3");
        // A newer patch gives only the plain notice.
        assertFalse(UpdateSoftUtil.forceUpdate(server, local));
        assertFalse(UpdateSoftUtil.forceNotify(server, local));
        assertTrue(UpdateSoftUtil.needNotify(server, local));
        // An ignored version older than the server's does not mute the notice; one equal to it
        // does.
        local.ignoreVersion = "1.2.2";
        assertTrue(UpdateSoftUtil.needNotify(server, local));
        local.ignoreVersion = "1.2.4";
        assertFalse(UpdateSoftUtil.needNotify(server, local));
        assertFalse(UpdateSoftUtil.needNotify(server, info("1.2.4")));
    }

    @Test
    public void softVersionInfoReadFromServerAndMalformedDocumentThrows() throws Exception {
        // A one-element array lets the handler see the body swapped later in the test; the
        // document comes wrapped as cb(...), and two of its black entries are blank.
        String[] body = {"cb({\"version\":\"1.2.3\",\"black\":[\"1.0.1\",\"\",\" \"],\"minVersion\":\"1.0.0\","
                + "\"content\":\"c\",\"publish\":\"p\",\"url\":\"u\"})"};
        // Port 0 lets the system pick a free port, read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler ignores the path, so any request gets body[0].
        server.createContext("/", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            // JSON_URL is static; the finally block resets it so other tests don't fetch from this
            // stopped server.
            UpdateSoftUtil.JSON_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
            SoftVersionInfo info = UpdateSoftUtil.getSoftVersionInfo();
            assertEquals("1.2.3", info.getVersion());
            // Only "1.0.1" remains, so empty and blank black-list entries are dropped.
            assertEquals(1, info.blackList.size());
            assertEquals(v("1.0.1"), info.blackList.get(0));
            assertEquals(v("1.0.0"), info.minVersion);
            assertEquals("c", info.content);
            assertEquals("p", info.publishTime);
            assertEquals("u", info.url);
            // Without "version" the call must fail with JSONException rather than return a partial
            // object.
            body[0] = "cb({\"black\":[],\"minVersion\":\"1.0.0\",\"content\":\"c\",\"publish\":\"p\",\"url\":\"u\"})";
            assertThrows(JSONException.class, UpdateSoftUtil::getSoftVersionInfo);
        } finally {
            server.stop(0);
            UpdateSoftUtil.JSON_URL = null;
        }
    }

    @Test
    public void validateRules() {
        // X is accepted only as the last character, and an empty string passes.
        assertTrue(ValidateUtil.validateSfz("123X"));
        assertFalse(ValidateUtil.validateSfz("12X3"));
        assertTrue(ValidateUtil.validateSfz(""));
        // Unlike validateSfz, validateMoney rejects the empty string.
        assertTrue(ValidateUtil.validateMoney("12.5"));
        assertFalse(ValidateUtil.validateMoney("1..2"));
        assertFalse(ValidateUtil.validateMoney(""));
        // Six digits pass and seven fail.
        assertTrue(ValidateUtil.validatePassword("123456"));
        assertFalse(ValidateUtil.validatePassword("1234567"));
    }

    @Test
    public void browserAccessForBlackListedLinksExceptWhiteListed() {
        // The static BLACK_NAME is set to null first; the asserts below hold with it null.
        UrlFilterUtil.BLACK_NAME = null;
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(UrlFilterUtil.needBrowserAccess(ctx, "http://example.com/files/app-1.2.apk"));
        assertFalse(UrlFilterUtil.needBrowserAccess(ctx, "http://127.0.0.1:8765/app/dsales.apk"));
        assertFalse(UrlFilterUtil.needBrowserAccess(ctx, "http://example.com/index.html"));
        assertFalse(UrlFilterUtil.needBrowserAccess(ctx, null));
    }

    @Test
    public void topMenuKeepsOrderAndNamesEveryEntry() {
        String json = "{\"menuList\":[{\"menu\":\"m3\",\"checked\":\"1\",\"name\":\"C\"},"
                + "{\"menu\":\"m1\",\"checked\":\"0\",\"name\":\"A\"},{\"menu\":\"m2\",\"checked\":\"0\",\"name\":\"B\"}]}";
        // Keys come back in JSON order m3, m1, m2, so the map keeps insertion order; values are
        // the checked flags.
        Map<String, String> menus = JSONUtil.JsonToTopMenu(json);
        assertEquals(Arrays.asList("m3", "m1", "m2"), new ArrayList<>(menus.keySet()));
        assertEquals(Arrays.asList("1", "0", "0"), new ArrayList<>(menus.values()));
        assertArrayEquals(new String[] {"C", "A", "B"}, JSONUtil.JsonToTopMenuName(json));
        // An empty menuList gives a zero-length array; bad JSON gives an empty map but a null name
        // array.
        assertEquals(0, JSONUtil.JsonToTopMenuName("{\"menuList\":[]}").length);
        assertTrue(JSONUtil.JsonToTopMenu("not json").isEmpty());
        assertNull(JSONUtil.JsonToTopMenuName("not json"));
    }

    @Test
    public void navigationParsedWithDefaultsAndEmptyForUndefined() {
        // The JSON has no uncode or hide flag, so those read as null and false.
        NavigationModel nm = JSONUtil.jsonToNavigation("{\"title\":\"T\",\"backurl\":\"/back\","
                + "\"headButtons\":{\"text\":\"Login\",\"url\":\"/login\"},"
                + "\"menulist\":[{\"title\":\"a\",\"url\":\"/a\"},{\"title\":\"b\",\"url\":\"/b\"}]}");
        assertEquals("T", nm.getTitle());
        assertNull(nm.getUncode());
        assertFalse(nm.isHideRightMenu());
        assertEquals("/back", nm.getBackUrl());
        assertEquals("Login", nm.getLoginStr());
        assertEquals("/login", nm.getLoginUrl());
        assertEquals(2, nm.getMenu().size());
        assertEquals("b", nm.getMenu().get(1).getTitle());
        assertEquals("/b", nm.getMenu().get(1).getUrl());
        assertTrue(nm.hasSecondMenu());
        // Both "undefined" and "" yield an empty model, not null and not an exception.
        for (String empty : new String[] {"undefined", ""}) {
            NavigationModel e = JSONUtil.jsonToNavigation(empty);
            assertNull(e.getTitle());
            assertFalse(e.hasSecondMenu());
        }
    }

    @Test
    public void serverAddressDefaultsThenStoredAndVersionUrlAppended() {
        Context ctx = RuntimeEnvironment.getApplication();
        String def = ctx.getString(R.string.default_server_address);
        assertEquals("http://127.0.0.1:8765", def);
        // With nothing stored the default address is used, and the version URL is it plus
        // "/info/info!apadVersion.do".
        assertEquals(def, InfoCtxUtil.getCtx(ctx));
        assertEquals(def + "/info/info!apadVersion.do", InfoCtxUtil.getVersion(ctx));
        // Once an address is saved under SERVER_ADDRESS it replaces the default in both results.
        StoreUtil.save(ctx, InfoCtxUtil.SERVER_ADDRESS, "http://bank.example:9000");
        assertEquals("http://bank.example:9000", InfoCtxUtil.getCtx(ctx));
        assertEquals("http://bank.example:9000/info/info!apadVersion.do", InfoCtxUtil.getVersion(ctx));
    }

    @Test
    public void tabletOnXlargeScreen() {
        assertTrue(DeviceJudge.isTablet(RuntimeEnvironment.getApplication()));
    }

    /**
     * This method-level qualifier replaces the class's xlarge-land for this test only.
     */
    @Test
    @Config(qualifiers = "normal")
    public void notTabletOnNormalScreen() {
        assertFalse(DeviceJudge.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void resourceParamsScaleByDensityAndLoadColour() {
        Context ctx = RuntimeEnvironment.getApplication();
        // initParam must run before the static fields are read. DP_45 is round(45 × density); at
        // density 1.5 that is 67.5, rounded to 68.
        ResourceUtil.initParam(ctx);
        float density = ctx.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(45 * density), ResourceUtil.DP_45);
        assertEquals(ctx.getResources().getColor(R.color.gray_4), ResourceUtil.gray_4);
        assertEquals(0xFF999999, ResourceUtil.gray_4);
    }
}
