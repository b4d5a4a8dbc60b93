/*
 * Holds one row of a contact filter list (title, icon resource, item id, optional spinner title
 * and a checked flag) and builds that row's view itself. getViewType returns the ordinal of the
 * adapter's LIST_ITEM row type. getView inflates a new row on every call and fills it from the
 * fields. toString returns the title, so widgets that show items by their string show the title.
 */
package com.belrito.android.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.adapter.ContactFilterAdapter;
import com.belrito.android.common.view.listener.FilterItem;

import org.belrito.android.R;

public class ContactFilterItem implements FilterItem
{
	private int mIcon;
	private String mTitle;
	private int mItemId;

	private boolean mIsChecked;

	/**
	 * Set only by the four-argument constructor and stays null when the three-argument one is
	 * used.
	 */
	private String mSpinnerTitle;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param icon
	 * @param itemId
	 */
	public ContactFilterItem(String title, int icon, int itemId)
	{
		mTitle = title;
		mIcon = icon;
		mItemId = itemId;
	}

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param listTitle
	 * @param icon
	 * @param itemId
	 */
	public ContactFilterItem(String title, String listTitle, int icon, int itemId)
	{
		mTitle = title;
		mIcon = icon;
		mItemId = itemId;
		mSpinnerTitle = listTitle;
	}

	/**
	 * Returns item ID
	 * @return
	 */
	public int getItemId()
	{
		return mItemId;
	}

	public void setItemId(int id)
	{
		mItemId = id;
	}

	/**
	 * Returns the title for the item
	 * 
	 * @return
	 */
	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * Return the icon for the item
	 * 
	 * @return
	 */
	public int getIcon()
	{
		return mIcon;
	}

	/**
	 * Changes only the field, so a row already built keeps its old check mark until getView is
	 * called again.
	 */
	public void setChecked(boolean isChecked)
	{
		mIsChecked = isChecked;
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	@Override
	public String toString()
	{
		return mTitle;
	}

	@Override
	public int getViewType()
	{
		return ContactFilterAdapter.RowType.LIST_ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater)
	{
		// Inflated with a null parent, so each call makes a new, unattached view and no recycled
		// row is reused.
		View mView = inflater.inflate(R.layout.contact_filter_item_layout, null);

		ImageView iconView = (ImageView) mView.findViewById(R.id.icon);
		TextView titleView = (TextView) mView.findViewById(R.id.title);
		ImageView checkView = (ImageView) mView.findViewById(R.id.check);

		// Each child is null-checked, so a layout that lacks one of these ids still returns a row
		// with the other children filled.
		if (iconView != null)
			iconView.setImageResource(mIcon);

		if (titleView != null)
			titleView.setText(mTitle);

		if (checkView != null)
		{
			if (mIsChecked)
				checkView.setVisibility(View.VISIBLE);
			else
				checkView.setVisibility(View.GONE);
		}

		return mView;
	}

	/**
	 * Returns spinner filter title
	 * 
	 * @return
	 */
	public String getSpinnerTitle()
	{
		return mSpinnerTitle;
	}
}
