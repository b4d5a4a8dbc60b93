// Stand-in, on the Robolectric host, for the maker's native E911 library (Call911): a location
// verification session sends the user to the session request URL of its configuration and waits;
// stopping it with ERROR_SUCCESS reports the location verified, with any other result failed.
package org.belrito.stubs.host;

import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Call911.class)
public class ShadowCall911 {

    private Call911Configuration configuration;
    private final List<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
    private boolean verifying;

    @Implementation
    protected boolean initInstance(Call911Configuration call911Configuration) {
        configuration = call911Configuration;
        return call911Configuration != null;
    }

    @Implementation
    protected void addEventsListener(ICall911EventsListener listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void removeEventsListener(ICall911EventsListener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected boolean startVerifyLocation() {
        String url = configuration.getSessionRequestURL();
        if (verifying || url == null || url.length() == 0) {
            return false;
        }
        verifying = true;
        for (ICall911EventsListener listener : listeners) {
            listener.onRedirectUrl(url);
            listener.onWaitingForStatus();
        }
        return true;
    }

    @Implementation
    protected void stopVerifyLocation(int result) {
        if (!verifying) {
            return;
        }
        verifying = false;
        for (ICall911EventsListener listener : listeners) {
            if (result == ICall911EventsListener.ERROR_SUCCESS) {
                listener.onVerificationSuccessful();
            } else {
                listener.onVerificationFailed(result);
            }
        }
    }

    @Implementation
    protected void release() {
        verifying = false;
        listeners.clear();
    }
}
