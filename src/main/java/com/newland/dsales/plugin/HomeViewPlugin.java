/*
 * Cordova plugin that forwards web page requests to the PluginActivity: selecting a bottom tab,
 * showing the slide menu, hiding or showing the bottom menu, going home, and opening a selection
 * list whose pick is returned to the page. Unknown actions and bad arguments return false.
 */
package com.newland.dsales.plugin;

import android.util.Log;

import com.newland.dsales.main.PluginActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HomeViewPlugin extends CordovaPlugin {
	
	/**
	 * Captured once when the plugin object is created.
	 */
	PluginActivity pluginActivity = PluginActivity.getPluginActivity();
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		
		if(Action.RELOAD_TABBAR.equals(action)){
			Object obj = data.get(0);
			if(obj == null || obj.equals("null") || obj.equals("NO DATE") || "".equals(obj)){
				return false;
			}else{
				// Only "home", "wallet" and "finmarket" pick a tab; any other text returns false.
				if("home".equals(obj.toString()))
					pluginActivity.setHomePre();
				else if("wallet".equals(obj.toString()))
					pluginActivity.setMyWalletPre();
				else if("finmarket".equals(obj.toString()))
					pluginActivity.setMallPre();
				else
					return false;
			}
		}else if(Action.SHOW_SLIDE_MENU.equals(action)){
			// These branches return true without sending anything through callbackContext.
			pluginActivity.showSlideMenu();
		}else if(Action.HIDE_TABBAR.equals(action)){
			pluginActivity.hideBottomMenu();
		}else if(Action.SHOW_TABBAR.equals(action)){
			pluginActivity.showBottomMenu();
		}else if(Action.SHOW_SELECTVIEW.equals(action)){
			try{
				// Expects a title as argument 0 and a JSON array as argument 1; each element is
				// passed on as text. A missing argument or a non-array value ends in the catch and
				// returns false.
				String title = data.get(0).toString();
				JSONArray keysArr = (JSONArray)data.get(1);

				String[] keys = new String[keysArr.length()];
				for(int i = 0; i < keysArr.length() ; i++){
					keys[i] = keysArr.get(i).toString();
				}
				
			
				showBankSelectionActivity(title, keys, callbackContext);
			}catch(Exception e){
				Log.e("Ex","Ex",e);
				return false;
			}
			
		}else if("backHome".equals(action)){
			pluginActivity.backHome();
		}else{//Method Not Support
			return false;
		}
		return true;
	}
	
	private void showBankSelectionActivity(String title, String[] fullList, final CallbackContext callbackContext) {
		pluginActivity.showBankSelectionList(title, fullList, new PluginActivity.OnBankSelectionFinishedEvent(){

			@Override
			public void onBankSelected(String key, String value) {
				try{
					// The page receives a two-element array, [key, value], or the error text
					// "cancel" when selection is abandoned.
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(0, key);
					jsonArray.put(1, value);
					callbackContext.success(jsonArray);
					
					Log.e(getClass().getName(), " + " + jsonArray.toString());
				} catch(Exception e){
					e.printStackTrace();
					callbackContext.error(e == null?"Null Point":e.getMessage());	
				}
			}

			@Override
			public void cancel() {
				callbackContext.error("cancel");	
			}
			
		});
	}
}
