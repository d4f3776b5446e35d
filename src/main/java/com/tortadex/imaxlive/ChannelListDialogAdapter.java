/*
 * An ArrayAdapter that draws each Channel as a row with its number and name. It reuses recycled
 * row views through a holder stored in each view's tag.
 */
package com.tortadex.imaxlive;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class ChannelListDialogAdapter extends ArrayAdapter<Channel> {

    Context context;
    int layoutResourceId;
    Vector<Channel> data = new Vector<Channel>();

    /**
     * The context must be an Activity, because getView casts it to get the inflater. data is the
     * same vector handed to super, so getView and the base adapter read the same items.
     */
    public ChannelListDialogAdapter(Context context, int layoutResourceId,
                           Vector<Channel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        channelListDialogHolder holder = null;

        // A row is inflated only when no recycled view is offered. Caching the TextViews in the
        // tag avoids calling findViewById on every bind.
        if(convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new channelListDialogHolder();
            holder.chNumber = (TextView)convertView.findViewById(R.id.dialog_channel_number);
            holder.chName = (TextView)convertView.findViewById(R.id.dialog_channel_name);

            convertView.setTag(holder);
        } else {
            holder = (channelListDialogHolder)convertView.getTag();
        }

        // Reads from data rather than getItem, though both use the same backing vector.
        Channel channel = data.get(position);
        holder.chNumber.setText(channel.channelNumber());
        holder.chName.setText(channel.channelName());

        return convertView;
    }

    static class channelListDialogHolder {
        TextView chNumber;
        TextView chName;
    }
}
