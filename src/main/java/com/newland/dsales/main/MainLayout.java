/*
 * Builds the main screen from R.layout.main and turns taps on its top tabs and slide-menu rows
 * into MenuItem values for the OnMenuItemClickEvent callback. A tab tap first moves the highlight
 * through setTopSelected, then notifies the callback. The slide menu is shown by laying a
 * clickable overlay over the RelativeLayoutExt and hidden by removing that overlay. updateTopMenu
 * and updateTopMenuName restyle and relabel the tabs from outside data, and MenuAdapter supplies
 * names and icons to the slide-menu list.
 */
package com.newland.dsales.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newland.dsales.R;
import com.newland.dsales.model.NavigationModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainLayout implements android.view.View.OnClickListener,AdapterView.OnItemClickListener {

	private Context context;
	private LinearLayout main;
	private RelativeLayoutExt relativeLayoutExt;
	private LinearLayout slideMenu;
	private LinearLayout topmenu;
	private RelativeLayoutExt bottomMenu;
	private RelativeLayout menuLayout;
	private OnMenuItemClickEvent onMenuItemClickEvent;
	private LinearLayout login;
	private View layout;
	/**
	 * Holds the keys of the last map given to updateTopMenu, in that map's iteration order. The
	 * getter hands out this live list, which the next updateTopMenu clears and refills.
	 */
	private List<String> menulist=new ArrayList<String>();
	public List<String> getMenulist() {
		return menulist;
	}

	public MainLayout(Context context,
			OnMenuItemClickEvent onMenuItemClickEvent) {

		this.context = context; // 上下文对象
		this.onMenuItemClickEvent = onMenuItemClickEvent;
		// 初始化界面
		main = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.main, null);



		menuLayout = (RelativeLayout) main.findViewById(R.id.btn_layout);

		// All eight tabs get this listener, but the highlight arrays elsewhere start at
		// top_menu_2, so top_menu_1 can fire events without ever being highlighted.
		int[] top_menuIds = new int[] {R.id.top_menu_1, R.id.top_menu_2,
				R.id.top_menu_3, R.id.top_menu_4, R.id.top_menu_5,
				R.id.top_menu_6, R.id.top_menu_7,R.id.top_menu_8 };
		for (int i = 0; i < top_menuIds.length; i++) {
			main.findViewById(top_menuIds[i]).setOnClickListener(this);
		}

		relativeLayoutExt = (RelativeLayoutExt) main.findViewById(R.id.main_view);
	}

	/** 显示底部菜单
	 *
	 */
	public void showBottomMenu() {
	}

	/** 隐藏底部菜单
	 *
	 */
	public void hideBottomMenu() {
	}


	/** 获得主界面布局
	 * @return 主界面布局
	 */
	public LinearLayout getMainLayout() {
		return main;
	}


	/** 显示侧滑菜单
	 *
	 */
	public void showSlideMenu() {
		add();
		relativeLayoutExt.moveLayout();
	}

	/** 隐藏侧滑菜单
	 *
	 */
	public void hideSlideMenu() {
		// remove uses the overlay that add created, so this needs showSlideMenu to have run first,
		// or layout is still null.
		remove();
		relativeLayoutExt.getLayoutReturn();
	}

	public void hideBg(){
		main.findViewById(R.id.bg).setVisibility(View.GONE);
		main.findViewById(R.id.top_menu).setVisibility(View.VISIBLE);
	}


	/**
	 * Covers the main view with a freshly inflated, clickable indexbg overlay that takes touches
	 * while the main view's own clicks are off. Each call overwrites layout, so calls must pair
	 * with remove.
	 */
	public void add(){
		relativeLayoutExt.setClickable(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater)this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.indexbg, null);
		layout.setClickable(true);
		layout.setId(1);
		relativeLayoutExt.addView(layout, params);
	}
	public void remove(){
		relativeLayoutExt.setClickable(true);
		layout.setClickable(false);
		relativeLayoutExt.removeView(layout);
	}


	public void setBottomMenuSelected(MenuItem menuSelected) {
	}


	public void onClick(View view) {
		// top_menu_1 and top_menu_2 both report HOME, and both highlight top_menu_2, the slot HOME
		// maps to.
		switch (view.getId()) {
			case R.id.top_menu_1:
				setTopSelected(MenuItem.HOME);
				onMenuItemClickEvent.onItemSelected(MenuItem.HOME);
				break;
			case R.id.top_menu_2:
				setTopSelected(MenuItem.HOME);
				onMenuItemClickEvent.onItemSelected(MenuItem.HOME);
				break;
			case R.id.top_menu_3:
				setTopSelected(MenuItem.FINLIST);
				onMenuItemClickEvent.onItemSelected(MenuItem.FINLIST);
				break;
			case R.id.top_menu_4:
				setTopSelected(MenuItem.FUNDLIST);
				onMenuItemClickEvent.onItemSelected(MenuItem.FUNDLIST);
				break;
			case R.id.top_menu_5:
				setTopSelected(MenuItem.DEPOSLIST);
				onMenuItemClickEvent.onItemSelected(MenuItem.DEPOSLIST);
				break;
			case R.id.top_menu_6:
				setTopSelected(MenuItem.XINGYEBAO);
				onMenuItemClickEvent.onItemSelected(MenuItem.XINGYEBAO);
				break;
			case R.id.top_menu_7:
				setTopSelected(MenuItem.MENU6);
				onMenuItemClickEvent.onItemSelected(MenuItem.MENU6);
				break;
			case R.id.top_menu_8:
				setTopSelected(MenuItem.MENU7);
				onMenuItemClickEvent.onItemSelected(MenuItem.MENU7);
				break;
		}
	}

	/**
	 * Clears all seven highlightable tabs, then highlights the item's slot: HOME is slot 0
	 * (top_menu_2), through MENU7 at slot 6 (top_menu_8). Items with no slot, such as SYS_MSG,
	 * leave val at -1 and end with no tab highlighted.
	 */
	private void setTopSelected(MenuItem menuSelected){
		int[] top_menuIds = new int[] {  R.id.top_menu_2, R.id.top_menu_3, R.id.top_menu_4, R.id.top_menu_5,
				R.id.top_menu_6, R.id.top_menu_7,R.id.top_menu_8 };
		for (int i = 0; i < top_menuIds.length; i++) {
			main.findViewById(top_menuIds[i]).setBackgroundResource(context.getResources().getColor(R.color.transparence));
		}
		int val = -1;
		switch (menuSelected){
			case HOME:
			    val = 0;
				break;
			case FINLIST:
                val = 1;
				break;
			case FUNDLIST:
                val = 2;
				break;
			case DEPOSLIST:
                val = 3;
				break;
			case XINGYEBAO:
                val = 4;
				break;
			case MENU6:
                val = 5;
				break;
			case MENU7:
                val = 6;
				break;
			default:break;
		}
		if(val == -1){
			return;
		}
		main.findViewById(top_menuIds[val]).setBackground(context.getResources().getDrawable(R.drawable.nav_bg));
	}

	public void updateUsrState(NavigationModel navigationModel) {

	}

	/**
	 * Rows are matched only by positions 0 to 4. Any other position sends no event, yet the slide
	 * menu is still closed below.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		switch (i) {
			case 0: //系统信息
				onMenuItemClickEvent.onItemSelected(MenuItem.SYS_MSG);
				break;
			case 1: //人工服务
				onMenuItemClickEvent.onItemSelected(MenuItem.MANUAL_SERVICE);
				break;
			case 2: //关于千分
				onMenuItemClickEvent.onItemSelected(MenuItem.ABOUT_QIAN);
				break;
			case 3: //帮助说明
				onMenuItemClickEvent.onItemSelected(MenuItem.HELP);
				break;
			case 4: //直接缩回
				onMenuItemClickEvent.onItemSelected(MenuItem.INDEX);
				break;
		}
		//关闭侧滑菜单
		hideSlideMenu();
	}

	/**
	 * arr[i] labels the tab at slot i, and the loop starts at 1, so arr[0] and slot 0 (top_menu_2)
	 * are never touched. For arr of length 4, top_menu_3 to top_menu_5 get arr[1] to arr[3], and
	 * top_menu_6 to top_menu_8 become INVISIBLE but keep their space.
	 */
	public void updateTopMenuName(String[] arr){
		int[] top_menuIds = new int[] {  R.id.top_menu_2, R.id.top_menu_3, R.id.top_menu_4, R.id.top_menu_5,
				R.id.top_menu_6, R.id.top_menu_7,R.id.top_menu_8 };
		for (int i = 1; i < top_menuIds.length; i++) {
			Button b = (Button) main.findViewById(top_menuIds[i]);
			if(i<arr.length){
				b.setText(arr[i]);
			}else{
				b.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Row i shows menu_item_array[i] with icon_array[i]. The name array sets the count, so the
	 * icon array needs at least as many entries. Both arrays are read when the adapter is
	 * constructed.
	 */
	public class MenuAdapter extends BaseAdapter {

		private String[] menuNames = context.getResources().getStringArray(R.array.menu_item_array);
		private TypedArray typedArray = context.getResources().obtainTypedArray(R.array.icon_array);

		@Override
		public int getCount() {
			return menuNames.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View itemView, ViewGroup viewGroup) {
			// Inflates a row only when no recycled one is passed in; both child views are still
			// looked up on every call.
			if(itemView == null) {
				itemView = LayoutInflater.from(context).inflate(R.layout.menu_item, null);
			}

			TextView menuTv = (TextView) itemView.findViewById(R.id.menu_tv);
			ImageView icon = (ImageView) itemView.findViewById(R.id.menu_icon);

			menuTv.setText(menuNames[i]);
			icon.setImageDrawable(typedArray.getDrawable(i));

			return itemView;
		}
	}

	/**
	 * Highlights the tab for the last entry whose value is the string "true", or slot 0 when none
	 * is. Example: entries in order {a=false, b=true, c=true} give index 2, so top_menu_4 is
	 * highlighted. The given Map's iteration order decides which slot wins.
	 */
	public void updateTopMenu(Map<String,String> mytopmenus){
		Set<Map.Entry<String,String>> set = mytopmenus.entrySet();
		Iterator<Map.Entry<String,String>> iterator = set.iterator();
		int index = 0, temp = 0;
		menulist.clear();
		while(iterator.hasNext()){
			Map.Entry<String,String> mapentry = iterator.next();
			if("true".equals(mapentry.getValue())){
				index = temp;
			}
			menulist.add(mapentry.getKey());
			temp++;
		}
		int[] top_menuIds = new int[] {  R.id.top_menu_2, R.id.top_menu_3, R.id.top_menu_4, R.id.top_menu_5,
				R.id.top_menu_6, R.id.top_menu_7,R.id.top_menu_8 };

		for (int i = 0; i < top_menuIds.length; i++) {
			main.findViewById(top_menuIds[i]).setBackgroundResource(context.getResources().getColor(R.color.transparence));
		}

		// An empty map gives 0 < 0, so every tab is left cleared.
		if(index < Math.min(set.size(), top_menuIds.length)){
			main.findViewById(top_menuIds[index]).setBackground(context.getResources().getDrawable(R.drawable.nav_bg));
		}
	}

}
