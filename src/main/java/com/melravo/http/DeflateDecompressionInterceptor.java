/*
 * Inflates deflate-encoded response bodies in an OkHttp chain. intercept proceeds with the request
 * and checks Content-Encoding without regard to case. It then reads the whole body and runs
 * inflate, first expecting a zlib header and then, if that fails, as raw deflate. The result
 * replaces the body with the same content type and drops the encoding and length headers that no
 * longer describe it.
 */
package com.melravo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Inflates responses sent with Content-Encoding: deflate; other responses pass through unchanged.
 */
public class DeflateDecompressionInterceptor implements Interceptor {

    private static final int BUFFER_SIZE = 8192;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null || !"deflate".equalsIgnoreCase(response.header("Content-Encoding"))) {
            return response;
        }

        // bytes() reads the whole body and closes it.
        byte[] compressed = body.bytes();
        byte[] inflated;
        try {
            // An empty body skips inflation; fed to inflate, it would end in the truncated-stream
            // error on both attempts and fail the call.
            inflated = compressed.length == 0 ? compressed : inflate(compressed, false);
        } catch (DataFormatException ex) {
            // Servers disagree on whether deflate carries the zlib header, so retry as raw deflate.
            try {
                inflated = inflate(compressed, true);
            } catch (DataFormatException rawEx) {
                throw new IOException("Invalid deflate body", rawEx);
            }
        }

        // Content-Length is removed because it gave the compressed size; the new body reports its
        // own length.
        return response.newBuilder()
                .removeHeader("Content-Encoding")
                .removeHeader("Content-Length")
                .body(ResponseBody.create(inflated, body.contentType()))
                .build();
    }

    private static byte[] inflate(byte[] data, boolean nowrap) throws DataFormatException {
        Inflater inflater = new Inflater(nowrap);
        try {
            inflater.setInput(data);
            // The output starts at twice the input size and grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero bytes out while the inflater wants more input or a preset dictionary means
                // the stream ended before its final block; without this check the loop would spin
                // forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated deflate stream");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // end frees the Inflater's native memory on success and on failure alike.
            inflater.end();
        }
    }
}
