/*
 * Shows and edits the account's voicemail settings. A background fetch fills a shared voicemail
 * data object. The UI thread then turns that object into one list row per handled setting. Tapping
 * a row opens a checkbox dialog for an on/off setting or a text dialog for one of the two email
 * settings. A confirmed change is written into the same data object and sent with a put request on
 * a new thread, followed by a fresh fetch that rebuilds the rows from the server's answer. The
 * featureNames array and the FEATURE_ constants share one index space, which ties rows, titles and
 * dialogs together.
 */
package com.welmelin.android.common.ui.setting;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * voicemailData is the single copy of the settings. It is read on the UI thread and replaced or
 * changed from worker threads. Every refresh goes through retrieveFeatureRequest.
 */
public class VoiceManageActivity extends ListActivity {
    private Toolbar toolbar;
    /**
     * Starts as an empty object so dialogs and showList have something to read before the first
     * fetch returns; the fetch replaces the object rather than changing it.
     */
    private BroadWorksVoiceMailData voicemailData = new BroadWorksVoiceMailData();
    /**
     * Stays null until the first successful fetch calls showList, so the item click listener can
     * only fire once rows exist.
     */
    private VoiceListAdapter voiceListAdapter = null;
    private ListView expandableList;
   
    /**
     * Title strings indexed by feature id. getView looks up featureNames[childId], so each id
     * stored in a row must be below the array length of seven. showList loops over this length,
     * but index 4 has no FEATURE_ constant and gets no row.
     */
    private static final int[] featureNames = 
            {R.string.voicemail_voice_messaging,
            R.string.voicemail_send_all_calls,
            R.string.voicemail_send_busy_calls,
            R.string.voicemail_send_unanswed_calls,            
            R.string.voicemail_number_of_messages,
            R.string.voicemail_carbon_copy,
            R.string.voicemail_notify_me_mail};
        
