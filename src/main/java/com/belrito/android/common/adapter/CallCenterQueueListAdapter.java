/*
 * Shows call center queues as list rows, each with a name, a phone number and an availability
 * switch. getView reuses rows through a ViewHolder kept in the row's tag and refills it from the
 * current list on every bind. Each switch carries its row position as a tag. A click reads that
 * position and passes it to the SwitchToggleListener. The adapter itself changes no data on a
 * click; new data arrives through updateQueueList, which swaps the list and redraws.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;

import java.util.ArrayList;

import org.belrito.android.R;

public class CallCenterQueueListAdapter extends BaseAdapter {
    /**
     * Read on every bind, and replaced whole by updateQueueList rather than edited in place.
     */
    private ArrayList<CallCenterQueueData> mQueueList;
    private LayoutInflater mLayoutInflater;

    private SwitchToggleListener mSwitchListener;

    private static class ViewHolder {
        TextView queueName;
        TextView queueNumber;
        Switch switchButton;
    }

    public CallCenterQueueListAdapter(Context context, ArrayList<CallCenterQueueData> queueList, SwitchToggleListener switchListener) {
        mQueueList = queueList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSwitchListener = switchListener;
    }

    @Override
    public int getCount() {
        return mQueueList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mQueueList.get(position);
    }

    /**
     * One instance is shared by all switches. The position comes from the tag set in
     * puplateViewHolder, so it matches the row the switch was last bound to. With a null listener
     * the click is ignored here.
     */
    private View.OnClickListener mSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (mSwitchListener != null) {
                mSwitchListener.toggleSwitch(position);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.call_center_queue_row, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        puplateViewHolder(position, holder);
        return convertView;
    }

    private void puplateViewHolder(int position, ViewHolder holder) {
        CallCenterQueueData currentQueue = mQueueList.get(position);
        holder.queueName.setText(currentQueue.getServiceUserId());
        holder.queueNumber.setText(currentQueue.getPhoneNumber());
        // Re-tagged on each bind because a recycled switch may still hold an earlier row's
        // position.
        holder.switchButton.setTag(position);
        // Set from the data on every bind so a recycled row does not keep the previous queue's
        // switch state.
        holder.switchButton.setChecked(currentQueue.isAvailable());
        // Only queues that allow log off get a switch the user can operate; the others show their
        // state read-only.
        if (mQueueList.get(position).isLogOffAllowed()){
            holder.switchButton.setEnabled(true);
            holder.switchButton.setClickable(true);
        }
        else {
            holder.switchButton.setEnabled(false);
            holder.switchButton.setClickable(false);
        }
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder holders = new ViewHolder();
        holders.queueName = (TextView) convertView.findViewById(R.id.queue_name);
        holders.queueNumber = (TextView) convertView.findViewById(R.id.queue_number);
        holders.switchButton = (Switch) convertView.findViewById(R.id.toggle_queue);
        // Attached once per inflated row; later binds only change the tag and state.
        holders.switchButton.setOnClickListener(mSwitchClickListener);
        return holders;
    }

    /**
     * Stores the given reference rather than a copy, then redraws every visible row from it.
     */
    public void updateQueueList(ArrayList<CallCenterQueueData> queueList) {
        mQueueList = queueList;
        notifyDataSetChanged();
    }
}
