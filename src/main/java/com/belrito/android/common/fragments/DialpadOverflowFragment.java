/*
 * Builds the dial pad's overflow list from the app configuration and the feature access codes,
 * then passes the tapped item's command to the hosting activity. Each entry carries one of the
 * COMMAND_ constants, and the listener receives that int. When the configuration is null the list
 * is empty. Taps are ignored when the activity does not implement OnDialpadOverflowEventListener.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The overflow menu of the dial pad: call pull, call park retrieve and the VoIP mode
 * switch, each shown when configured. The hosting activity hears the chosen command.
 */
public class DialpadOverflowFragment extends ListFragment {

    /**
     * Command values stored in each DialogListItem and handed unchanged to onDialpadOverflowEvent.
     */
    public static final int COMMAND_CALL_PULL = 0;
    public static final int COMMAND_CALL_PARK_RETRIEVE = 1;
    public static final int COMMAND_SWITCH_VOIP_MODE = 2;

    public interface OnDialpadOverflowEventListener {
        void onDialpadOverflowEvent(int command);
    }

    private OnDialpadOverflowEventListener eventListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the listener leaves eventListener null, so items
        // still show but taps do nothing.
        if (activity instanceof OnDialpadOverflowEventListener) {
            eventListener = (OnDialpadOverflowEventListener) activity;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        int padding = ContextUtils.translateDimensionToPixels(activity, R.dimen.offsetSmall);
        getListView().setPadding(padding, 0, padding, 0);

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration configuration = app.getUCConfiguration();
        FeatureAccessCodes codes = app.getFeatureAccessCodes();
        List<DialogListItem> list = new ArrayList<DialogListItem>();
        if (configuration != null) {
            // Call pull needs both the configuration flag and a call pull feature access code;
            // call park below likewise needs its codes, while the VoIP item needs only the flag.
            if (configuration.isCallPullEnabled() && codes != null && codes.hasCallPullFAC()) {
                list.add(new DialogListItem("Call Pull", COMMAND_CALL_PULL, true));
            }
            if (configuration.isCallParkEnabled() && codes != null && codes.hasCallParkFACs()) {
                list.add(new DialogListItem("Call Park Retrieve", COMMAND_CALL_PARK_RETRIEVE, true));
            }
            if (configuration.isVoipModeEnabled()) {
                // the command switches to the other mode
                list.add(new DialogListItem(getString(UCSharedPreference.isVoipModeActive()
                        ? R.string.voip_mode_off : R.string.voip_mode_on), COMMAND_SWITCH_VOIP_MODE, true));
            }
        }

        final OverflowListAdapter adapter = new OverflowListAdapter(activity, list);
        // The divider is drawn from a colour resource, one pixel high.
        getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.overflow_divider_color));
        getListView().setDividerHeight(1);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (eventListener != null) {
                    // The position indexes the adapter built from list, so the command is the one
                    // stored with the tapped entry.
                    eventListener.onDialpadOverflowEvent(adapter.getItem(position).getCommand());
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
}
