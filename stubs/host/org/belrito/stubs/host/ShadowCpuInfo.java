// Stand-in, on the Robolectric host, for the native cpuinfo library behind CpuInfo: it reports the
// ARM phone that the app's engine libraries are built for (ARMv7 with VFPv3 and NEON).
package org.belrito.stubs.host;

import com.belrito.cpuinfo.CpuInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuInfo.class)
public class ShadowCpuInfo {

    @Implementation
    protected static int getCpuFamily() {
        return CpuInfo.ANDROID_CPU_FAMILY_ARM;
    }

    @Implementation
    protected static long getCpuFeatures() {
        return CpuInfo.ANDROID_CPU_ARM_FEATURE_ARMv7 | CpuInfo.ANDROID_CPU_ARM_FEATURE_VFPv3
                | CpuInfo.ANDROID_CPU_ARM_FEATURE_NEON;
    }
}
