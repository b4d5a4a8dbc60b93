/*
 * Inflates every layout resource under Robolectric inside a support FragmentActivity and collects
 * each failure instead of stopping at the first. The test then fails with one message that names
 * every broken layout.
 */
package org.belrito.android;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // a support FragmentActivity hosts the layouts' <fragment> tags; each layout is inflated into a parent
        // of its own, which its <merge> root needs
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each public field of R.layout is one static int resource id, so getInt(null) reads it
        // without an instance.
        Field[] layouts = R.layout.class.getFields();
        List<String> failures = new ArrayList<String>();
        for (Field layout : layouts) {
            try {
                // A new FrameLayout per layout keeps one layout's views out of the next one's
                // parent.
                inflater.inflate(layout.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException | LinkageError e) {
                Throwable cause = e;
                // Walks to the innermost cause, which usually names the failing class or
                // attribute.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // For example, "main: InflateException <- ClassNotFoundException". When e has no
                // cause, only e is shown.
                failures.add(layout.getName() + ": " + e + (cause != e ? " <- " + cause : ""));
            }
        }
        // The message states the total count of layouts, followed by one failing layout per line.
        assertTrue(layouts.length + " layouts, these do not inflate:\n" + String.join("\n", failures),
                failures.isEmpty());
    }
}
