package com.belrito.android.xsilibrary;

/**
 * Wrapper class for storing Android resources.
 */
public final class R
{
	public static final class drawable
	{
		public static final int ic_launcher = 0x7f020189;
	}

	public static final class string
	{
		public static final int default_xsi_version = 0x7f070041;
		public static final int default_profile_url = 0x7f070042;
		public static final int default_device_url = 0x7f070043;
		public static final int default_basic_calllog_url = 0x7f070044;
		public static final int default_enhanced_calllog_url = 0x7f070045;
		public static final int default_directories_url = 0x7f070046;
		public static final int default_services_url = 0x7f070047;
		public static final int default_imrn_url = 0x7f070048;
		public static final int default_newcall_url = 0x7f070049;
		public static final int default_actions_path = 0x7f070040;
		public static final int default_user_path = 0x7f07004a;
		public static final int default_group_path = 0x7f07004b;
		public static final int default_calls_url = 0x7f07004c;
	}
}
