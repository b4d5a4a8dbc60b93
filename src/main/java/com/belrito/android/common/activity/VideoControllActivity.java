/*
 * Presents stored media settings as a preference screen: audio and video codec choice, resolution,
 * bitrate, frame rate and three on/off options. It loads them from UCSharedPreference on creation
 * and writes them back only when the activity is destroyed. The list entries are set in code on
 * every initData call, so each reload rebuilds them. A dialog-based path lets the user tick
 * individual codecs from a stored semicolon-separated list. Its rows are built on the fly, their
 * checkboxes kept in a map keyed by codec name, and the ticked names joined back into one
 * semicolon-separated string.
 */
package com.belrito.android.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.R;

public class VideoControllActivity extends PreferenceActivity {

	private ListPreference audioCodecs;
	private ListPreference videoCodecs;
	private ListPreference resolution;
	private ListPreference bitrate;
	private ListPreference framesPerSecond;
	private CheckBoxPreference rotation;
	private CheckBoxPreference ars;
	private CheckBoxPreference sync;
	private Preference reset;
	
	/**
	 * Shared by the audio and video dialogs: each built row stores its checkbox under the codec
	 * name, replacing any earlier box with that name. Entries are never removed, so the map holds
	 * rows from every dialog opened so far.
	 */
	private HashMap<String, CheckBox> enabledCodecsMap = new HashMap<String, CheckBox>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The keys below must match those in the XML resource. findPreference returns null for a
		// missing key, and initData would then fail on it.
		addPreferencesFromResource(R.xml.video_controll_activity);
		audioCodecs = (ListPreference)findPreference("audio_codecs");
		videoCodecs = (ListPreference)findPreference("video_codecs");
		resolution = (ListPreference)findPreference("resolution");
		bitrate = (ListPreference)findPreference("bitrate");
		framesPerSecond = (ListPreference)findPreference("frames_per_second");
		rotation = (CheckBoxPreference)findPreference("rotation");
		ars = (CheckBoxPreference)findPreference("ars");
		sync = (CheckBoxPreference)findPreference("audio_video_sync");
		reset = findPreference("reset");
		
