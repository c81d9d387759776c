/*
 * Drives a web page's navigation bar from a NavigationModel and opens the popups that change
 * pages. All taps go through one onClick, which sorts them by source: the right button opens a
 * reused menu popup; the title or its arrow opens the second-level list built by
 * setNavigationModel; and a menu entry loads a page through the hosting activity, then closes the
 * popup. setNavigationModel must run before any bar tap that reads the model, and setAppView must
 * run before the login button is tapped. One logo bitmap is cached across models and filled by a
 * background download.
 */
package com.newland.dsales.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.newland.dsales.R;
import com.newland.dsales.model.MenuModel;
import com.newland.dsales.model.NavigationModel;
import com.newland.dsales.plugin.util.DownloadImageUtil;
import com.newland.dsales.plugin.util.InfoCtxUtil;
import com.newland.dsales.plugin.util.ResourceUtil;

import java.util.List;

/**
 * A 45dp navigation bar, hidden until setVisibility, plus two popups: the right-hand menu and the
 * title's second-level menu. The context must be a PluginActivity, because clicks cast it.
 */
public class MenuView implements View.OnClickListener{

	/**
	 * This field is static, so it is measured on the first tap of any instance and shared by all;
	 * -1 means not yet measured. It holds the top of the visible frame and is used to place popups
	 * just below the bar.
	 */
	public static int STATUS_BAR_HEIGHT = -1;

	private Context context;

	private View view;
	private Bitmap bitmap;
	private View menuView;
	private View parent;

	private PopupWindow menuWindow;

	private TextView title;
	private ImageView titleArrow;
	private View menuBtn;
	private View leftBtn;
	private View leftBtn2;
	private Button loginoutBtn;
	private ImageView ubLogo;
	private View ubLogoLayout;

	private WebView appView;
	private NavigationModel navigationModel;
	/** The model whose logo download was started last. */
	private NavigationModel logoModel;

	private PopupWindow levelWindow;
	private View levelView;
	private ListView levelList;

	private int[] btnIds = new int[] {
				R.id.webview_navigate_menu_main_menu,// 主菜单
				R.id.webview_navigate_menu_finance_msg,// 理财资讯
				R.id.webview_navigate_menu_point_query,// 网点查询
				R.id.webview_navigate_menu_set_center,// 设置中心
				R.id.webview_navigate_menu_help,// 帮助说明
				R.id.webview_navigate_menu_exit,// 系统退出
	};

