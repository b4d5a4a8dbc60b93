/*
 * Runs the dialing tab: digits tapped on a Dialpad view are inserted at the cursor of a number
 * editor. What happens next depends on a three-valued state: the digits wait to be dialed, are
 * also sent as DTMF tones to the current call, or are handed to the host activity's
 * DialpadNumberListener while a contact is chosen during a call. updateState picks that state from
 * the contact-chooser flag and from whether a call is active and not on hold, and shows, hides,
 * enables or disables the call, video and overflow buttons to match. Each state change clears the
 * editor through onClear, which stores a non-empty number as the last dialed one when not in DTMF
 * state; an empty editor later recalls that number on a call-button click. The host activity must
 * be a MainActivity that also implements DialpadNumberListener.
 */
package com.welmelin.android.common.tab;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment that controls TAB with dialing pad and appropriate call buttons.
 */
public class DialpadTabFragment extends Fragment implements View.OnClickListener,
        OnLanguageChangedListener, TabAdapter {

    /**
     * Tag for logging purposes.
     */
    private static final String TAG = Log.getTagClient(DialpadTabFragment.class);

    /**
     * State flag indicating DEFAULT state.
     */
    private final static int STATE_DEFAULT = 1;

    /**
     * State flag indicating DTMF state.
     */
    private final static int STATE_DTMF = 2;
    
    /**
     * State flag indicating contact chooser mode during a call.
     */
    private final static int STATE_INCALL_CONTACT_CHOOSER = 3;

    /**
     * Current dialpad fragment state flag.
     */
    private int currentState = STATE_DEFAULT;
    
    /**
     * Calling btn
     */
    private View btnCall;
    
    /**
     * Video calling btn
     */
    private View btnVideoCall;

    /**
     * Editor for entering a telephone number.
     */
    private EditText digitsText;

    /**
     * Dialpad.
     */
    private Dialpad dialPad;
    
    /**
     * Shows whether VoIP mode is on or off; it is only made visible when the configuration enables
     * VoIP mode.
     */
    private TextView voipModeLabel;
    
    /**
     * Dialpad number listener.
     */
    private DialpadNumberListener dialpadNumberListener;
    
    /**
     * Tag under which the overflow fragment is registered with the activity's fragment manager, so
     * later clicks can find it to toggle or remove it.
     */
    private static final String MENU_OVERFLOW_FRAGMENT_DIALPAD = "MENU_OVERFLOW_FRAGMENT_DIALPAD";

    /**
     * Overlay made visible whenever the overflow button is pressed; tapping it removes the
     * overflow fragment and hides the overlay again.
     */
    private RelativeLayout menuOverflowFragmentOverlay;

    private ImageButton menuOverflowButton;

    /**
     * Created in initView, so it stays null until the view is built; both call buttons and the
     * long press on key 1 depend on it.
     */
    private CallHelper helper;
    
    
    
    /**
     * The host activity is cast to both MainActivity and DialpadNumberListener, so a host lacking
     * either type fails here with a ClassCastException. The chooser state set here is kept by
     * initView; the default state may later become DTMF once updateState sees an active call.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        this.dialpadNumberListener = (DialpadNumberListener) mainActivity;
        
        if(mainActivity.isModeChooser()) {
        	this.currentState = STATE_INCALL_CONTACT_CHOOSER;
        }else{
        	 this.currentState = STATE_DEFAULT;
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.dialer_activity, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.removeMenuOverflowFragment();
        
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only refreshes the voicemail indicator; dialPad is already assigned because onCreateView ran
     * initView first.
     */
    public void onViewCreated (View view, Bundle savedInstanceState) {
        updateVMNotification();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onRefresh();
    }
    
    @Override
    public void onPause() {
        // Closes the overflow menu so it is not left open behind a paused fragment.
        this.removeMenuOverflowFragment();
        super.onPause();
    }

    /**
     * Blinks the number editor once.
     */
    public void animateDigitsTextView() {
        if (digitsText != null) {
            // Fades from opaque to transparent over 250 ms, then repeats once in reverse, so the
            // editor vanishes and reappears within 500 ms.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(250);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            digitsText.startAnimation(animation);
        }
    }


    /**
     * Looks up every widget and wires its listeners. It is also rerun on the current view from
     * onChangeViewOrientation, which is why initDigitsEditText carries the typed number over. It
     * ends with updateState so the buttons match the current call.
     */
    private void initView(View v) {

        initDigitsEditText(v);
        initDialpad(v);
        initDeleteButton(v);
        
        this.menuOverflowButton = (ImageButton) v.findViewById(R.id.menuOverflow);
        helper = new CallHelper(getActivity());
        
        voipModeLabel = (TextView) v.findViewById(R.id.voip_mode_label);
        // The label text is set only when the feature is enabled; otherwise the label is hidden
        // and never updated here.
        if (ClientCommonApplication.getInstance().getUCConfiguration().isVoipModeEnabled()) {
            voipModeLabel.setVisibility(View.VISIBLE);
            handleVoipMode();
        } else {
            voipModeLabel.setVisibility(View.GONE);
        }
        

        btnCall = v.findViewById(R.id.voice_button);
        btnCall.setOnClickListener(this);
        // A long press dials at once with the fixed option 4 instead of the configured outgoing
        // option. The number is read before onClear empties the editor and stores it as last
        // dialed. In contact-chooser state the press is not consumed, so no call is placed.
        btnCall.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean processed = false;
                if (currentState != STATE_INCALL_CONTACT_CHOOSER) {
                    String number = digitsText.getText().toString();
                    onClear();
                    helper.makeVoiceCall(number, 4);
                    processed = true;
                }
                return processed;
            }
        });
        
        btnVideoCall = v.findViewById(R.id.video_button);
        btnVideoCall.setOnClickListener(this);
        
        menuOverflowFragmentOverlay = (RelativeLayout) v.findViewById(R.id.menuOverflowFragmentOverlay);
        menuOverflowFragmentOverlay.setVisibility(View.GONE);
        menuOverflowFragmentOverlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                removeMenuOverflowFragment();
            }
        });
        
        // The first press adds a DialpadOverflowFragment to its container; later presses find it
        // by tag and toggle it between shown and hidden. The overlay is made visible on every
        // press, even when the press hides the fragment.
        View.OnClickListener overflowListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Fragment overflow = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
                        if (overflow == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.menuOverflowFragmentContainer, new DialpadOverflowFragment(), MENU_OVERFLOW_FRAGMENT_DIALPAD);
                            ft.commit();
                        } else {
                            FragmentTransaction ft = fm.beginTransaction();
                            if (overflow.isHidden()) {
                                ft.show(overflow);
                            } else {
                                ft.hide(overflow);
                            }
                            ft.commit();
                        }   
                        
                        menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
                    }
                };
        menuOverflowButton.setOnClickListener(overflowListener);  

        // True keeps the chooser state set in onCreate; false lets updateState choose between
        // default and DTMF from the current call.
        updateState(currentState == STATE_INCALL_CONTACT_CHOOSER);
    }
    
    private void handleVoipMode() {
        if (UCSharedPreference.isVoipModeActive()) {
            voipModeLabel.setText(R.string.voip_mode_on);
        } else {
            voipModeLabel.setText(R.string.voip_mode_off);
        }
    }

    /**
     * The delete click removes the character before the cursor: with the cursor at 3 and no
     * selection, delete(2, 3) drops the third character. With the cursor at 0, start is -1 and
     * nothing is removed.
     */
    protected void initDeleteButton(View v) {
        View deleteButton = v.findViewById(R.id.deleteButton);
        /**
         * Set click listener on "delete" button.
         */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "deleteButton.OnClickListener()");

                // Turning focus off keeps typed input away from the editor; touching it makes it
                // focusable again in touch mode.
                digitsText.setFocusable(false);
                int start = digitsText.getSelectionStart() - 1;
                int end = digitsText.getSelectionEnd();

                if (start > -1) {
                    digitsText.getText().delete(start, end);
                }
                
                // On tablets in chooser state the call button is hidden, so every edit is pushed
                // to the listener at once instead of on a call click.
                if (STATE_INCALL_CONTACT_CHOOSER == currentState
                        && ClientCommonApplication.getInstance().isTablet()) {
                    dialpadNumberListener.onDialpadNumberUpdated(digitsText.getText().toString());
                }
            }
        });

        // Set long click listener on "delete" button.
        deleteButton
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.i(TAG, "deleteButton.OnLongClickListener()");

                        digitsText.setFocusable(false);
                        int start = digitsText.getSelectionStart() - 1;

                        // The whole text is cleared only when the cursor is past position 0; with
                        // the cursor at the start the text stays, yet the listener below is still
                        // told the number is empty.
                        if (start > -1) {
                            digitsText.getText().clear();
                        }
                        
                        if (STATE_INCALL_CONTACT_CHOOSER == currentState
                                && ClientCommonApplication.getInstance().isTablet()) {
                            dialpadNumberListener.onDialpadNumberUpdated("");
                        }
                        return true;
                    }
                });
    }

    /**
     * Connects dialpad key presses to the editor and, depending on the state, to DTMF sending or
     * to the listener.
     */
    protected void initDialpad(View v) {
        dialPad = (Dialpad) v.findViewById(R.id.dialPad);
        dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {

            @Override
            public void onDialpadKeyClicked(char keyChar) {

                Log.i(TAG, "dialPad.onDialpadKeyClicked()");

                digitsText.setFocusable(false);
                int start = digitsText.getSelectionStart();
                digitsText.getText().insert(start, String.valueOf(keyChar));

                // In DTMF state the digit is both shown and sent as a tone; it is not pushed to
                // the listener.
                if (STATE_DTMF == currentState) {
                    ClientCommonApplication.getInstance()
                            .getCallControllerBusinessLogic().sendDTMF(keyChar);
                } else if (STATE_INCALL_CONTACT_CHOOSER == currentState
                        && ClientCommonApplication.getInstance().isTablet()) {
                    dialpadNumberListener.onDialpadNumberUpdated(digitsText.getText().toString());
                }
            }

            @Override
            public boolean onDialpadKeyLongClicked(char keyChar) {

            	boolean processed = false;
            	
                Log.i(TAG, "dialPad.onDialpadKeyLongClicked()");

                // In default state the long presses mean 0 inserts "+", 1 starts a voicemail call,
                // * inserts "," and # inserts ";". Every key, including ones with no action, is
                // reported as handled.
                if (STATE_DEFAULT == currentState) {

                    digitsText.setFocusable(false);
                    int start = digitsText.getSelectionStart();

                    if (keyChar == '0') {
                        digitsText.getText().insert(start, "+");
                    } else if (keyChar == '1') {
                        helper.makeVoicemailCall();
                    } else if (keyChar == '*') {
                        digitsText.getText().insert(start, ",");
                    } else if (keyChar == '#') {
                        digitsText.getText().insert(start, ";");
                    }

                    processed = true;
                } else if (STATE_INCALL_CONTACT_CHOOSER == currentState) {
                    if (keyChar == '0') {
                    	
                    	digitsText.setFocusable(false);
                        int start = digitsText.getSelectionStart();
                        digitsText.getText().insert(start, "+");
                        processed = true;
                        
                    }
                }

                return processed;
            }

        });
    }

    /**
     * Any number already in the old editor is saved before the field is reassigned from the new
     * view, then restored with the cursor at its end. On the first call digitsText is null and
     * nothing is restored.
     */
    private void initDigitsEditText(View v) {
        String number = null;
        if (digitsText != null) {
            number = digitsText.getText().toString();
        }
        
        digitsText = (EditText) v.findViewById(R.id.digitsText);
        digitsText.setInputType(InputType.TYPE_CLASS_PHONE);
        digitsText.setFocusable(false);
        digitsText.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch to the editor's own handling after focus in touch
            // mode is enabled.
            public boolean onTouch(View v, MotionEvent event) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    digitsText.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        digitsText.setLongClickable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            digitsText.setTextIsSelectable(true);
        }

        if (number != null) {
            digitsText.setText(number);
            digitsText.setSelection(number.length());
        }
    }
    
    /**
     * True when call pull is enabled with its access code present, call park is enabled with its
     * access codes present, or VoIP mode is enabled. A null configuration gives false.
     */
    private boolean hasEnabledOverflowFunctions() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        FeatureAccessCodes featureAccessCodes = app.getFeatureAccessCodes();
        
        return ucConfiguration != null &&
            ((ucConfiguration.isCallPullEnabled() && featureAccessCodes.hasCallPullFAC() ||
             ucConfiguration.isCallParkEnabled() && featureAccessCodes.hasCallParkFACs() ||
             ucConfiguration.isVoipModeEnabled()));
    }

    /**
     * Called before every call placed from this tab and on each state change.
     */
    @Override
    public void onClear() {

        Log.started(TAG, "onClear()#started");

        String number = digitsText.getText().toString();
        // Digits typed during DTMF are tones for a live call, so they are not kept as a number to
        // redial.
        if (!TextUtils.isEmpty(number) && currentState != STATE_DTMF) {
            UCSharedPreference.setLastDialedNumber(number);
        }

        digitsText.setFocusable(false);
        digitsText.setText("");

        Log.finished(TAG, "onClear()#finished");
    }

    /**
     * Does nothing before the view is built; otherwise it shows the voicemail mark while the count
     * is above zero.
     */
    public void updateVMNotification(){
        if (dialPad != null) {
            dialPad.setHasVM(ClientCommonApplication.getInstance().getVMCount() > 0);
        }
    }

    /**
     * Guards fragment transactions, which need an attached activity that is not finishing.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }
    
    @Override
    public void onTabSelected() {
        Log.started(TAG, "onTabSelected()#started");

        ContextUtils.hideSoftInput(getActivity(), digitsText);

        Log.finished(TAG, "onTabSelected()#finished");
    }

    @Override
    public void onTabUnselected() {
        this.removeMenuOverflowFragment();
    }

    @Override
    public void onRefresh() {

        Log.started(TAG, "onRefresh()#started");

        // Only logs; the finish message appears just when the fragment is added and in a layout.
        if (this.isAdded() && this.isInLayout()) {
            Log.finished(TAG, "onRefresh()#finished");
        }
    }

    @Override
    public void onChangeViewOrientation(int orientation) {

        Log.started(TAG, "onChangeViewOrientation()#started");

        // Rewires listeners on the existing view and reruns updateState, keeping the typed number.
        initView(getView());

        Log.finished(TAG, "onChangeViewOrientation()#finished");
    }

    public boolean onSearch() {
        Log.finished(TAG, "onSearch()#finished");
        return false;
    }

    public boolean onKeyback() {
        Log.finished(TAG, "onKeyback()#finished");
        return false;
    }

    /**
     * Shared by the voice and video buttons. An empty editor places no call: it is filled with the
     * last dialed number, or a toast is shown if none is stored. A non-empty number goes to the
     * listener in chooser state, or is cleared and dialed by voice with the configured option, or
     * by video. Any other view id does nothing.
     */
    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClick()#started   view=" + view);

        digitsText
                .setFocusable(false); // Prevent manual input of telephone
        // numbers.

        String number = digitsText.getText().toString();
        if (TextUtils.isEmpty(number)) {
            String lastCalledNumber = UCSharedPreference
                    .getLastDialedNumber();
            if (null != lastCalledNumber
                    && !TextUtils.isEmpty(lastCalledNumber)) {
                digitsText.setText(lastCalledNumber);
                digitsText.setSelection(lastCalledNumber.length());
            } else {
                Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT)
                        .show();
            }
            Log.i(TAG, "onClick()#finished#1");
        } else {
            // Make call or video call
            if (R.id.voice_button == view.getId()) {
                if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
                    dialpadNumberListener.onDialpadNumberUpdated(number);
                } else {
                    onClear();
                    int callOption = CallSettings.getInstance().getOutgoingCallOption();
                    helper.makeVoiceCall(number, callOption);
                }
            } else {
                if (R.id.video_button == view.getId()) {
                    onClear();
                    helper.makeVideoCall(number);
                }
            }
        }
    }

    @Override
    public void onLanguageChanged() {
        // A language change only rewrites the VoIP label text.
        this.updateVoipModeState();
    }
    
    /**
     * Removes the overflow fragment when present and hides the overlay, but only while the
     * activity is alive.
     */
    public void removeMenuOverflowFragment() {
        if (isParentActivityAlive()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment overflow = fm.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
            if (overflow != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(overflow).commit();
            }
            if (menuOverflowFragmentOverlay != null) {
                menuOverflowFragmentOverlay.setVisibility(View.GONE);
            }
        }
    }

    public void updateVoipModeState() {

        // Posting to the UI thread lets callers on other threads update the label; getActivity
        // must not be null at that point.
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                handleVoipMode();
            }
        });
    }
    
    public void updateState(boolean isStateInCallContactChooser) {
        
        // Returns before the view exists, since the buttons below are assigned in initView.
        if (digitsText == null) {
            return;
        }

        int newState;

        if (isStateInCallContactChooser) {
            newState = STATE_INCALL_CONTACT_CHOOSER;

            menuOverflowButton.setVisibility(View.INVISIBLE);
            btnVideoCall.setVisibility(View.INVISIBLE);
            // On tablets the call button is hidden too, because edits are pushed to the listener
            // live.
            if (ClientCommonApplication.getInstance().isTablet()) {
                btnCall.setVisibility(View.INVISIBLE);
            }
        } else {
            
            if (hasEnabledOverflowFunctions()) {
                menuOverflowButton.setVisibility(View.VISIBLE);
            } else {
                menuOverflowButton.setVisibility(View.INVISIBLE);
            }

            if (LicenseManager.getInstance().isVideoLicensed()) {
                btnVideoCall.setVisibility(View.VISIBLE);
            } else {
                btnVideoCall.setVisibility(View.INVISIBLE);
            }
            btnCall.setVisibility(View.VISIBLE);

            Call currentCall = ClientCommonApplication.getInstance()
                    .getCallControllerBusinessLogic().getCurrentCall();
            // A held call counts as no call, so the number can start a new call; an active call
            // switches to DTMF and disables both call buttons.
            if (currentCall == null || currentCall.isOnHold()) {
                newState = STATE_DEFAULT;
                digitsText.setHint(R.string.start_new_call);
                btnCall.setEnabled(true);
                btnVideoCall.setEnabled(true);
            } else {
                newState = STATE_DTMF;
                digitsText.setHint(R.string.enter_digits);
                btnCall.setEnabled(false);
                btnVideoCall.setEnabled(false);
            }
        }

        // Example: in default state with "123" typed and a call becoming active, newState is DTMF.
        // onClear still sees the default state, stores "123" as last dialed and empties the editor
        // before the state switches.
        if (newState != currentState) {
            onClear();

            currentState = newState;
        }
    }
}
