/*
 * Shows presence rules as two fragment screens in the activity's content view. The first screen
 * lists presence modes, and the second configures the chosen mode. The list fragment reports a
 * selection through onPesenceSelected, which turns the mode into a numeric presence ID and passes
 * both to the configure fragment as arguments. On tablets the dialog theme is applied before any
 * fragment is shown.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.fragments.PresenceRulesListFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

public class PresenceRulesActivity extends ActivityBase implements PresenceRulesListFragment.OnPesenceSelectedListener {

	public static final String EXTRA_PRESENCE_ID = "extra_presence";
	public static final String EXTRA_MODE = "extra_mode";
	
	/**
	 * These are the mode keys passed between the list and configure screens. The first three come
	 * from the Smack presence modes; offline is a literal string.
	 */
	public static class Modes {
		public static final String AVAILABLE = Presence.Mode.available.toString();
		public static final String AWAY = Presence.Mode.away.toString();
		public static final String DND = Presence.Mode.dnd.toString();
		public static final String OFFLINE = "offline";
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if ( ClientCommonApplication.getInstance().isTablet() )
	    	super.applyDialogTheme();
	    showPresenceRulesListFragment();
    }

	void showPresenceRulesListFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		PresenceRulesListFragment fragment = new PresenceRulesListFragment();
		ft.replace(android.R.id.content, fragment);
		ft.commit();
	}
	
	/**
	 * The configure screen goes on the back stack, so Back pops it and restores the list. The mode
	 * must be non-null because toString is called on it.
	 */
	void showPresenceRulesConfigureFragment(String mode, int presenceID) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		PresenceRulesConfigureFragment fragment = new PresenceRulesConfigureFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_MODE, mode.toString());
		args.putInt(EXTRA_PRESENCE_ID, presenceID);
		fragment.setArguments(args);
		ft.replace(android.R.id.content, fragment);
		ft.addToBackStack(PresenceRulesConfigureFragment.class.getName());
		ft.commit();
	}

	@Override
	public void onPesenceSelected(String mode) {
		// Maps the mode to a presence ID: available gives 0 on tablets and -10 otherwise, away
		// gives -30 and dnd gives 100. Offline and any other string keep the -1000 default.
		int presenceID = -1000;
		if ( mode == Modes.AVAILABLE ) {
			if ( ClientCommonApplication.getInstance().isTablet() )
				presenceID = 0;
			else
				presenceID = -10;
		} else if ( mode == Modes.AWAY )
			presenceID = -30;
		else if ( mode == Modes.DND )
			presenceID = 100;
		else if ( mode == Modes.OFFLINE )
			presenceID = -1000;
		showPresenceRulesConfigureFragment(mode, presenceID);
	}
	
}