	public MenuView(Context context, View parent) {
		this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.webview_navigate, null);
		// An empty listener still makes the bar clickable, so taps on its blank areas stop at the
		// bar instead of reaching the views beneath.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
			}
		});
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtil.DP_45));
	    
	    menuBtn = view.findViewById(R.id.navigate_menu_btn);
	    menuBtn.setOnClickListener(this);

	    leftBtn = view.findViewById(R.id.navigate_left_btn);
	    leftBtn2 = view.findViewById(R.id.navigate_left_btn2);
	    leftBtn.setOnClickListener(this);
	    loginoutBtn = (Button)view.findViewById(R.id.loginout_btn);
	    ubLogo = (ImageView) view.findViewById(R.id.ublogo);
	    ubLogoLayout = view.findViewById(R.id.ublogolayout);
	    
	    this.parent = parent;
	    menuView = LayoutInflater.from(context).inflate(R.layout.webview_navigate_menu, null);
	    // The popup content is inflated only once; its six entries report to onClick, where
	    // isMenuBtn recognises them.
	    for (int btnId : this.btnIds) {
	    	menuView.findViewById(btnId).setOnClickListener(this);
		}
	    title = (TextView) view.findViewById(R.id.webview_navigate_title);
	    title.setOnClickListener(this);
	    titleArrow = (ImageView) view.findViewById(R.id.webview_navigate_arrow_point);
	    titleArrow.setOnClickListener(this);
	    
	    //默认不显示导航栏
	    this.view.setVisibility(View.GONE);
	}
	
	public View getView() {
		return view;
	}
	
	public void onClick(View view) {
		if(STATUS_BAR_HEIGHT == -1){
			Rect outRect = new Rect();
			parent.getWindowVisibleDisplayFrame(outRect);
			STATUS_BAR_HEIGHT = outRect.top;
		}
		if(view == menuBtn) {
			if(menuWindow == null) {
			   // The popup is made once and reused. A background together with outside-touchable
			   // lets a tap outside the popup close it.
			   menuWindow = new PopupWindow(menuView, ResourceUtil.DP_165, ViewGroup.LayoutParams.WRAP_CONTENT, true);
               menuWindow.setBackgroundDrawable(new BitmapDrawable());
               menuWindow.setOutsideTouchable(true);
			}
			// The offset of status bar plus the 45dp bar opens the popup right under the bar, at
			// the top right.
			menuWindow.showAtLocation(parent, Gravity.RIGHT | Gravity.TOP, 0, STATUS_BAR_HEIGHT + ResourceUtil.DP_45);
		} else if(view == leftBtn) {
			((PluginActivity)context).loadUrlStr(navigationModel.getBackUrl());
		} else if(view == title || view == titleArrow){
			if(navigationModel.hasSecondMenu()) {
				// Rebuilt on every tap, because setNavigationModel may have replaced levelView.
				levelWindow = new PopupWindow(levelView, ResourceUtil.DP_190, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                levelWindow.setBackgroundDrawable(new BitmapDrawable());
                levelWindow.setOutsideTouchable(true);
                levelWindow.showAtLocation(parent, Gravity.TOP, 0, STATUS_BAR_HEIGHT + ResourceUtil.DP_45);
			}
		} else if(isMenuBtn(view.getId())) {
			switch(view.getId()) {
			  case R.id.webview_navigate_menu_main_menu:
				  ((PluginActivity)context).loadUrlStr("local://index.html");
				  break;
			  case R.id.webview_navigate_menu_finance_msg:
				  ((PluginActivity)context).loadUrlStr("local://lczx.html");
				  break;
              case R.id.webview_navigate_menu_point_query:
				  ((PluginActivity)context).loadUrlStr(InfoCtxUtil.getCtx(context) + "/financing/outlet/outlet.do");
				  break;
			  case R.id.webview_navigate_menu_set_center:
				  ((PluginActivity)context).gotoSetCenter();
				  break;
			  case R.id.webview_navigate_menu_help:
				  ((PluginActivity)context).loadUrlStr("local://help.html");
				  break;
			  case R.id.webview_navigate_menu_exit:
				  ((PluginActivity)context).loadUrl(InfoCtxUtil.getCtx(context) + "/j_spring_security_logout");
				  break;
			}
			menuWindow.dismiss();
		}
	}
	
	private boolean isMenuBtn(int id) {
		boolean flag = false;
		for (int btnId : this.btnIds) {
			if(btnId == id) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	public void setVisibility(int visibility) {
		this.view.setVisibility(visibility);
	}
	
	public WebView getAppView() {
		return appView;
	}

	public void setAppView(WebView appView) {
		this.appView = appView;
	}

	public NavigationModel getNavigationModel() {
		return navigationModel;
	}

	/**
	 * The model is kept and read again by later taps, so each tap acts on the newest model.
	 */
	public void setNavigationModel(NavigationModel navigationModel) {
		this.navigationModel = navigationModel;
		title.setText(navigationModel.getTitle());

		if(navigationModel.isHideRightMenu()){
			menuBtn.setVisibility(View.GONE);
		}else{
			menuBtn.setVisibility(View.VISIBLE);
		}

		if(navigationModel.getLoginStr() != null) {
			String loginstr = navigationModel.getLoginStr();
			loginoutBtn.setText(loginstr);
			// Sets the width from the label: 75dp for "登录/签约", which also clears the logo, and
			// 55dp otherwise. For "退出", the cached logo is shown, and a download starts if none is
			// cached; until then the image is null.
			if("登录/签约".equals(loginstr)){
				loginoutBtn.getLayoutParams().width = ResourceUtil.DP_75;
				ubLogo.setImageBitmap(null);
			} else if("退出".equals(loginstr)) {
				loginoutBtn.getLayoutParams().width = ResourceUtil.DP_55;
				if(bitmap == null) {
				    downloadLogo(navigationModel.getUncode());
				}
				ubLogo.setImageBitmap(bitmap);
			} else {
				loginoutBtn.getLayoutParams().width = ResourceUtil.DP_55;
			}
			// The handler reads appView and the model when tapped, so it loads the login URL of
			// whichever model is current at that moment.
			loginoutBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MenuView.this.getAppView().loadUrl(MenuView.this.getNavigationModel().getLoginUrl());
				}
			});
			loginoutBtn.setVisibility(View.VISIBLE);
		} else {
			loginoutBtn.setVisibility(View.GONE);
		}
		
		// The left side takes one of three states. A non-null uncode shows the logo area with both
		// left buttons hidden, and fetches a logo only when uncode is non-empty. Otherwise, a
		// non-empty back URL shows leftBtn. Otherwise, the logo area shows if a login label
		// exists, and leftBtn2 shows if one does not.
		if(navigationModel.getUncode() != null) {
			leftBtn.setVisibility(View.GONE);
			leftBtn2.setVisibility(View.GONE);
			ubLogoLayout.setVisibility(View.VISIBLE);
			if(!navigationModel.getUncode().equals("")){
			    if(bitmap == null) { 
				    downloadLogo(navigationModel.getUncode());
			    }
			    ubLogo.setImageBitmap(bitmap);
			}
		}else if(navigationModel.getBackUrl() != null && !navigationModel.getBackUrl().equals("")) {
			leftBtn.setVisibility(View.VISIBLE);
			ubLogoLayout.setVisibility(View.GONE);
			leftBtn2.setVisibility(View.GONE);
		} else {
			leftBtn.setVisibility(View.GONE);
			if(navigationModel.getLoginStr() != null) {
				ubLogoLayout.setVisibility(View.VISIBLE);
				leftBtn2.setVisibility(View.GONE);
			} else {
				ubLogoLayout.setVisibility(View.GONE);
				leftBtn2.setVisibility(View.VISIBLE);
			}
		}
		ubLogoLayout.invalidate();
		
		// A non-empty menu gets a new list view and adapter on each call, which is why onClick
		// builds a new popup on each tap. With no menu, those views are dropped and the arrow is
		// hidden but keeps its space.
		if(navigationModel.getMenu() != null && navigationModel.getMenu().size() > 0) {
			titleArrow.setVisibility(View.VISIBLE);
			levelView = LayoutInflater.from(context).inflate(R.layout.level_two_menu, null);
			levelList = (ListView) levelView.findViewById(R.id.level_two_menu_list);
			LevelTwoMenuAdapter adapter = new LevelTwoMenuAdapter(navigationModel.getMenu());
			levelList.setAdapter(null);
		    levelList.setAdapter(adapter);		
		    levelList.setOnItemClickListener(adapter);
		} else {
			titleArrow.setVisibility(View.INVISIBLE);
			levelList = null;
			levelView = null;
		}
	}
	
	/**
	 * Downloads the logo off the UI thread, where Android refuses network access, once per model.
	 * Back on the UI thread it is kept, and shown while that model is still the bar's.
	 */
	private void downloadLogo(final String url) {
		if(logoModel == navigationModel) {
			return;
		}
		final NavigationModel model = logoModel = navigationModel;
		new Thread(new Runnable() {
			public void run() {
				final Bitmap logo = DownloadImageUtil.getHttpBitmap(url);
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						bitmap = logo;
						// The bitmap is stored even when the model has changed in the meantime.
						// Later models reuse it, since downloads start only while bitmap is null.
						if(navigationModel == model) {
							ubLogo.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Serves the second-level rows from the model's MenuModel list. A row tap loads that item's
	 * URL through the activity and closes the popup opened by the last title tap.
	 */
	class LevelTwoMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private List<MenuModel> setItems;
		
		public LevelTwoMenuAdapter(List<MenuModel> setItems) {
			this.setItems = setItems;
		}

		public int getCount() {
			return setItems.size();
		}

		public Object getItem(int position) {
			return setItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each new row inflates once and keeps its TextView in a ViewHandler tag, so recycled
			// rows skip the lookup.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.level_two_list_item, null);
				
				ViewHandler viewHandler = new ViewHandler();
				viewHandler.text = (TextView) convertView.findViewById(R.id.level_two_list_item_text);
				
				convertView.setTag(viewHandler);
			}
			
			ViewHandler viewHandler = (ViewHandler) convertView.getTag();
			viewHandler.text.setText(setItems.get(position).getTitle());
			return convertView;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuModel menuModel = (MenuModel) getItem(position);
			PluginActivity pluginActivity = (PluginActivity) context;
			pluginActivity.loadUrlStr(menuModel.getUrl());
			levelWindow.dismiss();
		}
		
	}
	
	private class ViewHandler {
		TextView text;
	}

}
