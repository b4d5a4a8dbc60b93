/*
 * Shows a small frameless popup for choosing where call audio goes: speaker, handset or Bluetooth.
 * newInstance stores the listener, while the LOC_TOP and LOC_OFFSET arguments decide whether the
 * window is anchored at the top or bottom right and at what vertical offset; onResume then applies
 * that placement. Picking an item forwards its SOURCE code to the listener, and each dismissal of
 * the dialog also sends SOURCE_DISMISS. The three choices appear only while a current call exists.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AudioSourcesFragment extends DialogFragment
{
	public final static int SOURCE_SPEAKER = 0;
	public final static int SOURCE_HANDSET = 1;
	public final static int SOURCE_BLUETOOTH = 2;
	public final static int SOURCE_DISMISS = 3;
	
	public final static String LOC_TOP = "LOC_TOP";
	public final static String LOC_OFFSET = "LOC_OFFSET";
	
	/**
	 * Set only through newInstance and not stored in the arguments, so it stays null on an
	 * instance created through the empty constructor.
	 */
	private OnAudioSourceSelectedEventListener listener = null;
	private boolean isTop;
	/**
	 * This is the vertical pixel distance from the anchored edge, read from LOC_OFFSET, and it is
	 * 0 when the key or the arguments are absent.
	 */
	private int offset;
	ListView listView; 

	public AudioSourcesFragment()
	{
	}
	
	public static AudioSourcesFragment newInstance (OnAudioSourceSelectedEventListener listener)
	{
		AudioSourcesFragment frag = new AudioSourcesFragment();
		frag.setAudioSourceSelectedEventListener (listener);
		return frag;
	}

	private void setAudioSourceSelectedEventListener (OnAudioSourceSelectedEventListener listener)
	{
		this.listener = listener;
	}

	@Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.setStyle( DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark );
    }
	
	@Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState )
    {
		this.getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		this.getDialog().setCanceledOnTouchOutside( true );
		Bundle args = this.getArguments();
		if( null != args )
		{
			// Without arguments both fields keep their defaults, so the popup sits at the bottom
			// right with no offset.
			isTop = args.getBoolean( LOC_TOP, false );
			offset = args.getInt( LOC_OFFSET );
		}
        View view = inflater.inflate( R.layout.menu_popup_dialog, container );
        listView = ( ListView )view.findViewById( android.R.id.list );
        return view;
    }

    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState )
    {
    	final FragmentActivity activity = this.getActivity();
    	int padding = ContextUtils.translateDimensionToPixels( activity, R.dimen.offsetSmall );
    	listView.setPadding( padding, 0, padding, 0 );
    	List<DialogListItem> list = new ArrayList<DialogListItem>();
    	
    	// With no current call the list stays empty, leaving dismissal as the only outcome.
    	Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
    	if (call != null)
    	{
    		list.add( new DialogListItem( this.getString( R.string.btn_call_phone_speaker_value), SOURCE_SPEAKER, true ) );
    		list.add( new DialogListItem( this.getString( R.string.btn_call_handset), SOURCE_HANDSET, true ) );
    		list.add( new DialogListItem( this.getString( R.string.btn_call_bluetooth), SOURCE_BLUETOOTH, true ) );
    	}
    	
		final OverflowListAdapter adapter = new OverflowListAdapter( activity, list );

		// set up list adapter
		listView.setAdapter( adapter );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView<?> parent, View itemView, int position, long id )
			{
				int command = adapter.getItem( position ).getCommand();
				if (null != AudioSourcesFragment.this.listener)
				{
					AudioSourcesFragment.this.listener.onAudioSourceSelected( command );
				}
			}
		} );

		adapter.notifyDataSetChanged();

		super.onViewCreated( view, savedInstanceState );
    }
    
    @Override
    public void onResume ()
    {
    	super.onResume();
    	setDialogPosition();
    }
    
    private void setDialogPosition()
    {
    	Window window = getDialog().getWindow();
    	android.view.WindowManager.LayoutParams wlp = window.getAttributes();
    	// A zero dim amount keeps the screen behind the popup undimmed.
    	wlp.dimAmount = 0;//no shadow
    	this.getDialog().getWindow().getDecorView()
                .measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ),
                    View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
    	// The width is fixed at 250 dp converted to pixels, and the height wraps the list.
    	wlp.width = ContextUtils.translateDIPToPixels( getActivity(), 250.0 );
    	wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	if (isTop)
    	{
	    	window.setGravity( Gravity.TOP | Gravity.RIGHT );
	    	
    	}
    	else
    	{
    		window.setGravity( Gravity.BOTTOM | Gravity.RIGHT );
    	}
    	// With TOP gravity, y moves the window down from the top edge, and with BOTTOM gravity, up
    	// from the bottom, so an offset of 40 places it 40 pixels from whichever edge applies.
    	wlp.y = offset;
    	window.setAttributes( wlp );
    }
    
	@Override
	public void onDismiss ( DialogInterface dialog )
	{
		super.onDismiss( dialog );
		if (null != listener)
		{
			// Sent on each dismissal whether or not an item was chosen first, so a listener can
			// receive a SOURCE code followed by SOURCE_DISMISS.
			listener.onAudioSourceSelected( SOURCE_DISMISS );
		}
	}
	
	public interface OnAudioSourceSelectedEventListener
    {
        public void onAudioSourceSelected ( int selection );
    }
}
