/*
 * Hosts the login screen and switches among sub-views, called tabs, each backed by a ViewStub from
 * the login layout and created only on first use. Every page change goes through switchStub, which
 * records the current tab type, shows the stub of the requested type, hides the other existing
 * stubs and creates the requested tab if needed. Tabs call back through StubEventListener (start
 * login, cancel, sign out, switch tab, exit). This class turns those calls into tab changes and
 * forwards login, cancel and sign-out events to the OnLoginEventListener. currentTabType is the
 * shared state that decides what onStartLogin and onBeforeGoBack do.
 */
package com.welmelin.android.common.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.stub.LoginSpinnerStubTab;
import com.welmelin.android.common.widget.stub.MainLoginStubTab;
import com.welmelin.android.common.widget.stub.ServerUrlLoginStubTab;
import com.welmelin.android.common.widget.stub.SigningUserInfo;
import com.welmelin.android.common.widget.stub.StubEventListener;
import com.welmelin.android.common.widget.stub.StubTabBase;

import org.belrito.android.R;

/**
 * Tab types: 0 main login, 1 server url login, 4 signing in, 5 signing out, 6 cancel login.
 */
public class LoginWindow extends LinearLayout implements ILoginWindowAdapter, StubEventListener{
	private final String TAG = getClass().getSimpleName();
    /**
     * What the code posts to mHandler to run the automatic sign in.
     */
    private static final int MSG_AUTOLOGIN = 0;
	protected OnLoginEventListener onloginListener;
	protected Activity parentActivity;
	protected LoginSpinnerStubTab loginSigningStubTab;
	private StubTabBase dmgmtLoginStubTab;
	private MainLoginStubTab mainLoginStubTab;
	private SigningUserInfo currentUserInfo;
    /** The main view of layout. **/
    protected View mainView;
    /** stub view hosting ServerUrlLoginStubTab view. **/
    private ViewStub dmgmtLoginViewStub;
    /** stub view hosting MainLoginStubTab view. **/
    private ViewStub mainLoginViewStub;
    /** stub view hosting LoginSpinnerStubTab view. **/
    private ViewStub loginSigningViewStub;
    /** The current tab                       **/
    private int currentTabType;
    
	
    /**
     * Starts on the given tab with empty user info that has auto sign in off, and never auto signs
     * in.
     */
    public LoginWindow(Activity parent, OnLoginEventListener listener,int viewType) {
    	super(parent);
		this.onloginListener = listener;
		this.parentActivity = parent;
		this.currentUserInfo = new SigningUserInfo("", "", false, false);
		this.init(viewType, false);
	}
	
    /**
     * An empty build-time login URL starts on tab 1 to ask for the server URL first; otherwise the
     * window starts on tab 0. Auto sign in is allowed here if the user info has credentials and
     * the auto-signin flag.
     */
    public LoginWindow(Activity parent, OnLoginEventListener listener, SigningUserInfo userInfo) {
    	super(parent);
    	
		this.onloginListener = listener;
		this.parentActivity = parent;
		this.currentUserInfo = userInfo;
		
		if (TextUtils.isEmpty(UCBuildTimeProperties.LOGIN_URL)) {
			init(1, true);
			Log.v(TAG, "LoginWindow isDMGMTFeatureEnabled");
		} else {
			Log.v(TAG, "LoginWindow else isDMGMTFeatureEnabled");
			init(0, true);
		}
	}
	
	@Override
	public View getView() {
		return this;
	}
    
