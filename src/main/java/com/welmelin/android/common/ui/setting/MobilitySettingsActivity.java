/*
 * Edits the user's BroadWorks Mobility settings through a MobilityBusinessLogic instance: the form
 * starts disabled, a background thread fetches the data, and the UI thread fills and enables the
 * form only if the fetch succeeded. Pressing back copies every control into the business logic and
 * writes it to the server on another thread, but only once data has been fetched, so the blank
 * form is not sent.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrito.android.common.activity.SafeAppCompatActivity;
import com.belrito.android.common.module.MobilityBusinessLogic;

import java.util.Arrays;
import java.util.List;

import org.belrito.android.R;

/**
 * The BroadWorks Mobility settings of the user: fetched from the server when the
 * screen opens, written back when the user leaves it.
 */
public class MobilitySettingsActivity extends SafeAppCompatActivity {

    /** The BroadWorks values of "phones to ring". */
    static final List<String> PHONES_TO_RING = Arrays.asList("Fixed", "Mobile", "Both");

    private final MobilityBusinessLogic businessLogic = new MobilityBusinessLogic();
    private ViewGroup form;
    private CheckBox active;
    private EditText phoneNumber;
    private Spinner phonesToRing;
    private CheckBox clickToDial;
    private CheckBox groupPaging;
    private CheckBox callControl;
    private CheckBox diversionInhibitor;
    private CheckBox answerConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pre_mobility_settings);
        setContentView(R.layout.mobility_settings_activity);
        // The form is the parent layout of the active checkbox, and all its children are enabled
        // and disabled together.
        form = (ViewGroup) findViewById(R.id.mobility_active).getParent();
        active = (CheckBox) findViewById(R.id.mobility_active);
        phoneNumber = (EditText) findViewById(R.id.mobility_phone_number);
        phonesToRing = (Spinner) findViewById(R.id.mobility_phones_to_ring);
        // Spinner positions are indices into PHONES_TO_RING, so position 1 stands for Mobile both
        // when showing and when saving.
        phonesToRing.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PHONES_TO_RING));
        clickToDial = (CheckBox) findViewById(R.id.mobility_click_to_dial);
        groupPaging = (CheckBox) findViewById(R.id.mobility_group_paging);
        callControl = (CheckBox) findViewById(R.id.mobility_call_control);
        diversionInhibitor = (CheckBox) findViewById(R.id.mobility_diversion_inhibitor);
        answerConfirmation = (CheckBox) findViewById(R.id.mobility_answer_confirmation);
        // Disabled until the fetch succeeds; if it fails, the form stays disabled.
        setFormEnabled(false);

        new Thread("FetchMobility") {
            @Override
            public void run() {
                final boolean fetched = businessLogic.fetchMobilityData(MobilitySettingsActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips filling the views when the fetch failed or the user has already
                        // left the screen.
                        if (fetched && !isFinishing()) {
                            showData();
                        }
                    }
                });
            }
        }.start();
    }

    private void setFormEnabled(boolean enabled) {
        for (int i = 0; i < form.getChildCount(); i++) {
            form.getChildAt(i).setEnabled(enabled);
        }
    }

    private void showData() {
        active.setChecked(businessLogic.isActive());
        phoneNumber.setText(businessLogic.getMobilePhoneNumber());
        int ring = PHONES_TO_RING.indexOf(businessLogic.getPhonesToRing());
        // A value that is not in the list, or is null, gives index -1 and falls back to the first
        // entry, Fixed.
        phonesToRing.setSelection(ring < 0 ? 0 : ring);
        clickToDial.setChecked(businessLogic.toAlertClickToDialCalls());
        groupPaging.setChecked(businessLogic.toAlertGroupPagingCalls());
        callControl.setChecked(businessLogic.hasCallControl());
        diversionInhibitor.setChecked(businessLogic.toUseDiversionInhibitor());
        answerConfirmation.setChecked(businessLogic.hasAnswerConfirmation());
        setFormEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Without fetched data nothing is sent, so leaving before the load finishes, or after it
        // failed, keeps the server values.
        if (businessLogic.isDataFetched()) {
            businessLogic.setActive(active.isChecked());
            // Surrounding whitespace is trimmed before the number is stored.
            businessLogic.setMobilePhoneNumber(phoneNumber.getText().toString().trim());
            businessLogic.setPhonesToRing(PHONES_TO_RING.get(phonesToRing.getSelectedItemPosition()));
            businessLogic.setToAlertClickToDialCalls(clickToDial.isChecked());
            businessLogic.setToAlertGroupPagingCalls(groupPaging.isChecked());
            businessLogic.setHasCallControl(callControl.isChecked());
            businessLogic.setToUseDiversionInhibitor(diversionInhibitor.isChecked());
            businessLogic.setHasAnswerConfirmation(answerConfirmation.isChecked());
            // All control values are copied on the UI thread before the thread starts, and the
            // application context is passed because the activity finishes right after.
            final android.content.Context context = getApplicationContext();
            new Thread("PutMobility") {
                @Override
                public void run() {
                    businessLogic.putMobilityData(context);
                }
            }.start();
        }
        super.onBackPressed();
    }
}
