package com.melravo.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Replaces the request's headers of the given names with the given values.
 */
public class OverrideHeadersInterceptor implements Interceptor {

    private final String[] names;
    private final String[] values;

    public OverrideHeadersInterceptor(String[] names, String[] values) {
        this.names = names;
        this.values = values;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // All names are removed before any is added, so a name listed twice keeps both values.
        for (String name : names) {
            builder.removeHeader(name);
        }
        for (int i = 0; i < names.length; ++i) {
            builder.addHeader(names[i], values[i]);
        }
        return chain.proceed(builder.build());
    }
}
