/*
 * Slides and scales a layout as an animated menu by scrolling its own content with a Scroller.
 * Each move method starts a scroll and invalidates; computeScroll then steps the Scroller on every
 * draw and calls scrollTo until it finishes. moveLayout shifts the content sideways to open the
 * menu, getLayoutReturn scrolls it back to the origin, and a touch release while shifted triggers
 * that return. hideThroughBottom and moveBackFromBottom slide the content down and back, with
 * isShow recording which was last done.
 */
package com.newland.dsales.main;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 动画菜单
 */
public class RelativeLayoutExt extends RelativeLayout {
	/**
	 * True after moveBackFromBottom; hideThroughBottom does nothing unless it is true.
	 */
	private boolean isShow = false;

	private Context context;

	private int moveX;
	private int moveY = 0;

	private Scroller mScroller;
	private int originalX;
	private int originalY;

	public RelativeLayoutExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mScroller = new Scroller(context, AnimationUtils.loadInterpolator(
				context, android.R.anim.accelerate_decelerate_interpolator));
		originalX = getScrollX();
		originalY = getScrollY();
		// A negative scroll offset shows the content shifted right; integer division makes a
		// 1080-pixel-wide screen give -360 * 2 = -720. The context must already be set here, since
		// the width is read through it.
		moveX = -getViewWidthInPix() / 3 * 2;// 三分之二
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getMoveX() {
		return moveX;
	}

	public void setMoveX(int moveX) {
		this.moveX = moveX;
	}

	public int getMoveY() {
		return moveY;
	}

	public void setMoveY(int moveY) {
		this.moveY = moveY;
	}

	private void setViewNormal() {
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f,
				0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(500);
		this.startAnimation(animationSet);

	}

	/**
	 * The animation keeps no end state, so the view snaps back to full size after 500 ms.
	 */
	public void setViewScaleSmall() {
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f,
				1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(500);
		this.startAnimation(animationSet);
	}

	/**
	 * 缩放比例
	 */
	private void setScaleSmall() {
		// setScaleY exists only from Honeycomb, so older versions skip the shrink.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 缩小比例
			this.setScaleY(0.85f);
		}
	}

	private void setScaleNor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 恢复原始比例
			this.setScaleY(1);
		}
	}

	public void hideThroughBottom() {
		if (isShow) {

			isShow = false;
			// Scrolling by minus half the screen height moves the content down; on a
			// 1280-pixel-high screen the target is scrollY -640, reached over 500 ms.
			mScroller.startScroll(this.getScrollX(), this.getScrollY(), 0,
					-getViewHeightInPix() / 2, 500);
			// Older versions get no invalidate here, so the scroll only begins at the next redraw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidate();
			}
		}

	}

	/**
	 * 从屏幕的下方重新移动到original
	 */
	public void moveBackFromBottom() {
		isShow = true;
		// Vertical only: it brings scrollY back to 0.
		int dy = -this.getScrollY();
		if (dy != 0) {
			mScroller.startScroll(this.getScrollX(), this.getScrollY(), 0, dy,
					500);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				invalidate();
			}

		}
	}

	/**
	 * 移动Layout
	 */
	public void moveLayout() {

		// Starts only from the origin, so repeated calls do not stack offsets; with moveY left at
		// 0 the move is purely sideways.
		if (this.getScrollX() == 0) {// 如果是原始位置
			// 缩小菜单
			setScaleSmall();
			mScroller.startScroll(this.getScrollX(), this.getScrollY(), moveX,
					moveY, 200);
			invalidate();
		}
	}

	/**
	 * 将Layout移回原始位置
	 */
	public void getLayoutReturn() {
		// Calls remove on the activity's main layout first, then restores the scale and scrolls
		// both axes back to 0 over 200 ms.
		PluginActivity.getPluginActivity().getMainLayout().remove();
		setScaleNor();
		int dy = -this.getScrollY();
		int dx = -this.getScrollX();
		mScroller.startScroll(this.getScrollX(), this.getScrollY(), dx, dy, 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Called during drawing; postInvalidate requests another frame until the Scroller reports
		// it is finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else {
			super.computeScroll();
		}
	}

	private int getViewWidthInPix() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	private int getViewHeightInPix() {// 获得屏幕的高度
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 如果整体菜单栏处于激活状态，单击屏幕菜单返回原来的位置
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Only a release while shifted sideways starts the return; the base class still
			// decides interception, so the touch is not taken from the children here.
			if (getScrollX() != 0) {
				getLayoutReturn();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

}
