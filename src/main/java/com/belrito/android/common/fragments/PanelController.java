/*
 * Stacks fragments inside one container by hiding and showing them instead of replacing them, and
 * tracks their order as a list of tags whose last entry is on top. Showing a fragment hides the
 * current top, adds or re-shows the requested one and moves its tag to the end. Popping goes
 * through a pause-aware handler, so the tag list and visible fragment change only when the message
 * is processed. The owner should call pause and resume with its own lifecycle. The welcome
 * fragment acts as the bottom: it is never popped and does not count as content.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.utils.PauseHandler;

import java.util.ArrayList;

/**
 * 
 * An utility class that is responsible for hiding and showing
 * fragments in a resource holder. The side effect for using
 * this class is that shown fragments are only hidden, so they
 * stay in memory.
 * 
 */
public class PanelController
{
	public static final String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";
	public static final String DIRECTORY_CONTACT_FRAGMENT_TAG = "DIRECTORY_CONTACT_FRAGMENT_TAG";
	public static final String CONTACT_CHOOSER_FRAGMENT_TAG = "CONTACT_CHOOSER_FRAGMENT_TAG";
	public static final String CONTACT_DETAIL_FRAGMENT_TAG = "CONTACT_DETAIL_FRAGMENT_TAG";
	public static final String COMMUNICATION_FRAGMENT_TAG = "COMMUNICATION_FRAGMENT_TAG";
	public static final String CALL_LOG_CONTACT_CARD_FRAGMENT_TAG = "CALL_LOG_CONTACT_CARD_FRAGMENT_TAG";

	/**
	 * The message code that processMessage matches to perform a pop.
	 */
	private int MESSAGE_POP_FRAGMENT = 1;
	
	private FragmentManager fragmentManager;

	private ArrayList<String> mList;
	
	private int mResourceId;
	
	/**
	 * processMessage is the only place where a queued pop is carried out.
	 */
	private PauseHandler handler = new PauseHandler()
    {
        @Override
        protected boolean storeMessage(Message message)
        {
            return true;
        }

        @Override
        protected void processMessage(Message message)
        {
            if (MESSAGE_POP_FRAGMENT == message.what)
            {
                doPopFragment();
            }
        }
    };
    
	public PanelController(FragmentManager fragmentManager, int resourceId)
	{
		this.fragmentManager = fragmentManager;
		mList = new ArrayList<String>();
		mResourceId = resourceId;
	}
	
	public void pause(){
	    handler.pause();
	}
	
	public void resume(){
	    handler.resume();
	}
	
	/**
	 * Removes the tag before appending it, so each tag appears at most once. For example,
	 * [WELCOME, COMMUNICATION] becomes [COMMUNICATION, WELCOME] after placing WELCOME on top.
	 */
	private void placeOnTop(String tag){
		mList.remove(tag);
		mList.add(tag);
	}
	
	
	
    public Fragment showFragment(String fragmentTag)
	{
	    return showFragment(fragmentTag, (Bundle) null);
	}
    
    /**
     * The bundle is applied only when a new fragment is created. A fragment already in the manager
     * is shown again with its old arguments.
     */
    public Fragment showFragment(String fragmentTag, Bundle bundle)
	{
		hideLastFragment();
		Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (fragment == null)
		{
			fragment = getNewFragmentByTag(fragmentTag);
			if (bundle != null){
			    fragment.setArguments(bundle);
			}
			ft.add(mResourceId, fragment, fragmentTag);
		}
		else
		{
			ft.show(fragment);
		}
		ft.commit();
		placeOnTop(fragmentTag);
		return fragment;
	}

	/**
	 * Adds a new fragment and shows this one.
	 * @param fragmentTag The tag used for identification.
	 * @param toAdd The fragment which is added and shown.
	 * @return The new added fragment.
	 */
	
    public Fragment showFragment(String fragmentTag, Fragment toAdd)
	{
		hideLastFragment();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(mResourceId, toAdd, fragmentTag);
		ft.commit();
		placeOnTop(fragmentTag);
		return toAdd;
	}
	
	
	public void hideLastFragment()
	{
		Fragment entry = getLastElement();

		if (entry != null)
		{
			fragmentManager.beginTransaction().hide(entry).commit();
		}
	}

	/**
	 * Only COMMUNICATION_FRAGMENT_TAG maps to its own class. Any other tag, such as
	 * DIRECTORY_CONTACT_FRAGMENT_TAG, creates a WelcomeFragment under that tag.
	 */
	private Fragment getNewFragmentByTag(String fragmentTag)
	{
		if (fragmentTag.equals(COMMUNICATION_FRAGMENT_TAG))
		{
			return new CommunicationFragment();
		}
		else
		{
			return new WelcomeFragment();
		}
	}


	/**
	 * Returns true as soon as the pop is queued, before the list changes, so isLast and
	 * hasFragments still report the old top until the message runs.
	 */
	public boolean popFragment()
	{
		boolean fragmentWasPopped = true;
		if (mList.isEmpty() || isLast(WELCOME_FRAGMENT_TAG))
		{
			fragmentWasPopped = false;
		}
		else
		{
		    // Go through the handler so the pop is held back while paused.
			handler.sendEmptyMessage(MESSAGE_POP_FRAGMENT);
		}
		
		return fragmentWasPopped;
	}

	/**
	 * Hides the top fragment and shows the new top in the same transaction, so the switch is
	 * applied in one commit.
	 */
	private void doPopFragment() {
	    Fragment currentFragment = getLastElement();
        if (currentFragment != null){
            // Remove last entry.
            removeLastEntry();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(currentFragment);
            
            // Show next in stack if any.
            if (!mList.isEmpty()){
                Fragment nextFragment = getLastElement();
                if (nextFragment != null){
                    ft.show(nextFragment);
                }
            }
            ft.commit();
        }
	}
	
	public boolean isLast(String fragmentTag)
	{
		boolean result = false;
		if (!mList.isEmpty())
		{
			String lastEntry = mList.get(mList.size()-1);
			result = fragmentTag.equals(lastEntry);
		}
		return result;
	}

	public boolean hasFragments()
	{
		return (!mList.isEmpty() && !isLast(WELCOME_FRAGMENT_TAG));
	}

	private String removeLastEntry()
	{
		String element = null;
		if (!mList.isEmpty())
		{
			element = mList.remove(mList.size()-1);
		}
		return element;
	}
	
	/**
	 * A tag that is not on top is only dropped from the order. Its fragment stays in the manager
	 * and keeps whatever visibility it had.
	 */
	public void removeFragment(String fragmentTag)
	{
		if (isLast(fragmentTag))
		{
			popFragment();
		}
		else
		{
			mList.remove(fragmentTag);
		}
	}
	
	
	/**
	 * Returns null when the list is empty or when the top tag has no fragment in the manager.
	 */
	public Fragment getLastElement()
	{
		Fragment result = null;
		if (!mList.isEmpty())
		{
			String tag = mList.get(mList.size()-1);
			result = getFragment(tag);
		}
		return result;
	}
	
	public Fragment getFragment(String tag)
	{
	    return fragmentManager.findFragmentByTag(tag);
	}
	
	/**
	 * Asks the fragment manager, not the tag list, so a fragment removed from the order but still
	 * attached still counts.
	 */
	public boolean contains(String tag){
	    return (fragmentManager.findFragmentByTag(tag) != null);
	}
}
