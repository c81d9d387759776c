/*
 * Converts between JSON text and the app's models. It wraps a plain string under a "result" key
 * and parses a navigation description into a NavigationModel with its header button and menu list.
 * It also reads a "menuList" array into either a name-to-checked map or a name array. Parse errors
 * are logged or printed rather than thrown, and the partly filled or empty result is returned.
 */
package com.newland.dsales.plugin.util;

import android.util.Log;

import com.newland.dsales.model.MenuModel;
import com.newland.dsales.model.NavigationModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具类
 * 
 * @ClassName: JSONUtil.java
 * 
 */
public class JSONUtil {

	/** 构造JSON的key值参数 **/
	public static final String RESULT = "result";

	/**
	 * 构造JSONObject对象
	 * 
	 * @param result
	 *            待转换字符串
	 * @return 转换结果
	 */
	public static JSONObject getJSON(String result) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			// With org.json, putting a null value removes the key, so a null result gives an empty
			// object.
			json.put(RESULT, result);
		} catch (JSONException e) {
			Log.e("JSONUtil_getJSON", "JSON_ERROR", e);
		}
		return json;
	}

	public static NavigationModel jsonToNavigation(String json) {
		NavigationModel nm = new NavigationModel();
		// Null, empty or the literal "undefined" returns a model with default fields and no menu
		// set.
		if (null == json || "".equals(json) || "undefined".equals(json)) {
			return nm;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// "title" is required: getString throws when it is absent, which skips every later
			// field and leaves the menu unset.
			nm.setTitle(obj.getString("title"));
			if (!obj.isNull("uncode"))
				nm.setUncode(obj.getString("uncode"));
			else
				nm.setUncode(null);

			// A missing or JSON-null flag defaults to false.
			if (!obj.isNull("hideRightMenu"))
				nm.setHideRightMenu(obj.getBoolean("hideRightMenu"));
			else
				nm.setHideRightMenu(false);

			if (!obj.isNull("backurl"))
				nm.setBackUrl(obj.getString("backurl"));
			else
				nm.setBackUrl(null);

			if (!obj.isNull("headButtons")) {
				JSONObject headButtons = obj.getJSONObject("headButtons");
				if (!headButtons.isNull("text"))
					nm.setLoginStr(headButtons.getString("text"));
				else
					nm.setLoginStr(null);
				if (!headButtons.isNull("url"))
					nm.setLoginUrl(headButtons.getString("url"));
				else
					nm.setLoginUrl(null);
			} else {
				nm.setLoginStr(null);
				nm.setLoginUrl(null);
			}

			JSONArray jsonArray = null;
			List<MenuModel> lists = new ArrayList<MenuModel>();
			// A missing "menulist" is swallowed here, so the model still gets an empty menu list.
			try {
				jsonArray = obj.getJSONArray("menulist");
			} catch (JSONException e) {
			}

			MenuModel menuModel;
			if (null != jsonArray) {
				// Each entry needs both "title" and "url"; one bad entry throws out of the loop,
				// and setMenu is then never called.
				for (int i = 0; i < jsonArray.length(); i++) {
					menuModel = new MenuModel();
					menuModel.setTitle(jsonArray.getJSONObject(i).getString(
							"title"));
					menuModel
							.setUrl(jsonArray.getJSONObject(i).getString("url"));
					lists.add(menuModel);
				}
			}
			nm.setMenu(lists);
		} catch (JSONException e) {
			Log.e("JSONUtil_getJSON", "JSON_ERROR", e);
		}

		return nm;
	}

	public static Map<String, String> JsonToTopMenu(String json) {
		// LinkedHashMap keeps the server's order; a repeated "menu" key keeps its first position
		// but takes the last "checked" value.
		Map<String, String> topmenus = new LinkedHashMap<String, String>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			// The key here is "menuList" with a capital L, unlike the "menulist" key read by
			// jsonToNavigation.
			JSONArray menulist = jsonObject.getJSONArray("menuList");
			for (int i = 0; i < menulist.length(); i++) {
				JSONObject menuitem = menulist.getJSONObject(i);
				topmenus.put(menuitem.getString("menu"),
						menuitem.getString("checked"));
			}

		} catch (JSONException e) {
			// On a parse error the entries read so far are returned.
			e.printStackTrace();
		}
		return topmenus;
	}

	public static String[] JsonToTopMenuName(String json) {
		// Stays null when the text cannot be parsed or lacks "menuList"; if a later entry fails,
		// the array keeps nulls from that index on.
		String[] topmenus = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			JSONArray menulist = jsonObject.getJSONArray("menuList");
			topmenus = new String[menulist.length()];
			for (int i = 0; i < topmenus.length; i++) {
				JSONObject menuitem = menulist.getJSONObject(i);
				topmenus[i] = menuitem.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topmenus;
	}

	/**
	 * Parses a sample navigation document by hand and discards the result.
	 */
	public static void main(String[] args) {
		String json = "{\"menulist\":[{\"title\":\"我的理财产品\",\"url\":\"/finmobile2/financing/finance/redeemFincProd.do?cid=FIN21_02\"},{\"title\":\"理财产品交易明细\",\"url\":\"/finmobile2/financing/finMarket/finTradeDetail.do?cid=FIN21_03\"}],\"title\":\"理财超市\",\"backurl\":\"/finmobile2\"}";
		jsonToNavigation(json);
	}
}
