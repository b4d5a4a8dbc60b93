/*
 * Shows a chat-participant chooser fragment in the content view, styled as a dialog on tablets,
 * and returns the chosen participant to the caller as the activity result.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.SingleChatChooserFragment;
import com.belrito.android.common.listener.SingleChatChooserListener;

import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserActivity extends ActivityBase implements SingleChatChooserListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		if ( ClientCommonApplication.getInstance().isTablet() ) {
			super.applyDialogTheme();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		SingleChatChooserFragment fragment = new SingleChatChooserFragment();
		fragment.setSingleChatChooserListener(this);
		ft.replace(android.R.id.content, fragment);
		
		ft.commit();
	}

	/**
	 * Hands the choice back as the SELECTED_BUDDY_EXTRA string extra with RESULT_OK, then closes.
	 * A caller started with startActivityForResult reads it in onActivityResult.
	 */
	@Override
	public void onParticipantChosen(String buddy) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SELECTED_BUDDY_EXTRA", buddy);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
