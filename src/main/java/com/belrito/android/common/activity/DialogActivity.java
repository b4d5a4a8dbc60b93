/*
 * Shows alert dialogs and a brief incoming-call splash on top of other screens, driven by intent
 * actions. Each intent goes to processIntent, first from onCreate and later from onNewIntent.
 * processIntent builds a dialog, shows it and stores it in a static map keyed by dialog type or
 * caller number. Closing a dialog goes through clean, which removes it from the map and calls
 * finishIfNeeded. finishIfNeeded also runs on resume; it re-shows hidden dialogs and finishes the
 * activity once none are tracked. onDestroy dismisses whatever is showing and empties the map.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.Vibration;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class DialogActivity extends Activity {

    /**
     * Holds one of the four dialog-type constants below. The same value becomes the key under
     * which the dialog is stored.
     */
    public static final String EXTRA_DIALOG_TYPE =
        "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    /**
     * Caller name and number for the ring splash. The number also serves as that dialog's map key.
     */
    public static final String EXTRA_RING_SPLASH_NAME =
        "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME";
    public static final String EXTRA_RING_SPLASH_NUMBER =
        "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER";

    public static final String ACTION_SHOW_ALERT_DIALOG =
        "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

    public static final String ACTION_SHOW_RING_SPLASH_DIALOG =
        "com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG";

    /**
     * These are the dialog-type values. createAlertDialog compares them with equals, so the exact
     * spelling matters, including the space in ANYWHERE DIALOG.
     */
    public static final String ANYWHERE_DIALOG   = "ANYWHERE DIALOG";
    public static final String EMERGENCY_DIALOG  = "EMERGENCY_DIALOG";
    public static final String WELCOME_DIALOG    = "WELCOME_DIALOG";
    public static final String WIFI_DIALOG 	 = "WIFI_DIALOG";

    private static final String TAG = Log.getTagClient(DialogActivity.class);

    /**
     * Open dialogs keyed by dialog type or caller number. The map is static, so every instance
     * shares it and hasDialogs can read it. Putting a dialog under a key that is already present
     * replaces the earlier entry.
     */
    private static HashMap<String, ThemedAlertDialog> dialogs =
        new HashMap<String, ThemedAlertDialog>();

    /**
     * Returns true while at least one dialog is tracked in the static map, whether or not an
     * instance of this activity is running.
     */
    public static boolean hasDialogs() {
        return !dialogs.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DialogActivity:onCreate");
        processIntent(getIntent());

        

        // Locks orientation to sensor-driven landscape on tablets and to portrait elsewhere.
        if (ClientCommonApplication.getInstance().isTablet()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "DialogActivity:onNewIntent");
        // setIntent keeps getIntent in step with the newest request when an existing instance is
        // reused.
        setIntent(intent);
        processIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume, re-shows any tracked dialog that is hidden, or finishes if nothing is
        // tracked.
        finishIfNeeded();
    }

    private void processIntent(Intent intent) {
        String action = intent.getAction();
        // The action match ignores case. An unknown or null action, or an alert request with no
        // type, finishes the activity unless other dialogs are still tracked.
        if (ACTION_SHOW_ALERT_DIALOG.equalsIgnoreCase(action)) {

            final String dialogType =
                intent.getStringExtra(EXTRA_DIALOG_TYPE);
            if (!TextUtils.isEmpty(dialogType)) {
                createAlertDialog(dialogType);
            } else {
                finishIfNeeded();
            }
        } else if (ACTION_SHOW_RING_SPLASH_DIALOG.
            equalsIgnoreCase(action)) {
            final String name =
                intent.getStringExtra(EXTRA_RING_SPLASH_NAME);
            final String number =
                intent.getStringExtra(EXTRA_RING_SPLASH_NUMBER);

            createRingSplashDialog(name, number);
        } else {
            finishIfNeeded();
        }
    }

    /**
     * Removes the entry for the key, dismisses the dialog, then finishes if nothing else is
     * tracked. dismiss can throw IllegalArgumentException when the dialog's window is no longer
     * attached. That exception is ignored so the finish check still runs.
     */
    private void clean(String from, DialogInterface dialog) {
        dialogs.remove(from);

        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignore) {
        }

        finishIfNeeded();
    }

    /**
     * Finishes when the map is empty. Otherwise it walks every entry and shows each non-null
     * dialog that is not already showing. It finishes only when every entry is null.
     */
    private void finishIfNeeded() {
        if (dialogs.isEmpty()) {
            finish();
        } else {
            Iterator<String> iterator = dialogs.keySet().iterator();
            boolean hasShownDialog = false;
            while (iterator.hasNext()) {
                String lastKey = iterator.next();
                ThemedAlertDialog lastDialog = dialogs.get(lastKey);
                if (lastDialog != null) {
                    hasShownDialog = true;
                    if (!lastDialog.isShowing()) {
                        lastDialog.show();
                    }
                }
            }

            if (!hasShownDialog) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "DialogActivity:onDestroy");
        // Dismisses only the dialogs that are showing, then clears the static map so no entries
        // stay bound to this destroyed instance.
        Collection<ThemedAlertDialog> dialogValues = dialogs.values();
        for (ThemedAlertDialog dialog : dialogValues) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();

        super.onDestroy();
    }

    /**
     * Builds the dialog for one type, shows it and stores it under that type. A type that matches
     * none of the constants gets no title or message, but still gets an OK button.
     */
    private void createAlertDialog(final String dialogType) {
        
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

        if (dialogType.equals(DialogActivity.ANYWHERE_DIALOG)) {
            String title;
            String message;
            // The title and message strings take the feature name as a format argument. If
            // formatting throws, the unformatted string is used instead.
            try {
                title = getString(
                    R.string.broadworks_anywhere_reminder_title,
                    getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                title = getString(R.string.broadworks_anywhere_reminder_title);
            }
            try {
                message =
                    getString(
                        R.string.broadworks_anywhere_reminder,
                        getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                message = getString(R.string.broadworks_anywhere_reminder);
            }

            builder
                .setTitle(title)
                .setMessage(message);
        } else if (dialogType.equals(DialogActivity.EMERGENCY_DIALOG)) {
            builder
                .setMessage(R.string.emergency_warning_text_short)
                .setTitle(R.string.emergency_warning_title);
        } else if (dialogType.equals(DialogActivity.WELCOME_DIALOG)) {
            builder
                .setMessage(R.string.welcome_text_short)
                .setTitle(R.string.welcome_title);
        } else if (dialogType.equals(DialogActivity.WIFI_DIALOG)) {
        	// The Wi-Fi dialog has a message but no title.
        	builder
            .setMessage(R.string.wifi_text_short);
        }
        
        // Every other type simply closes on OK. The Wi-Fi dialog's OK instead places any pending
        // emergency call.
        if (!dialogType.equals(DialogActivity.WIFI_DIALOG)) {
        	builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clean(dialogType, dialog);
                        }
                    });
    	} else {
    		builder.setPositiveButton(R.string.wifi_btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// The stored emergency number is cleared before dialing, so it is used
                        	// at most once. With no number stored, OK only closes the dialog.
                        	String lastEmergencyNumber = ClientCommonApplication.getInstance().getLastEmergencyNumber();
                        	if(!TextUtils.isEmpty(lastEmergencyNumber)){
                        		ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
                        		CallHelper callHelper = new CallHelper(DialogActivity.this);
                        		callHelper.makeVoiceCall(lastEmergencyNumber, 3, true);
                        	}
                        	
                            clean(dialogType, dialog);
                        }
                    });
    		
    		// Cancel, and the cancel listener below (back press or outside tap), both drop the
    		// pending emergency number without placing a call.
    		builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
                            clean(dialogType, dialog);
                        }
                    });
    		
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				
				@Override
				public void onCancel(DialogInterface dialog) {
					ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
					clean(dialogType, dialog);
				}
			});
    	}
        

        // The dialog is shown before it is stored. A second request of the same type replaces the
        // tracked entry.
        final ThemedAlertDialog dialog = builder.build();
        dialog.show();
        dialogs.put(dialogType, dialog);
    }

    /**
     * Flashes a short incoming-call splash: it wakes the screen, shows the splash over the lock
     * screen, starts ring and vibration on a separate thread, and closes the splash after 1500 ms.
     */
    private void createRingSplashDialog(final String name, final String number) {
        PowerManager manager =
            (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock turns the screen on and is acquired with a 1500 ms timeout, so it releases
        // itself in step with the splash. ON_AFTER_RELEASE keeps the screen lit for a while
        // afterwards.
        final PowerManager.WakeLock fullLock =
            manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);

        // Lets the window appear over the keyguard and ignore touches that look like a cheek
        // press.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        View dlgView = createRingSplashView();
        final ThemedAlertDialog ringSplashDialog = createRingSplashDialog(dlgView);
        populateDialog(name, number, dlgView);
        // Keyed by number, so a second splash for the same number replaces the entry. A null
        // number is stored under the null key.
        dialogs.put(number, ringSplashDialog);
        handleRingtone();
        fullLock.acquire(1500);
        ringSplashDialog.show();

        // Background timer: after 1500 ms it moves to the UI thread to remove and dismiss the
        // splash. An interrupt only ends the wait early.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1500);
                } catch (InterruptedException e) {

                }
                DialogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clean(number, ringSplashDialog);
                    }
                });
            }
        }.start();
    }

    /**
     * On a worker thread, plays the phone ringtone on the ring stream through the speaker and
     * vibrates for about 1500 ms. Ringing is skipped while a SIP call is ringing or in progress,
     * but vibration runs either way. Playback errors are logged and vibration still proceeds.
     */
    private void handleRingtone() {
        new Thread() {
            @Override
            public void run() {
                boolean shall_ring = true;
                Vibration vibration = new Vibration(DialogActivity.this);
                MediaPlayer ringtone_mediaplayer =
                    CallTonePlayer.getRingToneTypePhone(DialogActivity.this);
                SipCallManager sipCallManager =
                    ClientCommonApplication.getInstance().getSipCallManager();
                AudioManager m_amAudioManager;
                m_amAudioManager =
                    (AudioManager) DialogActivity.this.getSystemService(AUDIO_SERVICE);
                if (sipCallManager.hasRingingCall()
                    || sipCallManager.isCurrentlyCalling()) {
                    shall_ring = false;
                }
                if (shall_ring) {
                    Log.d(TAG,
                        "[bluetoothDevice] startRingtone play STREAM_RING");
                    try {
                        ringtone_mediaplayer.setAudioStreamType(AudioManager.STREAM_RING);
                        ringtone_mediaplayer.prepare();
                        m_amAudioManager.setSpeakerphoneOn(true);
                        ringtone_mediaplayer.start();
                    } catch (Exception ex) {
                        Log.e(TAG, "Cannot play ringtone", ex);
                    }
                }
                vibration.initVibration();
                try {
                    sleep(1500);
                } catch (InterruptedException e) {}
                vibration.cancelVibrate();
                // Stops playback and turns the speaker off only when ringing was allowed and the
                // player is still playing.
                if (shall_ring && ringtone_mediaplayer.isPlaying()) {
                    ringtone_mediaplayer.stop();
                    m_amAudioManager.setSpeakerphoneOn(false);
                }
            }
        }.start();
    }

    /**
     * Inflates the incoming-call layout. On a phone in landscape, its call layout is switched to
     * horizontal.
     */
    private View createRingSplashView() {
        View view =
            ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.incoming_call, null);
        if (!ClientCommonApplication.getInstance().isTablet()
            && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout incomingcallLayout =
                (LinearLayout) view.findViewById(R.id.incomingcall_call_layout);
            incomingcallLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        return view;
    }

    /**
     * Wraps the view in a dialog that uses the incoming-call theme.
     */
    private ThemedAlertDialog createRingSplashDialog(View contentView) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder
            .setThemeIncoming()
            .setContentView(contentView);
        return builder.build();
    }

    /**
     * Fills the splash view. The avatar comes from the XMPP avatar manager when the number maps to
     * a JID, and otherwise from the contact avatar manager by number. Name, number and label text
     * are set, and the audio button is labelled Accept. The video answer area is made INVISIBLE,
     * so it is hidden but keeps its space in the layout.
     */
    private void populateDialog(String name, String number, View dlgView) {
        ClientCommonApplication app =
            ClientCommonApplication.getInstance();

        ImageView avatarImageview =
            (ImageView)dlgView.findViewById(R.id.incoming_call_avatar);
        String jid = app.getCallControllerBusinessLogic().getJidForNumber(number);
        if (jid != null) {
            app.getXmppAvatarManager().
                displayImage(jid, avatarImageview);
        } else {
            app.getContactAvatarManager().
                displayImage(number, avatarImageview);
        }


        TextView nameTextView =
            (TextView) dlgView.findViewById(R.id.incoming_call_name);
        nameTextView.setText(name);

        TextView numberTextView =
            (TextView) dlgView.findViewById(R.id.incoming_call_number);
        numberTextView.setText(number);

        TextView incomingText =
            (TextView) dlgView.findViewById(R.id.incoming_call_text);
        incomingText.setText(R.string.incoming_call);

        RelativeLayout acceptAudioLayout =
            (RelativeLayout) dlgView.findViewById(R.id.audio_call_answer_layout);
        ImageView audioAnswerImage =
            (ImageView) acceptAudioLayout.
                findViewById(R.id.incoming_call_button_image);
        audioAnswerImage.setImageResource(R.drawable.incomingcall_voice);
        TextView audioCallAnswerText =
            (TextView) acceptAudioLayout.
                findViewById(R.id.incoming_call_button_text);
        audioCallAnswerText.setText(R.string.accept);

        RelativeLayout acceptVideoLayout =
            (RelativeLayout) dlgView.findViewById(R.id.video_call_answer_layout);
        acceptVideoLayout.setVisibility(View.INVISIBLE);
    }

}
