/*
 * Wraps an OkHttp response, flattening its headers into two parallel lists when constructed and
 * exposing the body either whole or in chunks. A header with several values is added once per
 * value, so index i of getHeaderKeys pairs with index i of getHeaderValues. The caller picks one
 * way to read the body: readContentAsBytes, readContentAsString, or repeated readNext calls until
 * it returns null. OkHttp bodies are one-shot, and close releases the underlying response.
 */
package com.melravo.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class HttpResponse {

    private static final int BUFFER_SIZE = 8192;

    private final List<String> headerNames;
    private final List<String> headerValues;

    private final Response response;

    private byte[] readStreamBuffer;
    private InputStream contentStream;

    public HttpResponse(Response response) {
        headerNames = new ArrayList<String>();
        headerValues = new ArrayList<String>();

        this.response = response;

        Map<String, List<String>> headerMap = response.headers().toMultimap();

        for (Map.Entry<String, List<String>> entry: headerMap.entrySet()) {
            for(String value: entry.getValue()) {
                headerNames.add(entry.getKey());
                headerValues.add(value);
            }
        }
    }

    public void close() {
        response.close();
    }

    public String[] getHeaderKeys() {
        return headerNames.toArray(new String[0]);
    }

    public String[] getHeaderValues() {
        return headerValues.toArray(new String[0]);
    }

    public int getStatusCode() {
        return response.code();
    }

    public byte[] readContentAsBytes()
            throws IOException {
        return response.body().bytes();
    }

    public String readContentAsString()
            throws IOException {
        return response.body().string();
    }

    public byte[] readNext()
            throws IOException {
        byte[] bytes;

        // The first call allocates the buffer and opens the byte stream; later calls reuse both,
        // so reading continues where the previous chunk stopped.
        if (readStreamBuffer == null) {
            readStreamBuffer = new byte[BUFFER_SIZE];
            contentStream = response.body().byteStream();
        }

        int result = contentStream.read(readStreamBuffer, 0, BUFFER_SIZE);

        // A read of -1 at end of stream yields null, the caller's stop signal; a read of 300 bytes
        // returns a fresh 300-byte copy, so the shared buffer is never handed out.
        if (result > 0) {
            bytes = new byte[result];
            System.arraycopy(readStreamBuffer, 0, bytes, 0, result);
        } else {
            bytes = null;
        }

        return bytes;
    }
}
