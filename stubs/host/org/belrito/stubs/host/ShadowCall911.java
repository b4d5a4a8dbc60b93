// Stand-in, on the Robolectric host, for the maker's native E911 library (Call911): a location
// verification session sends the user to the session request URL of its configuration and waits
// for the provider's status: it asks that page (the XSI stand-in's, with the configuration's
// credentials) until it keeps a location for the user, then reports the location verified; when
// the configuration's expiration timeout (seconds) passes first, it reports the verification failed.
// Stopping it with ERROR_SUCCESS reports the location verified, with any other result failed.
package org.belrito.stubs.host;

import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Call911.class)
public class ShadowCall911 {

    private Call911Configuration configuration;
    private final List<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
    /** The running verification session, null when none runs. */
    private volatile Object session;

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
        if (session != null || url == null || url.length() == 0) {
            return false;
        }
        Object started = session = new Object();
        for (ICall911EventsListener listener : listeners) {
            listener.onRedirectUrl(url);
            listener.onWaitingForStatus();
        }
        long expires = System.currentTimeMillis() + configuration.getExpirationTimeout() * 1000L;
        new Thread("Call911 status") {
            @Override
            public void run() {
                while (session == started) {
                    if (locationSaved()) {
                        end(started, ICall911EventsListener.ERROR_SUCCESS);
                    } else if (System.currentTimeMillis() > expires) {
                        end(started, ICall911EventsListener.ERROR_TIMEOUTEXCEEDED);
                    } else {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }.start();
        return true;
    }

    /** Whether the provider's page keeps a location for the user (it says "no location given" while not). */
    private boolean locationSaved() {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(configuration.getSessionRequestURL()).openConnection();
            page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (configuration.getUsername() + ":" + configuration.getPassword()).getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = page.getInputStream()) {
                return !new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("no location given");
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void stopVerifyLocation(int result) {
        end(session, result);
    }

    /** Ends the session, if it still runs, reporting the result. */
    private void end(Object ended, int result) {
        synchronized (this) {
            if (ended == null || session != ended) {
                return;
            }
            session = null;
        }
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
        session = null;
        listeners.clear();
    }
}
