/*
 * Cordova plugin that answers "getDate" by opening a date picker. The picker starts at a passed
 * year-month-day string, or at today, and returns the chosen date as yyyy-MM-dd text. A single
 * dialog field ensures only one picker is open at a time. onDismiss clears that field, and
 * onMessage dismisses the picker when the plugin-close message arrives. Only a date set by the
 * user sends a success result; dismissing the picker sends nothing.
 */
package com.newland.dsales.plugin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.newland.dsales.main.PluginActivity;
import com.newland.dsales.plugin.util.PluginResultUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DatePlugin extends CordovaPlugin implements DialogInterface.OnDismissListener{

	private DatePickerDialog datePickerDialog;
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		if(Action.GET_DATE.equals(action)){
			// Throws JSONException when the argument array is empty.
			Object obj = data.get(0);
			// JSON null, "null", "NO DATE" or an empty string mean there is no preset, and the picker
			// opens on today.
			if(data.isNull(0) || obj.equals("null") || obj.equals("NO DATE") || "".equals(obj)){
				showDatePicker(callbackContext);
			}else{
				// The parts are split on "-" and read as year, month and day. The month is lowered
				// by one because Calendar months start at 0, so "03" becomes 2.
				String[] date = obj.toString().split("-");
				if(date.length != 3){
					callbackContext.error("传入日期格式错误");
					// Returns true after reporting the error, so Cordova counts the action as
					// handled.
					return true;
				}
				
				showDatePicker(callbackContext, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
			}
		}else{//Method Not Found
			return false;
		}
		return true;
	}
	
	public void showDatePicker(CallbackContext callbackContext){
		Calendar calendar = Calendar.getInstance();
		showDatePicker(callbackContext, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
	public void showDatePicker(final CallbackContext callbackContext, int dYear, int dMonth, int dDay) {
		
		// Only one dialog exists at a time. A call made while one is open is ignored and its
		// callback gets no reply. onDismiss clears datePickerDialog.
		if(datePickerDialog == null){
			try{
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener(){
					@Override  
			        public void onDateSet(DatePicker view,int year, int monthOfYear, int dayOfMonth) {  
						// The date is read from the picker view rather than from the callback
						// arguments, and SimpleDateFormat zero-pads it, so month 2 (zero-based)
						// prints as "03".
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, view.getYear());
				        calendar.set(Calendar.MONTH, view.getMonth());
				        calendar.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
				        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				        String dateStr = sdf.format(calendar.getTime());
				        callbackContext.success(PluginResultUtil.getStringResult(dateStr));
			         }  
				};
				// The dialog uses the web view's context, and the plugin registers itself as the
				// dismiss listener so the field is cleared however the dialog closes.
				datePickerDialog = new DatePickerDialog(webView.getContext(), listener, dYear, dMonth, dDay);
				datePickerDialog.setOnDismissListener(this);
				datePickerDialog.show();
			}catch(Exception e){
				callbackContext.error(e.getMessage());
			}
		}  
    }
	 @Override
	public Object onMessage(String id, Object data) {
		 // Dismissing here also triggers onDismiss, so a later getDate can open a new picker.
		 if(PluginActivity.CLOSE_PLUGIN_MESSAGE_ID.equals(id)){
			 if(datePickerDialog != null && datePickerDialog.isShowing()){
				 datePickerDialog.dismiss();
			 }
		 }
		return super.onMessage(id, data);
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		datePickerDialog = null;
	}  
}
