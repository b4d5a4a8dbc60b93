// Stand-in, on the Robolectric host, for the native REST library's set-up of Variant (its
// nativeInit): the Variant class is plain Java, so there is nothing to register.
package org.belrito.stubs.host;

import com.belrito.rest.Variant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Variant.class)
public class ShadowVariant {

    @Implementation
    protected static boolean nativeInit() {
        return true;
    }
}
