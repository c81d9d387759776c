/*
 * Shows a swipeable welcome pager built from a fixed array of background images. The start button
 * appears only on the last page. The activity closes when that button is tapped or when the user
 * swipes left on the last page by more than DIST pixels. onPageSelected records the current page
 * for the touch handler, which ignores touches on earlier pages. Closing sets RESULT_OK with an
 * Intent aimed at PluginActivity, finishes, and plays a slide transition.
 */
package com.newland.dsales.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.ResourceUtil;

import java.util.ArrayList;

public class WelcomeActivity extends Activity implements OnPageChangeListener,
        OnClickListener, OnTouchListener {

    /**
     * The page count and page order come from this array, and its last entry gets the start
     * button.
     */
    private static final int[] imgs = new int[]{
            R.drawable.welcome_001,
            R.drawable.welcome_002,
            R.drawable.welcome_003};
    private ViewPager mViewPager;

    /**
     * Set by onPageSelected and read by onTouch so the swipe-to-leave check runs only on the last
     * page; it starts at 0.
     */
    private int nowIndex;
    // 表示小白点布局容器
    public LinearLayout pointLayout;
    // 要设计的小白点数量
    private int pageCnt;
    // 饱和状态小白点的背景设置
    private Drawable selectedDrawable;
    // 未保和状态小白点的背景设置
    private Drawable normalDrawable;

    /**
     * The swipe threshold, in the same pixel units as MotionEvent.getX; an xDown of -1 means no
     * start position has been recorded.
     */
    private static final int DIST = 10;
    private float xDown = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        pageCnt = imgs.length;

        pointLayout = (LinearLayout) findViewById(R.id.welcome_point_layout);
        mViewPager = (ViewPager) findViewById(R.id.welcome_viewpager);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setOnTouchListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Each page view is built once, and the adapter adds and removes these same instances as
        // the pager scrolls.
        final ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < pageCnt; i++) {
            View view = inflater.inflate(R.layout.welcome_item, null);

            view.findViewById(R.id.welcome_item_background)
                    .setBackgroundDrawable(getResources().getDrawable(imgs[i]));

            if (i == pageCnt - 1) {
                view.findViewById(R.id.welcome_item_start_btn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.welcome_item_start_btn).setOnClickListener(this);
            }

            views.add(view);
        }
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so the page key and the view are
                // compared by identity.
                return view == object;
            }

            @Override
            public int getCount() {
                return pageCnt;
            }

            // Removes the view from the pager but keeps it in views, so instantiateItem can add it
            // again later.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "" + position;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
        createPoints();
    }

    /**
     * Loads the selected and normal point drawables into fields; the margin params are built only
     * in a local variable.
     */
    private void createPoints() {
        LinearLayout.LayoutParams pointLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        pointLayoutParams.leftMargin = ResourceUtil.DP_6;
        pointLayoutParams.rightMargin = ResourceUtil.DP_6;

        selectedDrawable = getResources().getDrawable(R.drawable.point_selected);
        normalDrawable = getResources().getDrawable(R.drawable.point_normal);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int index) {

    }

    @Override
    public void onPageSelected(int index) {

        // The only page tracking; onTouch reads nowIndex on every event.
        nowIndex = index;
    }


    @Override
    public void onClick(View v) {
        turnOutWelcome();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A leftward swipe on the last page leaves the welcome screen
        if (nowIndex != pageCnt - 1) {
            return false;
        }

        // A MOVE with no recorded start also sets xDown, because the DOWN of the swipe that
        // reached the last page came while nowIndex was still lower and so was skipped.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            xDown = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && xDown == -1) {
            xDown = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, a press at x=300 released at x=280 gives 20 > 10 and leaves. A release
            // at x=295 gives 5, which is too little, so xDown is reset.
            if (xDown - event.getX() > DIST) {
                turnOutWelcome();
                // Consuming the UP event stops the pager from handling it after the activity
                // finishes.
                return true;
            }

            xDown = -1;
        }

        // Returning false leaves normal paging to the ViewPager.
        return false;
    }

    public void turnOutWelcome() {
        Intent intent = new Intent(WelcomeActivity.this, PluginActivity.class);
        // The result is set before finish so the calling activity receives RESULT_OK together with
        // this Intent.
        setResult(Activity.RESULT_OK, intent);
        finish();
        // The slide animation is set right after finish and replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back key presses are swallowed and only the release is passed on, so back is handled
            // once, on release.
            return event.getAction() == KeyEvent.ACTION_UP ? super.dispatchKeyEvent(event) : true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation at error level; the pager is left as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("onConfigurationChanged", "横屏");
        } else {
            Log.e("onConfigurationChanged", "竖屏");
        }
    }
}
