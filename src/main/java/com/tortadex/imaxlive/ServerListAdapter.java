/*
 * Feeds a list view from Server's static list, using the list position both as the item id and as
 * the index into that list. Each row shows the server's id and host. Its checkbox is ticked when
 * that server's id equals the id of StalkerThread's active server.
 */
package com.tortadex.imaxlive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class ServerListAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	
	public ServerListAdapter (Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return Server.count();
	}

	@Override
	public Object getItem(int position) {
		return Server.getServer(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.server_item, null);
		}
		
		Server server = Server.getServer(position);
		
		TextView label = (TextView) v.findViewById(R.id.server_text);
		label.setText("SERVER "+ server.getId());

		label  = (TextView) v.findViewById(R.id.server_url);
		label.setText("URL: "+ server.getHost());
		
		// With no active server the checkbox is not touched, so a recycled row keeps its earlier
		// state.
		if (StalkerThread.getActiveServer() != null) {
			CheckBox cb = (CheckBox) v.findViewById(R.id.server_check);
			if (StalkerThread.getActiveServer().getId() == server.getId()) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}
		
		return v;
	}

}
