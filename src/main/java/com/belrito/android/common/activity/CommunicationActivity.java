/*
 * Base activity for screens that deal with voice and video calls: it turns incoming intents into
 * an incoming-call dialog, a call-waiting dialog or a switch to the communication fragment for an
 * ongoing call. It registers with the call controller as an active-calls listener and answers
 * those callbacks by refreshing, dismissing or clicking the dialogs it built, and by clearing
 * in-call window flags once no call remains. Ongoing calls go through a PauseHandler that is
 * paused in onPause and resumed in onPostResume, so fragment switches are tied to the activity's
 * lifecycle. Subclasses provide the SIP and XSI call, transfer and conference requests and the
 * panelController used for every fragment switch. It also dials feature access codes for call pull
 * and park, and toggles VoIP mode.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.GroupChatFragment;
import com.belrito.android.common.fragments.PanelController;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Serves as both the call-controller listener, registered in onCreate and onResume and removed in
 * onDestroy, and the chat data listener that refreshes the communication fragment.
 */
public abstract class CommunicationActivity extends ActivityBase implements
            ActiveCallsUpdateListener, OnChatBeanDataChangedEventListener  {

    public static final String EXTRA_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";
    public static final String EXTRA_REMOTE_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI";

    /**
     * Actions read by handleIntent; the two voice actions act only when the intent also carries
     * EXTRA_CALL_ID, and the XSI action may carry call_info_extra.
     */
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String ACTION_VOICE_CALL_SELECTED = "action_voice_call_selected";
    public static final String ACTION_XSI_CALL = "action_xsi_call";

	/**
	 * The what code for messages sent to handler; processMessage ignores any other value.
	 */
	private static final int MESSAGE_TYPE_CALL = 17;
	protected static final String TAG = Log
			.getTagUI(CommunicationActivity.class);
	/**
	 * Holds whichever call-waiting dialog, SIP or XSI, was created last; the click listeners read
	 * this field when they run, not when they were built.
	 */
	private  Dialog mCallWaitingDialog;
	/**
	 * Set only when handleCall finds a call in state 2, compared in onCallInfoUpdated to decide
	 * whether the showing dialog belongs to the updated call, and cleared by
	 * clearIncomingCallData.
	 */
	private Call incomingCall;
	private Dialog incomingCallDialog;
	public static final String CALLOPTION_EXTRA = "CALLOPTION_EXTRA";
	public static final String RESULT_EXTRA = "RESULT_EXTRA";
	public static final int NO_CALL_TYPE_RESULT = 0;
	public static final int NEW_CALL_VOICE_RESULT = 1;
	public static final int NEW_CALL_VIDEO_RESULT = 2;
	public static final int TANSFER_TALK_FIRST_RESULT = 3;
	public static final int DIRECT_TANSFER_RESULT = 4;
	public static final int CONFERENCE_RESULT = 5;
    /**
     * The same mask is passed to addFlags and clearFlags, so entering and leaving a call only
     * touches these window bits.
     */
    static final int IN_CALL_FLAGS = 557056;
	
    protected ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Not assigned in this class, yet every fragment switch and the resume and pause hooks
     * dereference it, so a subclass must set it before onPostResume runs.
     */
    protected PanelController panelController;

	/**
	 * Hooks for subclasses; the SIP transfer and conference variants take the id of the call to
	 * act on, while the XSI variants take no arguments.
	 */
	public abstract void requestNewSipCall();
	
	public abstract void requestNewXsiCall();
	
	public abstract void requestSipTransfer(final int callId);
	 
	public abstract void requestXsiTransfer();
	
	public abstract void requestSipConference(final int callId);
	
	public abstract void requestXsiConference();
	
	
    /**
     * Posts the change to the UI thread so callers on any thread can use it; the flags are applied
     * when the Runnable runs, not when this method returns.
     */
    protected void setInCallFlags() {
        Log.d(TAG, "setInCallFlags()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(IN_CALL_FLAGS);
            }
        });
    }
    
    /**
     * Called from updateCurrentCalls once the controller reports no current call; it mirrors
     * setInCallFlags with the same mask.
     */
    protected void clearInCallFlags() {
        Log.d(TAG, "clearInCallFlags()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(IN_CALL_FLAGS);
            }
        });
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        // Registers for call updates for the activity's whole life; onResume registers again with
        // the same listener.
        callControllerBusinessLogic.addActiveCallsUpdateListener(this);
    }
    
    @Override
    protected void onDestroy() {
        CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        // Unregisters before super.onDestroy so no call callback reaches this activity while it is
        // being torn down.
        callControllerBusinessLogic.removeActiveCallsUpdateListener(this);
    	super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Routes an intent only for a logged-in session with a configuration; every accepted action
     * first becomes the activity's current intent through setIntent.
     */
    private void handleIntent(Intent intent) {
        UCConfiguration ucConfiguration = app.getUCConfiguration();
		// Without a login or configuration the activity hands over to LauncherActivity and
		// finishes, so no action in the intent is processed.
		if (!app.isLoggedIn() || ucConfiguration == null) {
			Intent activityIntent = IntentUtils
					.createSingleTopActivityIntent(
							CommunicationActivity.this,
							LauncherActivity.class);
			startActivity(activityIntent);
			finish();
			return;
		}
		String action = intent.getAction();
		// A null or empty action is ignored without changing getIntent().
		if (TextUtils.isEmpty(action)) {
			return;
		}
		
		Log.v(TAG, "MainActivity onNewIntent this=" + this.toString() + ";action=" + action);
		
		// Example: ACTION_VOICE_CALL with EXTRA_CALL_ID 7 calls handleCall(7); without the extra
		// the id reads as -1 and the intent is dropped.
		if (ACTION_VOICE_CALL.equals(action)) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
			if (callId != -1) {
				setIntent(intent);
				handleCall(callId);
			}
		} else if (ACTION_VOICE_CALL_SELECTED.equals(action)) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
			if (callId != -1) {
				setIntent(intent);
				handleSelectedCall(callId);
			}
		}
		else if (ACTION_XSI_CALL.equals(action)) {
			setIntent(intent);
			// When present, the list must hold at least three entries, read in order as call id,
			// display name and display number for the waiting-call dialog; without it the XSI call
			// is shown directly.
			ArrayList<String> args = intent.getStringArrayListExtra("call_info_extra");
			if (args == null) {
				handleXsiCall();
			} else {
				createXsiWaitingCallDialog(args.get(0), args.get(1), args.get(2));
			}
		}
	}    
    
    /**
     * Uses the fragment directly if it already exists; otherwise the handle_xsi_call flag travels
     * in the arguments of the fragment that showFragment creates.
     */
    protected  void handleXsiCall() {
    	CommunicationFragment chatFragment = getCommunicationFragment();
		if (chatFragment != null) {
			panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
			chatFragment.handleXsiCall();
		} else {
			Bundle args = new Bundle();
			args.putBoolean("handle_xsi_call", true);
			panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
		}
    }
    
    @Override
    protected void onResume() {
    	// Registers the listener again on every resume, though onPause does not remove it.
    	super.onResume();
        CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        callControllerBusinessLogic.addActiveCallsUpdateListener(this);
    }
    
   /**
    * storeMessage returns true for every message, and processMessage acts only on
    * MESSAGE_TYPE_CALL, reading the call id from arg1.
    */
   private PauseHandler handler = new PauseHandler() {

		@Override
		protected boolean storeMessage(Message message) {
			return true;
		}

		@Override
		protected void processMessage(Message msg) {
			if (msg.what == MESSAGE_TYPE_CALL) {
				handleOngoingCallHandler(msg.arg1);
			}
		}
	};
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Resumed after super.onPostResume so queued call messages and panel work run once the
        // activity has fully resumed.
        handler.resume();       
        panelController.resume();
    }
    
    @Override
    protected void onPause() {
        // Both are paused before super.onPause, so nothing routed through them runs after this
        // point.
        handler.pause();  
        panelController.pause();
        super.onPause();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Phones only: tablets keep the layout they were inflated with, and orientations other
    	// than landscape or portrait leave the dialogs unchanged.
    	if (!app.isTablet()) {
    		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		changeDialogOrientation(mCallWaitingDialog, LinearLayout.HORIZONTAL);
        		changeDialogOrientation(incomingCallDialog, LinearLayout.HORIZONTAL);
        	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        		changeDialogOrientation(mCallWaitingDialog, LinearLayout.VERTICAL);
        		changeDialogOrientation(incomingCallDialog, LinearLayout.VERTICAL);
        	}
    	}
    	
    }

    private void changeDialogOrientation(Dialog dialog, int orientation) {
    	// A null or hidden dialog is skipped; a showing one must contain incomingcall_call_layout
    	// as a LinearLayout.
    	if (dialog != null && dialog.isShowing()) {
			LinearLayout top_layout = (LinearLayout) dialog.findViewById(R.id.incomingcall_call_layout);
			top_layout.setOrientation(orientation);
		}
    }
    
	/**
	 * Dialogs created while a phone is already in landscape start horizontal here, since
	 * onConfigurationChanged only adjusts dialogs that are already showing.
	 */
	private View createIncomingCallView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View incomingCallLayout = inflater.inflate(R.layout.incoming_call, null);
        if (!app.isTablet()) {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout top_layout = (LinearLayout) incomingCallLayout.findViewById(R.id.incomingcall_call_layout);
				top_layout.setOrientation(LinearLayout.HORIZONTAL);
			}
		} 
        return incomingCallLayout;
    }

    private ThemedAlertDialog createIncomingCallDialog(View dialogView) {
        ThemedAlertDialog.Builder alertBuilder = new ThemedAlertDialog.Builder(this);
        alertBuilder.setThemeIncoming().setContentView(dialogView);
        return alertBuilder.build();
    }

	/**
	 * Each button first dismisses the dialog. Accepting passes false for audio or true for video
	 * with the call id, then routes the call through handleOngoingCall; rejecting calls
	 * declineIncomingCall without an id.
	 */
	private void createWaitingCallDialog(final int callId, final boolean isVideo, Call call) {
		
		View dlgView = createIncomingCallView();
		mCallWaitingDialog = createIncomingCallDialog(dlgView);
		
		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallWaitingDialog.dismiss();
				app.getCallControllerBusinessLogic().acceptWaitingCall(false, callId);
				handleOngoingCall(callId);
			}
		};
		
		View.OnClickListener acceptVideoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallWaitingDialog.dismiss();
				app.getCallControllerBusinessLogic().acceptWaitingCall(true, callId);
				handleOngoingCall(callId);
			}
		};
		
		View.OnClickListener rejectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallWaitingDialog.dismiss();
				app.getCallControllerBusinessLogic().declineIncomingCall();
			}
		};		
		populateDialog(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, acceptVideoListener, rejectListener);
			
		mCallWaitingDialog.show();
	}

    /**
     * The XSI dialog is audio only: populateDialog gets isVideo false and a null video listener,
     * so the video button is hidden. Accepting and declining pass the XSI call id, and an accepted
     * call is shown at once through handleXsiCall rather than the handler.
     */
    private void createXsiWaitingCallDialog(final String callId, 
    		String displayName, String displayNumber) {
		
		View dlgView = createIncomingCallView();
		mCallWaitingDialog = createIncomingCallDialog(dlgView);
		
		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallWaitingDialog.dismiss();
				app.getXsiCallManager().acceptWaitingCall(callId);
				handleXsiCall();
			
			}
		};
		
		View.OnClickListener rejectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallWaitingDialog.dismiss();
				app.getXsiCallManager().declineIncomingCall(callId);
			}
		};		
		populateDialog(false, displayName, displayNumber, dlgView, acceptAudioListener, null, rejectListener);
			
		mCallWaitingDialog.show();
	}

    
	private void createIncomingCallDialog(final int id, final boolean isVideo, Call call) {
    	
		// The wake lock and in-call window flags are set before the dialog is built and shown.
		final CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        callControllerBusinessLogic.handleWakeLock();
        
		setInCallFlags();
		
		View dlgView = createIncomingCallView();
		incomingCallDialog = createIncomingCallDialog(dlgView);

        incomingCallDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only key-down events for volume keys are handed to the controller, and
                        // its return value decides whether the event is consumed; every other key
                        // returns false and gets the dialog's default handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                case KeyEvent.KEYCODE_VOLUME_UP:
                                    return ClientCommonApplication.getInstance().getCallControllerBusinessLogic().handleVolumeUpDownButtons();
                            }
                        }
                        return false;
                    }
                }
        );

		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Clearing first dismisses the dialog and drops incomingCall, so later
				// onCallInfoUpdated calls no longer match this call.
				clearIncomingCallData();
				callControllerBusinessLogic.acceptIncomingAudioCall();
				handleOngoingCall(id);
			}

		};
		
		View.OnClickListener acceptVideoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				clearIncomingCallData();
				// Video is accepted through acceptVideoCallWhenUIisReady rather than a direct
				// accept, and the ongoing-call switch follows through the handler.
				callControllerBusinessLogic.acceptVideoCallWhenUIisReady();
				handleOngoingCall(id);
			}

		};
		
		View.OnClickListener rejectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearIncomingCallData();
				callControllerBusinessLogic.declineIncomingCall();
			}
		};		
		populateDialog(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, acceptVideoListener,
                rejectListener);
			
		incomingCallDialog.show();
	}
	
	
	private void clearIncomingCallData() {
		incomingCall = null;
		if (incomingCallDialog != null) {
			incomingCallDialog.dismiss();
			incomingCallDialog = null;
		}
	}

	/**
	 * The avatar comes from the XMPP avatar manager when the controller maps the number to a JID,
	 * otherwise from the contact avatar manager keyed by the number.
	 */
	private void populateDialog(boolean isVideo, String name, String number,
		View dlgView, 
		View.OnClickListener acceptAudioListener, 
		View.OnClickListener acceptVideoListener, 
		View.OnClickListener rejectListener) {
		

		ImageView imageView = (ImageView) dlgView.findViewById(R.id.incoming_call_avatar);
		String jid = app.getCallControllerBusinessLogic().getJidForNumber(number);
		if (jid != null) {
			app.getXmppAvatarManager().displayImage(jid, imageView);
		} else {
			app.getContactAvatarManager().displayImage(number, imageView);
		}

		TextView nameTextView = (TextView) dlgView.findViewById(R.id.incoming_call_name);
		nameTextView.setText(name);
		TextView numberTextView = (TextView) dlgView.findViewById(R.id.incoming_call_number);
		numberTextView.setText(number);
		
		TextView incomingCallTextView = (TextView) dlgView.findViewById(R.id.incoming_call_text);
		// Example: isVideo true shows incoming_video_call, labels the audio button
		// btn_call_accept_audio_value and keeps the video button visible; false shows
		// incoming_call with an accept label.
		if (isVideo) {
			incomingCallTextView.setText(R.string.incoming_video_call);
		} else {
			incomingCallTextView.setText(R.string.incoming_call);
		}

		RelativeLayout audioRelativeLayout = (RelativeLayout) dlgView
				.findViewById(R.id.audio_call_answer_layout);	
		ImageView buttonImage = (ImageView) audioRelativeLayout.findViewById(R.id.incoming_call_button_image);
		buttonImage.setImageResource(R.drawable.incomingcall_voice);
		TextView buttonText = (TextView) audioRelativeLayout.findViewById(R.id.incoming_call_button_text);
		if (isVideo) {
			buttonText.setText(R.string.btn_call_accept_audio_value);
		} else {
			buttonText.setText(R.string.accept);
		}
		
		audioRelativeLayout.setOnClickListener(acceptAudioListener);
		
		RelativeLayout videoRelativeLayout = (RelativeLayout) dlgView
				.findViewById(R.id.video_call_answer_layout);
		buttonImage = (ImageView) videoRelativeLayout.findViewById(R.id.incoming_call_button_image);
		buttonImage.setImageResource(R.drawable.incomingcall_video);
		buttonText = (TextView) videoRelativeLayout.findViewById(R.id.incoming_call_button_text);
		buttonText.setText(R.string.btn_call_accept_video_value);
		
		videoRelativeLayout.setOnClickListener(acceptVideoListener);
				
		// INVISIBLE keeps the video button's space in the layout, so the audio and reject buttons
		// keep their positions.
		if (!isVideo) {
			videoRelativeLayout.setVisibility(View.INVISIBLE);
		}
		
		RelativeLayout rejectRelativeLayout = (RelativeLayout) dlgView	
				.findViewById(R.id.call_reject_layout);
		rejectRelativeLayout.setOnClickListener(rejectListener);
	}
	
	

	/**
	 * An unknown id is ignored. Video needs both a video call and a video license, so a video call
	 * without a license shows as audio. State 2 opens the incoming dialog, state 4 the waiting
	 * dialog, and any other state goes straight to ongoing-call handling.
	 */
	private void handleCall(int callId) {
		Call call = app.getCallControllerBusinessLogic().getCall(callId);
		if (call != null) {
			int callState = call.getState();
			boolean isVideo = call.isVideo() && LicenseManager.getInstance().isVideoLicensed();
			if (callState == 2) {
				incomingCall = call;
				createIncomingCallDialog(callId, isVideo, call);
				
			} else if (callState == 4) {
				createWaitingCallDialog(callId, isVideo, call);
				
			} else { 
				handleOngoingCall(callId);	
			}

		}
	}

	

	/**
	 * Refreshes the labels only while the incoming dialog is showing and belongs to the updated
	 * call; the dialog is captured in a local so the UI-thread Runnable updates that dialog even
	 * if the field is cleared first.
	 */
	@Override
	public void onCallInfoUpdated(final Call call) {
		Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated displayName: "
				+ call.getDisplayName());
		if (incomingCallDialog != null && incomingCallDialog.isShowing()) {
			final Dialog dialog = incomingCallDialog;
			Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");

			if (call.equals(incomingCall)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated onUI displayName: "
								+ call.getDisplayName());

						TextView nameTextView = (TextView) dialog
								.findViewById(R.id.incoming_call_name);
						nameTextView.setText(call.getDisplayName());
						TextView numberTextView = (TextView) dialog
								.findViewById(R.id.incoming_call_number);
						numberTextView.setText(call.getDisplayNumber());

					};
				});
			}
		}
	}

	/**
	 * Shows the call with full focus: handleCurrentCall(true) or is_all_focus true. Unlike ongoing
	 * calls it runs at once instead of through the handler, and an unknown id does nothing.
	 */
	private void handleSelectedCall(int callId) {
		Call call = ClientCommonApplication.getInstance()
				.getCallControllerBusinessLogic().getCall(callId);
		if (call != null) {
			CommunicationFragment chatFragment = getCommunicationFragment();
			if (chatFragment != null) {
				panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
				chatFragment.handleCurrentCall(true);
				setInCallFlags();

			} else {
				Bundle args = new Bundle();
				args.putBoolean("handle_current_call", true);
				args.putBoolean("is_all_focus", true);
				args.putInt("EXTRA_CALL_ID", call.getId());
				panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
				setInCallFlags();
			}
		}

	}

	/**
	 * Sends the call id through the PauseHandler instead of switching fragments here, which ties
	 * the switch to the pause and resume calls in onPause and onPostResume.
	 */
	private void handleOngoingCall(int callId) {
		Log.d(TAG, "[surfaces] handleOngoingCall " + callId);
		Message msg = handler.obtainMessage(MESSAGE_TYPE_CALL);
		msg.arg1 = callId;
		handler.sendMessage(msg);
	}
	
	/**
	 * Looks the id up again when the message is processed; if the call has gone, the overload
	 * receives null and does nothing.
	 */
	private void handleOngoingCallHandler(int callId){
		Log.d(TAG, "[surfaces] handleOngoingCallHandler " + callId);
		Call call = ClientCommonApplication.getInstance()
				.getCallControllerBusinessLogic().getCall(callId);
		
		handleOngoingCallHandler(call);
	}
		
	/**
	 * Protected so subclasses can change how an ongoing call is shown; an existing fragment is
	 * reused, otherwise the call id and flags go in the fragment arguments, and in-call flags are
	 * set on both paths.
	 */
	protected void handleOngoingCallHandler(final Call call) {
		
		if (call != null) {
			CommunicationFragment chatFragment = getCommunicationFragment();
			if (chatFragment != null) {
				panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
				chatFragment.handleCurrentCall(false);
				setInCallFlags();

			} else {
				Bundle args = new Bundle();
				args.putBoolean("handle_current_call", true);
				args.putBoolean("is_all_focus", false);
				args.putInt("EXTRA_CALL_ID", call.getId());
				panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
				setInCallFlags();
			}
		}

	}
	
    /**
     * Returns null when no fragment is registered under the tag; any fragment stored there must be
     * a CommunicationFragment for the cast to hold.
     */
    public CommunicationFragment getCommunicationFragment() {
        return (CommunicationFragment) panelController.getFragment("COMMUNICATION_FRAGMENT_TAG");
    }	
    
    @Override
    public void onWaitingCallTerminated() {
        Log.d(TAG, "[surfaces] onWaitingCallTerminated");
        // Dismisses and drops the dialog whether or not it is showing; isShowing only affects the
        // log.
        if (mCallWaitingDialog != null) {
            Log.d(TAG, "[surfaces] has waiting dialog");
            if (mCallWaitingDialog.isShowing())
                Log.d(TAG, "[surfaces] is showing dialog");
            mCallWaitingDialog.dismiss();
            mCallWaitingDialog = null;
        }
    }
    
    @Override
    public void onIncomingCallTerminated() {
        Log.d(TAG, "[surfaces] onIncomingCallTerminated");
        // Same pattern as onWaitingCallTerminated but for the incoming dialog; incomingCall itself
        // is not cleared here.
        if (incomingCallDialog != null) {
            Log.d(TAG, "[surfaces] has incoming dialog");
            if (incomingCallDialog.isShowing())
                Log.d(TAG, "[surfaces] is showing dialog");
            incomingCallDialog.dismiss();
            incomingCallDialog = null;
        }
    }

	/**
	 * Prefers the incoming dialog over the waiting one and clicks its audio button, so a headset
	 * answer runs the same listener as a tap.
	 */
	@Override
	public void onAnswerCallViaBluetooth() {
		if (incomingCallDialog != null && incomingCallDialog.isShowing()) {
			final View audioButton = incomingCallDialog.findViewById(R.id.audio_call_answer_layout);
			performClick(audioButton);
		} else if (mCallWaitingDialog != null && mCallWaitingDialog.isShowing()) {
			final View audioButton = mCallWaitingDialog.findViewById(R.id.audio_call_answer_layout);
			performClick(audioButton);
		}
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		if (incomingCallDialog != null && incomingCallDialog.isShowing()) {
			final View declineButton = incomingCallDialog.findViewById(R.id.call_reject_layout);
			performClick(declineButton);
		} else if (mCallWaitingDialog != null && mCallWaitingDialog.isShowing()) {
			final View declineButton = mCallWaitingDialog.findViewById(R.id.call_reject_layout);
			performClick(declineButton);
		}
	}

    /**
     * Posts the click to the view so it runs on the UI thread after the current callback; a null
     * view is ignored.
     */
    public void performClick(final View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.performClick();
                }
            });
        }
    }

	/**
	 * Only clears flags; setting them again is left to the call-handling paths.
	 */
	@Override
	public void updateCurrentCalls() {
		if (!app.getCallControllerBusinessLogic().isCurrentlyCalling()) {
			clearInCallFlags();
		}
	}
	
	/**
	 * Example: outgoing option 2 is dialed as 4, any other option unchanged. Without a call-pull
	 * access code nothing is dialed.
	 */
	protected void handleCallPull() {
		CallSettings callSettings = CallSettings.getInstance();
		int callOption = callSettings.getOutgoingCallOption();
		if (callOption == 2) {
			callOption = 4;
		}
		FeatureAccessCodes facList = app.getFeatureAccessCodes();
		if (facList.hasCallPullFAC()) {
			String number = facList.getCallPullFAC().getCode();
			CallHelper callHelper = new CallHelper(this);
			callHelper.makeVoiceCall(number, callOption);
		}

	}
    
    /**
     * Always dials the park code with call option 3, whatever the user's outgoing setting.
     */
    public void handleCallPark() {
    	FeatureAccessCodes facList = app.getFeatureAccessCodes();
        if (facList.hasCallParkFACs()) {
            String number = facList.getCallParkFAC().getCode();
            CallHelper callHelper = new CallHelper(this);
            callHelper.makeVoiceCall(number, 3);
        }
    }
    
    public void handleCallParkRetrieve() {
    	CallSettings callSettings = CallSettings.getInstance();
        int callOption = callSettings.getOutgoingCallOption();
        // Applies the same 2 to 4 mapping as handleCallPull before dialing the retrieve code.
        if (callOption == 2) {
            callOption = 4;
        }
    	FeatureAccessCodes facList = app.getFeatureAccessCodes();
        if (facList.hasCallParkFACs()) {
            String number = facList.getCallParkRetrieveFAC().getCode();
            CallHelper callHelper = new CallHelper(this);
            callHelper.makeVoiceCall(number, callOption);
        }
    }
    
    /**
     * Flips and stores the VoIP preference before the location services and push registration run.
     * Turning it on sets call option 3 and logs in SIP only; turning it off picks 0 when mobile
     * call permission, call-through and its display are all true, otherwise 1, then logs out SIP
     * only.
     */
    public void handleSwitchVoipMode() {
    	boolean voicpModeActive = !UCSharedPreference.isVoipModeActive();
    	UCSharedPreference.setVoipModeActive(voicpModeActive);
    	Log.d(TAG, "VoIP mode enabled: " + voicpModeActive);
    	BWLocationUtils.handleBWServices();
    	// The registration service is asked to force a refresh only when push notifications are
    	// enabled in the configuration.
    	if (app.getUCConfiguration().arePushNotificationsEnabled()) {
			Intent registerIntent = new Intent(app, UCOneRegistrationIntentService.class);
			registerIntent.setAction("action_register_call");
			registerIntent.putExtra("extra_force_refresh", true);
			app.startService(registerIntent);
    	}
    	CallSettings callSettings = CallSettings.getInstance();
    	if (voicpModeActive) {
    		callSettings.setOutgoingCallOption(3);
    		app.getConnectionManager().loginSipOnly();
    	} else {
    		if (ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions() && callSettings.canCallThrough() && 
    				ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
    			callSettings.setOutgoingCallOption(0);
    		} else {
    			callSettings.setOutgoingCallOption(1);
    		}
    		app.getConnectionManager().logoutSipOnly();
    		
    	}
    }
    	
    	

	@Override
	public void onChatBeanDataChanged() {
		// The group chat view is refreshed only when the current chat is a GroupChatFragment; the
		// message count updates whenever the communication fragment exists.
		if (getCommunicationFragment() != null) {
			if (getCommunicationFragment().getChatFragment() != null && getCommunicationFragment().getChatFragment() instanceof GroupChatFragment) {
				((GroupChatFragment)getCommunicationFragment().getChatFragment()).updateView();
			}
			getCommunicationFragment().updateChatMessageCount();
		}
		
	}

	
}