		initData();

	}
	
	/**
	 * Called both at creation and by the reset entry. It only reads stored values, so reset
	 * discards edits made in this session, which are not saved until onDestroy.
	 */
	private void initData(){
		initAudioCodecs();
		initVideoCodecs();
		initResolution();
		initBitrate();
		initFramesPerSecond();
		
		rotation.setChecked(UCSharedPreference.getConfigRotation(getApplicationContext()));
		ars.setChecked(UCSharedPreference.getConfigArs(getApplicationContext()));
		sync.setChecked(UCSharedPreference.getConfigSync(getApplicationContext()));
		
		// Resetting reloads all values from the stored configuration
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				initData();
				return true;
			}
		});
	}
	
	private void initBitrate() {
		// Entries and values are identical, so the stored string is shown as is. setValue selects
		// the entry whose value equals the stored string.
		bitrate.setEntries(new String[]{"16", "32", "64", "128","256", "512", "1024", "1350"}); 
		bitrate.setEntryValues(new String[]{"16", "32", "64", "128","256", "512", "1024", "1350"});
		bitrate.setValue(UCSharedPreference.getConfigBitrate(getApplicationContext()));
	}

	private void initFramesPerSecond() {
		framesPerSecond.setEntries(new String[]{"10", "12", "15", "20", "25", "30"});
		framesPerSecond.setEntryValues(new String[]{"10", "12", "15", "20", "25", "30"});
		framesPerSecond.setValue(UCSharedPreference.getConfigFramesPerSecond(getApplicationContext()));
	}
	
	private void initResolution() {
		// The two Custom labels are stored verbatim, spaces and parentheses included.
		resolution.setEntries(new String[]{"SUBQCIF", "QCIF", "CIF", "4CIF", "QQVGA", "QVGA", "VGA", "SVGA", "HD", "XGA", "FULL_HD", "WIDE_FULL_HD", "Custom (320x320)", "Custom (480x480)"});
		resolution.setEntryValues(new String[]{"SUBQCIF", "QCIF", "CIF", "4CIF", "QQVGA", "QVGA", "VGA", "SVGA", "HD", "XGA", "FULL_HD", "WIDE_FULL_HD", "Custom (320x320)", "Custom (480x480)"});
		resolution.setValue(UCSharedPreference.getConfigResolution(getApplicationContext()));
	}

	@Override
	protected void onDestroy() {
		// Saving happens only here, so settings changed on this screen are persisted when the
		// activity is destroyed, not on each change.
		UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), audioCodecs.getValue());
		UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), videoCodecs.getValue());
		UCSharedPreference.setConfigResolution(getApplicationContext(), resolution.getValue());
		UCSharedPreference.setConfigBitrate(getApplicationContext(), bitrate.getValue());
		UCSharedPreference.setConfigFramesPerSecond(getApplicationContext(), framesPerSecond.getValue());
		UCSharedPreference.setConfigRotation(getApplicationContext(), rotation.isChecked());
		UCSharedPreference.setConfigArs(getApplicationContext(), ars.isChecked());
		UCSharedPreference.setConfigSync(getApplicationContext(), sync.isChecked());
		super.onDestroy();
	}
	
	private void initVideoCodecs() {
		// The first entry's label differs from its stored value: choosing All Video Codecs stores
		// all.
		videoCodecs.setEntries(new String[]{"All Video Codecs", "H264","H263", "H263+"}); 
		videoCodecs.setEntryValues(new String[]{"all", "H264","H263", "H263+"});
		videoCodecs.setValue(UCSharedPreference.getConfigEnabledVideoCodecs(getApplicationContext()));
	}
	
	private void initAudioCodecs() {
		audioCodecs.setEntries(new String[]{"All Audio Codecs", "G722", "G729", "PCMU","PCMA", "AMR", "AMR-WB"}); 
		audioCodecs.setEntryValues(new String[]{"all", "G722", "G729", "PCMU","PCMA", "AMR", "AMR-WB"});
		audioCodecs.setValue(UCSharedPreference.getConfigEnabledAudioCodecs(getApplicationContext()));		
	}
	
    /**
     * Lists the stored available audio codecs as checkboxes and pre-ticks the enabled ones. It
     * saves the ticked set on OK and on cancel alike, so dismissing with Back also saves.
     */
    private void createAudioCodecsDialog() {
		String audioCodecsList = UCSharedPreference.getConfigAudioCodecs(getApplicationContext());
		if ( TextUtils.isEmpty(audioCodecsList) )
			Toast.makeText(this, "No audio codecs detected!", Toast.LENGTH_LONG).show();
		else {
			String[] audioCodexArray = null;
			// Splits only when a semicolon occurs after the first character. G722;PCMU gives
			// [G722, PCMU], while a string starting with a semicolon is kept whole as one entry.
			if(audioCodecsList.indexOf(';') > 0){
				audioCodexArray = audioCodecsList.split(";");
			}else {
				audioCodexArray = new String[]{audioCodecsList};
			}
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder.setTitle("Audio Codecs");
			// Building the view fills enabledCodecsMap, which the pre-ticking loop below depends
			// on, so this call must come first.
			dialogBuilder.setView(createCodecsListView(audioCodexArray));
			
			final String[] ss = audioCodexArray;
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String enabledAudioCodex = saveCodex(ss);
					UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), enabledAudioCodex);
				}
			});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					String enabledAudioCodex = saveCodex(ss);
					UCSharedPreference.setConfigEnabledAudioCodecs(getApplicationContext(), enabledAudioCodex);
				}
			});
			
			String enabledAudioCodecsList = UCSharedPreference.getConfigEnabledAudioCodecs(getApplicationContext());
			if(!TextUtils.isEmpty(enabledAudioCodecsList)){
				String[] enabledAudioCodexArray = null;
				
				if(enabledAudioCodecsList.indexOf(';') > 0){
					enabledAudioCodexArray = enabledAudioCodecsList.split(";");
				}else {
					enabledAudioCodexArray = new String[]{enabledAudioCodecsList};
				}
				
				for ( int i = 0; i < enabledAudioCodexArray.length;i++) {
					// Enabled names without a row in the map are ignored.
					if(enabledCodecsMap.containsKey(enabledAudioCodexArray[i])){
						enabledCodecsMap.get(enabledAudioCodexArray[i]).setChecked(true);
					}
				}
			}
			
			dialogBuilder.create().show();
		}
	}
    
    /**
     * Mirrors the audio dialog for the stored video codec lists, saving into the enabled video
     * codecs setting.
     */
    private void createVideoCodecsDialog() {
		String videoCodecsList = UCSharedPreference.getConfigVideoCodecs(getApplicationContext());
		if ( TextUtils.isEmpty(videoCodecsList) )
			Toast.makeText(this, "No cideo codecs detected!", Toast.LENGTH_LONG).show();
		else {
			String[] videoCodexArray = null;
			if(videoCodecsList.indexOf(';') > 0){
				videoCodexArray = videoCodecsList.split(";");
			}else {
				videoCodexArray = new String[]{videoCodecsList};
			}
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder.setTitle("Video Codecs");
			dialogBuilder.setView(createCodecsListView(videoCodexArray));
			
			final String[] ss = videoCodexArray;
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String enabledVideoCodex = saveCodex(ss);
					UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), enabledVideoCodex);
				}
			});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					String enabledVideoCodex = saveCodex(ss);
					UCSharedPreference.setConfigEnabledVideoCodecs(getApplicationContext(), enabledVideoCodex);
				}
			});
			
			String enabledVideoCodecsList = UCSharedPreference.getConfigEnabledVideoCodecs(getApplicationContext());
			if(!TextUtils.isEmpty(enabledVideoCodecsList)){
				String[] enabledVideoCodexArray = null;

				if(enabledVideoCodecsList.indexOf(';') > 0){
					enabledVideoCodexArray = enabledVideoCodecsList.split(";");
				}else {
					enabledVideoCodexArray = new String[]{enabledVideoCodecsList};
				}

				for ( int i = 0; i < enabledVideoCodexArray.length;i++) {
					if(enabledCodecsMap.containsKey(enabledVideoCodexArray[i])){
						enabledCodecsMap.get(enabledVideoCodexArray[i]).setChecked(true);
					}
				}
			}
			
			dialogBuilder.create().show();
		}
	}
    
	private View createCodecsListView(String[] codexArray) {

		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);

		// Empty names, such as those split from G722;;PCMU, get no row and so no map entry.
		for ( int i = 0; i < codexArray.length; i++) {
			if(!TextUtils.isEmpty(codexArray[i])){
				View codexRow = createCodecsRow(codexArray[i]);
				main.addView(codexRow);
			}
		}
		return main;
	}

	private View createCodecsRow(String codec) {
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.HORIZONTAL);
		CheckBox checkBox = new CheckBox(this);
		// If the same codec name occurs twice, the later checkbox replaces the earlier one, so
		// only the later row is read and pre-ticked.
		enabledCodecsMap.put(codec, checkBox);
		main.addView(checkBox);
		TextView codecName = new TextView(this);
		codecName.setText(codec);
		main.addView(codecName);

		return main;
	}
	
    /**
     * Walks the dialog's own codec array, so the result follows that list's order, not the order
     * of ticking. With G722;G729;PCMU available and G729 and PCMU ticked, the result is G729;PCMU.
     */
    private String saveCodex(String[] codexArray){
    	ArrayList<String> codecs = new ArrayList<String>();
    	
    	for(int i = 0; i < codexArray.length;i++){
    		if(enabledCodecsMap.containsKey(codexArray[i])){
    			if(enabledCodecsMap.get(codexArray[i]).isChecked()){
    				codecs.add(codexArray[i]);
    			}
    		}
    	}
    	
    	return formatAudioVideoCodecs(codecs);
    }
    
	private String formatAudioVideoCodecs(ArrayList<String> codecsArray){
		String codecsString = "";
		// Adds a semicolon after every item except the last. A null or empty list yields an empty
		// string, and [G729, PCMU] yields G729;PCMU.
		if(codecsArray != null){
			 for (int i = 0; i < codecsArray.size(); i++) {
				 if ( i < codecsArray.size()-1 )
					 codecsString = codecsString+codecsArray.get(i)+";";
				 else 
					 codecsString = codecsString+codecsArray.get(i);
			 }
		}
		
		return codecsString;		
	}
  
}
