package com.belrito.android.common.view;

import android.support.v4.view.ViewPager;

/**
 * Extends OnPageChangeListener so an implementation can be registered on the ViewPager it is bound
 * to and follow its page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 */
	public void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 * @param initialPosition
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Set the current page of both the ViewPager and indicator.
	 */
	public void setCurrentItem(int item);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	public void notifyDataSetChanged();
}
