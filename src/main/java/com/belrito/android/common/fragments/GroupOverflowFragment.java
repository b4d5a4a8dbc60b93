/*
 * Presents a small popup menu of three commands for one contact group and hands the picked
 * command, with the group, to the hosting activity when that activity implements
 * GroupOverflowEventListener. The dialog closes after any pick, even when no listener or group is
 * set, in which case the command is dropped. setGroup has to be called before the user picks
 * anything. Each time the dialog resumes, its window is pinned from the arguments bundle: right
 * edge at LOC_RIGHT and top at LOC_BOTTOM.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;

/**
 * The overflow menu of a contact group (tablet contact list): edit the group, remove
 * it, start a group chat with its members. Shown under the button whose window
 * location the arguments give (LOC_LEFT, LOC_TOP, LOC_RIGHT, LOC_BOTTOM).
 */
public class GroupOverflowFragment extends DialogFragment {

    /**
     * Each list item stores one of these codes, and the click handler reads the code back, so
     * reordering the items does not change which command runs.
     */
    public static final int COMMAND_EDIT_GROUP = 0;
    public static final int COMMAND_REMOVE_GROUP = 1;
    public static final int COMMAND_START_GROUP_CHAT = 2;

    /**
     * Set only through setGroup; while it is null, onCommand ignores every command.
     */
    private Group group;
    private GroupOverflowEventListener listener;
    private ListView listView;

    public void setGroup(Group group) {
        this.group = group;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the listener leaves it null, so picks are dropped
        // silently.
        if (activity instanceof GroupOverflowEventListener) {
            listener = (GroupOverflowEventListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here rather than in onViewCreated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.menu_popup_dialog, container);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        List<DialogListItem> items = new ArrayList<DialogListItem>();
        items.add(new DialogListItem("Edit group", COMMAND_EDIT_GROUP, true));
        items.add(new DialogListItem(getString(R.string.remove), COMMAND_REMOVE_GROUP, true));
        items.add(new DialogListItem(getString(R.string.start_group_chat), COMMAND_START_GROUP_CHAT, true));
        final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The command is looked up through the adapter item, not the position, and the
                // dialog is dismissed after the listener call returns.
                onCommand(adapter.getItem(position).getCommand());
                dismiss();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    void onCommand(int command) {
        // Both the listener and the group must be present; otherwise the command is discarded.
        if (listener == null || group == null) {
            return;
        }
        switch (command) {
            case COMMAND_EDIT_GROUP:
                listener.onEditGroup(group);
                break;
            case COMMAND_REMOVE_GROUP:
                listener.onRemoveGroup(group);
                break;
            case COMMAND_START_GROUP_CHAT:
                listener.onStartGroupChat(group);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        Window window = getDialog().getWindow();
        if (args != null && window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // A dimAmount of 0 leaves the screen behind the popup undimmed.
            params.dimAmount = 0;
            params.width = ContextUtils.translateDIPToPixels(getActivity(), 250.0);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With TOP|LEFT gravity, x and y are offsets from the window's top-left corner.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Right-aligns the popup to the anchor. For example, LOC_RIGHT 1200 and 250dp at
            // density 2 (500px) give x = 700.
            params.x = args.getInt("LOC_RIGHT") - params.width;
            params.y = args.getInt("LOC_BOTTOM");
            window.setAttributes(params);
        }
    }
}
