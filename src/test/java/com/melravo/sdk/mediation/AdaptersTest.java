/*
 * Builds one ad provider per network through the provider registry and points its listener at a
 * shared event list. It then drives loads and shows on the Robolectric main looper. The timing
 * cases advance the looper clock by hand, so the load timeout and the per-network expiration from
 * SETTINGS are checked just before and just after they elapse.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each network adapter, as the registry creates it, run through the network stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * A five-second load timeout, and a sixty-second expiration for ads from the network keyed
     * "OG", which the expiration test relies on.
     */
    private static final AppMediationSettings SETTINGS = new Gson().fromJson(
            "{\"loadAdTimeoutSeconds\": 5, \"adExpirationTimeByNetwork\": {\"OG\": 60}}", AppMediationSettings.class);
    /**
     * Static so the activity is built once and reused by every test in the class.
     */
    private static Activity activity;
    /**
     * A thread-safe list, since callbacks may be added from other threads while idleUntil polls
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
    }

    /**
     * Fills an AdUnit from the arguments and asks the registry for the provider. Each callback is
     * recorded as a short word, with the error appended for failures.
     */
    private AdProvider create(AdNetworkType network, String appId, String unitId, AdType adType) {
        AdUnit unit = new AdUnit();
        unit.network = network;
        unit.appId = appId;
        unit.unitId = unitId;
        AdProvider provider = AdProviderRegistry.createProvider(activity, "0", adType, unit, SETTINGS);
        provider.setListener(new AdListener() {
            public void onLoaded(String data) { events.add("loaded"); }
            public void onFailedToLoad(AdError error) { events.add("failed " + error); }
            public void onImpression() { events.add("impression"); }
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onRewardedVideoCompleted(Reward reward) { events.add("rewarded"); }
            public void onClicked() { events.add("clicked"); }
            public void onFailedToShow(AdError error) { events.add("failed to show " + error); }
            public void onNoLongerAvailable() { events.add("no longer available"); }
        });
        return provider;
    }

    @Test
    public void oguryLoadsShowsRewardsAndCloses() throws Exception {
        AdProvider provider = create(AdNetworkType.OGURY, "asset-key", "og-rv", AdType.REWARDED_VIDEO);
        provider.load(activity);
        TestServer.idleUntil(() -> events.contains("loaded"));
        provider.showAd(activity);
        TestServer.idleUntil(() -> events.contains("no longer available"));
        assertEquals(List.of("loaded", "opened", "impression", "rewarded", "closed", "no longer available"), events);
    }

    @Test
    public void aNetworkThatDoesNotFillFailsToLoad() throws Exception {
        create(AdNetworkType.HYPRMX, "distributor", "hx:rv-nofill", AdType.REWARDED_VIDEO).load(activity);
        // Each load waits for its own failure before the next one starts, so the list order
        // follows the order of the calls.
        TestServer.idleUntil(() -> events.size() == 1);
        create(AdNetworkType.IRONSOURCE, "app-key", "is:i:nofill", AdType.INTERSTITIAL).load(activity);
        TestServer.idleUntil(() -> events.size() == 2);
        create(AdNetworkType.OGURY, "asset-key", "og-i-nofill", AdType.INTERSTITIAL).load(activity);
        TestServer.idleUntil(() -> events.size() == 3);
        // The first and third networks report UNKNOWN when they do not fill, the second NO_FILL.
        assertEquals(List.of("failed UNKNOWN", "failed NO_FILL", "failed UNKNOWN"), events);
    }

    @Test
    public void aNetworkThatNeverAnswersTimesOut() throws Exception {
        create(AdNetworkType.HYPRMX, "distributor", "hx:rv-noanswer", AdType.REWARDED_VIDEO).load(activity);
        create(AdNetworkType.IRONSOURCE, "app-key", "is:rv:noanswer", AdType.REWARDED_VIDEO).load(activity);
        create(AdNetworkType.OGURY, "asset-key", "og-rv-noanswer", AdType.REWARDED_VIDEO).load(activity);
        // Waits until the first network's load has been logged, so the loads have begun before the
        // clock is moved.
        TestServer.idleUntil(() -> ShadowLog.getLogsForTag("StandIn").stream().anyMatch(log -> log.msg.equals("HyprMX.loadAd rv-noanswer")));
        // Four seconds is inside the five-second timeout, so no callback yet. Two more seconds
        // pass it, and all three loads fail with TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("failed TIMEOUT", "failed TIMEOUT", "failed TIMEOUT"), events);
    }

    @Test
    public void anOguryAdKeptPastItsExpirationIsNoLongerAvailable() throws Exception {
        create(AdNetworkType.OGURY, "asset-key", "og-interstitial", AdType.INTERSTITIAL).load(activity);
        TestServer.idleUntil(() -> events.contains("loaded"));
        // At 59 seconds the ad is still inside the 60-second expiration. Two more seconds pass it,
        // and the provider reports the ad gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(List.of("loaded"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("loaded", "no longer available"), events);
    }
}
