/*
 * Checks how the mediation manager fetches, caches and revalidates instructions from the local
 * test server, and how the waterfall resolver picks a rule. The first test changes the server's
 * body and Cache-Control between calls, and counts instruction requests to see when the kept copy
 * is used. The second test changes country, placement and a custom property, and checks which
 * ruleId wins.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.google.gson.Gson;
import com.melravo.sdk.ConsentStorage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {
    /**
     * Interstitial rules are checked in order: gold needs the custom property tier, us needs both
     * country US and placement P, and default has no conditions.
     */
    private static final String INSTRUCTIONS = "{\"rewards\": {\"rules\": []},"
            + "\"rewarded\": {\"sources\": {}, \"rules\": []},"
            + "\"interstitial\": {\"sources\": {\"hx\": {\"network\": \"HYPRMX\", \"appId\": \"d\", \"unitId\": \"hx:i\"}},"
            + " \"rules\": [{\"ruleId\": \"gold\", \"conditions\": {\"_tier\": [\"gold\"]}, \"waterfall\": [\"hx\"]},"
            + "  {\"ruleId\": \"us\", \"conditions\": {\"country\": [\"US\"], \"placement\": [\"P\"]}, \"waterfall\": [\"hx\"]},"
            + "  {\"ruleId\": \"default\", \"waterfall\": [\"hx\"]}]}}";

    @BeforeClass
    public static void debugMode() {
        // Logger reads debug mode once, when it is first used.
        System.setProperty("pam.debug", "true");
    }

    @Test
    public void instructionsAreFetchedCachedAndReloaded() throws Exception {
        TestServer server = new TestServer();
        MediationManager manager = MediationManager.getInstance();
        // A malformed body served with max-age=0, so nothing stays fresh and each later load goes
        // back to the server.
        server.instructions.put("mi-app", "{ not json");
        server.cacheControl = "max-age=0";
        Pam.init(Robolectric.buildActivity(Activity.class).setup().get(), "mi-app");
        // A broken body is reported, and the preloader retries later.
        TestServer.idleUntil(() -> ShadowLog.getLogsForTag("PamSDK").stream().anyMatch(log -> log.msg.contains("scheduling retry")));
        // The body is cloned before reading, so the recorded request keeps its buffer for later
        // reads.
        TestServer.idleUntil(() -> server.requests.stream().anyMatch(r -> r.getBody().clone().readUtf8().contains("FAILED_PARSING_MI")));

        server.instructions.put("mi-app", INSTRUCTIONS);
        manager.loadInstructions();
        assertEquals(2, server.count("/v1/instructions/"));
        // Expired: asked again with the etag, and answered from the kept copy.
        Thread.sleep(5);
        assertEquals(1, manager.loadInstructions().getInterstitial().getSources().size());
        assertEquals(3, server.count("/v1/instructions/"));
        // The etag sent back is the quoted hash code of the body, the same value TestServer
        // builds, which is why the server answered 304.
        assertEquals("\"" + INSTRUCTIONS.hashCode() + "\"", server.requests.get(server.requests.size() - 1).getHeader("If-None-Match"));

        // With max-age=300 the next load fetches once, bringing the count to 4. The later loads
        // and the get are then answered from the cache.
        server.cacheControl = "max-age=300";
        Thread.sleep(5);
        manager.loadInstructions();
        manager.loadInstructions();
        manager.getInstructions();
        assertEquals(4, server.count("/v1/instructions/"));

        // The debug reload flag bypasses the cache, so each of the two loads reaches the server
        // and the count goes from 4 to 6.
        Pam.setDebugReloadMediationInstructions(true);
        manager.loadInstructions();
        manager.loadInstructions();
        assertEquals(6, server.count("/v1/instructions/"));

        // Instructions for rewarded video alone are accepted.
        server.instructions.put("mi-app", "{\"rewards\": {\"rules\": []}, \"rewarded\": {\"sources\": {}, \"rules\": []}}");
        assertNull(manager.loadInstructions().getInterstitial());

        // A truncated JSON array fails parsing, and the exception carries the raw body as its
        // details.
        server.instructions.put("mi-app", "[1, 2");
        try {
            manager.loadInstructions();
            fail();
        } catch (InstructionsSyntaxException e) {
            assertEquals("[1, 2", e.getDetails());
        }
        // With the server shut down, the request fails and the IOException reaches the caller.
        server.server.shutdown();
        try {
            manager.loadInstructions();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void theFirstRuleThatHoldsWins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediationInstructions instructions = new Gson().fromJson(INSTRUCTIONS, MediationInstructions.class);
        WaterfallResolver resolver = new WaterfallResolver(activity, instructions);
        AppMediationSettings settings = new AppMediationSettings();

        // The assertion below shows that buildWaterfall does not write the placement into these
        // params.
        RequestParamsBuilder.RequestParams params = RequestParamsBuilder.buildParams(activity);
        assertEquals("default", resolver.buildWaterfall(activity, "P", params, false, AdType.INTERSTITIAL, settings, "r").ruleId);
        assertNull(params.get("placement"));

        // Country US with placement P matches the us rule. Placement Q fails that rule's second
        // condition and falls to default.
        ConsentStorage.getInstance(activity).setUserCountryCode("US");
        assertEquals("us", resolver.buildWaterfall(activity, "P", RequestParamsBuilder.buildParams(activity), false, AdType.INTERSTITIAL, settings, "r").ruleId);
        assertEquals("default", resolver.buildWaterfall(activity, "Q", RequestParamsBuilder.buildParams(activity), false, AdType.INTERSTITIAL, settings, "r").ruleId);

        // Setting tier to gold makes the first rule hold, and it wins even though the us rule
        // would also hold for P.
        Pam.setCustomProperty("tier", "gold");
        assertEquals("gold", resolver.buildWaterfall(activity, "P", RequestParamsBuilder.buildParams(activity), false, AdType.INTERSTITIAL, settings, "r").ruleId);

        // No rule holds: the waterfall cannot be built.
        try {
            // The rewarded section has no rules at all, so nothing matches and the resolver
            // throws.
            resolver.buildWaterfall(activity, "P", RequestParamsBuilder.buildParams(activity), false, AdType.REWARDED_VIDEO, settings, "r");
            fail();
        } catch (Exception e) {
            assertEquals("No rule has been matched, is there a default rule?", e.getMessage());
        }
    }
}
