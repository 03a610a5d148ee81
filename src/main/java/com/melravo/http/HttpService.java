/*
 * Executes one blocking HTTP request per getResponse call on a configured OkHttp client and wraps
 * the result in HttpResponse. A positive timeout derives a client copy with its own call timeout;
 * otherwise the stored client's settings apply unchanged. A request body is attached only for
 * POST, PUT and PATCH, compared case-insensitively. An empty body is sent when content is null.
 */
package com.melravo.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpService {

    private OkHttpClient okHttpClient;

    public HttpService(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    private OkHttpClient getClient(int timeoutInMilliseconds) {
        OkHttpClient client = okHttpClient;
        if (timeoutInMilliseconds > 0) {

            // newBuilder keeps the base client's interceptors, pools and settings, so only the
            // limit changes; 5000 caps the whole call at five seconds.
            client = client.newBuilder()
                    .callTimeout(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }

    public HttpResponse getResponse(String url,
                                    String method,
                                    String[] headers,
                                    String[] headerValues,
                                    int timeoutInMilliseconds,
                                    String contentType,
                                    String contentEncoding,
                                    byte[] content)
            throws IOException {

        OkHttpClient client = getClient(timeoutInMilliseconds);

        Request.Builder builder = new Request.Builder()
                .url(url);

        // OkHttp requires a body for these methods and rejects one for GET, so the body must
        // follow the method; the media type is built as, for example,
        // "application/json;charset=utf-8".
        RequestBody body =
                (method.compareToIgnoreCase("POST") == 0 ||
                 method.compareToIgnoreCase("PUT") == 0 ||
                 method.compareToIgnoreCase("PATCH") == 0) ?
                (content != null ?
                 RequestBody.create(
                    content,
                    MediaType.parse(String.format("%s;charset=%s", contentType, contentEncoding))) :
                 RequestBody.create(new byte[0])) : null;

        builder.method(method, body);

        // headers and headerValues are parallel arrays; a shorter headerValues makes this loop
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; ++i) {
            builder.addHeader(headers[i], headerValues[i]);
        }

        Call call = client.newCall(builder.build());

        // execute blocks the calling thread until the response headers arrive or the call timeout
        // fires.
        return new HttpResponse(call.execute());
    }
}
