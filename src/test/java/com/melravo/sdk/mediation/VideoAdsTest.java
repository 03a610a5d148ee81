/*
 * Checks the calls to the video ads service: placements fetched with and without a session token,
 * and the view, complete and cancel reports sent when an ad is shown through the SDK. A
 * MockWebServer of its own records each request as method and path, while TestServer serves the
 * mediation instructions. Private fields of AdsManager, VideoAdsController and VideoAdsServiceAd
 * are read by reflection. This lets the test wait for the view token and drain the report
 * executor.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Looper;

import com.melravo.sdk.infra_video_ads.VideoAdsController;
import com.melravo.sdk.infra_video_ads.VideoAdsServiceAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    /**
     * Method and path of each request to the video server, in arrival order; its size also numbers
     * the view tokens.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * A video ads server that refuses requests without a session token.
     */
    private MockWebServer videoServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(request.getMethod() + " " + request.getPath());
                // A missing or empty sessionToken header is refused with 401 and a JSON message,
                // which the first placements call shows coming back to the app.
                if (request.getHeader("sessionToken") == null || request.getHeader("sessionToken").isEmpty()) {
                    return new MockResponse().setResponseCode(401).setBody("{\"message\": \"missing sessionToken\"}");
                }
                if (request.getPath().endsWith("/view")) {
                    // The token carries the received count, so after the list is cleared the first
                    // view request gets view-1.
                    return new MockResponse().setBody("{\"viewToken\": \"view-" + received.size() + "\"}");
                }
                if (request.getPath().startsWith("/public/v1/placements?")) {
                    return new MockResponse().setBody("[{\"id\": \"Default Rewarded\", \"type\": \"rewarded\"}]");
                }
                return new MockResponse().setResponseCode(204);
            }
        });
        server.start();
        return server;
    }

    /**
     * Reads a declared field by reflection; a null owner reads a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The video ads record of the ad shown last.
     */
    private static Object shownAd() throws Exception {
        // Reads AdsManager's static videoAdsController, then that controller's adService field.
        return field(field(null, AdsManager.class, "videoAdsController"), VideoAdsController.class, "adService");
    }

    /**
     * Runs the main looper a task at a time until the app has heard the callback, then waits until
     * the shown ad holds its view token, as a person watching the ad would.
     */
    private void runUntil(List<String> events, String callback) throws Exception {
        // Runs one task at a time, so the loop stops right after the awaited callback instead of
        // draining later tasks.
        for (int i = 0; i < 3000 && !events.contains(callback); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertTrue(events.contains(callback));
        Object ad = shownAd();
        // The view token is set from a background request. The loop waits up to about 30 seconds
        // and does not fail if the token never comes.
        for (int i = 0; i < 3000 && field(ad, VideoAdsServiceAd.class, "viewToken") == null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void placementsAndShowReportsReachTheVideoAdsServer() throws Exception {
        MockWebServer server = videoServer();
        Pam.enableInfraVideoAdsSupport(server.url("/").toString());
        // Without a token, the 401 body comes back wrapped under "error".
        assertEquals("missing sessionToken", new JSONObject(Pam.getInfraVideoAdsPlacementsJson(new String[]{"rewarded"}))
                .getJSONObject("error").getString("message"));
        Pam.setInfraVideoAdsJwtToken("jwt");
        JSONObject placements = new JSONObject(Pam.getInfraVideoAdsPlacementsJson(new String[]{"rewarded", "interstitial"}));
        assertEquals("rewarded", placements.getJSONArray("data").getJSONObject(0).getString("type"));
        // Index 1 because index 0 is the refused request; each ad type becomes its own types
        // parameter.
        assertEquals("GET /public/v1/placements?&types=rewarded&types=interstitial", received.get(1));

        TestServer config = new TestServer();
        config.instructions.put("video-app", "{\"preloadedPlacements\": {\"placements\": [{\"name\": \"Default Rewarded\", \"adType\": \"REWARDED_VIDEO\"}]},"
                + "\"rewards\": {\"rules\": [{\"reward\": {\"name\": \"gems\", \"amount\": \"5\"}}]},"
                + "\"rewarded\": {\"sources\": {\"hx\": {\"network\": \"HYPRMX\", \"appId\": \"d\", \"unitId\": \"hx:rv\"}}, \"rules\": [{\"waterfall\": [\"hx\"]}]},"
                + "\"interstitial\": {\"sources\": {\"hx\": {\"network\": \"HYPRMX\", \"appId\": \"d\", \"unitId\": \"hx:interstitial\"}}, \"rules\": [{\"waterfall\": [\"hx\"]}]}}");
        List<String> events = new CopyOnWriteArrayList<>();
        Pam.addAdsManagerListener(new RecordingListener(events));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pam.init(activity, "video-app");

        // The preloaded placement loads at init, with no load call.
        TestServer.idleUntil(() -> Pam.isLoaded(AdType.REWARDED_VIDEO));
        // Cleared so the view request is the first entry and its token is view-1.
        received.clear();
        Pam.showRewardedVideo();
        runUntil(events, "onOpened RV Default Rewarded");
        TestServer.idleUntil(() -> received.size() == 2);
        // The placement name is URL-encoded with + for the space, and the rewarded view is
        // completed.
        assertEquals(List.of("POST /public/v1/placements/Default+Rewarded/view", "POST /public/v1/views/view-1/complete"), received);

        // An interstitial closed without a reward is cancelled.
        received.clear();
        Pam.loadInterstitial(activity);
        TestServer.idleUntil(() -> Pam.isLoaded(AdType.INTERSTITIAL));
        Pam.showInterstitial();
        // The interstitial, loaded with no placement name, shows under Default Interstitial.
        runUntil(events, "onOpened I Default Interstitial");
        TestServer.idleUntil(() -> received.size() == 2);
        assertEquals(List.of("POST /public/v1/placements/Default+Interstitial/view", "POST /public/v1/views/view-1/cancel"), received);
        // The accepted (204) reports are not logged as failed.
        ExecutorService reports = (ExecutorService) field(shownAd(), VideoAdsServiceAd.class, "executor");
        reports.shutdown();
        assertTrue(reports.awaitTermination(30, TimeUnit.SECONDS));
        assertTrue(ShadowLog.getLogsForTag("PamSDK").stream().noneMatch(log -> log.msg.contains("Error calling")));

        // An ad started as soon as the last one closed does not lose the last one's report.
        VideoAdsController controller = (VideoAdsController) field(null, AdsManager.class, "videoAdsController");
        received.clear();
        // Next is started and cancelled, then Last starts at once; the wait below needs the cancel
        // report for view-1 to still reach the server.
        controller.startShow("Next");
        runUntil(events, "onOpened I Default Interstitial");
        controller.onShowCancelled("Next");
        controller.startShow("Last");
        TestServer.idleUntil(() -> received.contains("POST /public/v1/views/view-1/cancel"));
    }
}
