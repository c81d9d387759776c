/*
 * Constant action names that the plugins' execute methods compare against the action string from
 * the web page. For example, DatePlugin answers GET_DATE and InfoPlugin answers GET_CTX and
 * GET_VERSION.
 */
package com.newland.dsales.plugin;

public interface Action {

	public static final String GET_PICTURE = "getPicture";
	public static final String ENCRYPT_STR = "EncryptStr";
	public static final String ENCRYPTSTR_WITH_VIEW = "EncryptStrWithView";
	public static final String GET_DATE = "getDate";
	public static final String GET_VERSION = "getVersion";
	
	public static final String GET_CTX = "getCtx";
	public static final String SHOW_PICK_VIEW = "showPickView";
	public static final String GET_NUMBER = "getNumber";
	public static final String SHOW_SLIDE_MENU = "showSlideMenu";
	public static final String RELOAD_TABBAR = "reloadTabbar";
	public static final String HIDE_TABBAR = "hideTabbar";
	public static final String SHOW_TABBAR = "showTabbar";
	
	public static final String SHOW_SELECTVIEW= "showSelectView";
	
}
