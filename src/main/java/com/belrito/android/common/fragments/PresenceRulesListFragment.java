/*
 * Lists the presence modes the user can set rules for and reports the tapped one to the hosting
 * activity. onViewCreated tags each mode row with a mode name from PresenceRulesActivity.Modes, or
 * the literal "offline". onClick passes that tag to the activity through
 * OnPesenceSelectedListener, so the host must implement that interface. The first row's icon and
 * label depend on whether the app runs on a tablet. Connection callbacks show toasts on the UI
 * thread while the activity is alive.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesListFragment extends BaseFragment implements View.OnClickListener, ConnectionEventListener, OwnAvatarChangedListener, OwnPresenceChangedListener {

    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private ImageView avatar;
    private Toolbar toolbar;
    private TextView online;
    private TextView away;
    private TextView busy;
    private TextView invisible;
    private TextView offline;
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

    private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();

    /**
     * Implemented by the host activity; it receives the tag string of the tapped row.
     */
    public interface OnPesenceSelectedListener {
        public void onPesenceSelected(String presence);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and removed in onDestroy, so connection events reach the fragment for
        // its whole lifetime.
        ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_rules_list_fragment, container, false);

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        // Added on every view creation and removed in onDestroyView, so a recreated view does not
        // stack extra listeners.
        ownPresenceManager.addOwnPresenceChangedListener(this);
        online = (TextView) view.findViewById(R.id.online);
        // Tablets show the row as available and phones as mobile, but both pass the same AVAILABLE
        // tag on click.
        if (app.isTablet()) {
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_available, 0, 0, 0);
            online.setText(R.string.available);
        } else {
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_on_mobile, 0, 0, 0);
            online.setText(R.string.mobile);
        }
        // onClick casts each tag to String, so every row's tag must be a String.
        online.setTag(PresenceRulesActivity.Modes.AVAILABLE);
        online.setOnClickListener(this);

        away = (TextView) view.findViewById(R.id.away);
        away.setTag(PresenceRulesActivity.Modes.AWAY);
        away.setOnClickListener(this);

        busy = (TextView) view.findViewById(R.id.busy);
        busy.setTag(PresenceRulesActivity.Modes.DND);
        busy.setOnClickListener(this);

        offline = (TextView) view.findViewById(R.id.offline);
        offline.setTag("offline");
        offline.setOnClickListener(this);

    }

    private void initToolbar(final View view) {
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);

        toolbar.setVisibility(View.VISIBLE);
        // The title is set before updateToolbar prepares the toolbar menu.
        toolbar.setTitle(R.string.configure);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            // Prepares the toolbar's own menu, since the activity's invalidation above covers only
            // the activity menu.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onDestroyView() {
        // Paired with the add in onViewCreated.
        ownPresenceManager.removeOwnPresenceChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // A host activity that does not implement OnPesenceSelectedListener makes this cast throw
        // ClassCastException on the first tap.
        if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(invisible) || v.equals(offline)) {
            ((OnPesenceSelectedListener) getActivity()).onPesenceSelected((String) v.getTag());
        }
    }

    @Override
    public void onAvatarChanged() {
    }

    @Override
    public void onPresenceChanged() {
    }

    /**
     * Callbacks can arrive after the activity is gone or finishing, so toasts are posted only
     * while this holds.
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
        handleConnectivityChange();

        // The toast is posted through runOnUiThread so the callback can arrive on any thread.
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
}
