package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the cookies that the XSI server sets in its responses (for example its session
 * cookie), so that {@link AddCookiesIntercepter} sends them with the next requests.
 */
public class StoreCookiesIntercepter implements Interceptor {

    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        for (String setCookie : response.headers("Set-Cookie")) {
            // Only the name=value part before the first ';' is kept, so Path, Expires and other
            // attributes are dropped. For example, "sid=abc; Path=/" stores sid with the value
            // abc.
            String pair = setCookie.split(";", 2)[0].trim();
            int equals = pair.indexOf('=');
            // Skips a pair with no '=' or with an empty name.
            if (equals > 0) {
                synchronized (cookies) {
                    // A repeated name replaces the stored value but keeps its first position in
                    // the header.
                    cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
        return response;
    }

    /**
     * @return the stored cookies as the value of a Cookie header, or null when there are none.
     */
    public String getCookieHeader() {
        synchronized (cookies) {
            if (cookies.isEmpty()) {
                return null;
            }
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (header.length() > 0) {
                    // The pairs are joined in first-set order, for example "a=1; b=2".
                    header.append("; ");
                }
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return header.toString();
        }
    }
}
