/*
 * Draws the 26 letters in equal vertical slices and, on down and move events, reports the letter
 * under the finger to the listener.
 */
package com.newland.dsales.main.bankselection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排A到Z的字母条, 触摸时告知手指所在的字母
 */
public class LetterlistView extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	private Paint paint = new Paint();

	public LetterlistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(itemHeight * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits a fifth of a slice above the slice's bottom: with a height of 520
			// each slice is 20, so A is drawn at y 16 and Z at 516.
			canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Height 520 and y 45 give 45 / 520 * 26 = 2.25, so index 2, "C"; the cast truncates
		// toward zero, and the check below drops values past either end.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (onTouchingLetterChangedListener != null && index >= 0 && index < LETTERS.length
				&& event.getAction() != MotionEvent.ACTION_UP) {
			onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
		}
		// Returning true keeps the move events coming after the down event.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
