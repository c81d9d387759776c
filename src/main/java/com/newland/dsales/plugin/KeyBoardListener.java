/*
 * Drives a custom on-screen key pad inside an inflated panel. The constructor finds the input
 * field and the confirm and clear buttons, styles the type key and input mode from the type code,
 * wires every key to onClick, and preloads the field. A key press maps the button's position in
 * buttonIds to a character from the table for the current type. The character is inserted at the
 * cursor only if the resulting text passes validate for that type. Confirm hands the text to
 * KeyBoardCallBack.callBack, while the blank area and unlisted ids call cancelInput; hardware keys
 * are swallowed, and touches only move the cursor.
 */
package com.newland.dsales.plugin;

import android.graphics.Paint;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

public class KeyBoardListener implements View.OnClickListener{
	
	/**
	 * Type codes passed in by the caller. initKeyBoardType and getInValue compare them ignoring
	 * case, while fillData and validate compare them exactly.
	 */
	public static final String TYPE_SFZ = "X";
	
	public static final String TYPE_NUMBER = "N";
	
	public static final String TYPE_PASSWORD = "P";
	
	public static final String TYPE_MONEY = ".";
	
	private KeyBoardCallBack callBack;
	
	private String type;
	
	private View keyBoardPanel;
	
	private Button sure;
	
	private Button clear;
	
	private EditText input;
	
	private static final int PADDING_RIGHT = 10;
	
	/**
	 * Order matters: the first eleven ids line up by index with the value tables below, so index 9
	 * is the type key and index 10 is zero. The back key and blank area come after them and are
	 * handled in onClick before the index lookup.
	 */
	private int[] buttonIds = new int[]{R.id.key_board_one,R.id.key_board_two,R.id.key_board_three,R.id.key_board_four
			,R.id.key_board_five,R.id.key_board_six,R.id.key_board_seven,R.id.key_board_eight,R.id.key_board_nine,R.id.key_board_type_key,R.id.key_board_zero
			,R.id.key_board_back,R.id.blank_area};
	
	private static final String[] MONEY_KEY_BOARD_VALUES = new String[]{"1","2","3","4","5","6","7","8","9",".","0"};
	private static final String[] SFZ_KEY_BOARD_VALUES = new String[]{"1","2","3","4","5","6","7","8","9","X","0"};
	/**
	 * The type key maps to an empty string here, so on number and password pads it inserts
	 * nothing.
	 */
	private static final String[] NUMBER_KEY_BOARD_VALUES = new String[]{"1","2","3","4","5","6","7","8","9","","0"};
	
	/**
	 * Keyed by type code. TYPE_PASSWORD has no entry, and getInValue reuses the number table for
	 * it.
	 */
	private static final Map<String, String[]> VALUES_MAP = new HashMap<String, String[]>();
	
	static{
		VALUES_MAP.put(TYPE_MONEY, MONEY_KEY_BOARD_VALUES);
		VALUES_MAP.put(TYPE_SFZ, SFZ_KEY_BOARD_VALUES);
		VALUES_MAP.put(TYPE_NUMBER, NUMBER_KEY_BOARD_VALUES);
	}
	
	
	/**
	 * The three init calls come after the findViewById lookups because they all use input or the
	 * panel, and fillData runs last on the configured field.
	 */
	public KeyBoardListener(String type,String data,KeyBoardCallBack callBack,View keyBoardPanel){
		
		this.callBack = callBack;
		
		this.type = type;
		
		this.keyBoardPanel = keyBoardPanel;
		
		this.sure = (Button)keyBoardPanel.findViewById(R.id.key_board_sure);
		
		this.clear = (Button)keyBoardPanel.findViewById(R.id.key_board_clear);
		
		this.input = (EditText)keyBoardPanel.findViewById(R.id.key_board_input);
		
		initKeyBoardType();
		
		initComponent();
		
		initListener();
		
		fillData(data);
		
		
	}
	
