/*
 * Tests the Dialpad from the dialer layout by pressing its keys, found by tag, and collecting what
 * its listener receives into a string. A long press on 0 adds a plus and is consumed; clicks
 * append each key's character.
 */
package com.belrito.android.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    /** The dial pad of the dialer screen, its keys building a number as the dialer tab does. */
    @Test
    public void keysBuildTheNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View dialer = LayoutInflater.from(activity).inflate(R.layout.dialer_activity, null);
        // Keys are found by tag, so each key view must carry its character as its tag.
        Dialpad dialpad = (Dialpad) dialer.findViewById(R.id.dialPad);
        final StringBuilder number = new StringBuilder();
        dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            @Override
            public void onDialpadKeyClicked(char keyChar) {
                number.append(keyChar);
            }

            @Override
            public boolean onDialpadKeyLongClicked(char keyChar) {
                // Only 0 handles a long press. The test expects performLongClick to return what
                // this listener returns, true for 0 and false for 5.
                if (keyChar == '0') {
                    number.append('+');
                    return true;
                }
                return false;
            }
        });

        assertTrue(dialpad.findViewWithTag("0").performLongClick());
        for (String key : new String[] {"4", "9", "1", "7", "*", "#"}) {
            assertTrue(dialpad.findViewWithTag(key).performClick());
        }
        assertFalse(dialpad.findViewWithTag("5").performLongClick());

        // Worked through: the long press on 0 gives "+", the six clicks give "4917*#", and the
        // long press on 5 adds nothing, so the result is "+4917*#".
        assertEquals("+4917*#", number.toString());
    }
}
