/*
 * Offers two integration checks for the mediation networks. checkIntegration calls a static
 * getSdkVersion on each known provider class by reflection, compares the result with the expected
 * versions, prints a boxed report and returns whether there was no version mismatch.
 * IntegrationTestTask loads the mediation instructions off the main thread, keeps one rewarded
 * source per network, and hands them to NetworkTestRunner. The runner loads each network's ad in
 * turn, shows it once loaded, and moves to the next network after a load failure, a show failure
 * or when the ad is no longer available.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Stopwatch;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.applovin.AppLovinRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class IntegrationChecker {
    /**
     * Expected SDK version for each provider key. The value "unknown" turns off the version
     * comparison for that key. Every key must have a case in callProviderMethod.
     */
    private static final Map<String, String> sdkVersions;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("ADMOB", "unknown");
        map.put("APPLOVIN", "9.13.4");
        map.put("FAN", "6.0.0");
        map.put("HYPRMX", "5.1.0");
        map.put("IRONSOURCE", "7.0.0");
        map.put("UNITY", "3.4.8");
        map.put("VUNGLE", "6.7.1");
        map.put("OGURY", "4.7.7");
        sdkVersions = Collections.unmodifiableMap(map);
    }

    /**
     * Maps a provider key to its provider class and calls the named public, parameterless static
     * method on it. For an unmatched key c stays null; unless the assertion stops execution,
     * getMethod then throws, and that is rethrown like any other reflection failure.
     */
    private static String callProviderMethod(String provider, String methodName) {
        @SuppressWarnings("rawtypes") Class c = null;
        switch (provider) {
            case "FAN":
                c = FacebookRewardedVideoProvider.class;
                break;
            case "APPLOVIN":
                c = AppLovinRewardedVideoProvider.class;
                break;
            case "UNITY":
                c = UnityFullScreenAdProvider.class;
                break;
            case "IRONSOURCE":
                c = IronSourceRewardedVideoProvider.class;
                break;
            case "HYPRMX":
                c = HyprmxFullScreenAdProvider.class;
                break;
            case "ADMOB":
                c = AdmobRewardedVideoProvider.class;
                break;
            case "VUNGLE":
                c = VungleFullScreenAdProvider.class;
                break;
            case "OGURY":
                c = OguryFullScreenAdProvider.class;
                break;
        }

        Logger.assertTrue(c != null);

        try {
            @SuppressWarnings("unchecked")
            Method m = c.getMethod(methodName);
            return (String) m.invoke(null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void logSeparator() {
        Log.i(Logger.tag, "********************************************************************************");
    }

    private static void logLine(String s) {
        // Left-aligns the text in 70 columns between the borders; longer text is not cut, so that
        // row's right border moves out.
        Log.i(Logger.tag, String.format("**** %-70s ****", s));
    }

    static boolean checkIntegration() {
        logSeparator();
        logSeparator();
        logLine("");
        logLine(" PAM SDK v" + BuildInfo.getVersionName() + " Built: " + BuildInfo.getBuildDate());
        logLine("");
        logSeparator();
        logLine("Checking integration status...");
        logLine("");
        // Keys are sorted so the report lists networks in a fixed alphabetical order.
        List<String> keys = new ArrayList<>(sdkVersions.keySet());
        Collections.sort(keys);
        boolean allOk = true;
        for (String key : keys) {
            boolean ok = true;
            String result;
            try {
                String v = callProviderMethod(key, "getSdkVersion");
                String requiredVersion = sdkVersions.get(key);
                // Example: if APPLOVIN reports "9.13.5", the row reads "Bad v9.13.5 (needs:
                // 9.13.4)" and allOk becomes false; a match gives "OK: 9.13.4". ADMOB always gives
                // "OK.", whatever it reports. If v is null and a version is expected, equals
                // throws and the row falls through to the error branch.
                if (!"unknown".equals(requiredVersion) && !v.equals(requiredVersion)) {
                    ok = false;
                    allOk = false;
                    result = "Bad v" + v + " (needs: " + requiredVersion + ")";
                } else {
                    result = "OK";
                }
                if (ok) {
                    if (requiredVersion.equals("unknown")) {
                        result = "OK.";
                    } else {
                        result += ": " + v;
                    }
                }
            } catch (Throwable t) {
                // A lookup failure marks the row as an error but leaves allOk unchanged, so the
                // return value reflects only version mismatches.
                result = "ERR: Not found. ";
                Logger.error("Can't find network: " + key + " " + t.getMessage());
            }
            String paddedKey = String.format("%-20s", key);
            logLine(paddedKey + "... " + result);
        }

        logLine("");
        logLine(allOk ? "All good." : "Error(s) found.");
        logSeparator();
        logSeparator();
        return allOk;
    }

    /**
     * Standard AsyncTask flow: onPreExecute prints the header on the main thread, doInBackground
     * fetches the instructions on a worker thread, and onPostExecute starts the network tests back
     * on the main thread. The Activity must be passed as the first execute argument.
     */
    public static class IntegrationTestTask extends AsyncTask<Activity, Void, MediationInstructions> {

        private Activity activity;
        private Stopwatch loadStopwatch;

        private void logError(String msg) {
            Log.e("PAM-TEST", "* !!!! ERROR: " + msg);
        }

        private void logConfiguredNetworks(Map<String, AdUnit> sources) {
            logWarning(sources.size() + "  Ad-networks (removing duplicates) Configured on dashboard.");
            for (Map.Entry<String, AdUnit> entry : sources.entrySet()) {
                AdUnit network = entry.getValue();
                logWarning(network.network + " -> " + network.appId + " / " + network.unitId);
            }
        }

        private void runTests(Map<String, AdUnit> sources, Runnable runnable) {
            NetworkTestRunner networkTestRunner = new NetworkTestRunner(new ArrayList<>(sources.values()), runnable);
            networkTestRunner.loadNext();
        }

        /**
         * Keeps the first entry met for each network, in HashMap iteration order, so when two
         * units share a network it is not fixed which of them is tested.
         */
        private Map<String, AdUnit> removeDuplicateNetworks(Map<String, AdUnit> orig) {
            Map<String, AdUnit> result = new HashMap<>(orig.size());
            Set<AdNetworkType> configuredSdks = new HashSet<>(orig.size());
            for (Map.Entry<String, AdUnit> entry : orig.entrySet()) {
                AdUnit entryValue = entry.getValue();
                if (!configuredSdks.contains(entryValue.network)) {
                    configuredSdks.add(entryValue.network);
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

        private void logWarning(String msg) {
            Log.w("PAM-TEST", "* " + msg);
        }

        @Override
        protected MediationInstructions doInBackground(Activity... params) {
            activity = params[0];
            Stopwatch stopwatch = Stopwatch.createDefault();

            try {
                logWarning("Loading mediation instructions.");
                // Any exception becomes a null result, which onPostExecute treats as an abort; the
                // finally block logs the elapsed time either way.
                return MediationManager.getInstance().getInstructions();
            } catch (Exception e) {
                logError("Error getting mediation instructions: " + e.getMessage());
                return null;
            } finally {
                logWarning("Loading Mediation Instructions " + stopwatch.stop().toString());
            }
        }

        @Override
        protected void onPostExecute(MediationInstructions mediationInstructions) {
            if (mediationInstructions == null) {
                logError("Could not load mediation instructions. Check your network connection. aborting.");
                return;
            }

            logWarning("Checking ad-networks integration.");
            // Only the rewarded waterfall's sources are tested.
            Map<String, AdUnit> sources = removeDuplicateNetworks(mediationInstructions.getRewarded().getSources());

            logConfiguredNetworks(sources);

            runTests(sources, new Runnable() {
                @Override
                public void run() {
                    logWarning("**************************************************************************************");
                    logWarning("***************************       END       ******************************************");
                    logWarning("**************************************************************************************");
                    logWarning("**************************************************************************************");
                    // Drops the Activity reference once every network has been tried.
                    activity = null;
                }
            });
        }

        @Override
        protected void onPreExecute() {
            logWarning("**************************************************************************************");
            logWarning("*************************** PAM INTEGRATION ******************************************");
            logWarning("**************************************************************************************");
            logWarning("**************************************************************************************");
            logWarning(" PAM SDK v" + BuildInfo.getVersionName() + " Built: " + BuildInfo.getBuildDate());
            logWarning("");
        }

        /**
         * Runs the tests one network at a time through loadNext. index starts at -1 so the first
         * advance moves to 0, and each step destroys the previous provider before creating the
         * next.
         */
        private class NetworkTestRunner {
            private List<AdUnit> networks;
            private final Runnable onComplete;
            private AdProvider currentAd;
            private int index = -1;

            NetworkTestRunner(List<AdUnit> adUnits, Runnable onComplete) {
                this.networks = adUnits;
                this.onComplete = onComplete;
            }

            private String currentNetworkName() {
                return networks.get(index).network.name();
            }

            /**
             * Moves to the next unit and creates a rewarded-video provider for it with rule id
             * "0". It returns false once the list is used up, and at once for an empty list.
             */
            private boolean advance() {
                if (index < (networks.size() - 1)) {
                    index++;
                    currentAd = AdProviderRegistry.createProvider(activity, "0", AdType.REWARDED_VIDEO, networks.get(index), new AppMediationSettings());
                    return true;
                }
                return false;
            }

            private AdListener listener = new AdListener() {
                @Override
                public void onLoaded(String requestId) {
                    // Showing is posted to the main thread; the log line also stops the load
                    // stopwatch, giving this network's load time.
                    AppUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            logWarning(currentNetworkName() + " Loaded, calling show(). " + loadStopwatch.stop().toString() + "Close the ad to continue the test.");
                            currentAd.showAd(activity);
                        }
                    });
                }

                @Override
                public void onFailedToLoad(AdError error) {
                    // Moves on right away on whatever thread the provider uses for this callback.
                    logError(currentNetworkName() + " Failed to load, " + loadStopwatch.stop().toString() + "reason: " + error.name());
                    loadNext();
                }

                @Override
                public void onImpression() {

                }

                @Override
                public void onOpened() {

                }

                @Override
                public void onClosed() {

                }

                @Override
                public void onRewardedVideoCompleted(Reward reward) {

                }

                @Override
                public void onClicked() {

                }

                @Override
                public void onFailedToShow(AdError error) {
                    logError(currentNetworkName() + " Failed to show, reason: " + error.name());
                    loadNext();
                }

                @Override
                public void onNoLongerAvailable() {
                    loadNext();
                }
            };

            void loadNext() {
                try {
                    // The listener is cleared before destroy, so late callbacks from the old
                    // provider cannot step the runner forward a second time.
                    if (currentAd != null) {
                        currentAd.setListener(null);
                        currentAd.destroy();
                    }

                    if (advance()) {
                        logWarning("Loading " + currentNetworkName());
                        loadStopwatch = Stopwatch.create(this.currentNetworkName());
                        currentAd.setListener(listener);
                        currentAd.load(activity);
                    } else {
                        logWarning("Finished.");
                        onComplete.run();
                    }
                } catch (Throwable t) {
                    // A failure while creating or loading a provider is logged and the runner
                    // moves on to the next network, so one broken network does not end the whole
                    // test.
                    logError("Error loading: " + currentNetworkName() + " reason: " + t.getMessage());
                    loadNext();
                }
            }
        }
    }
}
