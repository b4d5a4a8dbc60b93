/*
 * Contract for a login screen: its view, page switches, and back-navigation check.
 */
package com.welmelin.android.common.widget;

import android.view.View;

public interface ILoginWindowAdapter {

	public View getView();
	
	public void changeLoginView();

	public void showSignOutPage();

	public void showLoginPage();

	public boolean onBeforeGoBack();
}
