/*
 * Stand-in for Apache Cordova 2.x (no registry serves it): only what this app calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads res/xml/config.xml: the plugins by service name and the origins the web view may load.
 */
public class Config {

    private static final String TAG = "Config";

    private static final Map<String, String> PLUGINS = new LinkedHashMap<String, String>();

    private static final List<Pattern> WHITE_LIST = new ArrayList<Pattern>();

    public static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing");
            return;
        }
        PLUGINS.clear();
        WHITE_LIST.clear();
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            // Only plugin and access tags are read here; Cordova's own Config also reads log,
            // preference and content tags.
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                if ("plugin".equals(xml.getName())) {
                    PLUGINS.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                } else if ("access".equals(xml.getName())) {
                    String origin = xml.getAttributeValue(null, "origin");
                    WHITE_LIST.add(Pattern.compile(Pattern.quote(origin).replace("*", "\\E.*\\Q")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "config.xml can't be read", e);
        } finally {
            xml.close();
        }
    }

    public static boolean isUrlWhiteListed(String url) {
        for (Pattern origin : WHITE_LIST) {
            if (origin.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the plugin class named for a service, or null
     */
    static String getPluginClass(String service) {
        return PLUGINS.get(service);
    }
}
