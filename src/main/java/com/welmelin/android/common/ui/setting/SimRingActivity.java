/*
 * Edits simultaneous ring settings held in a SimRingBusinessLogic owned by this activity. The form
 * stays disabled until a background fetch succeeds; the checkboxes and the location list are then
 * filled from the business logic. Adding and long-press removal change the business logic's item
 * list directly, and showLocations rebuilds the shown strings from it. The checkboxes are copied
 * into the business logic only on back, followed by a background put.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.SafeAppCompatActivity;
import com.belrito.android.common.module.SimRingBusinessLogic;
import com.belrito.android.xsilibrary.core.SimRingLocData;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;

/**
 * Simultaneous ring (personal): whether the user's other phones ring with this one,
 * whether they ring while the user is on a call, and the list of those phones (added
 * with the number field, removed with a long press). Fetched from the server when the
 * screen opens, written back when the user leaves it.
 */
public class SimRingActivity extends SafeAppCompatActivity {

    private final SimRingBusinessLogic businessLogic = new SimRingBusinessLogic();
    /**
     * The adapter's backing list, rebuilt by showLocations in the same order as getSimRingItems,
     * so a row position is also an item index.
     */
    private final List<String> addresses = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private CheckBox enabled;
    private CheckBox doNotRing;
    private EditText newLocation;
    private Button addLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.callsettings_sim_ringing_config);
        setContentView(R.layout.sim_ring_activity);
        enabled = (CheckBox) findViewById(R.id.sim_ring_enabled);
        doNotRing = (CheckBox) findViewById(R.id.sim_ring_do_not_ring);
        newLocation = (EditText) findViewById(R.id.sim_ring_new_location);
        addLocation = (Button) findViewById(R.id.sim_ring_add_location);
        ListView list = (ListView) findViewById(R.id.sim_ring_locations);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses);
        list.setAdapter(adapter);

        addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = newLocation.getText().toString().trim();
                // Duplicates are checked against the shown addresses after trimming. Typing "2001
                // " when "2001" is listed adds nothing and leaves the field as typed.
                if (!TextUtils.isEmpty(address) && !addresses.contains(address)) {
                    SimRingLocData location = new SimRingLocData();
                    location.setAddress(address);
                    businessLogic.getSimRingItems().add(location);
                    newLocation.setText("");
                    showLocations();
                }
            }
        });
        // The long-pressed position indexes getSimRingItems directly, which works only because
        // addresses mirrors it in order. Returning true consumes the press.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                businessLogic.getSimRingItems().remove(position);
                showLocations();
                return true;
            }
        });
        setFormEnabled(false);

        new Thread("FetchSimRing") {
            @Override
            public void run() {
                final boolean fetched = businessLogic.fetchSimRingData(SimRingActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch, or an activity already finishing, leaves the form
                        // disabled.
                        if (fetched && !isFinishing()) {
                            enabled.setChecked(businessLogic.isEnabled());
                            doNotRing.setChecked(businessLogic.isDoNotRing());
                            showLocations();
                            setFormEnabled(true);
                        }
                    }
                });
            }
        }.start();
    }

    private void setFormEnabled(boolean isEnabled) {
        enabled.setEnabled(isEnabled);
        doNotRing.setEnabled(isEnabled);
        newLocation.setEnabled(isEnabled);
        addLocation.setEnabled(isEnabled);
    }

    private void showLocations() {
        addresses.clear();
        for (SimRingLocData location : businessLogic.getSimRingItems()) {
            addresses.add(location.getAddress());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Only fetched data is written back. Without a successful fetch the defaults would
        // overwrite the server settings.
        if (businessLogic.isDataFetched()) {
            businessLogic.setEnabled(enabled.isChecked());
            businessLogic.setDoNotRing(doNotRing.isChecked());
            // The application context lets the put thread outlive the finishing activity without
            // holding on to it.
            final Context context = getApplicationContext();
            new Thread("PutSimRing") {
                @Override
                public void run() {
                    businessLogic.putSimRingData(context);
                }
            }.start();
        }
        super.onBackPressed();
    }
}
