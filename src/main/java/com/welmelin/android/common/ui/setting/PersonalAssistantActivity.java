/*
 * Hosts the personal assistant fragment in a content frame and passes the back key to it first,
 * finishing only when the fragment does not consume it.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.SafeAppCompatActivity;

import org.belrito.android.R;

public class PersonalAssistantActivity extends SafeAppCompatActivity {

	public static final String PERSONAL_ASSISTANT_FRAGMENT_TAG = "PERSONAL_ASSISTANT_FRAGMENT_TAG";
	private PersonalAssitantFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_assitant_layout);

		// After a recreation the fragment manager may already hold the fragment, so it is looked
		// up by tag and a second copy is added only when none is found.
		fragment = (PersonalAssitantFragment) getSupportFragmentManager().findFragmentByTag(PERSONAL_ASSISTANT_FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new PersonalAssitantFragment();
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, fragment, PERSONAL_ASSISTANT_FRAGMENT_TAG);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// If no fragment is set, the default back behaviour applies.
		if (fragment == null) {
			super.onBackPressed();
		} else {
			// quit activity only if the fragment did not handle the back press
			if (!fragment.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
}
