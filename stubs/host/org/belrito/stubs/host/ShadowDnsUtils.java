// Stand-in, on the Robolectric host, for the native DNS library behind DnsUtils.initialize: the
// lookups themselves are DnsUtils' own, through dnsjava, so starting the native resolver only
// has to succeed.
package org.belrito.stubs.host;

import com.belrito.dns.DnsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsUtils.class)
public class ShadowDnsUtils {

    @Implementation
    protected static void initialize() {
    }
}
