/*
 * Starts the preferences screen under Robolectric, turns on crash reporting and log writing by
 * clicking their entries, and checks that the crash reporting flag was stored. It then writes one
 * log line, flushes it, and polls the logs directory until some file holds that line.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Scans each file in the logs directory for the text. listFiles gives null when the directory
     * is missing or cannot be listed; that case counts as no files, so the result is false.
     */
    private static boolean logged(String line) throws Exception {
        File[] files = Log.getLogsDirectory().listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Reads the whole file in the platform default charset, which is enough for the ASCII
            // line searched for.
            if (new String(Files.readAllBytes(file.toPath())).contains(line)) {
                return true;
            }
        }
        return false;
    }

    /** Opened from the sign-in screen's settings button: crash reporting is stored, log writing starts at once. */
    @Test
    public void crashReportingIsStoredAndLogWritingStartsAtOnce() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)).setup().get();
        activity.findViewById(R.id.pref_crash_reporting).performClick();
        activity.findViewById(R.id.pref_log_writing).performClick();
        assertTrue(UCSharedPreference.isCrashReportingEnabled());

        Log.i("PreferencesActivityTest", "written to the log file");
        // The line is flushed before polling, so the check below looks at what reached the files.
        Log.flushBuffer();
        // waitFor idles the main looper and sleeps 10 ms between checks. It fails the test after
        // 15 s.
        SignedInUser.waitFor("the line in the log file", () -> {
            try {
                return logged("written to the log file");
            } catch (Exception e) {
                // A BooleanSupplier cannot throw checked exceptions, so a read failure becomes an
                // AssertionError and fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
