/*
 * Shows an About screen by inflating a layout, setting up a toolbar whose back button hands off to
 * the activity's back handling, and filling in a version label and a license text. The version
 * string is built from the application version, an optional customer code suffix and a tablet or
 * phone marker, then passed into a formatted string resource. The toolbar is refreshed through
 * updateToolbar, which invalidates the activity options menu and re-prepares the toolbar's own
 * menu.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.utils.ApplicationVersion;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AboutFragment extends BaseFragment
{
    private Toolbar toolbar;
    
    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.about_fragment, container, false );
    }
    
    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        this.initToolbar( view );
        //android version
        String androidVersionHDX =
            ApplicationVersion.getApplicationVersion( this.getActivity() );
        // client code
        String clientBrandableVersion = this.getString( R.string.customer_code );
        // The customer code is appended only when the resource is non-empty, so a version "2.1"
        // with code "X" becomes "2.1-X" before the device marker is added.
        if( !TextUtils.isEmpty( clientBrandableVersion ) )
        {
            androidVersionHDX +=
                "-" + clientBrandableVersion;
        }
        
        if( ClientCommonApplication.getInstance().isTablet() )
        {
            androidVersionHDX +=
                " (" + this.getString( R.string.version_tablet ) + ")";
        }
        else
        {
            androidVersionHDX +=
                " (" + this.getString( R.string.version_mobile ) + ")";
        }
        
        String versionName;
        // If formatting with the version argument throws, the label falls back to the unformatted
        // resource so the screen still shows text.
        try
        {
            versionName =
                this.getString( R.string.pre_about_mgs_version,
                    androidVersionHDX );
        }
        catch ( Exception e )
        {
            versionName = this.getString( R.string.pre_about_mgs_version );
        }
        
        TextView clientVersion =
            ( TextView )view.findViewById( R.id.client_version );
        clientVersion.setText( versionName );
        
        TextView eulaTextView =
            ( TextView )view.findViewById( R.id.client_eula_text_view );
        String eulaText =
            this.getString( R.string.app_copyright ) +
                this.getString( R.string.third_party_libraries );
        
        eulaTextView.setText( eulaText );
        eulaTextView.setMovementMethod( LinkMovementMethod.getInstance() );
    }
    
    @Override
    protected View getFocusPool ()
    {
        // With no focus target, the inherited hideKeyboard() does nothing for this screen.
        return null;
    }
    
    private void initToolbar ( View view )
    {
        this.toolbar = ( Toolbar )view.findViewById( R.id.tool_bar );
        this.toolbar.setVisibility( View.VISIBLE );
        
        //set title
        this.toolbar.setTitle( R.string.pre_about );
        
        // The toolbar field is assigned above, so updateToolbar's null check passes and the
        // toolbar menu gets prepared here.
        this.updateToolbar();
        
        //set navigation icon and listener
        this.toolbar.setNavigationIcon( R.drawable.abc_ic_ab_back_mtrl_am_alpha );
        
        this.toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                AboutFragment.this.getActivity().onBackPressed();
            }
        } );
    }
    
    @Override
    public void updateToolbar ()
    {
        // refresh the options menu
        if( ( this.getActivity() != null ) && !this.isDetached() )
        {
            this.getActivity().supportInvalidateOptionsMenu();
        }
        
        if( this.toolbar != null )
        {
            this.onPrepareOptionsMenu( this.toolbar.getMenu() );
        }
    }
    
}
