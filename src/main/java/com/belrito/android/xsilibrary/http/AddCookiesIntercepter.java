/*
 * OkHttp interceptor that reads the cookie store kept by the given StoreCookiesIntercepter and
 * adds those cookies to each outgoing request.
 */
package com.belrito.android.xsilibrary.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Sends the cookies that {@link StoreCookiesIntercepter} kept with each request.
 */
public class AddCookiesIntercepter implements Interceptor {

    private final StoreCookiesIntercepter storeCookiesIntercepter;

    public AddCookiesIntercepter(StoreCookiesIntercepter storeCookiesIntercepter) {
        this.storeCookiesIntercepter = storeCookiesIntercepter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String cookies = storeCookiesIntercepter.getCookieHeader();
        // Adds the header only when cookies exist and the request has no Cookie header of its own,
        // so an explicit header wins. Requests are immutable, hence the rebuilt copy.
        if (cookies != null && request.header("Cookie") == null) {
            request = request.newBuilder().header("Cookie", cookies).build();
        }
        return chain.proceed(request);
    }
}
