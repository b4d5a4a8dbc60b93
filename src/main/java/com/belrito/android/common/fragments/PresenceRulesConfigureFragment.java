/*
 * Lets the user pick one call-handling rule for a single presence state and sends it through the
 * XMPP manager. When the view is created, the options are hidden behind a progress panel, four
 * action views are wired up, and the current rules are requested.
 * onCustomPresenceRulesDataReceived then reveals the options and checks the action that matches
 * the mode. A click builds a one-rule list and uploads it, showing progress again. If the upload
 * fails, a toast is shown and the last received rules are replayed to restore the checked state.
 * Listeners added in onCreate and onViewCreated are removed in onDestroy.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.CustomPresenceRulesListener;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesConfigureFragment extends BaseFragment implements View.OnClickListener, ConnectionEventListener, CustomPresenceRulesListener, OwnAvatarChangedListener, OwnPresenceChangedListener {

    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Presence state string from "extra_mode". It is written into every uploaded rule and compared
     * case-insensitively with the state of each received rule.
     */
    private String mode;
    /**
     * Used only to look up the display text held in presence.
     */
    private int presenceID;
    private String presence;
    private Toolbar toolbar;

    private LinearLayout presence_configure;
    private PresenceRulesAction none;
    private PresenceRulesAction forward_to_number;
    private PresenceRulesAction forward_to_voicemail;
    private PresenceRulesAction silent_alert;
    private TextView configure_presence_info;
    private RelativeLayout progress;
    /**
     * Last list delivered to onCustomPresenceRulesDataReceived, kept so a failed upload can replay
     * it. It is null until the first list arrives.
     */
    private ArrayList<CustomPresenceRule> rules;
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with removeConnectionEventListener in onDestroy, so connection callbacks reach
        // this fragment for its whole lifetime.
        ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_rules_configure_fragment, container, false);

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, mode stays null and presenceID stays 0.
        if (args != null) {
            mode = args.getString("extra_mode");
            presenceID = args.getInt("extra_presence");
            presence = ResUtils.getXMPPStatusText(getActivity(), presenceID);
        }
        // The toolbar title uses the presence text, so it is set up after the arguments are read
        initToolbar(view);
        // Removed again in onDestroy together with the other listeners.
        ownPresenceManager.addOwnPresenceChangedListener(this);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        progress = (RelativeLayout) view.findViewById(R.id.progress);
        // The options stay hidden until a rules list arrives, so the user never sees an unchecked
        // or stale choice.
        progress.setVisibility(View.VISIBLE);
        presence_configure = (LinearLayout) view.findViewById(R.id.presence_configure);
        presence_configure.setVisibility(View.GONE);

        configure_presence_info = (TextView) view.findViewById(R.id.configure_presence_info);
        if (activity != null) {
            // The presence text is wrapped in bold tags inside the formatted string, and
            // Html.fromHtml renders that part bold.
            String text = activity.getString(R.string.configure_presence_info_2, "<b>" + presence + "</b>");
            configure_presence_info.setText(Html.fromHtml(text));
        }

        // Each action view is tagged with the rule action name so received rules can find it
        none = (PresenceRulesAction) view.findViewById(R.id.none);
        none.setTitle(R.string.presence_rule_none);
        none.setAction(4);
        none.setTag("clear");
        none.setOnClickListener(this);

        forward_to_number = (PresenceRulesAction) view.findViewById(R.id.forward_to_number);
        forward_to_number.setTitle(R.string.presence_rule_forward_to_number);
        forward_to_number.setAction(0);
        forward_to_number.setTag("forwardtonumber");
        forward_to_number.setOnClickListener(this);

        forward_to_voicemail = (PresenceRulesAction) view.findViewById(R.id.forward_to_voicemail);
        forward_to_voicemail.setTitle(R.string.presence_rule_forward_to_voicemail);
        forward_to_voicemail.setAction(1);
        forward_to_voicemail.setTag("forwardtovoice");
        forward_to_voicemail.setOnClickListener(this);

        silent_alert = (PresenceRulesAction) view.findViewById(R.id.silent_alert);
        silent_alert.setTitle(R.string.presence_rule_silent_alert);
        silent_alert.setAction(2);
        silent_alert.setTag("silentalert");
        silent_alert.setOnClickListener(this);

        // The listener is set before the request so the response is delivered to this fragment.
        // The response may come off the UI thread, which is why the callbacks post to
        // runOnUiThread.
        ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRulesListener(this);
        ClientCommonApplication.getInstance().getXmppManager().getCustomPresenceRules();
    }

    private void initToolbar(final View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // Called after toolbar is assigned, so updateToolbar's null check passes and the toolbar's
        // own menu gets prepared.
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(presence);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Invalidates the activity's options menu only while the fragment is attached. It then runs
     * onPrepareOptionsMenu directly on the toolbar's menu.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onDestroy() {
        ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
        ClientCommonApplication.getInstance().getXmppManager().removeCustomPresenceRulesListener(this);
        ownPresenceManager.removeOwnPresenceChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // Clicks from any other view are ignored.
        if (v.equals(none) || v.equals(forward_to_number) || v.equals(forward_to_voicemail) || v.equals(silent_alert)) {
            // Forward-to-number needs a parameter. Until the view holds one, a click opens its
            // parameter dialog instead of uploading anything.
            if (v.equals(forward_to_number) && !forward_to_number.hasParam()) {
                ((PresenceRulesAction) v).showParamDialog();
            } else {
                // This local list shadows the rules field, which is left unchanged. A failed
                // upload therefore replays the last received rules: if they marked silentalert and
                // the user tapped forward to voicemail, silentalert is checked again.
                ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();
                CustomPresenceRule rule = new CustomPresenceRule();
                rule.setPresenceState(mode);
                // The view's tag becomes the rule's action name, and its parameter travels with
                // it.
                rule.setAction((String) ((PresenceRulesAction) v).getTag());
                rule.setParam(((PresenceRulesAction) v).getParam());
                rules.add(rule);
                // The options stay hidden until onCustomPresenceRulesDataReceived runs again,
                // either from the manager or from the failure replay.
                progress.setVisibility(View.VISIBLE);
                presence_configure.setVisibility(View.GONE);
                ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRules(rules);
            }
        }
    }

    /**
     * Keeps at most one action checked by clearing all four first. Passing null leaves all of them
     * unchecked.
     */
    private void checkAction(PresenceRulesAction v) {
        none.setChecked(false);
        forward_to_number.setChecked(false);
        forward_to_voicemail.setChecked(false);
        silent_alert.setChecked(false);
        if (v != null) {
            v.setChecked(true);
        }
    }

    @Override
    public void onAvatarChanged() {
    }

    @Override
    public void onPresenceChanged() {
    }

    /**
     * Guards every callback that posts to the activity, since callbacks may arrive after the
     * activity has gone or while it is finishing.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void handleConnectivityChange() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onConnectivityChange() {
        handleConnectivityChange();
    }

    @Override
    public void onLogoutXmppOnlyStarted() {
    }

    @Override
    public void onLoginXmppOnlyStarted() {
    }

    @Override
    public void onXmppOnlyConnectFailed() {
        // The toast is posted to the UI thread because this callback may arrive on another thread.
        handleConnectivityChange();

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    @Override
    public void onXmppOnlyConnect() {
        // Same pattern as the failure case, with the connected message.
        handleConnectivityChange();

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }

    private void setRules(ArrayList<CustomPresenceRule> rules) {
        this.rules = rules;
    }

    private ArrayList<CustomPresenceRule> getRules() {
        return this.rules;
    }

    /**
     * Marks the action stored for the current mode. Example: with rules [{away, silentalert},
     * {mode, forwardtovoice}], the first rule checks none, the second checks the forwardtovoice
     * view, sets its parameter and stops. If no rule matches, none stays checked.
     */
    @Override
    public void onCustomPresenceRulesDataReceived(final ArrayList<CustomPresenceRule> rules) {

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null list leaves the progress panel shown and the options hidden, and
                    // stored rules are not replaced.
                    if (rules != null) {
                        setRules(rules);
                        progress.setVisibility(View.GONE);
                        presence_configure.setVisibility(View.VISIBLE);
                        if (!rules.isEmpty()) {
                            for (CustomPresenceRule rule : rules) {
                                if (rule.getPresenceState().equalsIgnoreCase(mode)) {
                                    // findViewWithTag compares tags with equals, so the action
                                    // name must match a tag set in onViewCreated exactly,
                                    // including case. An unknown action returns null, and
                                    // checkAction then clears every action.
                                    PresenceRulesAction v = (PresenceRulesAction) getView().findViewWithTag(rule.getAction());
                                    checkAction(v);
                                    if (v != null) {
                                        v.setParam(rule.getParam());
                                    }
                                    break;
                                } else {
                                    // Runs for each non-matching rule before a match, and any
                                    // later match overrides it.
                                    checkAction(none);
                                }
                            }

                        } else {
                            checkAction(none);
                        }

                    }
                }
            });
        }
    }

    /**
     * Called when setCustomPresenceRules could not be saved.
     */
    @Override
    public void onCustomPresenceRulesDataUploadFailed() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.presence_rules_save_error, Toast.LENGTH_SHORT).show();
                    // Restores the progress panel and checked state from the last received list.
                    // If no list has arrived yet, null is passed and the progress panel stays
                    // shown.
                    onCustomPresenceRulesDataReceived(getRules());
                }
            });
        }
    }

}
