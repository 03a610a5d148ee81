/*
 * Assembles a configured HttpService by deriving a new OkHttp client from one shared base instance
 * on every build call. Options are layered onto the builder in order: an exception-wrapping
 * interceptor, the redirect policy, the call timeout, an optional HTTP proxy and the caller's
 * headers. Then come an optional deflate interceptor and a final network interceptor carrying
 * User-Agent, Cache-Control and Accept-Encoding values. A TLS socket factory may be installed
 * last. Each derived client is independent in configuration but shares the base instance's
 * connection pool and dispatcher.
 */
package com.melravo.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpServiceBuilder {

    /**
     * Base client whose connection pool and dispatcher are reused by every client derived through
     * newBuilder, so services do not each open their own pools.
     */
    private static final OkHttpClient CLIENT_INSTANCE = new OkHttpClient();

    public HttpServiceBuilder() {
    }

    public static HttpService build(boolean avoidCaching,
                                    boolean trustAllHost,
                                    boolean followRedirects,
                                    String userAgent,
                                    int timeoutInMilliseconds,
                                    String proxyHost,
                                    int port,
                                    boolean allowCompressedDeflate,
                                    boolean allowCompressedGzip,
                                    String[] headerNames,
                                    String[] headerValues)
            throws KeyManagementException, NoSuchAlgorithmException {

        OkHttpClient.Builder builder = CLIENT_INSTANCE.newBuilder();

        // Wrap non-IO exceptions so they surface as IOExceptions
        builder.addInterceptor(chain -> {
            try {
                return chain.proceed(chain.request());
            } catch (IOException ex) {
                // IOExceptions pass through unchanged and only other exceptions are wrapped, so
                // callers of execute need to handle IOException alone.
                throw ex;
            } catch (Exception ex) {
                throw new IOExceptionWrapper(ex);
            }
        });

        builder.followRedirects(followRedirects);
        // Both flags take the same value, so disabling redirects also blocks redirects that switch
        // between HTTP and HTTPS.
        builder.followSslRedirects(followRedirects);

        // Set timeout
        if (timeoutInMilliseconds > 0) {
            // A zero or negative timeout leaves the base client's call timeout in place.
            builder.callTimeout(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
        }

        // Use proxy
        if (proxyHost != null) {
            // port is read only when proxyHost is non-null, and creating the InetSocketAddress
            // tries to resolve the host name at this point.
            SocketAddress socketAddress = new InetSocketAddress(proxyHost, port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
            builder.proxy(proxy);
        }

        // headerNames must be non-null; the interceptor is added only when at least one caller
        // header exists.
        if (headerNames.length > 0) {
            builder.addNetworkInterceptor(new AddHeadersInterceptor(headerNames, headerValues));
        }

        // Index i of the two lists forms one header pair, which is why every add below comes in
        // name-value twos.
        List<String> overrideHeaderNames = new ArrayList<>();
        List<String> overrideHeaderValues = new ArrayList<>();

        if (userAgent != null) {
            overrideHeaderNames.add("User-Agent");
            overrideHeaderValues.add(userAgent);
        }

        // Cache-Control appears twice, once per directive; with a user agent this gives names
        // [User-Agent, Cache-Control, Cache-Control, Accept-Encoding].
        if (avoidCaching) {
            overrideHeaderNames.add("Cache-Control");
            overrideHeaderValues.add("no-cache");
            overrideHeaderNames.add("Cache-Control");
            overrideHeaderValues.add("no-store");
        }

        // Allow for deflate and gzip compressed responses
        overrideHeaderNames.add("Accept-Encoding");
        // Computed on every build, so an Accept-Encoding entry is always present, falling back to
        // identity.
        overrideHeaderValues.add(getDecompressionHeader(allowCompressedDeflate, allowCompressedGzip));

        // Registered as an application interceptor, so it sits outside the network interceptors
        // below and handles the response after they return.
        if (allowCompressedDeflate) {
            // Add deflate de-compression interceptor
            builder.addInterceptor(new DeflateDecompressionInterceptor());
        }

        // Registered after the caller-header interceptor, so it runs second among network
        // interceptors on each outgoing request.
        builder.addNetworkInterceptor(new OverrideHeadersInterceptor(
                overrideHeaderNames.toArray(new String[0]),
                overrideHeaderValues.toArray(new String[0])));

        // When enabled, this step runs last and sets the socket factory just before the client is
        // built.
        if (trustAllHost) {
            setToTrustAllHosts(builder);
        }

        return new HttpService(builder.build());
    }

    private static String getDecompressionHeader(boolean allowCompressedDeflate, boolean allowCompressedGzip) {
        String acceptEncoding;
        if (allowCompressedDeflate && allowCompressedGzip) {
            // Both flags true gives "gzip,deflate"; only gzip gives "gzip"; neither gives
            // "identity", asking the server for an uncompressed body.
            acceptEncoding = "gzip,deflate";
        } else if (allowCompressedDeflate || allowCompressedGzip) {
            acceptEncoding = allowCompressedDeflate ? "deflate" : "gzip";
        } else {
            acceptEncoding = "identity";
        }
        return acceptEncoding;
    }

    private static void setToTrustAllHosts(OkHttpClient.Builder builder) throws NoSuchAlgorithmException, KeyManagementException {
        // Use the platform's default trust manager to validate certificate chains
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null KeyStore makes the factory load the platform's default trusted certificates,
            // and a key store failure is rethrown as the method's declared exception type.
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException ex) {
            throw new KeyManagementException(ex);
        }

        X509TrustManager x509TrustManager = null;
        // The first X509TrustManager found is used, because OkHttp's sslSocketFactory overload
        // needs one alongside the factory.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (x509TrustManager == null) {
            throw new KeyManagementException("No X509TrustManager available");
        }

        // NoSuchAlgorithmException propagates if the platform offers no TLSv1.2 context.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        // Null key managers mean no client certificate is presented during the handshake.
        sslContext.init(null, new TrustManager[] { x509TrustManager }, new SecureRandom());

        builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }
}
