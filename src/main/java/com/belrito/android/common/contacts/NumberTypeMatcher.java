/*
 * Maps a UCPhoneNumber's numeric type code to the string resource id of its label. For example,
 * type 2 gives number_type_mobile and type 20 gives number_type_mms.
 */
package com.belrito.android.common.contacts;

import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

import org.belrito.android.R;

public class NumberTypeMatcher
{
	public static int getType(UCPhoneNumber number)
	{
		// Stays 0 for any code outside 1 to 20, such as 0 or 21. Since 0 is not a valid resource
		// id, callers can test for it before loading a string.
		int numberType = 0;
		int type = number.getType();

		switch (type)
		{
			case 1:
				numberType = R.string.number_type_home;
				break;
			case 2:
				numberType = R.string.number_type_mobile;
				break;
			case 3:
				numberType = R.string.number_type_work;
				break;
			case 4:
				numberType = R.string.number_type_fax_work;
				break;
			case 5:
				numberType = R.string.number_type_fax_home;
				break;
			case 6:
				numberType = R.string.number_type_pager;
				break;
			case 7:
				numberType = R.string.number_type_other;
				break;
			case 8:
				numberType = R.string.number_type_callback;
				break;
			case 9:
				numberType = R.string.number_type_car;
				break;
			case 10:
				numberType = R.string.number_type_company_main;
				break;
			case 11:
				numberType = R.string.number_type_isdn;
				break;
			case 12:
				numberType = R.string.number_type_main;
				break;
			case 13:
				numberType = R.string.number_type_other_fax;
				break;
			// Case order does not matter in a switch. Code 20 sits here, but codes 14 to 19 below
			// are matched just the same.
			case 20:
				numberType = R.string.number_type_mms;
				break;
			case 14:
				numberType = R.string.number_type_radio;
				break;
			case 15:
				numberType = R.string.number_type_telex;
				break;
			case 16:
				numberType = R.string.number_type_tty_tdd;
				break;
			case 17:
				numberType = R.string.number_type_work_mobile;
				break;
			case 18:
				numberType = R.string.number_type_work_pager;
				break;
			case 19:
				numberType = R.string.number_type_assistant;
				break;
		}

		return numberType;
	}

}
