/*
 * Callback that receives the MenuItem a user picked from a menu.
 */
package com.newland.dsales.main;

public interface OnMenuItemClickEvent {
	public void onItemSelected(MenuItem menuSelected);
}
