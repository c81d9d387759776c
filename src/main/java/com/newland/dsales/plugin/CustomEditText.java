/*
 * EditText that shows a delete icon at its right end only while it holds text, and empties itself
 * when that icon is tapped. onTextChanged adds or removes the icon and records its state in
 * rightVisible. onTouchEvent checks where each ACTION_UP landed against the icon's bounds, widened
 * by ADJUST pixels on each side.
 */
package com.newland.dsales.plugin;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.newland.dsales.R;

public class CustomEditText extends EditText {

	private Drawable rightDrawable;	//表示控件右边外侧的图片  
	/**
	 * Has no initializer, so the value that onTextChanged sets while the superclass constructor
	 * runs is kept.
	 */
	private boolean rightVisible;	//表示右边的图片是否显示
	private static final int ADJUST = 10; //调整误差值
	private Rect bounds;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context,attrs);
		rightDrawable = context.getResources().getDrawable(R.drawable.btn_delete);
		// Text given by the layout was set inside super, before the icon existed.
		if(rightVisible){
			setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP && rightDrawable != null){
			//这里判断点击区域是否为控件右边的图片对应的区域  
			bounds = rightDrawable.getBounds();	//获取到图片对象的外边框的距离  
			final int x = (int) event.getX();  
            final int y = (int) event.getY();  
            // The left edge of the hit area is the view width minus the icon width, the right
            // padding and ADJUST. With a width of 300, a 40 px icon and 8 px padding, taps at x >=
            // 242 count.
            if(x>=(this.getWidth() - bounds.width()-this.getPaddingRight()-ADJUST) 
            		&&x <= (this.getRight()-this.getPaddingRight()+ADJUST) 
            		&&y >= this.getPaddingTop() - ADJUST 
            		&&y <= (this.getHeight() - this.getPaddingBottom() + ADJUST)  ){ 
            	
            	this.setText("");
                // The tap becomes a cancel, so the base EditText treats it as an aborted gesture
                // and not as an ordinary tap in the text.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
		}
		
		return super.onTouchEvent(event);
	}
	
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {  
        super.onTextChanged(text, start, lengthBefore, lengthAfter);  
        //内容不为空，但右边图标没有显示，就显示出来  
        if(this.getText().length()>0 && !rightVisible){   
            setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);  
            rightVisible = true;  
        }else if(this.getText().length() == 0 && rightVisible)  {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);  
            rightVisible = false;  
        }  
    }  
	
	@Override
	protected void finalize() throws Throwable {
		rightDrawable = null;
		bounds = null;
		super.finalize();
	}
}
