/*
 * Shows a screen where each audio-processing setting can be read and changed. updateFunctions
 * rebuilds the entries from WebRtcFunctionGenerator, using the current call's id when one exists,
 * and installs a new adapter; it runs at creation and on each press of the update button. Each row
 * shows either a mode spinner, with a comfort-noise checkbox for flag entries, or level and gain
 * fields with a limiter checkbox. Spinner choices are kept in the row's WebRtcFunction, and the
 * row's apply button sends that entry's values to TPJniManager, choosing the setter by entry id.
 */
package com.belrito.android.common.webrtc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.jni.TPJniManager;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class WebRtcSettingsActivity extends ActivityBase {

    private ListView functionNamesList;
    private WebRtcAdapter adapter;
    private ArrayList<WebRtcFunction> webRtcFunctions;
    private TPJniManager jniManager;
    private Button updateButton;

    /**
     * -1 when no call was current at the last refresh; per-call setters use this value, and it
     * changes only in updateFunctions, so a refresh is needed after a call starts or ends.
     */
    private int callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webrtc_settings);
        // Tablets are locked to landscape, turning by sensor between both landscape sides, and
        // phones to portrait.
        if (ClientCommonApplication.getInstance().isTablet()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    	functionNamesList = (ListView) findViewById(R.id.webrtc_functions_list_view);
    	jniManager = ClientCommonApplication.getInstance().getTPJniManager();
    	updateButton = (Button) findViewById(R.id.update_settings);
        updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateFunctions();
			}
		});
        
        // Initial fill; the update button calls the same method to re-read current values from the
        // native layer.
        updateFunctions();
    }
    
    private void updateFunctions() {
    	// Reset first so that, if no call is current any more, -1 is passed and the per-call rows
    	// are left out.
    	callId = -1;
    	Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
        if (currentCall != null)
        	callId = currentCall.getId();
    	webRtcFunctions = WebRtcFunctionGenerator.getWebRtcFunctions(jniManager, callId);
    	// Setting a new adapter makes the list redraw every row from the new entries.
    	adapter = new WebRtcAdapter(this);
        functionNamesList.setAdapter(adapter);
    }

    /**
     * Reads the activity's webRtcFunctions field directly, so it always shows the list last
     * assigned by updateFunctions.
     */
    private class WebRtcAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        private Context context;

        public WebRtcAdapter(Context context) {
            this.context = context;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return webRtcFunctions.size();
        }

        @Override
        public Object getItem(int position) {
            return webRtcFunctions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; entries have no stable identity of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WebRtcFunction function = (WebRtcFunction) getItem(position);
            ViewHolder viewHolder = null;
            // Row views are recycled, so the holder caches lookups, and all visibility, text and
            // listeners below are set on every bind, not only when the row is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.webrtc_list_item, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.functionName = (TextView) convertView.findViewById(R.id.function_name);
                viewHolder.functionModes = (Spinner) convertView.findViewById(R.id.properties_list);
                viewHolder.applyButton = (Button) convertView.findViewById(R.id.apply_button);
                viewHolder.levelEdit = (EditText) convertView.findViewById(R.id.level_edit);
                viewHolder.gainEdit = (EditText) convertView.findViewById(R.id.gain_edit);
                viewHolder.enableCheckbox = (CheckBox) convertView.findViewById(R.id.limiter);
                
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Config rows use text fields instead of the spinner; the checkbox here shows the
            // limiter flag, kept in the same booleanValue that mode rows use for comfort noise.
            if (function instanceof GainControlConfig) {
            	viewHolder.functionName.setVisibility(View.VISIBLE);
            	viewHolder.functionModes.setVisibility(View.GONE);
            	
            	viewHolder.levelEdit.setVisibility(View.VISIBLE);
            	// Shown as decimal text and parsed back with Integer.parseInt on apply.
            	viewHolder.levelEdit.setText(""+((GainControlConfig)function).getLevel());
            	viewHolder.gainEdit.setVisibility(View.VISIBLE);
            	viewHolder.gainEdit.setText(""+((GainControlConfig)function).getGain());
            	viewHolder.enableCheckbox.setVisibility(View.VISIBLE);
            	viewHolder.enableCheckbox.setChecked(function.booleanValue());
            	
            	viewHolder.applyButton.setVisibility(View.VISIBLE);
            } else {
            	viewHolder.functionName.setVisibility(View.VISIBLE);
            	viewHolder.levelEdit.setVisibility(View.GONE);
            	viewHolder.gainEdit.setVisibility(View.GONE);
            	
            	if (function.hasBoolean()) {
                	viewHolder.enableCheckbox.setVisibility(View.VISIBLE);
                	viewHolder.enableCheckbox.setText("Enable CNG");
                	viewHolder.enableCheckbox.setChecked(function.booleanValue());
            	} else {
                	viewHolder.enableCheckbox.setVisibility(View.GONE);
            	}
            	
            	viewHolder.applyButton.setVisibility(View.VISIBLE);
            	viewHolder.functionModes.setVisibility(View.VISIBLE);
            	

                // A new adapter and listener are attached on every bind, so a recycled spinner
                // never keeps another entry's modes or writes into another entry.
                final ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_spinner_item, function.getModes());
                modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                viewHolder.functionModes.setAdapter(modesAdapter);
                viewHolder.functionModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                	@Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                		// Only the in-memory entry changes; nothing reaches the native layer until
                		// apply is pressed.
                		function.setCurrentMode(pos);
                    }

                	@Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        //do nothing
                    }
                });
                // Shows the entry's stored mode; a selection callback caused by this stores that
                // same position back.
                viewHolder.functionModes.setSelection(function.getCurrentMode());
            	
            }
            viewHolder.functionName.setText(function.getName());
            // A new listener per bind ties the button to this row's current entry and holder.
            viewHolder.applyButton.setOnClickListener(new ApplyClickListener(function, viewHolder));
            return convertView;
        }

        /**
         * Applies one entry: mode entries send the stored spinner position, the flag entry adds
         * the checkbox state, and config entries parse both text fields.
         */
        private class ApplyClickListener implements View.OnClickListener {


            private WebRtcFunction function;
            private ViewHolder holder;
            
            public ApplyClickListener(WebRtcFunction function, ViewHolder holder) {
                this.function = function;
                this.holder = holder;
			}

			@Override
			public void onClick(View v) {
				// Dispatch by the id constant set in WebRtcFunctionGenerator; an id not listed
				// does nothing.
				switch (function.getId()) {
				case WebRtcFunctionGenerator.NOISE_SUPPRESSION:
					jniManager.WebRTCsetNoiseSuppression(function.getCurrentMode());
					break;
				case WebRtcFunctionGenerator.AUTOMATIC_GAIN_CONTROL_MODE:
					jniManager.WebRTCsetAutomaticGainControlMode(function.getCurrentMode());
					break;
				case WebRtcFunctionGenerator.AUTOMATIC_GAIN_CONTROL_CONFIG:
					int level;
					int gain;
					boolean limiterEnable;
					try {
						// Empty or non-numeric text throws NumberFormatException, and the break in
						// the catch skips the native call, so an empty level field sends nothing
						// and the setting stays as it was.
						level = Integer.parseInt(holder.levelEdit.getText().toString());
						gain = Integer.parseInt(holder.gainEdit.getText().toString());
					} catch (NumberFormatException e) {
						break;
					}
					limiterEnable = holder.enableCheckbox.isChecked();
					jniManager.WebRTCsetAutomaticGainControlConfig(level, gain, limiterEnable);
					break;
				case WebRtcFunctionGenerator.ECHO_CONTROL:
					jniManager.WebRTCsetEchoControl(function.getCurrentMode());
					break;
				case WebRtcFunctionGenerator.ACOUSTIC_ECHO_CONTROL_FOR_MOBILES:
					boolean enableCNG;
					enableCNG = holder.enableCheckbox.isChecked();
					jniManager.WebRTCsetAcousticEchoControlforMobiles(function.getCurrentMode(), enableCNG);
					break;
				case WebRtcFunctionGenerator.NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE:
					// Uses the call id saved at the last refresh.
					jniManager.WebRTCsetNoiseSuppressionRX(callId, function.getCurrentMode());
					break;
				case WebRtcFunctionGenerator.AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE:
					jniManager.WebRTCsetAutomaticGainControlModeRX(callId, function.getCurrentMode());
					break;
				case WebRtcFunctionGenerator.AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE:
					int levelRX;
					int gainRX;
					boolean limiterEnableRX;
					try {
						// Same rule as the config case above: one unparsable field cancels the
						// whole apply.
						levelRX = Integer.parseInt(holder.levelEdit.getText().toString());
						gainRX = Integer.parseInt(holder.gainEdit.getText().toString());
					} catch (NumberFormatException e) {
						break;
					}
					limiterEnableRX = holder.enableCheckbox.isChecked();
					jniManager.WebRTCsetAutomaticGainControlConfigRX(callId, levelRX, gainRX, limiterEnableRX);
					break;
				}
			}
        }

        /**
         * Cached child views of one row, stored as the row view's tag.
         */
        private class ViewHolder {
        	public TextView functionName;
            public Spinner functionModes;
            public Button applyButton;
            public EditText levelEdit;
            public EditText gainEdit;
            public CheckBox enableCheckbox;
        }
    }
}