	/**
	 * Only the four type codes restyle the type key. Any other code leaves the layout's default
	 * background and input type.
	 */
	private void initKeyBoardType(){
		if(TYPE_SFZ.equalsIgnoreCase(this.type)){
			this.keyBoardPanel.findViewById(R.id.key_board_type_key).setBackgroundDrawable(keyBoardPanel.getResources().getDrawable(R.drawable.x_done));
		}else if(TYPE_NUMBER.equalsIgnoreCase(this.type)){
			this.keyBoardPanel.findViewById(R.id.key_board_type_key).setBackgroundDrawable(keyBoardPanel.getResources().getDrawable(R.drawable.blank_done));
		}else if(TYPE_PASSWORD.equalsIgnoreCase(this.type)){
			this.keyBoardPanel.findViewById(R.id.key_board_type_key).setBackgroundDrawable(keyBoardPanel.getResources().getDrawable(R.drawable.blank_done));
			this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else if(TYPE_MONEY.equalsIgnoreCase(this.type)){
			this.keyBoardPanel.findViewById(R.id.key_board_type_key).setBackgroundDrawable(keyBoardPanel.getResources().getDrawable(R.drawable.num_pad_btn));
			this.input.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	
	
	/**
	 * A money default is shown only if validateMoney accepts it; otherwise the field's text is
	 * left as it was. Password defaults are always discarded, and other types show the data
	 * unchecked. In every case the cursor then moves to the end.
	 */
	private void fillData(String data){
		if(TYPE_MONEY.equals(this.type)){
			if(validate(data)){
				this.input.setText(data);
			}
		}else if(TYPE_PASSWORD.equals(this.type)){
			this.input.setText("");
		}
		else{
			this.input.setText(data);
		}
		this.input.setSelection(input.length());
	}
	
	
	private void initComponent(){
		// Returning true consumes every key event, so the text changes only through the on-screen
		// keys.
		this.input.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return true;
			}
		});
		// Measured at the field's text size, so the touch-to-character estimate below works at the
		// same scale as the displayed text.
		final Paint paint = new Paint();
		paint.setTextSize(this.input.getTextSize());
		this.input.setOnTouchListener(new OnTouchListener() {

			// The input type is set to TYPE_NULL while the touch is forwarded, then restored. The
			// cursor is estimated from the share of text width to the right of the touch. Example:
			// 5 chars measuring 100px, field width 300, touch x 240 gives widthRightOfTouch = 50,
			// charsRightOfTouch = 2.5 and selection 3.
			public boolean onTouch(View v, MotionEvent event) {
				int inputType = input.getInputType();
				input.setInputType(InputType.TYPE_NULL);
				input.onTouchEvent(event);
				
				float textWidth = paint.measureText(input.getText().toString());
				float widthRightOfTouch = input.getWidth() - event.getX() - PADDING_RIGHT;
				
				float charsRightOfTouch = (widthRightOfTouch/textWidth*(input.getText().length()));
				input.setInputType(inputType);
				
				int selection = input.getText().length() - (int) charsRightOfTouch;
				// A touch far to the left makes charsRightOfTouch exceed the length, so the result is
				// clamped to 0; a touch in the right padding makes it negative, so it is clamped to
				// the end.
				if (selection < 0){
					input.setSelection(0);
				}else {
					input.setSelection(Math.min(selection, input.getText().length()));
				}
				return true;
			}
		});
		// Alpha 160 out of 255 makes the bar's background partly transparent.
		keyBoardPanel.findViewById(R.id.key_board_bar).getBackground().setAlpha(160);
	}
	
	private void initListener(){
		for(int buttonId:buttonIds){
			this.keyBoardPanel.findViewById(buttonId).setOnClickListener(this);
		}
		this.sure.setOnClickListener(this);
		this.clear.setOnClickListener(this);
	}

	/**
	 * Confirm, clear, back and the blank area are matched first. Any other view is looked up in
	 * buttonIds and its index is passed to clickKey, and an id not in the list cancels input.
	 */
	public void onClick(View v) {
		if(v == sure){
			clickSure();
		}else if(v == clear){
			clickClear();
		}else if(v.getId() == R.id.key_board_back){
			clickBack();
		}else if(v.getId() == R.id.blank_area){
			this.callBack.cancelInput();
		}else{
			for(int i=0;i<this.buttonIds.length;i++){
				if(buttonIds[i] == v.getId()){
					clickKey(i);
					return ;
				}
			}
			this.callBack.cancelInput();
		}
	}
	
	/**
	 * Deletes the character just before the cursor; with the cursor at 0, nothing changes even
	 * when there is text.
	 */
	private void clickBack(){
		if(input.getText().length() > 0){
			int i = input.getSelectionStart();
			if (i >= 1){
				input.getText().delete(i - 1, i);
			}
		}
	}
	
	
	private void clickSure(){
		this.callBack.callBack(input.getText().toString());
	}
	
	
	/**
	 * Types without a validator, such as TYPE_NUMBER, accept any value. The comparisons are
	 * case-sensitive, so only the exact upper-case codes reach a validator.
	 */
	private boolean validate(String value){
		boolean result = true;
		if(TYPE_SFZ.equals(this.type)){
			result = ValidateUtil.validateSfz(value);
		}else if(TYPE_MONEY.equals(this.type)){
			result = ValidateUtil.validateMoney(value);
		}else if(TYPE_PASSWORD.equals(this.type)){
			result = ValidateUtil.validatePassword(value);
		}
		return result;
	}
	
	
	public void clickClear(){
		this.input.setText("");
	}
	
	/**
	 * Any type other than X, N or P, including unknown codes, falls back to the money table. The
	 * index must be 0 to 10, or the array lookup throws.
	 */
	private String getInValue(int index){
		String result = null;
		if(TYPE_SFZ.equalsIgnoreCase(this.type)){
			result = VALUES_MAP.get(TYPE_SFZ)[index];
		}else if(TYPE_NUMBER.equalsIgnoreCase(this.type)){
			result = VALUES_MAP.get(TYPE_NUMBER)[index];
		}else if(TYPE_PASSWORD.equalsIgnoreCase(this.type)){
			result = VALUES_MAP.get(TYPE_NUMBER)[index];
		}else{
			result = VALUES_MAP.get(TYPE_MONEY)[index];
		}
		
		return result;
	}
	
	
	
	/**
	 * Builds the candidate text with the new character at the cursor and inserts into the field
	 * only if the whole result validates, so a rejected key leaves both text and cursor unchanged.
	 * Example: on a money pad with 12.3 and the cursor at the end, key index 9 tries 12.3. and the
	 * key is dropped if validateMoney rejects it.
	 */
	private void clickKey(int index){
		int i = this.input.getSelectionStart();
		String in = getInValue(index);
		StringBuffer stringBuffer = new StringBuffer(this.input.getText());
		stringBuffer.insert(i, in);
		if(validate(stringBuffer.toString())){
			this.input.getText().insert(i,in);
		}
	}

}
