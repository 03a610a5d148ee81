/*
 * Reports the lifecycle of one ad view to the ad service over HTTP. startView stores the session
 * token and queues a createView call. End reports go onto the same single-thread executor, so they
 * run after it, and each one also waits on a latch that a successful createView releases. The view
 * token returned by createView keys every later report.
 */
package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoAdsServiceAd {

    enum ShowEndingType {
        COMPLETE,
        CANCEL,
        ERROR
    }

    /**
     * One thread runs tasks in submission order, so startView's request runs before any report
     * submitted later.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private VideoAdsServiceHttpApiClient httpClient;
    private String sessionToken;
    private volatile String viewToken;
    /**
     * Released once, right after viewToken is assigned, so a task past the wait reads the token
     * that startView set.
     */
    private CountDownLatch viewTokenLatch = new CountDownLatch(1);
    private String placementId;

    VideoAdsServiceAd(String rootUrl, String placementId) {
        httpClient = new VideoAdsServiceHttpApiClient(rootUrl);

        this.placementId = placementId;

    }

    /**
     * Lets the running request and any queued report finish, then ends the executor's thread.
     */
    public void shutdown() {
        executor.shutdown();
    }

    void reportShowEnd(final ShowEndingType endingType) {
        // Checked when the report is requested, not when it runs. A report made before createView
        // has returned finds no token and is only logged.
        if (!StringUtils.isNullOrEmpty(viewToken)) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //wait for the startView task to end, synchronized through a latch
                        viewTokenLatch.await(60, TimeUnit.SECONDS);

                        // Each ending type maps to one POST on the view; failures are logged, not
                        // rethrown.
                        switch (endingType) {
                            case CANCEL:
                                httpClient.cancelView(sessionToken, viewToken);
                                break;
                            case ERROR:
                                httpClient.reportViewError(sessionToken, viewToken);
                                break;
                            case COMPLETE:
                                httpClient.completeView(sessionToken, viewToken);
                                break;
                            default:
                                break;
                        }
                    } catch (VideoAdsException | InterruptedException error) {
                        Logger.error("Error calling StartView: " + error.getMessage());
                    }
                }
            });
        } else {
            Logger.warn("No viewToken, did not notify IVAS");
        }
    }

    void startView(final String token) {
        // Each instance serves a single view; a second startView on the same instance is flagged
        // by this assertion.
        Logger.assertTrue(sessionToken == null);
        sessionToken = token;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request the viewToken needed for further communication about this ad.
                    viewToken = httpClient.createView(token, placementId);
                    viewTokenLatch.countDown();
                } catch (VideoAdsException err) {
                    Logger.error("Error calling StartView: " + err.getMessage());
                }

            }
        });
    }

}
