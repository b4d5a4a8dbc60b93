package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

/**
 * The stub is inflated in the constructor, so subclasses can use mainView right after super().
 */
public abstract class StubTabBase{
	
    /**
     * Values returned by getStubTabType. They are not contiguous.
     */
    public static final int STUBTAB_SYPE_MAIN = 0;
    public static final int STUBTAB_SYPE_DMGMT = 1;
    public static final int STUBTAB_SYPE_LOGINSIGNING = 4;
    public static final int STUBTAB_SYPE_LOGOUTSIGNING = 5;
    public static final int STUBTAB_SYPE_LOGINCANCEL = 6;

    protected StubEventListener listener;
    protected Activity activity;
    protected ViewStub viewStub;
    protected View mainView;
    protected SigningUserInfo currentUserInfo;

    public StubTabBase(Activity activity, ViewStub viewStub,
    		SigningUserInfo userInfo, StubEventListener listener) {
    	this.activity = activity;
    	this.viewStub = viewStub;
    	this.listener = listener;
    	this.currentUserInfo = userInfo;
        // A ViewStub can be inflated only once, so each stub backs a single tab.
        this.mainView = viewStub.inflate();
    }
    
    /**
     * Now only support per-activity one stubTab currently. 
     * @return the inflated view of this tab
     */
    public View getView() {
    	return mainView;
    }
    
    /**
     * Get tab type. If more than 1 Tab is defined in one activity, then override this method.
     * @return tab type defines in StubTabBase
     */
    public abstract int getStubTabType();
}
