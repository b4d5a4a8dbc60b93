/*
 * Shows and edits the personal assistant settings held in the shared business-logic singleton.
 * When the view is created the controls are disabled, and a background thread fetches the data. On
 * the UI thread the result sets dataFetched and, if the fetch succeeded, fills and enables the
 * controls. Every listener checks dataFetched, so nothing is written to the business logic before
 * a successful fetch. The until editor opens as a child fragment, and when its view is removed the
 * until text is refreshed. onBackPressed either closes that child or copies the remaining fields
 * into the business logic and sends them on a background thread.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.module.PersonalAssistantBusinessLogic;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.belrito.android.R;

/**
 * The BroadWorks personal assistant: the presence, until when it is active (the
 * {@link UntilFragment}), transfer to an attendant and ring splash. It fetches the
 * settings from the server and writes them back when the user leaves the screen.
 */
public class PersonalAssitantFragment extends Fragment {

    /**
     * A row's position in the list indexes this list both when a row is tapped and when showData
     * marks the fetched presence, so its order must match the adapter's rows.
     */
    private static final List<String> PRESENCES = Arrays.asList(
            PersonalAssistantBusinessLogic.PRESENCE_NONE,
            PersonalAssistantBusinessLogic.PRESENCE_BUSINESS_TRIP,
            PersonalAssistantBusinessLogic.PRESENCE_GONE_FOR_THE_DAY,
            PersonalAssistantBusinessLogic.PRESENCE_LUNCH,
            PersonalAssistantBusinessLogic.PRESENCE_MEETING,
            PersonalAssistantBusinessLogic.PRESENCE_OUT_OF_OFFICE,
            PersonalAssistantBusinessLogic.PRESENCE_TEMPRORARILY_OUT,
            PersonalAssistantBusinessLogic.PRESENCE_TRAINING,
            PersonalAssistantBusinessLogic.PRESENCE_UNAVAILABLE,
            PersonalAssistantBusinessLogic.PRESENCE_VACATION);

    /**
     * A singleton shared with the rest of the application, so the fetched values and any edits
     * stay in it after this fragment is gone.
     */
    private final PersonalAssistantBusinessLogic businessLogic = PersonalAssistantBusinessLogic.getInstance();
    private ListView presenceList;
    private TextView untilText;
    private CheckBox transferCheck;
    private EditText attendantEdit;
    private CheckBox ringSplashCheck;
    /**
     * Written only on the UI thread from the fetch result. If the fetch fails it stays false, the
     * controls stay disabled and nothing is sent on leaving.
     */
    private boolean dataFetched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_assistant_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.personal_assistant_toolbar);
        toolbar.setTitle(R.string.personal_assitant);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's back handling, as the device back key does, instead
                // of removing the fragment directly.
                getActivity().onBackPressed();
            }
        });

        presenceList = (ListView) view.findViewById(R.id.personal_assistant_presence);
        presenceList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, PRESENCES));
        presenceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        presenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The presence goes into the business logic as soon as it is tapped. Transfer,
                // attendant and ring splash are copied only in onBackPressed.
                if (dataFetched) {
                    businessLogic.setPresence(PRESENCES.get(position));
                }
            }
        });
        untilText = (TextView) view.findViewById(R.id.personal_assistant_until);
        untilText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataFetched) {
                    // The child is put on the child back stack, so onBackPressed below pops it
                    // instead of leaving the screen.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.personal_assistant_child, new UntilFragment())
                            .addToBackStack(null).commit();
                }
            }
        });
        // the until screen closed (back or its toolbar): show what was chosen there
        ((ViewGroup) view.findViewById(R.id.personal_assistant_child)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        // Fires when the until fragment's view leaves the container, whether
                        // through back or through its own toolbar, so the new expiration is shown.
                        if (dataFetched) {
                            showUntil();
                        }
                    }
                });
        transferCheck = (CheckBox) view.findViewById(R.id.personal_assistant_transfer);
        attendantEdit = (EditText) view.findViewById(R.id.personal_assistant_attendant);
        ringSplashCheck = (CheckBox) view.findViewById(R.id.personal_assistant_ring_splash);
        setControlsEnabled(false);

        // The fetch blocks until the server answers, so it runs off the UI thread.
        new Thread("FetchPersonalAssistant") {
            @Override
            public void run() {
                final boolean fetched = businessLogic.fetchPersonalAssistantData();
                // If the fragment was detached during the fetch, the result is dropped and
                // dataFetched stays false.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataFetched = fetched;
                            // The view may have been destroyed while the fetch ran. In that case
                            // only the flag is set, and the controls are filled the next time they
                            // are shown.
                            if (fetched && getView() != null) {
                                showData();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the until text on each resume once data exists. Before the fetch the business
        // logic has nothing to show.
        if (dataFetched) {
            showUntil();
        }
    }

    private void setControlsEnabled(boolean enabled) {
        presenceList.setEnabled(enabled);
        untilText.setEnabled(enabled);
        transferCheck.setEnabled(enabled);
        attendantEdit.setEnabled(enabled);
        ringSplashCheck.setEnabled(enabled);
    }

    private void showData() {
        int index = PRESENCES.indexOf(businessLogic.getPresence());
        // A presence missing from PRESENCES gives indexOf -1 and is shown as row 0, PRESENCE_NONE.
        // For example, an unknown server value ticks row 0 while the stored presence is left
        // unchanged.
        presenceList.setItemChecked(index < 0 ? 0 : index, true);
        transferCheck.setChecked(businessLogic.isTransferToAttendantEnabled());
        attendantEdit.setText(businessLogic.getAttendantNumber());
        ringSplashCheck.setChecked(businessLogic.isRingSplashEnabled());
        showUntil();
        setControlsEnabled(true);
    }

    private void showUntil() {
        // The default text is used unless the expiration is enabled, non-empty and parses. A date
        // that fails to parse also falls back to it.
        String until = getString(R.string.active) + " " + UntilFragment.FOREVER;
        if (businessLogic.isExpirationTimeEnabled() && !TextUtils.isEmpty(businessLogic.getExpirationTime())) {
            try {
                until = getString(R.string.active_until) + " " + UntilFragment.formatDate(
                        PersonalAssistantBusinessLogic.getCalendarFromDateString(businessLogic.getExpirationTime()),
                        getActivity());
            } catch (ParseException e) {
                // shown as active forever
            }
        }
        untilText.setText(getString(R.string.until) + ": " + until);
    }

    /**
     * Closes the until screen if it is open; else writes the settings to the server.
     * @return true when the back press was handled here (the screen stays)
     */
    public boolean onBackPressed() {
        FragmentManager childManager = getChildFragmentManager();
        // A non-empty child back stack means the until screen is open. Popping it consumes the
        // press, and returning true keeps this screen.
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        if (dataFetched) {
            businessLogic.setTransferToAttendantEnabled(transferCheck.isChecked());
            // Trimmed, so "  2001 " is stored as "2001".
            businessLogic.setAttendantNumber(attendantEdit.getText().toString().trim());
            businessLogic.setRingSplashEnabled(ringSplashCheck.isChecked());
            // The put is started and not awaited. The screen leaves while it runs, and its result
            // is not checked.
            new Thread("PutPersonalAssistant") {
                @Override
                public void run() {
                    businessLogic.putPersonalAssistantData();
                }
            }.start();
        }
        // Returns false after saving too, so the caller goes on with the normal back navigation.
        return false;
    }
}
