/*
 * Sets the user id, consent and age flags before init, then checks the integration table logged at
 * init. It also checks the settings each network receives during testIntegration, and that
 * ConsentStorage reads them back after its singleton is reset. Last, on a device that gives no
 * advertising id, it checks that the identifier stored earlier is written back and returned
 * unchanged.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.AdvertisingIdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
    /**
     * Collects the message text of every Robolectric log entry under the tag, in logged order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
    }

    @Test
    public void initChecksTheIntegrationAndSettingsReachTheNetworks() throws Exception {
        TestServer server = new TestServer();
        // Two rewarded sources, one per network, so testIntegration should load and show two ads.
        server.instructions.put("check-app", "{\"rewards\": {\"rules\": []}, \"interstitial\": {\"sources\": {}, \"rules\": []},"
                + "\"rewarded\": {\"rules\": [], \"sources\": {"
                + "\"hx\": {\"network\": \"HYPRMX\", \"appId\": \"d\", \"unitId\": \"hx:rv\"},"
                + "\"is\": {\"network\": \"IRONSOURCE\", \"appId\": \"k\", \"unitId\": \"is:rv:check\"}}}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pam.setUserId("user-9");
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.NON_RESTRICTED);
        // The per-network consent overrides the general one for that network only, which the reads
        // after the reset confirm.
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.RESTRICTED, AdNetworkType.IRONSOURCE);
        Pam.setUserUnderAgeOfConsent(activity, true);

        Pam.init(activity, "check-app");
        List<String> table = logs("PamSDK");
        // Each row pads the network name to 20 characters and the whole text to 70 between the
        // asterisks. A network that is not found still leaves the summary at "All good."
        assertTrue(table.contains(String.format("**** %-70s ****", String.format("%-20s", "HYPRMX") + "... OK: 5.1.0")));
        assertTrue(table.contains(String.format("**** %-70s ****", String.format("%-20s", "IRONSOURCE") + "... OK: 7.0.0")));
        assertTrue(table.contains(String.format("**** %-70s ****", String.format("%-20s", "OGURY") + "... OK: 4.7.7")));
        assertTrue(table.contains(String.format("**** %-70s ****", String.format("%-20s", "VUNGLE") + "... ERR: Not found. ")));
        assertTrue(table.contains(String.format("**** %-70s ****", "All good.")));

        Pam.testIntegration(activity);
        TestServer.idleUntil(() -> logs("PAM-TEST").stream().anyMatch(line -> line.contains("END")));
        // One "Loaded, calling show()" line for each of the two configured sources.
        assertEquals(2, logs("PAM-TEST").stream().filter(line -> line.contains("Loaded, calling show()")).count());
        List<String> standIn = logs("StandIn");
        // General NON_RESTRICTED consent reaches the first network as CONSENT_GIVEN. The
        // restricted network gets consent false and do_not_sell=true, and the under-age flag sets
        // the age-restricted and child-directed settings.
        assertTrue(standIn.contains("HyprMX.initialize distributor=d user=user-9 consent=CONSENT_GIVEN"));
        assertTrue(standIn.contains("IronSource.setConsent false"));
        assertTrue(standIn.contains("IronSource.setMetaData do_not_sell=true"));
        assertTrue(standIn.contains("HyprMX.setAgeRestrictedUser true"));
        assertTrue(standIn.contains("IronSource.setMetaData is_child_directed=true"));

        // A new process reads the same settings back.
        Field instance = ConsentStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ConsentStorage storage = ConsentStorage.getInstance(activity);
        assertEquals(Pam.PrivacyConsent.NON_RESTRICTED, storage.getConsent(AdNetworkType.HYPRMX));
        assertEquals(Pam.PrivacyConsent.RESTRICTED, storage.getConsent(AdNetworkType.IRONSOURCE));
        assertTrue(storage.isCcpaApplies());

        // On a device that gives no advertising id, the stored id is kept.
        String storedId = storage.getUserIdentifier();
        ShadowBuild.setManufacturer("Amazon");
        SharedPreferences prefs = activity.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);
        // Removing the stored key makes initialize write it again, so the wait below can see when
        // it has finished.
        prefs.edit().remove("kui").commit();
        AdvertisingIdProvider.initialize(activity);
        TestServer.idleUntil(() -> prefs.contains("kui"));
        // The rewritten value equals the identifier read before the reset, and the provider
        // returns the same one.
        assertEquals(storedId, prefs.getString("kui", null));
        assertEquals(storedId, AdvertisingIdProvider.getAdvertisingId());
    }
}
