/*
 * Wraps a dialog that collects a numeric PIN. The field accepts only dial-pad keys, and every
 * change is checked against an allowed-character string resource; a disallowed edit is rolled back
 * to the text saved just before it. The confirm button's look follows whether the field is empty,
 * while callers attach their own click handlers and call validate to enforce the length. show
 * opens the dialog and sends a synthetic tap to the field. dismiss closes it and drops all view
 * references, so the object cannot be reused.
 */
package com.newland.dsales.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.ResourceUtil;

public class PasswordDialog implements TextWatcher{
		
		/**
		 * Minimum number of characters validate() accepts; longer input is not rejected here.
		 */
		public static final int PWD_LENGTH = 6 ;
		private EditText editText;
		private TextView titleView;
		private TextView cancelView;
		
		private TextView sureView;
		
		private Drawable enableSureBackground;
		
		private Drawable defaultSureBackground;
		
		/**
		 * Records which background the confirm button shows, so afterTextChanged swaps it only
		 * when the field moves between empty and non-empty.
		 */
		public boolean sureBtnEnable;
		private LinearLayout sureLayout;
		private LinearLayout cancelLayout;
		
		private Dialog dialog;
		private Context context;
		
		
		/**
		 * Snapshot taken in beforeTextChanged, which onTextChanged restores when an edit brings in
		 * a disallowed character.
		 */
		private String inputBak;
		
		private int selectionBak;
		
		public PasswordDialog(Context context){
			this.context = context;
			dialog = new Dialog(this.context,R.style.full_height_dialog);
			View view = LayoutInflater.from(this.context).inflate(R.layout.password_dialg, null);
			titleView = (TextView)view.findViewById(R.id.password_dialog_title);
			cancelView = (TextView)view.findViewById(R.id.password_dialog_btn_cancel_text);
			sureView = (TextView)view.findViewById(R.id.password_dialog_btn_sure_text);
			editText = (EditText)view.findViewById(R.id.password_dialog_edit_text);
			
			
			editText.addTextChangedListener(this);
			
			// Limits typing to dial-pad characters; onTextChanged still checks every change
			// against the allowed set.
			editText.setKeyListener(DialerKeyListener.getInstance());
			sureLayout = (LinearLayout)view.findViewById(R.id.password_dialog_btn_sure);
			cancelLayout = (LinearLayout)view.findViewById(R.id.password_dialog_btn_cancel);
			dialog.setContentView(view);
			
			sureBtnEnable = false;
			// The layout's own background is kept so it can be restored when the field becomes
			// empty again.
			defaultSureBackground = sureLayout.getBackground();
			enableSureBackground = this.context.getResources().getDrawable(R.drawable.pwd_dialog_btn);
		}
		
		public void show(){
			this.dialog.show();
			// Posting defers the synthetic events until after the current message, once the dialog
			// has been shown.
			Handler handler = new Handler();
			
			handler.post(new Runnable() {
				
				public void run() {
					// Dispatches a down and then an up event at the same point, which the field
					// handles as a tap.
					editText.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, editText.getRight(), editText.getRight() + 5, 0));
		            editText.dispatchTouchEvent(MotionEvent.obtain(
		            		SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
		            		MotionEvent.ACTION_UP, editText.getRight(), editText.getRight() + 5, 0));
				}
			});		
			
		}
		public void setTitle(String title){
			 this.titleView.setText(title);
		}
		public  void setCancelText(String text){
			 this.cancelView.setText(text);
		}
		public void setCancelListener(OnClickListener clickListener){
			this.cancelLayout.setOnClickListener(clickListener);
		}
		public   void setSureText(String text){
			 this.sureView.setText(text);
		}
		public void setSureListener(OnClickListener clickListener){
			this.sureLayout.setOnClickListener(clickListener);
		}
		public String getInputString(){
			return editText.getText().toString();
		}	
		
		
		/**
		 * Shows an alert and returns false when fewer than PWD_LENGTH characters were typed; for
		 * example, 5 characters gives false and 6 or more gives true.
		 */
		public boolean validate(){
			boolean result = true;
			if(PWD_LENGTH>this.editText.getText().length()){
				new AlertDialog.Builder(this.context).setTitle(R.string.pwd_title).setMessage(this.context.getString(R.string.pwd_input_six_num)).setPositiveButton(this.context.getString(R.string.pwd_default_bt2), null).show();
				result = false;
			}
			return result;
		}
		
		/**
		 * True only if every character occurs in the allowed-character resource; an empty string
		 * passes.
		 */
		private boolean validate(String in){
			String allow = this.context.getString(R.string.pwd_allow_input);
			for (char c : in.toCharArray()) {
				if (allow.indexOf(c) == -1)
					return false;
			}
			return true;
		}
		
		
		
		/**
		 * Switches the confirm style only on an empty/non-empty transition; for example, typing a
		 * second digit leaves the style as it is.
		 */
		public void afterTextChanged(Editable s) {

			if(editText.getText().length() > 0 && !sureBtnEnable){
				sureLayout.setBackgroundDrawable(enableSureBackground);
				sureBtnEnable = true;
				sureView.setTextColor(Color.WHITE);
			}else if(editText.getText().length() == 0 && sureBtnEnable){
				sureLayout.setBackgroundDrawable(defaultSureBackground);
				sureBtnEnable = false;
				sureView.setTextColor(ResourceUtil.gray_4);
			}
		}
		
		
		/**
		 * Runs before every edit, including the rollback setText in onTextChanged, so the snapshot
		 * holds the last text seen.
		 */
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			this.inputBak = s.toString();
			this.selectionBak = editText.getSelectionStart();
			
		}
		
		/**
		 * A rejected edit puts back the saved text, and that setText passes through these
		 * callbacks again. The cursor goes one place left of where it was: 3 becomes 2, and 0 or 1
		 * become 0.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!validate(s.toString())) {
				editText.setText(this.inputBak);
				editText.setSelection(this.selectionBak > 1 ? this.selectionBak - 1 : 0);
				return;
			}
		}

		/**
		 * Call once only: afterwards every field is null, so any later call on this object,
		 * including another dismiss, fails.
		 */
		public void dismiss() {
			this.dialog.dismiss();
			this.editText = null;
			this.titleView = null;
			this.cancelView = null;
			this.sureView = null;
			this.enableSureBackground = null;
			this.defaultSureBackground = null;
			this.sureLayout = null;
			this.cancelLayout = null;
			this.dialog = null;
		}
		
	}
