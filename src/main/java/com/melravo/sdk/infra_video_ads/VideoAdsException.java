package com.melravo.sdk.infra_video_ads;

/**
 * A failed video ads server call: the HTTP status, or -1 when no status was received.
 */
public class VideoAdsException extends RuntimeException {
    private final int statusCode;

    public VideoAdsException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
