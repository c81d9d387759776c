/*
 * Cordova plugin for SHOW_PICK_VIEW that shows a single-choice dialog of names and returns the
 * chosen key and name. execute copies two parallel JSON arrays of keys and names, plus the current
 * key. showBankTypeSelectList preselects the item matching that key and records each tap in the
 * static selection field, which the confirm button reads. Cancel sends nothing back.
 */
package com.newland.dsales.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PickViewPlugin extends CordovaPlugin {

	/**
	 * Static, so it is shared by every instance and every open dialog; it holds an index into both
	 * arrays.
	 */
	public static int selection = 0; // 银行类型选择
	public interface OnBankTypeSelectListener {
        void onBankSelected(String[] data);
        void onCancel();
    }
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if(Action.SHOW_PICK_VIEW.equals(action)){
			// Expects args[0] to hold the keys and args[1] the names as arrays in matching order,
			// and args[2] to hold the current key. Elements are turned into strings with toString.
			JSONArray bankKeys=(JSONArray)args.get(0);
			final String[] mBankKeys=new String[bankKeys.length()];
			for(int i=0;i<bankKeys.length();i++){
				mBankKeys[i]= bankKeys.get(i).toString();
			}
			JSONArray bankNames=(JSONArray)args.get(1);
			final String[] mBankNames=new String[bankNames.length()];
			for(int i=0;i<bankNames.length();i++){
				mBankNames[i]= bankNames.get(i).toString();
			}
			String currentBank=args.get(2).toString();
			showBankTypeSelectList(webView.getContext(),currentBank,mBankKeys,mBankNames
					,callbackContext
			);
			result = true;
		}
		return result;
	}

	public void showBankTypeSelectList(final Context context,String currentBank,final String[] mBankKeys,final String[] mBankNames
			,final CallbackContext callbackContext
	) {
		// A null or unmatched current key leaves index 0 checked, and duplicate keys match the
		// first. Example: keys [A,B,C] with current key B checks index 1.
		int checkedIndex = 0;
		if (currentBank != null) {
			for (int i = 0; i < mBankKeys.length; i++) {
				if (currentBank.equals(mBankKeys[i])) {
					checkedIndex = i;
					break;
				}
			}
		}
		// start from the preselected item so confirming without a tap returns it
		selection = checkedIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(mBankNames, checkedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selection = which;
					}
				});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					JSONArray result=new JSONArray();
					// An index missing from either array throws here, and the catch reports the
					// message as an error result instead.
					result.put(0,mBankKeys[selection]);
					result.put(1,mBankNames[selection]);
					callbackContext.success(result);
				}
				catch (Exception e){
					e.printStackTrace();
					callbackContext.error(e==null?"Null Point":e.getMessage());
				}

				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The back key does not close the dialog, so one of the two buttons must end it.
		builder.setCancelable(false);
		builder.create().show();
	}

}
