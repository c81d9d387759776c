/*
 * Plain bean for a navigation bar description: a title, back, login and uncode fields, a
 * right-menu hide flag and an optional list of MenuModel entries. Apart from hasSecondMenu, every
 * method only reads or writes one field.
 */
package com.newland.dsales.model;

import java.util.List;

public class NavigationModel {
	
	
	private List<MenuModel> menu;
	private String title;
	private String backUrl;
	private String loginStr;
	private String loginUrl;
	private String uncode;
	private boolean hideRightMenu;
	
	public List<MenuModel> getMenu() {
		return menu;
	}
	public void setMenu(List<MenuModel> menu) {
		this.menu = menu;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBackUrl() {
		return backUrl;
	}
	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}
	public String getLoginStr() {
		return loginStr;
	}
	public void setLoginStr(String loginStr) {
		this.loginStr = loginStr;
	}
	public String getLoginUrl() {
		return loginUrl;
	}
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	public String getUncode() {
		return uncode;
	}
	public void setUncode(String uncode) {
		this.uncode = uncode;
	}

	/**
	 * False for both a null menu and an empty menu list.
	 */
	public boolean hasSecondMenu(){
		return getMenu() != null && getMenu().size() > 0; 
	}
	
	public boolean isHideRightMenu() {
		return hideRightMenu;
	}
	public void setHideRightMenu(boolean hideRightMenu) {
		this.hideRightMenu = hideRightMenu;
	}
	
	
}
