/*
 * Tests CallCenterStatusSpinner inflated from the call-center layout in a plain activity. The
 * listener set with setOnUnchangedItemSelectedListener must hear every selection made with
 * setSelection(int), including one that repeats the current position. It must not hear the
 * selection made with setSelection(position, false).
 */
package com.belrito.android.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallCenterStatusSpinnerTest {

    /** Every status the agent picks is applied, also the one shown; the status the code shows is not. */
    @Test
    public void hearsEveryChoiceOfTheUserOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.call_center_fragment, null);
        activity.setContentView(view);
        CallCenterStatusSpinner spinner = (CallCenterStatusSpinner) view.findViewById(R.id.status_spinner);
        // Three items give positions 0 to 2; the test uses 1 and then 2.
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                Arrays.asList("Available", "Unavailable", "Wrap-Up")));
        final List<Integer> chosen = new ArrayList<Integer>();
        spinner.setOnUnchangedItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                chosen.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With animate false this selection is the one the code makes to show the current status,
        // which the listener must not report. Idling then runs any callback it queued before the
        // picks.
        spinner.setSelection(1, false); // the current status, shown by the code
        ShadowLooper.idleMainLooper();
        // This is the same position again. A plain Spinner calls back only when the selection
        // changes, but this listener must still receive 1.
        spinner.setSelection(1); // the agent picks it again from the drop down
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();

        // Only the two picks are recorded, in order, and the last one stays selected.
        assertEquals(Arrays.asList(1, 2), chosen);
        assertEquals(2, spinner.getSelectedItemPosition());
    }
}
