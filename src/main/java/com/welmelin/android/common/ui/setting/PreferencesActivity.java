package com.welmelin.android.common.ui.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The application's own preferences (also reachable before sign-in): the BroadWorks
 * Anywhere reminder, log writing and crash reporting (remembering the password and signing in
 * automatically are chosen on the sign-in screen).
 * Each switch is stored at once in {@link UCSharedPreference}; log writing also takes effect at once,
 * crash reporting at the next start.
 */
public class PreferencesActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox anywhereReminder;
    private CheckBox logWriting;
    private CheckBox crashReporting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.preferences_toolbar);
        toolbar.setTitle(R.string.preferences);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        anywhereReminder = bind(R.id.pref_anywhere_reminder, UCSharedPreference.shouldShowAnywhereReminder());
        logWriting = bind(R.id.pref_log_writing, UCSharedPreference.isLogWritingEnabled());
        crashReporting = bind(R.id.pref_crash_reporting, UCSharedPreference.isCrashReportingEnabled());
    }

    private CheckBox bind(int id, boolean checked) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(checked);
        // The listener is attached after setChecked, so showing the stored value does not store or
        // apply it again.
        box.setOnCheckedChangeListener(this);
        return box;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Buttons are matched by identity against the three boxes that bind returned. Any other
        // button is ignored.
        if (button == anywhereReminder) {
            UCSharedPreference.setShowAnywhereReminder(checked);
        } else if (button == logWriting) {
            UCSharedPreference.setLogWritingEnabled(checked);
            applyLogWriting(checked);
        } else if (button == crashReporting) {
            // Crash reporting is only stored here. It takes effect at the next start.
            UCSharedPreference.setCrashReportingEnabled(checked);
        }
    }

    /** What the application does with log writing at its start, done now. */
    private void applyLogWriting(boolean writing) {
        // With logging off altogether, only the stored choice changes now.
        if (!UCSharedPreference.isLoggingEnabled()) {
            return;
        }
        if (writing) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }
        // The version name stays empty if the package lookup fails.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // logged without a version, as at the start
        }
        // The first argument is true because this line is reached only while logging is enabled.
        // The second carries the new writing choice.
        ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(true, writing,
                Log.getLogsDirectory().getAbsolutePath(), versionName);
    }
}
