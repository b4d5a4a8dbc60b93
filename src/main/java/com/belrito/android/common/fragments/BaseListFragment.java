/*
 * Gives list fragments a UI-thread runner that acts only while attached, and a keyboard hide that
 * moves focus to the subclass's focus view. Unlike BaseFragment, hiding runs immediately on the
 * calling thread, and focus is requested even when detached; only the hide call itself checks
 * attachment.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.welmelin.android.common.util.ContextUtils;

public abstract class BaseListFragment extends ListFragment
{
	abstract protected View getFocusPool();
    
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
        if( this.getFocusPool() != null )
        {
        	this.getFocusPool().requestFocus();
            FragmentActivity activity = this.getActivity();
            if( ( activity != null ) && !this.isDetached() )
            {
                ContextUtils.hideSoftInput( activity, this.getFocusPool() );
            }
        }
    }
}
