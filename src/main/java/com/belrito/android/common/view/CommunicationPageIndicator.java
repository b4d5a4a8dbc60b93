/*
 * Wraps two indicators for a paged communication screen: an image indicator for the chat, call and
 * share pages, and a circle indicator bound to the ViewPager. Page, call and message-count calls
 * go to the image indicator; the circle one only receives the pager. The view can also hide
 * itself. With hasHideTimer on, each showing restarts a 4000 ms timer, and when it fires the view
 * becomes invisible.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.utils.Log;

import org.belrito.android.R;

public class CommunicationPageIndicator extends LinearLayout {
	
	/**
	 * Page positions for the three communication pages.
	 */
	public final static int PAGE_CHAT = 0;
	public final static int PAGE_CALL = 1;
	public final static int PAGE_SHARE = 2;

	private final static String TAG = Log.getTagUI(CommunicationPageIndicator.class);

	private Context context;

	ImagePageIndicator imagePageIndicator;
	CirclePageIndicator circlePageIndicator;

	protected boolean hasHideTimer;

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the hide runnable runs
	 * on that thread.
	 */
	private Handler hideHandler = new Handler();

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisibility(false);
		}
	};

	public CommunicationPageIndicator(Context context) {
		this(context, null);
	}

	public CommunicationPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setGravity(Gravity.CENTER);
		initView(context);
		// selectCurrentPage runs twice during construction, once inside initView and once here.
		selectCurrentPage();
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.communication_page_indicator, this, true);
		imagePageIndicator = (ImagePageIndicator) findViewById(R.id.imagePageIndicator);
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
		selectCurrentPage();
	}
	
	protected void startHideTimer() {
		// Cancelling first means repeated calls restart the delay instead of queueing several hide
		// runnables.
		stopHideTimer();
		// Start the timer only if is was initiated that way
		if (hasHideTimer) {
			hideHandler.postDelayed(hideRunnable, 4000);
		}
	}

	protected void stopHideTimer() {
		hideHandler.removeCallbacks(hideRunnable);
	}

	public void setHasHideTimer(boolean hasHideTimer) {
		this.hasHideTimer = hasHideTimer;
		// Turning the flag off also cancels a pending hide, because startHideTimer always stops
		// the timer first.
		startHideTimer();
	}

	public void updateVisibility(boolean isDisplay) {
		// INVISIBLE keeps the view's space in the layout. Showing restarts the hide timer and
		// hiding cancels it, so no stale hide is left pending.
		setVisibility(isDisplay ? View.VISIBLE : View.INVISIBLE);
		if (isDisplay) {
			startHideTimer();
		} else {
			stopHideTimer();
		}
	}

	public void setViewPager(ViewPager viewPager) {
		circlePageIndicator.setViewPager(viewPager);
	}

	public void setCurrentPage(int position) {
		imagePageIndicator.setCurrentPage(position);
	}

	private void selectCurrentPage() {
		imagePageIndicator.selectCurrentPage();
	}

	public void addPage(int position) {
		imagePageIndicator.addPage(position);
	}

	public void removePage(int position) {
		imagePageIndicator.removePage(position);
	}

	public void setCommunicationPagerListener(CommunicationPagerListener listener){
		imagePageIndicator.setCommunicationPagerListener(listener);
	}
	
	public void updateCallIndicator(boolean isVideo){
		imagePageIndicator.updateCallIndicator(isVideo);
	}

	public void updateChatMessageCount(int count){
		imagePageIndicator.updateChatMessageCount(count);
	}
}
