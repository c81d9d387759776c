/*
 * Feeds GroupMember rows to a ListView, showing each name and a letter heading on the first row of
 * each run of equal letters, so the list must already be ordered by letter for each letter to head
 * one group.
 */
package com.newland.dsales.main.bankselection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.newland.dsales.R;

import java.util.List;

/**
 * 按字母分组的列表, 每组第一项显示字母标题
 */
public class BankListAdapter extends BaseAdapter {

	private Context context;
	private List<GroupMember> members;

	public BankListAdapter(Context context, List<GroupMember> members) {
		this.context = context;
		this.members = members;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, null);
		}
		GroupMember member = members.get(position);
		TextView letter = (TextView) convertView.findViewById(R.id.vip_friend_letter);
		TextView name = (TextView) convertView.findViewById(R.id.vip_friend_item_name);
		name.setText(member.getName());
		// Position 0 compares with "", so the first row shows its heading unless its letter is ""
		// itself; letters A, A, B give headings on rows 0 and 2.
		String previousLetter = position == 0 ? "" : members.get(position - 1).getLetter();
		// Both branches set visibility because a recycled view may still carry the other state
		// from its previous row.
		if (previousLetter.equals(member.getLetter())) {
			letter.setVisibility(View.GONE);
		} else {
			letter.setText(member.getLetter());
			letter.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
