// Stand-in, on the Robolectric host, for the maker's native REST client (the REST library behind
// com.belrito.rest.Manager): each request goes over HTTP(S) to the settings' domain with the
// settings' user (basic authentication), on a thread of its own, and its answer (the body as a
// string) or failure reaches the request's IResultCallback.
package org.belrito.stubs.host;

import android.util.Base64;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

@Implements(Manager.class)
public class ShadowRestManager {

    private static final String[] METHODS = {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};

    private Settings settings;
    private volatile boolean networkAvailable = true;

    @Implementation
    protected boolean initInstance(Settings settings) {
        this.settings = settings;
        return settings != null && settings.getDomain() != null;
    }

    @Implementation
    protected void release() {
        settings = null;
    }

    @Implementation
    protected void networkAvailable() {
        networkAvailable = true;
    }

    @Implementation
    protected void networkUnavailable() {
        networkAvailable = false;
    }

    @Implementation
    protected boolean sendRequest(final String request, final String[] headerNames, final String[] headerValues,
            final String body, final String mediaType, final int type, final IResultCallback callback) {
        final Settings settings = this.settings;
        if (settings == null || type < 0 || type >= METHODS.length) {
            return false;
        }
        new Thread("REST request") {
            @Override
            public void run() {
                int code;
                Variant result = new Variant();
                try {
                    if (!networkAvailable) {
                        throw new java.io.IOException("network unavailable");
                    }
                    String domain = settings.getDomain();
                    String base = domain.startsWith("http") ? domain
                            : (settings.getSslEnabled() ? "https://" : "http://") + domain;
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            request.startsWith("http") ? request : base + request).openConnection();
                    connection.setRequestMethod(METHODS[type]);
                    connection.setConnectTimeout(settings.getRequestTimeout());
                    connection.setReadTimeout(settings.getRequestTimeout());
                    if (settings.getUserName() != null) {
                        String credentials = settings.getUserName() + ":" + settings.getPassword();
                        connection.setRequestProperty("Authorization",
                                "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                    }
                    if (settings.getUserAgent() != null) {
                        connection.setRequestProperty("User-Agent", settings.getUserAgent());
                    }
                    for (int i = 0; headerNames != null && i < headerNames.length; i++) {
                        connection.setRequestProperty(headerNames[i], headerValues[i]);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        if (mediaType != null) {
                            connection.setRequestProperty("Content-Type", mediaType);
                        }
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        result = new Variant(bytes.toString("UTF-8"));
                    }
                    code = status < 300 ? IResultCallback.CODE_SUCESS
                            : status == 401 ? IResultCallback.CODE_AUTHENTICATION_ERROR
                            : IResultCallback.CODE_SERVER_ERROR;
                } catch (SocketTimeoutException e) {
                    code = IResultCallback.CODE_TIMEOUT;
                } catch (Exception e) {
                    code = IResultCallback.CODE_NETWORK_ERROR;
                }
                if (callback != null) {
                    callback.onRequestFinished(code, result);
                }
            }
        }.start();
        return true;
    }
}
