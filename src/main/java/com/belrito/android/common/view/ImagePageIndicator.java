/*
 * A row of clickable page indicators kept in a sorted map under keys 0, 1 and 2, each with its own
 * drawable. addPage creates an indicator for a known key and stores it if the key is absent.
 * update then attaches any stored indicator that is not yet a child, finding it by its tag.
 * setCurrentPage records the active key and marks only the matching indicator active. A click
 * passes the tapped indicator's tag to the listener, and SavedState keeps the current page across
 * state save and restore.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CommunicationPagerListener;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;

public class ImagePageIndicator extends LinearLayout implements View.OnClickListener
{
	private Context context;
	private int mCurrentPage;
	private CommunicationPagerListener mListener;
	
	/**
	 * A TreeMap iterates keys in ascending order, so update visits pages in the order 0, 1, 2.
	 */
	Map<Integer, CommunicationIndicator> pageMap = new TreeMap<Integer, CommunicationIndicator>();

	public ImagePageIndicator(Context context)
	{
		super(context);
		
		this.context = context;
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		update();
		// The map is still empty here, so these calls only set mCurrentPage to 0.
		setCurrentPage(0);
		selectCurrentPage();
	}
	
	public ImagePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;

		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		update();
	}
	
	private void update()
	{
		for (int key : pageMap.keySet())
		{
			// Each tag equals its map key, as set in addPage, so a found tag means the indicator
			// is already a child and is not added twice.
			if (findViewWithTag(key) == null)
			{
				if (key == 0)
				{
					addView(pageMap.get(key), 0);
				}
				else if (pageMap.size() > 1 && key == 1)
				{
					addView(pageMap.get(key), 1);
				}
				else
				{
					addView(pageMap.get(key));
				}
			}
		}
	}
	
	public void addPage(int key)
	{
		CommunicationIndicator view = null;
		
		switch (key)
		{
		case 0:
			view = new CommunicationIndicator(context, R.drawable.chat_view_page);
			view.setTag(0);
			break;
			
		case 1:
			view = new CommunicationIndicator(context, R.drawable.audio_view_page);
			view.setTag(1);
			break;

		case 2:
			view = new CommunicationIndicator(context, R.drawable.sharing_view_page);
			view.setTag(2);
			break;
		}
		
		// A key outside 0 to 2 leaves view null and nothing is stored. A key that is already
		// present keeps its existing indicator.
		if (view != null && pageMap.containsKey(key) == false)
		{
			view.setOnClickListener(this);
			pageMap.put(key, view);
		}

		update();
	}
	
	public void removePage(int key)
	{
		View view = pageMap.remove(key);
		if (view != null)
		{
			removeView(view);
		}
	}

	public void setCurrentPage(int key)
	{
		mCurrentPage = key;
		selectCurrentPage();
	}
	
	public void selectCurrentPage()
	{
		CommunicationIndicator view;
		
		for (int key : pageMap.keySet())
		{
			view = pageMap.get(key);
			if (view != null)
			{
				view.setActive(key == mCurrentPage);
			}
		}
	}

	public void updateCallIndicator(final boolean isVideo)
	{
		final CommunicationIndicator page = pageMap.get(1);

		if(page != null)
		{
			((Activity) context).runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					page.setIcon(isVideo ? R.drawable.video_view_page : R.drawable.audio_view_page);
				}
			});
		}
	}
	
	public void updateChatMessageCount(int count)
	{
		CommunicationIndicator page = pageMap.get(0);
		if(page != null)
		{
			page.setCount(count);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v instanceof CommunicationIndicator)
		{
			final CommunicationIndicator view = (CommunicationIndicator) v;
			// The tag holds the page key as an Integer.
			mListener.switchPage((Integer) view.getTag());
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
	    SavedState savedState = (SavedState) state;
	    super.onRestoreInstanceState(savedState.getSuperState());
	    mCurrentPage = savedState.currentPage;
	    
	    // This only re-attaches missing indicators. Active marks are applied the next time
	    // selectCurrentPage or setCurrentPage runs.
	    update();
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
	    Parcelable superState = super.onSaveInstanceState();
	    SavedState savedState = new SavedState(superState);
	    savedState.currentPage = mCurrentPage;
	    return savedState;
	}

	/**
	 * Listener called onclick events
	 * 
	 * @param listener
	 */
	public void setCommunicationPagerListener(CommunicationPagerListener listener)
	{
		mListener = listener;
	}
	
	static class SavedState extends BaseSavedState
	{
		int currentPage;
		
		public SavedState(Parcelable superState)
		{
			super(superState);
		}
	
		/**
		 * The read order must match writeToParcel: the super state first, then currentPage.
		 */
		private SavedState(Parcel in)
	    {
			super(in);
			currentPage = in.readInt();
		}
	
		@Override
		public void writeToParcel(Parcel out, int flags)
	    {
			super.writeToParcel(out, flags);
			out.writeInt(currentPage);
		}
	
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
	    {
			@Override
			public SavedState createFromParcel(Parcel in)
	        {
				return new SavedState(in);
			}
	
			@Override
			public SavedState[] newArray(int size)
	        {
				return new SavedState[size];
			}
	    };
	}
}
