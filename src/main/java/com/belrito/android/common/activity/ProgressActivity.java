package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.utils.Log;

import org.belrito.android.R;

/**
 * Exists only to host a progress dialog. Each call starts it with an action, so a Service can show
 * or hide the dialog without an Activity of its own.
 */
public class ProgressActivity extends Activity {
	private static final String TAG = Log.getTagClient(ProgressActivity.class);
	protected ProgressDialog progressDialog;
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_CHAT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG";
	
	/**
	 * Call this method in Service or other non-Activity context to show
	 * progress dialog anywhere in an android application.
	 * 
	 * This method should be used in pair with hideProgressDialog method.
	 * 
	 * @param ctx - android activity context.
	 */
	static public void showProgressChatDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		// Required to start an activity from a non-Activity context such as a Service or the
		// application.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    progressIntent.setAction(ACTION_SHOW_PROGRESS_CHAT_DIALOG);
		ctx.startActivity(progressIntent);
	}

	/**
	 * Call this method in Service or other non-Activity context to show
	 * progress dialog anywhere in an android application.
	 * 
	 * This method should be used in pair with hideProgressDialog method.
	 * 
	 * @param ctx - android activity context.
	 */
	static public void showProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    progressIntent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	/**
	 * Call this method in Service or other non-Activity context to hide
	 * progress dialog previously shown by showProgressDialog.
	 * 
	 * This method should be used in pair with showProgressDialog method.
	 * 
	 * @param ctx - android activity context.
	 */
	static public void hideProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    progressIntent.setAction(ACTION_HIDE_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	Log.d(TAG, "ProgressActivity:onCreate");
    	processIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.d(TAG, "ProgressActivity:onNewIntent");
    	// Keeps getIntent() in step with the latest action delivered to the running instance.
    	setIntent(intent);
    	processIntent(intent);
    }

    private void processIntent(Intent intent) {
    	String action = intent.getAction();
    	// Both show actions share one dialog. The message is picked only when the dialog is first
    	// built, so a chat request while the generic dialog exists keeps the "processing" text.
    	if ( ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action) || ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action) ) {
    		if ( progressDialog != null ) {
    			if ( ! progressDialog.isShowing() ) {
    				progressDialog.show();
    			}
    		} else {
    			String message = getString(R.string.processing);
    			if ( ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action) ) {
    				message = getString(R.string.initiating_chat);
    			}
    			// Indeterminate and cancelable, so Back cancels it and runs the listener below.
    			progressDialog = ProgressDialog.show(this, "", message, true, true);
				// Clearing the field before finishing makes the next show action build a new
				// dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progressDialog = null;
						finish();
					}
				});
    		}
    	} else if ( ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action) ) {
    		if ( progressDialog != null ) {
    			// cancel() rather than dismiss(), so the cancel listener runs and the activity
    			// finishes.
    			progressDialog.cancel();
    		} else {
    			// Nothing is showing, so a hide request only closes the activity.
    			finish();
    		}
    	} else {
    		// An unknown or null action closes at once. equalsIgnoreCase(null) is false, so a null
    		// action lands here.
    		finish();
    	}
	}
    
    @Override
	protected void onDestroy() {
		Log.d(TAG, "ProgressActivity:onDestroy");
		// Dismiss before the window is destroyed so the dialog does not outlive its activity.
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
