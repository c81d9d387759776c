/*
 * Callback pair reporting either an entered number string or that input was cancelled.
 */
package com.newland.dsales.plugin;

public interface KeyBoardCallBack {
	void callBack(String number);
	void cancelInput();
}
