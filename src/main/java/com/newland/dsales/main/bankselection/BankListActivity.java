/*
 * Lets the user pick one entry from the list in the "bankgroup" intent extra. The user can scroll
 * a grouped list with a letter strip beside it, or type a keyword into a search box that fills a
 * second list. Each "key|name|letter" item becomes a GroupMember, and initData maps each letter to
 * the position of its first entry. A pick from either list ends the activity with RESULT_OK and
 * the entry's key and name as extras "key" and "value". onCreate runs initOverlay, initData and
 * initKeyWordsWatcher first, because the adapter, the letter listener and onBackPressed use the
 * fields they fill.
 */
package com.newland.dsales.main.bankselection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.newland.dsales.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BankListActivity extends Activity {

	ListView bankList;
	LetterlistView letterlistView;
	List<GroupMember> groupMembers;
	TextView overlay;
	/**
	 * One shared Runnable instance, so removeCallbacks can cancel a pending hide before a new one
	 * is posted.
	 */
	OverlayHider overlayHider;
	Handler handler;
	/**
	 * Maps an upper-cased letter to the bankList position of the first member with that letter;
	 * filled by initData.
	 */
	HashMap<String, Integer> alphaIndex;
	/**
	 * Sized to the member count, with a letter stored only at positions where a new letter group
	 * starts and null everywhere else.
	 */
	String[] groupLetters;
	InputMethodManager imm;
	private EditText editText;
	private ListView resultList;
	private SingleTextAdapter singleTextAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_banklist_layout);

		overlayHider = new OverlayHider();
		handler = new Handler();
		// Pans the window instead of resizing it when the soft keyboard opens over the search box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initOverlay();
		initData();
		initKeyWordsWatcher();
		
		bankList = (ListView) findViewById(R.id.vip_myfriend_lv_1);
		bankList.setAdapter(new BankListAdapter(this, groupMembers));
		bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(getClass().getName(), "Click Name = " + groupMembers.get(position).getName());

				// The clicked position is used directly as an index into groupMembers.
				returnSearchResult(groupMembers.get(position).getKey(), groupMembers.get(position).getName());
			}
		});
		letterlistView = (LetterlistView) findViewById(R.id.LetterlistViewForFriend);

		letterlistView.setOnTouchingLetterChangedListener(new LetterlistView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				System.out.println(s);
				// Letters with no matching group are ignored, so touching them neither scrolls nor
				// shows the overlay.
				if (s != null && alphaIndex.get(s) != null) {
					int position = alphaIndex.get(s);

					bankList.setSelection(position);
					overlay.setText(s);
					overlay.setVisibility(View.VISIBLE);
					// Cancelling the pending hide restarts the 1.5 second timer, so quick
					// successive touches keep the overlay visible until 1.5 seconds after the last
					// one.
					handler.removeCallbacks(overlayHider);
					// 延迟1.5秒后执行，让overlay为不可见
					handler.postDelayed(overlayHider, 1500);
				}
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));
	}

	/*
	 * 初始化汉语拼音首字母弹出提示框
	 */
	private void initOverlay() {
		// Inflated without a parent because it is added straight to the WindowManager as its own
		// window.
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay_layout, null);
		overlay.setVisibility(View.INVISIBLE);
		// The not-touchable and not-focusable flags let touches and focus pass through the overlay
		// to the activity beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}


	/**
	 * Split the item of String into GroupMember Object in order to display it on list
	 * 
	 * @param array
	 *            array String item use next format:
	 * 
	 *            key|name|char
	 * 
	 *            each one is split by '|'
	 * @return
	 */
	private List<GroupMember> splitListItem(String[] array) {
		List<GroupMember> members = new ArrayList<GroupMember>();
		if (array != null) {

			for (String item : array) {
				// The bar is escaped because split takes a regex. Trailing empty fields are
				// dropped, so "K|N|" splits into 2 parts and is logged and skipped.
				String[] memberDetail = item.split("\\|");
				if (memberDetail.length != 3) {
					Log.e(getClass().getName(), "Error: item  = " + item
							+ " splited length should be 3!, current length = " + memberDetail.length);
				} else {
					GroupMember tempMember = new GroupMember();
					tempMember.setKey(memberDetail[0]);
					tempMember.setName(memberDetail[1]);
					// Upper-casing puts entries given with "b" and "B" in the same letter group.
					tempMember.setLetter(memberDetail[2].toUpperCase());

					members.add(tempMember);
				}

			}

		}
		return members;
	}

	private void initData() {
		// A missing extra gives null, which splitListItem turns into an empty list.
		String[] strArray = getIntent().getStringArrayExtra("bankgroup");
		groupMembers = new ArrayList<GroupMember>();
		groupMembers.addAll(splitListItem(strArray));

		alphaIndex = new HashMap<String, Integer>();
		groupLetters = new String[groupMembers.size()];
		for (int i = 0; i < groupMembers.size(); i++) {
			// Get Bank Name and put alpha and index in to map
			String currentLetter = groupMembers.get(i).getLetter();
			// The first entry is compared with "", so it always starts a group. Groups are found
			// only between neighbours: for letters A,A,B,B,C the map becomes {A:0, B:2, C:4}. A
			// letter that reappears later overwrites its earlier position.
			String previousLetter = i - 1 < 0 ? "" : groupMembers.get(i - 1).getLetter();
			if (!previousLetter.equals(currentLetter)) {

				alphaIndex.put(currentLetter, i);
				groupLetters[i] = currentLetter;
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The overlay is a separate window added in initOverlay, so it has to be removed from the
		// WindowManager here.
		windowManager.removeView(overlay);
	}

	/* 初始化关键词监听器 */
	/**
	 * 1. If the focus is on Edittext, display the result list
	 * 
	 *2. If need to quite the result list, onTouchListener will do this.
	 */
	private void initKeyWordsWatcher() {

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		resultList = (ListView) this.findViewById(R.id.search_result);

		// A tap on an empty result list closes the search: it hides the list, clears the box and
		// its focus, and hides the keyboard. Returning false lets the list still handle the touch.
		resultList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (resultList.getCount() == 0) {
						resultList.setVisibility(View.GONE);
						editText.clearFocus();
						editText.setText("");
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(editText.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}

				return false;
			}
		});

		editText = (EditText) this.findViewById(R.id.key_words);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable result) {

				// An empty box runs no search, so the last results stay until focus is gained
				// again with empty text.
				if (result.toString().length() != 0) {
					showSearchResult(result.toString());

				}
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					resultList.setVisibility(View.VISIBLE);
					/* 输入为空时清空搜索结果 */
					if (editText.getText().toString().length() == 0) {

						// The adapter holds its own list built by search, so clearing it leaves
						// groupMembers untouched.
						if (singleTextAdapter != null) {
							singleTextAdapter.clearAdapter();
						}
					}

				} else {

					resultList.setVisibility(View.GONE);

				}

			}
		});

		findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Scans every member in order and keeps those whose contains check matches, so results keep
	 * the list order.
	 */
	private List<GroupMember> search(String keyWord) {
		List<GroupMember> searchResult = new ArrayList<GroupMember>();


		for (GroupMember tempMember : groupMembers) {

			if (tempMember.contains(keyWord)) {
				searchResult.add(tempMember);
			}
		}
		return searchResult;
	}

	/**
	 * display the search result on list
	 * in addition, if result list is disappeared, this will show up.
	 * @param keyWord
	 */
	private void showSearchResult(String keyWord) {
		List<GroupMember> searchResult = search(keyWord);

		// A new adapter is built for every keystroke. The click listener below reads the
		// singleTextAdapter field, so it always uses the latest results.
		singleTextAdapter = new SingleTextAdapter(this, searchResult);
		resultList.setAdapter(singleTextAdapter);
		if (resultList.getVisibility() == View.GONE) {
			resultList.setVisibility(View.VISIBLE);
		}

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(getClass().getName(), "Name = " + ((GroupMember) singleTextAdapter.getItem(position)).getName());
				returnSearchResult(((GroupMember) singleTextAdapter.getItem(position)).getKey(),((GroupMember) singleTextAdapter.getItem(position)).getName());
			}
		});

	}
	
	
	/**
	 * Show the search result object on list
	 * 
	 */
	public class SingleTextAdapter extends BaseAdapter {
		private Context context;
		private List<GroupMember> members;

		public SingleTextAdapter(Context context, List<GroupMember> members) {
			super();
			this.context = context;

			this.members = members;
		}

		public void clearAdapter() {
			members.clear();

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; a row is inflated only when none is passed in.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.single_text, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.text_1);
			tv.setText(members.get(position).getName());
			return convertView;
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search list; only when that list is hidden does it leave the
		// activity.
		if (resultList.getVisibility() == View.VISIBLE) {
			resultList.setVisibility(View.GONE);
			editText.clearFocus();
			editText.setText("");
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Posted on the main-thread handler to hide the letter overlay.
	 */
	public class OverlayHider implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.INVISIBLE);
		}

	}
	
	
	/**
	 * The caller receives these extras with RESULT_OK once finish closes the activity.
	 */
	private void returnSearchResult(String key, String value) {
		Intent intent = new Intent();
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		setResult(RESULT_OK, intent);
		finish();
	}
}
