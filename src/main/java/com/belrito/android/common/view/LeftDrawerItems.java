/*
 * Integer ids for left drawer entries, valued 2 through 9, each one distinct.
 */
package com.belrito.android.common.view;

/**
 * LeftDrawerItems for all clients
 *
 */
public interface LeftDrawerItems 
{
	int WEB_LINKS = 2;
	int TEST_CALL = 3;
	int CALL_SETTINGS = 4;
	int APPLICATION_PREFERENCES = 5;
	int QUEUES = 6;
	int ABOUT = 7;
	int HELP = 8;
	int UPDATE_EMERGENCY_LOCATION = 9;
}