    /**
     * Ids match the positions in featureNames. They are compile-time constants, which lets the
     * switch statements use them as case labels. Index 4 has no constant here.
     */
    final int FEATURE_VOICE_MESSAGING = 0;
    final int FEATURE_VOICE_SEND_ALL_CALLS = 1;
    final int FEATURE_VOICE_SEND_BUSY_CALLS = 2;
    final int FEATURE_VOICE_SEND_UNANSWERED_CALLS = 3;
    final int FEATURE_VOICE_CARBON_COPY = 5;
    final int FEATURE_VOICE_NOTIFY_ME = 6;
            
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);       
        setContentView(R.layout.voice_manage_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.call_settings_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.callsettings_voice_managment);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed(); // Always navigate back to previous activity
            }
        });
        // The spinner stays on until the fetch finishes, whether it succeeds or fails.
        setProgressBarIndeterminateVisibility(true);
        expandableList = getListView();
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      
                
                // Positions and ids differ because id 4 is skipped. Rows hold ids 0, 1, 2, 3, 5,
                // 6, so tapping position 4 reads childId 5 and opens the carbon copy dialog, and
                // position 5 reads 6 for notify me.
                int childPos = voiceListAdapter.voicemailArrayList.get(position).childId;
                createConfigDialog(childPos);
            }
        });    
        // The list stays empty until this fetch ends; if it fails, no rows are built.
        retrieveFeatureRequest();            
    }
 
    /**
     * Loads the settings off the main thread because the request is a blocking network call. It
     * then moves back to the UI thread to update CallSettings and rebuild the rows, since views
     * may only be touched there. Both dialogs call it again after a put, so the rows show what the
     * server returns, not the local edit.
     */
    private void retrieveFeatureRequest() {
        new Thread() {
            public void run() {
                final ClientCommonApplication app = 
                        ClientCommonApplication.getInstance();
                try {
                    // Replaces the shared object with the server's copy; any local change that was
                    // not put is lost here.
                    voicemailData = app.getXsiRequestManager()
                            .getVoiceMessagingServiceRequest();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CallSettings callSettings = CallSettings.getInstance();
                            callSettings.setHasVoiceMail(voicemailData.isActive());
                            showList();
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                } catch (XsiException e) {
                    // On failure the old voicemailData and rows stay as they were; only the
                    // spinner is cleared.
                    XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }   
            }
        }.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Tells the application instance, each time this activity resumes, that its state changed.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
    }
     
    /**
     * Maps a feature id to its dialog and passes the current value, so the dialog can start from
     * it and detect whether anything changed. Id 4, or any other unlisted value, falls to default
     * and opens nothing.
     */
    private void createConfigDialog(int childPos) {
        switch (childPos) {
            case FEATURE_VOICE_MESSAGING:
                createCheckboxDialog(voicemailData.isActive(), FEATURE_VOICE_MESSAGING);
                break;
            case FEATURE_VOICE_SEND_ALL_CALLS:
                createCheckboxDialog(voicemailData.toSendAllCalls(), FEATURE_VOICE_SEND_ALL_CALLS);
                break;
            case FEATURE_VOICE_SEND_BUSY_CALLS:
                createCheckboxDialog(voicemailData.toSendBusyCalls(), FEATURE_VOICE_SEND_BUSY_CALLS);
                break;
            case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
                createCheckboxDialog(voicemailData.isToSendUnansweredCalls(), FEATURE_VOICE_SEND_UNANSWERED_CALLS);
                break;
            case FEATURE_VOICE_CARBON_COPY:
                createEditTextDialog(voicemailData.getCarbonCopyEmail(), FEATURE_VOICE_CARBON_COPY);
                break;
            case FEATURE_VOICE_NOTIFY_ME:
                createEditTextDialog(voicemailData.getNotifyMeEmail(), FEATURE_VOICE_NOTIFY_ME);
                break;
            default:
                // Do nothing   
        }        
    }
    
    // Used to display the status of a voicemail setting
    class VoiceManageListDataEntry {
        public String data = null;
        public int childId = 0;

        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    };
 
    /**
     * Reads rows from voicemailArrayList, which the activity swaps out in showList; the adapter
     * keeps no other copy.
     */
    public static class VoiceListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<VoiceManageListDataEntry> voicemailArrayList; // array of data
 
        public VoiceListAdapter(Context context, 
                ArrayList<VoiceManageListDataEntry> results) {
            mContext = context;
            voicemailArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return voicemailArrayList.size();
        }
 
        public Object getItem(int position) {
            return voicemailArrayList.get(position);
        }
 
        public long getItemId(int position) {
            // Returns the feature id rather than the position, so ids 5 and 6 come back for
            // positions 4 and 5.
            return voicemailArrayList.get(position).childId;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the title and
                // summary TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
           
            // Bind the data efficiently with the holder
            int childId = voicemailArrayList.get(position).childId;
            // The title comes from the row's feature id, not its position.
            holder.title.setText(mContext.getString(featureNames[childId]));

            String data = voicemailArrayList.get(position).data;
            // Email rows with no address get no summary line. A recycled view may already have
            // hidden the summary, so both branches set visibility.
            if(TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }

            return convertView;
        }

        static class ViewHolder {
            TextView title; 
            TextView summary;
        }
    }

    /**
     * Builds one row per handled feature id, in featureNames order. Ids 0 to 3 get an On/Off
     * label, and ids 5 and 6 get the email text. Id 4 hits default and continue, so the list has
     * six rows.
     */
    private void showList() {
        final ArrayList<VoiceManageListDataEntry> voicemailList = 
                new ArrayList<VoiceManageListDataEntry>();

        for(int i=0; i < featureNames.length; i++) {
            final VoiceManageListDataEntry entry = new VoiceManageListDataEntry();
            switch(i) {
                case FEATURE_VOICE_MESSAGING:
                    if(voicemailData.isActive()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    voicemailList.add(entry);
                    break;
                case FEATURE_VOICE_SEND_ALL_CALLS:
                    if(voicemailData.toSendAllCalls()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    voicemailList.add(entry);
                    break;
                case FEATURE_VOICE_SEND_BUSY_CALLS:
                    if(voicemailData.toSendBusyCalls()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    voicemailList.add(entry);
                    break;
                case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
                    if(voicemailData.isToSendUnansweredCalls()) {
                        entry.setEntry(i, getString(R.string.call_setting_on));
                    } else {
                        entry.setEntry(i, getString(R.string.call_setting_off));
                    }
                    voicemailList.add(entry);
                    break;
                case FEATURE_VOICE_CARBON_COPY:
                    entry.setEntry(i, voicemailData.getCarbonCopyEmail());
                    voicemailList.add(entry);
                    break;
                case FEATURE_VOICE_NOTIFY_ME:
                    entry.setEntry(i, voicemailData.getNotifyMeEmail());
                    voicemailList.add(entry);
                    break; 
                 default:
                    continue;
            }
        }
        // The first call attaches a new adapter. Later calls reuse it, swapping in the new list
        // and calling notifyDataSetChanged so the ListView redraws with the same adapter.
        if(voiceListAdapter == null) {
            voiceListAdapter = new VoiceListAdapter(this, voicemailList);
            setListAdapter(voiceListAdapter);
        } else {
            voiceListAdapter.voicemailArrayList = voicemailList;
            voiceListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Opens an on/off dialog. OK with an unchanged box does nothing, and so does cancel.
     */
    private void createCheckboxDialog(boolean featureEnabled , final int feature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CheckBox enabled = new CheckBox(this);
        enabled.setChecked(featureEnabled);
        enabled.setText(R.string.enable_question);
        builder.setView(enabled);
        builder.setTitle(R.string.mobility_enabled);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final boolean isEnabled = enabled.isChecked();
                // Only a real change starts network work.
                if (isEnabled != featureEnabled) {
                    new Thread() {
                        public void run() {
                            // Writes the new flag into the shared object before the put, because
                            // the request sends the whole object.
                            updateMobilityData(isEnabled, feature);
                            try {
                                final ClientCommonApplication app = 
                                        ClientCommonApplication.getInstance();
                                app.getXsiRequestManager()
                                        .putVoiceMessagingServiceRequest(voicemailData);
                                CallSettings callSettings = CallSettings.getInstance();
                                // Runs only when the put did not throw.
                                callSettings.setHasVoiceMail(isEnabled);
                            } catch (XsiException e) {
                                XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
                            }
                            // Runs after success or failure, so the rows are rebuilt from the
                            // server state in both cases.
                            retrieveFeatureRequest();
                        }
                    }.start();                  
                }
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * Copies a checkbox value into the matching field of voicemailData. Only ids 0 to 3 are
     * handled; any other id changes nothing.
     */
    private void updateMobilityData(boolean isEnabled, int feature) {
        switch(feature) {
        case FEATURE_VOICE_MESSAGING:
            voicemailData.setActive(isEnabled);
            break;
        case FEATURE_VOICE_SEND_ALL_CALLS:
            voicemailData.setToSendAllCalls(isEnabled);
            break;
        case FEATURE_VOICE_SEND_BUSY_CALLS:
            voicemailData.setToSendBusyCalls(isEnabled);
            break;
        case FEATURE_VOICE_SEND_UNANSWERED_CALLS:
            voicemailData.setSendUnansweredCalls(isEnabled);
            break;
        }
    }
    
    /**
     * Edits one of the two email settings. The first argument is the current carbon copy or notify
     * me address, as passed by createConfigDialog.
     */
    private void createEditTextDialog(String mobilePhoneNumber, final int feature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText number = new EditText(this);      
        number.setText(mobilePhoneNumber);
        // An email-address text input type, which gives the soft keyboard an email layout.
        number.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(number);
        builder.setTitle(R.string.moblity_mobile_number);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String phone = number.getText().toString();
                // don't update anything  if the string is the same
                if (!TextUtils.isEmpty(phone) && !phone.equalsIgnoreCase(mobilePhoneNumber)) {
                    // Any feature other than carbon copy is treated as notify me;
                    // createConfigDialog only passes ids 5 and 6.
                    if (feature == FEATURE_VOICE_CARBON_COPY) {
                        // Changes the shared object on the UI thread before the put. If the put
                        // fails, the following fetch replaces the object with the server's copy.
                        voicemailData.setCarbonCopyEmail(phone);
                    } else {
                        voicemailData.setNotifyMeEmail(phone);
                    }
                    new Thread() {
                        public void run() {
                            try {
                                final ClientCommonApplication app = 
                                        ClientCommonApplication.getInstance();
                                app.getXsiRequestManager()
                                        .putVoiceMessagingServiceRequest(voicemailData);
                            } catch (XsiException e) {
                                XsiErrorToastUtil.showToast(VoiceManageActivity.this, e);
                            }
                            // As in the checkbox dialog, this refetch runs whether the put
                            // succeeded or not, so the rows end up matching the server.
                            retrieveFeatureRequest();
                        }
                    }.start();                    
                }
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }     
}
