package com.melravo.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Appends each name/value pair to every request, keeping headers the request already has.
 */
public class AddHeadersInterceptor implements Interceptor {

    private final String[] names;
    private final String[] values;

    public AddHeadersInterceptor(String[] names, String[] values) {
        this.names = names;
        this.values = values;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // addHeader appends, so a repeated name sends several values.
        for (int i = 0; i < names.length; ++i) {
            builder.addHeader(names[i], values[i]);
        }
        return chain.proceed(builder.build());
    }
}
