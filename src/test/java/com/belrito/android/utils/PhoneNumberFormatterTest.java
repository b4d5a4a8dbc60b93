/*
 * Checks under Robolectric that number formatting touches only the part of an address before its
 * domain, and that string resources from the built app package can be read.
 */
package com.belrito.android.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;


import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberFormatterTest {

    @Test
    public void formatsTheUserPartOfAnAddressAndKeepsItsDomain() {
        // The expected value comes from the formatter itself, so the test holds whatever digit
        // grouping formatNumber produces.
        String plain = PhoneNumberFormatter.formatNumber("2125551234");
        assertEquals(plain + "@example.com", PhoneNumberFormatter.formatNumber("2125551234@example.com"));
        // With more than one '@' the input comes back unchanged.
        assertEquals("sip@example.com@host", PhoneNumberFormatter.formatNumber("sip@example.com@host"));
    }

    @Test
    public void appResourcesAreLoadedFromTheBuiltPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("v2.0", context.getString(R.string.default_xsi_version));
    }
}
