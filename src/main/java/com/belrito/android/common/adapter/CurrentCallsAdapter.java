/*
 * Lists the ongoing calls, one row per CallItem, each with hold, mute and end buttons. Each
 * getView fetches the live Call for the item's call id, and the current call, from the call
 * controller, so button states, handlers and status text follow the controller rather than the
 * CallItem. Tapping a call that is not the current one swaps to it, while tapping the current one
 * sends a call-selected intent. selectedCall decides which row gets the selected background, and
 * updateCalls swaps in a new list; both redraw through notifyDataSetChanged.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.common.view.CurrentCallMuteButton;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CurrentCallsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Held by reference: getItems returns this same list, and updateCalls replaces it.
     */
    private ArrayList<CallItem> items;
    private Call selectedCall;

    public CurrentCallsAdapter(Context context, ArrayList<CallItem> items) {
        super();
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CallItem getItem(int position) {
        return items.get(position);
    }

    public void updateCalls(ArrayList<CallItem> callList) {
        items = callList;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a call when the list order changes.
        return position;
    }

    public ArrayList<CallItem> getItems() {
        return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.call_item, null);
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.mobile = ((TextView) convertView.findViewById(R.id.mobile));
            holder.hold = ((ImageButton) convertView.findViewById(R.id.hold));
            holder.mute = ((CurrentCallMuteButton) convertView.findViewById(R.id.mute));
            holder.end = ((ImageButton) convertView.findViewById(R.id.end));
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CallItem item = getItem(position);
        holder.name.setText(item.getCurrentName());

        final Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                .getCall(item.getCallId());
        Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                .getCurrentCall();
        // Text and every listener are cleared first, because a recycled row keeps the previous
        // call's handlers. If this call no longer exists, the block below is skipped and the row
        // stays inert.
        holder.mobile.setText("");
        holder.hold.setOnClickListener(null);
        holder.mute.setOnClickListener(null);
        holder.end.setOnClickListener(null);
        convertView.setOnClickListener(null);
        if (call != null) {
            // On hold takes precedence over an unanswered outgoing call; every other case reads as
            // ongoing.
            int stringId = R.string.ongoing_call;
            if (call.isOnHold()) {
                stringId = R.string.onhold_uppercase;
            } else if (call.isOutgoing() && !call.isAccepted()) {
                stringId = R.string.callingnull;
            }

            holder.mobile.setText(context.getString(stringId));

            // hold rules

            holder.hold.setSelected(call.isOnHold() || call.isRemoteHold());
            // Hold is usable only on an accepted call that the other side has not put on hold, and
            // not while video is being added.
            holder.hold.setEnabled(call.isAccepted() && !call.isRemoteHold()
                    && !ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                            .isAddingVideo());

            // For a call other than the current one, hold swaps calls; for the current call it
            // toggles hold. With no current call, hold gets no listener.
            if (currentCall != null) {
                if (currentCall.getId() != call.getId()) {
                    holder.hold.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                                    .swapCalls(call);
                        }
                    });
                } else {
                    holder.hold.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                                    .toggleHold();
                        }
                    });
                }
            }

            // mute rules

            holder.mute.setSelected(call.isMuted());
            // Mute is usable only on an accepted call held on neither side. executeMute is called
            // without passing this row's call.
            holder.mute.setEnabled(call.isAccepted() && !call.isOnHold() && !call.isRemoteHold());
            holder.mute.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                            .executeMute();
                }
            });

            // end rules

            holder.end.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                            .endCall(call.getId());
                }
            });

            // Row taps follow the same split: swap to a call that is not current, or send a
            // call-selected intent for the current one.
            if (currentCall != null) {
                if (currentCall.getId() != call.getId()) {
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                                    .swapCalls(call);
                        }
                    });
                } else {
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ClientCommonApplication.getInstance().getCallIntentHelper()
                                    .sendCallSelectedIntent(call.getId());
                        }
                    });
                }
            }

            // When selectedCall is null, equals returns false and the regular background is used.
            if (call.equals(selectedCall)) {

                convertView.setBackgroundDrawable(ContextCompat.getDrawable(context,
                        R.drawable.callitem_background_selected));
            } else {
                convertView.setBackgroundDrawable(ContextCompat.getDrawable(context,
                        R.drawable.callitem_background_regular));
            }

        }

        return convertView;
    }
    /**
     * 
     * registers the selected call
     * 
     * @param selectedCall
     */
    public void onSelectCall(Call selectedCall) {
        this.selectedCall = selectedCall;
        notifyDataSetChanged();
    }
    
    /**
     * removes any selected call
     */
    public void removeSelection() {
        this.selectedCall = null;
        notifyDataSetChanged();
    }
    /**
     * Caches each row's views in its tag so recycled rows skip findViewById.
     */
    private class Holder {
        TextView name;
        TextView mobile;
        ImageButton hold;
        CurrentCallMuteButton mute;
        ImageButton end;
    }
}
