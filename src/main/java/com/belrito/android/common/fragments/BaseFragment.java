/*
 * Gives fragments helpers that run work on the UI thread only while attached and that hide or show
 * the soft keyboard. Subclasses supply a focus target through getFocusPool and a toolbar refresh
 * through updateToolbar. Showing the keyboard is deferred through a Handler, which checks
 * attachment again before asking the input method service to show it.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welmelin.android.common.util.ContextUtils;

public abstract class BaseFragment extends Fragment
{
	abstract protected View getFocusPool();
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * messages are handled there, normally on the main thread.
     */
    private Handler showKeybaordHandler =
        new Handler()
        {
            @Override
            public void handleMessage ( Message msg )
            {
                Activity activity = BaseFragment.this.getActivity();
                if( ( activity != null ) && !BaseFragment.this.isDetached() )
                {
                    InputMethodManager imm =
                        ( InputMethodManager )BaseFragment.this
                            .getActivity()
                                .getSystemService( Activity.INPUT_METHOD_SERVICE );
                    imm.showSoftInput( ( View )msg.obj,
                        InputMethodManager.RESULT_SHOWN );
                }
            }
        };

    abstract public void updateToolbar ();
    
    protected void runOnUiThreadIfAttached ( Runnable runnable )
    {
        Activity activity = this.getActivity();
        if( ( activity != null ) && !this.isDetached() )
        {
            activity.runOnUiThread( runnable );
        }
    }
    
    protected void hideKeyboard ()
    {
    	// The focus view must exist before anything is queued; the runnable then moves focus to it
    	// and hides the keyboard from that view.
    	if (getFocusPool() != null)
    	{
	    	this.runOnUiThreadIfAttached (new Runnable()
	        {
	            @Override
	            public void run ()
	            {
	            	BaseFragment.this.getFocusPool().requestFocus();
	                ContextUtils.hideSoftInput( BaseFragment.this.getActivity(), BaseFragment.this.getFocusPool() );
	            }
	        });
    	}
    }
    
    protected void hideKeyboard (final View view)
    {
    	if (view != null)
    	{
	    	this.runOnUiThreadIfAttached (new Runnable()
	        {
	            @Override
	            public void run ()
	            {
	            	view.requestFocus();
	                ContextUtils.hideSoftInput( BaseFragment.this.getActivity(), view );
	            }
	        });
    	}
    }
    
    protected void showKeyboard (View view)
    {
        if (view != null)
        {
            // Focus is requested at once, but the keyboard request waits 200 ms and is dropped if
            // the fragment has detached by then.
            view.requestFocus();
            Message msg = new Message();
            msg.obj = view;
            this.showKeybaordHandler.sendMessageDelayed( msg,
                200 );
        }
    }
}
