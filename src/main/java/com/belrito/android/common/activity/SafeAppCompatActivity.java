package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.belrito.common.application.ClientCommonApplication;

public class SafeAppCompatActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If we were started here but no UC client configuration is available in the ClientCommonApplication then finish.
		if ( ! ClientCommonApplication.getInstance().hasUCConfiguration() ) {
			// finish() only schedules closing. A subclass's onCreate still runs after super
			// returns and must cope with no configuration.
			finish();
		}
	}

}
