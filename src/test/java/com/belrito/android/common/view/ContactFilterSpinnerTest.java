package com.belrito.android.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belrito.android.common.listener.OnSpinnerEventsListener;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactFilterSpinnerTest {

    /** The contacts tab opens its own filter drop down on a click and hears when it is closed. */
    @Test
    public void clickOpensTheTabsDropDownAndItsCloseIsHeard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.contactnogroup, null);
        activity.setContentView(view);
        ContactFilterSpinner spinner = (ContactFilterSpinner) view.findViewById(R.id.contactFilterSpinner);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                Arrays.asList("All", "Online", "Directory")));
        final List<String> events = new ArrayList<String>();
        spinner.setSpinnerEventsListener(new OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                events.add("opened");
            }

            @Override
            public void onSpinnerClosed() {
                events.add("closed");
            }
        });

        spinner.onWindowFocusChanged(true); // focus changes before a click are not a close
        spinner.performClick();
        spinner.onWindowFocusChanged(false); // the tab's drop down takes the focus
        spinner.onWindowFocusChanged(true); // and gives it back when dismissed

        assertEquals(Arrays.asList("opened", "closed"), events);
    }
}
