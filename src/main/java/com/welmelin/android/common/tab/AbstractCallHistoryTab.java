package com.welmelin.android.common.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.widget.ThemedAlertDialog;

/**
 * AbstractCallHistoryTab is a base class for the call history tab.
 *
 */
public abstract class AbstractCallHistoryTab extends LinearLayout implements View.OnCreateContextMenuListener,
        OnLanguageChangedListener, OnFilterChangeEventListener, TabAdapter
{
    /**
     * Command ids carried by the context-menu entries and switched on when an entry is picked, so
     * each value must stay unique.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1003;

    protected OnShowCallLogContactCardListener showContactCardListener;
    /**
     * context menu for call log entries
     */
    protected ThemedAlertDialog contextMenu;

    protected static final int STATE_DEFAULT = 1;
    /**
     * State, when we are choosing one of the participants during a call.
     * The call option and the context menu are not offered.
     */
    protected static final int STATE_INCALL_CONTACT_CHOOSER = 3;

    /**
     * Tabs start in the default state; updateState moves between this and
     * STATE_INCALL_CONTACT_CHOOSER.
     */
    protected int currentState = STATE_DEFAULT;

    protected Context ctx;

    public AbstractCallHistoryTab(Context context)
    {
        super(context);
    }

    public AbstractCallHistoryTab(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * checks if context menu is shown
     * 
     * @return true if context menu is shown, else - false
     */
    protected boolean hasContextMenu()
    {
        // False before any menu has been built, so this can be called before the first long press.
        return (contextMenu != null && contextMenu.isShowing());
    }

    /**
     * hides the context menu if it is visible
     */
    protected void dismissContextMenu()
    {
        if (hasContextMenu())
        {
            contextMenu.dismiss();
        }
    }

    /**
     * updates view when menu switches between modes
     * 
     * @param isChooser is chooser mode
     */
    public abstract void updateState(boolean isChooser);
    /**
     * Package-private, unlike the other abstract methods, so a concrete subclass has to live in
     * this package to implement it.
     */
    abstract boolean onOptionsItemSelected(MenuItem item);
    public abstract void onSelection(CallLogInfo info);
    public abstract void onRemoveSelection();
}
