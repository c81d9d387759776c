/*
 * Shows a settings list and saves edits made to it. onCreate builds a list of row items: an
 * editable server-address row only when the build profile is not "release", then a read-only
 * version row. SystemSetAdapter draws each row from one item layout, showing one of its two
 * sub-layouts according to the item's type. Tapping a text row opens a dialog with an EditText.
 * Confirming stores the new value through StoreUtil under the item's valueId and writes it into
 * the row's TextView through the view holder kept in the row's tag.
 */
package com.newland.dsales.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.newland.dsales.R;
import com.newland.dsales.plugin.util.ConfigManage;
import com.newland.dsales.plugin.util.InfoCtxUtil;
import com.newland.dsales.plugin.util.StoreUtil;

import java.util.ArrayList;
import java.util.List;

public class SystemSetActivity extends Activity implements
		OnItemClickListener, OnClickListener {

	/**
	 * Compared with the trimmed apk_profile string resource; any other value, including an empty
	 * one, adds the server-address row.
	 */
	private static final String APK_RELEASE_PROFILE = "release";
	private ListView systemSetListView;
	private Button returnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.system_set);

		systemSetListView = (ListView) findViewById(R.id.system_set_list);
		systemSetListView.setDivider(null);
		// The order of this list is the row order; the adapter and onItemClick both index it by
		// list position.
		List<SystemItem> datalist = new ArrayList<SystemItem>();

		// The server address can only be edited outside release builds
		String profile = getResources().getString(R.string.apk_profile).trim();
		if (!APK_RELEASE_PROFILE.equals(profile)) {
			SystemTextItem serverAddressSetItem = new SystemTextItem();
			serverAddressSetItem.title = super
					.getString(R.string.system_set_server_address);
			// The row starts with the currently stored server address, and valueId is the key that
			// StoreUtil.save writes the edited value under.
			serverAddressSetItem.value = InfoCtxUtil.getCtx(this);
			serverAddressSetItem.valueId = InfoCtxUtil.SERVER_ADDRESS;
			datalist.add(serverAddressSetItem);
		}

		SystemVersionItem versionItem = new SystemVersionItem();
		versionItem.title = super.getString(R.string.system_set_version_title);
		versionItem.inst = ConfigManage.getVer(this);
		datalist.add(versionItem);

		// The adapter keeps this same list, so changes the dialog makes to an item's value are
		// seen by later getView calls.
		systemSetListView.setAdapter(new SystemSetAdapter(datalist));
		systemSetListView.setOnItemClickListener(this);

		returnBack = (Button) findViewById(R.id.system_set_return_btn);
		returnBack.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View item, int position,
			long id) {
		// The item is read from the adapter's setItems, because getItem returns only the position
		// number, not the item.
		SystemItem systemItem = ((SystemSetAdapter) parent.getAdapter()).setItems
				.get(position);
		// Only text rows open a dialog; taps on the version row do nothing.
		if (systemItem instanceof SystemTextItem) {
			final SystemTextItem systemTextItem = (SystemTextItem) systemItem;
			final EditText editText = new EditText(this);

			editText.setText(systemTextItem.value);

			new AlertDialog.Builder(this).setTitle(systemTextItem.title)
					.setView(editText)
					.setNeutralButton(getString(R.string.system_set_sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item's value is updated before saving so that a later rebind of
							// a recycled row shows the new text, not the old one.
							systemTextItem.value = editText.getText().toString();
							StoreUtil.save(SystemSetActivity.this,
									systemTextItem.valueId, systemTextItem.value);

							// The clicked row's tag is the SystemItemHandler set in getView, so
							// the visible value changes at once without notifying the adapter.
							SystemItemHandler viewHandler = (SystemItemHandler) item
									.getTag();
							viewHandler.textValue.setText(systemTextItem.value);
						}
					})
					.setPositiveButton(getString(R.string.system_set_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only closes the dialog; the item and the stored value stay as
							// they were.
							dialog.dismiss();
						}
					}).show();
		}
	}

	@Override
	public void onClick(View v) {
		// This listener is registered only on the return button.
		if (v == returnBack) {
			finish();
		}
	}

	/**
	 * Read-only row; getView shows its title and inst in the toggle sub-layout's two TextViews.
	 */
	private class SystemVersionItem extends SystemItem {
		String title;
		String inst;

		public SystemVersionItem() {
			this.type = SystemItem.TYPE_ONLY_READ;
		}
	}

	/**
	 * The adapter's onClick expects a ToggleButton's tag to hold one of these and saves
	 * switchValue under valueId.
	 */
	private class SystemToggleItem extends SystemItem {
		String title;
		String inst;

		Boolean switchValue;

		public SystemToggleItem() {
			this.type = SystemItem.TYPE_TOGGLE;
		}
	}

	private class SystemTextItem extends SystemItem {
		String title;
		String value;

		public SystemTextItem() {
			this.type = SystemItem.TYPE_TEXT;
		}
	}

	/**
	 * type picks the branch in getView and is set by each subclass constructor; valueId is the
	 * StoreUtil key and is set here only for the server-address row.
	 */
	private class SystemItem {
		static final int TYPE_TEXT = 0;
		static final int TYPE_TOGGLE = 1;
		static final int TYPE_ONLY_READ = 2;
		int type;
		String valueId;
	}

	/**
	 * View holder kept as the row's tag; it holds the views of both sub-layouts so one recycled
	 * row can show either row type.
	 */
	private class SystemItemHandler {
		TextView textTitle;
		TextView textValue;
		
		TextView toggleTitle;
		TextView toggleInst;
	}

	class SystemSetAdapter extends BaseAdapter implements
			OnCheckedChangeListener, OnClickListener {
		private List<SystemItem> setItems;

		public SystemSetAdapter(List<SystemItem> setItems) {
			this.setItems = setItems;
		}

		@Override
		public int getCount() {
			return this.setItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SystemItem systemItem = setItems.get(position);
			// A new row is inflated and its holder built only when there is no recycled view;
			// otherwise the holder is read back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(SystemSetActivity.this)
						.inflate(R.layout.system_set_item, null);
				SystemItemHandler systemItemHandler = new SystemItemHandler();
				systemItemHandler.textTitle = (TextView) convertView
						.findViewById(R.id.system_set_text_item_title);
				systemItemHandler.textValue = (TextView) convertView
						.findViewById(R.id.system_set_text_item_value);

				systemItemHandler.toggleTitle = (TextView) convertView
						.findViewById(R.id.system_set_toggle_item_title);
				systemItemHandler.toggleInst = (TextView) convertView
						.findViewById(R.id.system_set_toggle_item_inst);
				
				convertView.setTag(systemItemHandler);
			}

			// Each branch sets the visibility of both sub-layouts, because a recycled row may last
			// have shown the other type.
			switch (systemItem.type) {
			case SystemItem.TYPE_TEXT: {
				SystemTextItem systemTextItem = (SystemTextItem) systemItem;

				SystemItemHandler systemItemHandler = (SystemItemHandler) convertView
						.getTag();
				systemItemHandler.textTitle.setText(systemTextItem.title);
				systemItemHandler.textValue.setText(systemTextItem.value);
				convertView.findViewById(R.id.system_set_text_item_layout)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.system_set_toggle_item_layout)
						.setVisibility(View.GONE);
				
				break;
			}
			case SystemItem.TYPE_ONLY_READ: {
				SystemVersionItem systemVersionItem = (SystemVersionItem) systemItem;

				SystemItemHandler systemItemHandler = (SystemItemHandler) convertView
						.getTag();
				systemItemHandler.toggleTitle.setText(systemVersionItem.title);
				systemItemHandler.toggleInst.setText(systemVersionItem.inst);

				convertView.findViewById(R.id.system_set_text_item_layout)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.system_set_toggle_item_layout)
						.setVisibility(View.VISIBLE);
				
				break;
			}
			default:
				// Any type besides TYPE_TEXT and TYPE_ONLY_READ throws, and that includes
				// TYPE_TOGGLE.
				throw new RuntimeException("未定义类型");
			}
			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
		}

		@Override
		public void onClick(View v) {
			// Only ToggleButton clicks are saved; a ToggleButton whose tag is not a
			// SystemToggleItem fails the cast.
			if (v instanceof ToggleButton) {
				SystemToggleItem item = (SystemToggleItem) v.getTag();
				item.switchValue = ((ToggleButton) v).isChecked();
				StoreUtil.save(SystemSetActivity.this,
						item.valueId,
						item.switchValue);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation at error level; nothing in the layout is changed.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e("onConfigurationChanged", "横屏");
		} else {
			Log.e("onConfigurationChanged", "竖屏");
		}
	}

}
