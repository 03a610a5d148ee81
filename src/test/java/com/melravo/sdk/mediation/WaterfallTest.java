/*
 * Runs rewarded and interstitial loads and shows through the public Pam calls, against one
 * instruction set served by TestServer, and checks the callbacks the app hears. The server, the
 * listener and init are set up once and shared by every test in the class. Only the event list is
 * cleared before each test.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /**
     * Rule 1 points at a source name not listed under sources. Rule 2 caps its placement at one
     * impression per hour. Rule 3 has no conditions and tries the unit that does not fill before
     * the one that does.
     */
    private static final String INSTRUCTIONS = "{"
            + "\"rewards\": {\"rules\": [{\"reward\": {\"name\": \"gems\", \"amount\": \"5\"}}]},"
            + "\"rewarded\": {\"sources\": {"
            + "  \"empty\": {\"network\": \"HYPRMX\", \"appId\": \"d1\", \"unitId\": \"hx:rv-nofill\"},"
            + "  \"full\": {\"network\": \"HYPRMX\", \"appId\": \"d1\", \"unitId\": \"hx:rv-full\"}},"
            + " \"rules\": [{\"ruleId\": 1, \"conditions\": {\"placement\": [\"Missing\"]}, \"waterfall\": [\"nowhere\"]},"
            + "  {\"ruleId\": 2, \"conditions\": {\"placement\": [\"Capped\"]}, \"waterfall\": [\"full\"], \"servingParams\": {\"maximumImpressionsPerHour\": 1}},"
            + "  {\"ruleId\": 3, \"waterfall\": [\"empty\", \"full\"]}]},"
            + "\"interstitial\": {\"sources\": {\"og\": {\"network\": \"OGURY\", \"appId\": \"a1\", \"unitId\": \"og-interstitial\"}},"
            + " \"rules\": [{\"ruleId\": 4, \"waterfall\": [\"og\"]}]}}";

    /**
     * Static, like the event list, so one server, one listener and one init serve every test in
     * the class.
     */
    private static TestServer server;
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (server == null) {
            server = new TestServer();
            server.instructions.put("waterfall-app", INSTRUCTIONS);
            Pam.addAdsManagerListener(new RecordingListener(events));
            Pam.init(activity, "waterfall-app");
        }
        // Cleared on each setup, so each test sees only its own callbacks from index 0.
        events.clear();
    }

    @Test
    public void rewardedLoadsFromTheFirstNetworkThatFillsAndPaysTheRulesReward() throws Exception {
        Pam.loadRewardedVideo(activity);
        TestServer.idleUntil(() -> Pam.isLoaded(AdType.REWARDED_VIDEO));
        assertTrue(events.contains("onLoaded RV Default Rewarded"));
        // The first network was tried, and did not fill, before the second.
        assertEquals(List.of("HyprMX.loadAd rv-nofill", "HyprMX.loadAd rv-full"), ShadowLog.getLogsForTag("StandIn").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("HyprMX.loadAd")).toList());

        Pam.showRewardedVideo();
        TestServer.idleUntil(() -> events.contains("onClosed RV Default Rewarded"));
        // The reward detail "5 gems" comes from the rewards rule in the instructions.
        assertEquals(List.of("onLoaded RV Default Rewarded", "onOpened RV Default Rewarded", "onImpression RV Default Rewarded",
                "onRewardedVideoCompleted RV Default Rewarded 5 gems", "onClosed RV Default Rewarded"), events.subList(0, 5));
        // Once the ad has been shown and closed, nothing is loaded for rewarded video.
        assertFalse(Pam.isLoaded(AdType.REWARDED_VIDEO));
    }

    @Test
    public void interstitialUnderAnEmptyNameUsesTheDefaultPlacement() throws Exception {
        // A blank name and an empty name both resolve to Default Interstitial for the load and the
        // show.
        Pam.loadInterstitial(activity, " ");
        TestServer.idleUntil(() -> Pam.isLoaded(AdType.INTERSTITIAL));
        Pam.showInterstitial("");
        TestServer.idleUntil(() -> events.contains("onClosed I Default Interstitial"));
        assertEquals(List.of("onLoaded I Default Interstitial", "onOpened I Default Interstitial",
                "onImpression I Default Interstitial", "onClosed I Default Interstitial"), events.subList(0, 4));
        assertFalse(Pam.isLoaded(AdType.INTERSTITIAL));
    }

    @Test
    public void loadAndShowFailuresReachTheApp() throws Exception {
        // Showing with nothing loaded reports SHOW_FAILED under the given name.
        Pam.showInterstitial("Never Loaded");
        TestServer.idleUntil(() -> events.contains("onFailedToShow I Never Loaded SHOW_FAILED"));

        // Placement Missing matches rule 1, whose waterfall names no defined source, so the load
        // reports NOT_CONFIGURED.
        Pam.loadRewardedVideo(activity, "Missing");
        TestServer.idleUntil(() -> events.contains("onFailedToLoad RV Missing NOT_CONFIGURED"));

        // With no active network, the load fails with NETWORK_ERROR.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Pam.loadRewardedVideo(activity, "Offline");
        TestServer.idleUntil(() -> events.contains("onFailedToLoad RV Offline NETWORK_ERROR"));
    }

    @Test
    public void aCapOfOneImpressionAnHourRefusesTheSecondLoad() throws Exception {
        Pam.loadRewardedVideo(activity, "Capped");
        TestServer.idleUntil(() -> Pam.isLoaded(AdType.REWARDED_VIDEO, "Capped"));
        Pam.showRewardedVideo("Capped");
        TestServer.idleUntil(() -> events.contains("onClosed RV Capped"));

        // The one impression allowed this hour has been used, so rule 2 refuses the second load
        // with CAPPED.
        Pam.loadRewardedVideo(activity, "Capped");
        TestServer.idleUntil(() -> events.contains("onFailedToLoad RV Capped CAPPED"));
    }
}
