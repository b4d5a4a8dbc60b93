/*
 * Shows a list of add-contact actions and reports the chosen action's command code to a registered
 * listener. The four entries exist only when XMPP is enabled in the application; otherwise the
 * list is empty. Each item carries one of the REQUEST_CODE constants, which the click handler
 * reads back from the adapter and passes unchanged to the listener set through setEventListener.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AddContactOverflowFragment extends ListFragment
{
    // values defined to be used as command constants for keys handling
    public static final int REQUEST_CODE_ADD_BUDDY = 0;
    public static final int REQUEST_CODE_ADD_CONFERENCE = 1;
    public static final int REQUEST_CODE_ADD_LOCAL_CONTACT = 2;
    public static final int REQUEST_CODE_ADD_GROUP = 3;

    /**
     * Stays null until setEventListener is called; clicks before that are read but not forwarded.
     */
    private OnAddContactOverflowEventListener mEventListener = null;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return super.onCreateView( inflater, container, savedInstanceState );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        final FragmentActivity activity = this.getActivity();
        // Converts the small offset dimension to pixels and applies it as left and right list
        // padding only.
        int padding = ContextUtils.translateDimensionToPixels( activity, R.dimen.offsetSmall );
        this.getListView().setPadding( padding, 0, padding, 0 );
        List<DialogListItem> list = new ArrayList<DialogListItem>();

        // With XMPP disabled no items are added, so the list shows nothing and no click can fire.
        if( ClientCommonApplication.getInstance().isXmppEnabled() )
        {
            list.add( new DialogListItem( this.getString( R.string.add_contact ), REQUEST_CODE_ADD_BUDDY, true ) );
            list.add( new DialogListItem( this.getString( R.string.contact_add_conf ), REQUEST_CODE_ADD_CONFERENCE, true ) );
            list.add( new DialogListItem( this.getString( R.string.contact_add_local ), REQUEST_CODE_ADD_LOCAL_CONTACT, true ) );
            list.add( new DialogListItem( this.getString( R.string.contact_add_group ), REQUEST_CODE_ADD_GROUP, true ) );
        }

        final OverflowListAdapter adapter = new OverflowListAdapter( activity, list );

        // set up divider
        this.getListView().setDivider( ContextCompat.getDrawable( this.getContext(), R.color.overflow_divider_color ) );
        // The divider is drawn from a color resource at 1 pixel height; the transparent cache hint
        // and selector remove the default list background tint and the pressed highlight.
        this.getListView().setDividerHeight( 1 );
        this.getListView().setCacheColorHint( ContextCompat.getColor( this.getContext(), android.R.color.transparent ) );
        this.getListView().setSelector(
            android.R.color.transparent );

        this.setListAdapter( adapter );
        // get Listview, set Click Listener
        this.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View itemView, int position, long id )
            {
                // The command comes from the item at the clicked position, so tapping the second
                // row yields REQUEST_CODE_ADD_CONFERENCE (1) when XMPP is enabled.
                final int command = adapter.getItem( position ).getCommand();
                if( null != AddContactOverflowFragment.this.mEventListener )
                {
                	AddContactOverflowFragment.this.mEventListener.onAddContactOverflowEvent( command );
                }
            }
        } );

        adapter.notifyDataSetChanged();

        super.onViewCreated( view, savedInstanceState );
    }

    public void setEventListener( OnAddContactOverflowEventListener eventListener )
    {
    	// The click handler reads this field on every click, so a replacement takes effect for
    	// later clicks and passing null stops forwarding.
    	this.mEventListener = eventListener;
    }
}
