// Stand-in, on the Robolectric host, for the maker's native REST client (the REST library behind
// com.belrito.rest.Manager): each request goes over HTTP(S) to the settings' domain with the
// settings' user (basic authentication), on a thread of its own, and its answer or failure reaches the
// request's IResultCallback: a JSON body as the Variant tree (object -> property map, array -> the values
// under its key, number -> integer, other values -> string), any other body as a string.
package org.belrito.stubs.host;

import android.util.Base64;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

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
                        String text = bytes.toString("UTF-8");
                        String contentType = connection.getContentType();
                        result = contentType != null && contentType.contains("json")
                                ? variant(new JSONTokener(text).nextValue()) : new Variant(text);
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

    /** A JSON value as the REST library gives it: an array's values are listed under its key. */
    private static Variant variant(Object value) throws Exception {
        if (value instanceof JSONObject) {
            HashMap<String, List<Variant>> map = new HashMap<String, List<Variant>>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Variant item = variant(((JSONObject) value).get(key));
                map.put(key, item.getType() == Variant.TYPE_LIST ? item.getList()
                        : new ArrayList<Variant>(Arrays.asList(item)));
            }
            return new Variant(map);
        }
        if (value instanceof JSONArray) {
            List<Variant> list = new ArrayList<Variant>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(variant(((JSONArray) value).get(i)));
            }
            return new Variant(list);
        }
        if (value instanceof Number) {
            return new Variant(((Number) value).longValue());
        }
        return value == JSONObject.NULL ? new Variant() : new Variant(String.valueOf(value));
    }
}