    /**
     * Inflates the login layout and either starts the automatic sign in or shows the given tab.
     */
	protected void init(final int viewType, boolean checkAutoSignin) {
        // Inflates the layout into this LinearLayout, so mainView is this same view and the stubs
        // are looked up inside it.
        mainView = inflate(getContext(), R.layout.login, this);
        // retrieve the view stubs and inflate them on request
        dmgmtLoginViewStub = (ViewStub) mainView.findViewById(R.id.dmgmt_loginstub_input);
        mainLoginViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_input);
        loginSigningViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_signing);
         
        // Auto sign in is posted rather than run directly, so it runs after the constructor
        // returns. No tab is shown first, so currentTabType is still its default 0. onStartLogin
        // therefore takes the tab 0 branch, switching to signing tab 4 and notifying the listener.
        if ( checkAutoSignin && currentUserInfo.hasCredentials()  && currentUserInfo.getAutoSignin()) {
	        mHandler.sendEmptyMessage(MSG_AUTOLOGIN);
        } else {
        	switchStub(viewType, true);
        }
    }
	
	/**
	 * Field initializers run before the constructor body, so the handler exists when init posts to
	 * it. It is created with no Looper argument, so it binds to the looper of the thread that
	 * builds this view.
	 */
	private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_AUTOLOGIN:
                	onStartLogin(currentUserInfo);
                    break;
                    
                default:
                    break;
            }
        }
    };
	
    /**
     * Visibility is updated only for tabs that already exist, and a tab created later in this call
     * is not touched by that block. Type 0 reinitialises its data on every switch. Types 4 to 6
     * share one spinner tab that is told which state to show. Any other type only updates
     * currentTabType and hides the existing stubs.
     */
    private void switchStub(int type, boolean initLoad) {
        currentTabType = type;

        if ((null != dmgmtLoginStubTab) && (null != dmgmtLoginViewStub)) {
            dmgmtLoginViewStub.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        }
        if (null != mainLoginStubTab) {
            mainLoginViewStub.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        }
        if (null != loginSigningStubTab) {
            loginSigningViewStub.setVisibility(4 == type || 5 == type || 6 == type   
            		? View.VISIBLE : View.GONE);
        }

        if (type == 0) {
            if (null == mainLoginStubTab) {
                mainLoginStubTab = new MainLoginStubTab(parentActivity, mainLoginViewStub,
                        currentUserInfo, this);
            }
            mainLoginStubTab.initData();
        } else if (1 == type) {
            if (null == dmgmtLoginStubTab) {
                dmgmtLoginStubTab = new ServerUrlLoginStubTab(parentActivity, dmgmtLoginViewStub,
                        currentUserInfo, this);
            }
        } else if (4 == type || 5 == type ||
                6 == type) {
            if (null == loginSigningStubTab) {
                loginSigningStubTab = new LoginSpinnerStubTab(parentActivity, loginSigningViewStub,
                        currentUserInfo, this);
            }
            loginSigningStubTab.setStubTabType(type);
        }
    }

    @Override
    public void showSignOutPage() {
        switchStub(5, false);
        loginSigningStubTab.setStubTabType(5);
    }

    @Override
    public void showLoginPage() {
            switchStub(0, false);
    }
    
    @Override
    public void changeLoginView() {
        
    }
	
    /**
     * Shows the cancel state (tab 6) before telling the listener, so the window is already in that
     * state when the listener runs.
     */
    private void startCanceLogin() {
        switchStub(6, false);
        if (null != this.onloginListener) {
        	this.onloginListener.onCancelLogin();
        }
    }

    /**
     * Called before going back. Returns true if the window can be left, otherwise false.
     * @return true if going back is allowed
     */
	@Override
    public boolean onBeforeGoBack() {
        // Returns false on the signing, signing-out and cancel tabs. On tab 4 it also starts
        // cancelling unless restore info exists. For example, tab 4 with no restore info switches
        // to tab 6, calls onCancelLogin and still returns false. Any other tab, such as 0 or 1,
        // returns true.
        boolean canCancel = false;

        if (currentTabType == 4) {
			if (!UCSharedPreference.hasRestoreInfo()) {
				startCanceLogin();
			}
		} else if (currentTabType != 5
				&& currentTabType != 6) {
			canCancel = true;
		}

        return canCancel;
    }

	
	@Override
	public void onSwitchTab(StubTabBase sender, int newTab, boolean initLoad) {
        switchStub(newTab, initLoad);
	}

	@Override
	public void onExitApp() {
        // Exiting from a tab finishes the whole host activity.
        parentActivity.finish();
	}

	@Override
	public void onStartLogin(SigningUserInfo currentUserInfo) {
        // The result depends on the current tab. From tab 1 it moves to the main login tab without
        // notifying the listener. From tab 0 it shows signing tab 4 and forwards the parameter,
        // which shadows the field, to the listener. Any other tab ignores the call.
        if (currentTabType == 1) {
            switchStub(0, true);
        } else if (currentTabType == 0) {
        	switchStub(4, false);
            if (null != this.onloginListener) {
            	this.onloginListener.onStartLogin(currentUserInfo);
            }
        }
	}
	
	@Override
	public void onStartSignout() {
		// Only forwards the event; the page does not change here.
		if (null != this.onloginListener) {
			this.onloginListener.onStartSignout();
		}
	}

	@Override
	public void onCancelLogin() {
		startCanceLogin();
	}

}
