/*
 * Shows the call history as a tab. When its view is built, it picks either a local or a
 * server-backed history view from the app configuration and passes it the hosting activity's
 * chooser mode. After that, it forwards tab, menu, refresh, language and selection events to that
 * view. The view object is the fragment's only shared state. Every forwarding method checks it for
 * null, so calls made before onCreateView has run are silently dropped.
 */
package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallLogTabFragment extends Fragment implements OnLanguageChangedListener, TabAdapter {

    /**
     * Values for currentState. Only these two are ever assigned, and only STATE_DEFAULT lets the
     * phone options menu be inflated.
     */
    private static final int STATE_DEFAULT = 1;
    private static final int STATE_INCALL_CONTACT_CHOOSER = 3;

    private int currentState = STATE_DEFAULT;
    /**
     * Serves both as the root view returned to the framework and as the target of every forwarded
     * call. It stays null until onCreateView runs.
     */
    private AbstractCallHistoryTab callHistoryTab = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, which also acts as the contact-card listener handed to
        // the history view; any other host makes this cast throw.
        final MainActivity mainActivity = (MainActivity) getActivity();
        OnShowCallLogContactCardListener onShowCallLogContactCardListener = mainActivity;
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        // A missing configuration falls back to the server-backed CallHistoryTab, the same as a
        // configuration that is not set to local logs.
        if (configuration != null && configuration.isLocalCallLogsType()) {
            callHistoryTab = new LocalCallHistoryTab(mainActivity, onShowCallLogContactCardListener);
        } else {
            callHistoryTab = new CallHistoryTab(mainActivity, onShowCallLogContactCardListener);
        }

        // Chooser mode is read once here. Later calls to updateState reach the view but leave
        // currentState as it was set at creation, so the menu decision keeps using this value.
        boolean isStateChooser = mainActivity.isModeChooser();
        callHistoryTab.updateState(isStateChooser);
        if (isStateChooser) {
            currentState = STATE_INCALL_CONTACT_CHOOSER;
        } else {
            currentState = STATE_DEFAULT;
        }
        return callHistoryTab;
    }

    @Override
    public void onPause() {
        if (callHistoryTab != null) {
            callHistoryTab.dismissContextMenu();
        }
        super.onPause();
    }

    public void onTabSelected() {
        if (callHistoryTab != null) {
            callHistoryTab.onTabSelected();
        }
    }

    @Override
    public void onTabUnselected() {
        if (callHistoryTab != null) {
            callHistoryTab.onTabUnselected();
        }
    }

    public void onClear() {
        if (callHistoryTab != null) {
            callHistoryTab.onClear();
        }
    }

    public void onRefresh() {
        if (callHistoryTab != null) {
            callHistoryTab.onRefresh();
        }
    }

    public void onChangeViewOrientation(int width) {
        if (callHistoryTab != null) {
            callHistoryTab.onChangeViewOrientation(width);
        }
    }

    @Override
    public void onLanguageChanged() {
        if (callHistoryTab != null) {
            callHistoryTab.onLanguageChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On a phone, the call history menu is inflated only in default state with the
        // server-backed history. Tablets, chooser mode and local history get no items from this
        // fragment.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            if (currentState == STATE_DEFAULT && callHistoryTab instanceof CallHistoryTab) {
                inflater.inflate(R.menu.call_history_menu, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the view exists this returns false, so the item is left for other handlers.
        if (callHistoryTab != null) {
            return callHistoryTab.onOptionsItemSelected(item);
        }
        return false;
    }

    public void onSelection(CallLogInfo callLogInfo) {
        if (callHistoryTab != null) {
            callHistoryTab.onSelection(callLogInfo);
        }
    }

    public void onRemoveSelection() {
        if (callHistoryTab != null) {
            callHistoryTab.onRemoveSelection();
        }
    }

    public void updateState(boolean isModeInCallContactChooser) {
        if (callHistoryTab != null) {
            callHistoryTab.updateState(isModeInCallContactChooser);
        }
    }

}
