/*
 * Drives one video ad show at a time against the ad service. setJwtToken must come before
 * startShow, which records the placement and passes the token to a new VideoAdsServiceAd. The
 * onShow callbacks then check the placement and forward the matching end report to that ad.
 * getPlacements makes its own blocking HTTP request with the same token.
 */
package com.melravo.sdk.infra_video_ads;

import androidx.annotation.WorkerThread;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtils;

public class VideoAdsController {
    private VideoAdsServiceAd adService;
    private String placementId;
    private String baseUrl;
    private String jwtToken;
    /**
     * Set once onShowComplete has reported, so a later cancel sends nothing; startShow clears it
     * for the next ad.
     */
    private boolean showCompleted;

    public VideoAdsController(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private void verifyPlacement(String placementId) {
        Logger.assertTrue(
                this.placementId.equals(placementId),
                "Illegal state. Got show-end-event for unexpected placement: " + placementId);
    }

    @WorkerThread
    public String getPlacements(String[] types) {
        VideoAdsServiceHttpApiClient httpClient = new VideoAdsServiceHttpApiClient(baseUrl);
        // Blocks on the HTTP call; a non-200 status or an I/O failure surfaces as
        // VideoAdsException.
        return httpClient.getPlacements(jwtToken, types);
    }

    public void onShowCancelled(String placementId) {
        verifyPlacement(placementId);
        // A cancel after a completed show is not sent, so the service sees only COMPLETE for that
        // view.
        if (!showCompleted) {
            adService.reportShowEnd(VideoAdsServiceAd.ShowEndingType.CANCEL);
        }
    }

    public void onShowError(String placementId) {
        if (adService != null) {
            verifyPlacement(placementId);
            adService.reportShowEnd(VideoAdsServiceAd.ShowEndingType.ERROR);
        } else {
            Logger.warn("called before onShow()");
        }
    }

    public void onShowComplete(String placementId) {
        verifyPlacement(placementId);
        adService.reportShowEnd(VideoAdsServiceAd.ShowEndingType.COMPLETE);
        showCompleted = true;
    }

    public void startShow(final String placementId) {
        // A missing token is only logged; the show still starts and the service is called with
        // that token.
        if (StringUtils.isNullOrEmpty(jwtToken)) {
            Logger.error("Called without setting a jwt token first");
        }
        this.placementId = placementId;
        showCompleted = false;
        // The previous ad still sends any of its reports that have not run yet.
        if (adService != null) {
            adService.shutdown();
        }
        adService = new VideoAdsServiceAd(this.baseUrl, this.placementId);
        adService.startView(jwtToken);
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }
}
