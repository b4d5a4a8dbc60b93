// Stand-in for Fabric's kit loader (io.fabric.sdk.android.Fabric), which can't be had here:
// it remembers the kits it was started with and nothing more.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Object[] kits;
    private final String appIdentifier;

    private Fabric(Object[] kits, String appIdentifier) {
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    /**
     * Only keeps the first instance, while the real Fabric.with also starts each of its kits on
     * that call; nothing is started here.
     */
    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {
        private final Context context;
        private Object[] kits = new Object[0];
        private String appIdentifier;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, appIdentifier != null ? appIdentifier : context.getPackageName());
        }
    }
}
