package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.AdvertisingIdProvider;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.RetryBackoff;
import com.melravo.sdk.common.StringUtils;
import com.melravo.sdk.infra_video_ads.VideoAdsController;
import com.melravo.sdk.infra_video_ads.VideoAdsException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <h1>PAM SDK Basics</h1>
 * <b>Step 1</b> Initialize PAM:
 * <p>
 * Pam.init(MyActivity.this, "myAppId");
 * <p>
 * This triggers PAM initialization as well as preloading.
 * <p>
 * <b>Step 2:</b> Load video or interstitial.
 * <p>
 * Pam.loadInterstitial(MyActivity.this); or Pam.loadRewardedVideo(MyActivity.this);
 */
public class Pam implements Proguard.Keep {

    private static final String DEFAULT_INTERSTITIAL_PLACEMENT_NAME = "Default Interstitial";
    private static final String DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME = "Default Rewarded";
	
    /**
     * A null appId means the SDK is not initialized yet. init uses it as its one-time guard.
     */
    private static String appId;
    
    /**
     * This starts as an empty string, so init warns when setUserId was not called first. setUserId
     * can still store null.
     */
    private static String externalUserId = "";
   
    private static String serverCallbackData;
    private static boolean isDebugReloadMediationInstructions;
    /**
     * The map is keyed by provider name. Setting devices for the same provider again replaces the
     * whole array.
     */
    private static Map<String, String[]> providerTestDevices = new HashMap<>();
    private static VideoAdsController videoAdsService;
    
    /**
     * This single thread is used only to run delayed preload retries.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The backoff is increased after each failed instruction fetch and reset after a success.
     * getDelay is scheduled in milliseconds.
     */
    private static RetryBackoff backoff = new RetryBackoff(15, 10*60);

	/**
     * Add an AdsListener
     *
     * @param listener
     */
    public static void addAdsManagerListener(@NonNull AdsListener listener) {
        Logger.logApi("addAdsManagerListener");
        AdsManager.addListener(listener);
    }

    /**
     * Enable integration of server-based Video Ads. Make sure this API is called before any of the
     * Video Ad related methods are called.
	 *
     * @param videoAdsServerBaseUrl base url of the video ads server
     */
    public static void enableInfraVideoAdsSupport(@NonNull String videoAdsServerBaseUrl) {
        Logger.logApi("enableInfraVideoAdsSupport", "videoAdsServerBaseUrl", videoAdsServerBaseUrl);
        // Each call replaces the controller, and any JWT set on the previous one is dropped with
        // it.
        videoAdsService = new VideoAdsController(videoAdsServerBaseUrl);
        AdsManager.setVideoAdsController(videoAdsService);
    } 
	
	
    public static String getAppId() {
        return appId;
    }

   
    /**
     * Get the user id used by PAM.
     *
     * @return the user id.
     * @see #setUserId(String)
     */
    public static String getExternalUserId() {
        return externalUserId;
    }

    /**
     * Call this method in order to retrieve ad placements for the provided placement names as a JSON string.
     * Requires {@link #enableInfraVideoAdsSupport(String)} to have been called. The result is a 'data' object,
     * or an 'error' object holding 'statusCode' and 'message' when the request failed.
     *
     * @param placementNames the placement names to look up.
     * @return a JSON string with the placements or the error.
     */
    @WorkerThread
    public static String getInfraVideoAdsPlacementsJson(@NonNull String[] placementNames) {
        Logger.logApi("getInfraVideoAdsPlacementsJson", "placementNames", Arrays.toString(placementNames));
        try {
            // This requires enableInfraVideoAdsSupport to have been called first.
            Logger.assertTrue(videoAdsService != null);
            // The placements result is embedded as-is, so it must already be a JSON value for the
            // output to parse.
            return "{ \"data\": " + videoAdsService.getPlacements(placementNames) + " }";
        } catch (VideoAdsException e) {
            // statusCode is written as a JSON string, not a number.
            return "{ \"error\": { \"statusCode\": \"" + e.getStatusCode() + "\", \"message\": " + JSONObject.quote(e.getMessage()) + " }}";
        }
    }

    public static int getPamSdkVersion() {
        try {
            // A build number that does not parse yields 0 instead of throwing. init traces this
            // value as SDK_version.
            return Integer.parseInt(BuildInfo.getBuildNumber());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param providerName the provider name
     * @return ad provider test devices that were set
     * @see #setProviderTestDevices(String, String[])
     */
    public static String[] getProviderTestDevices(String providerName) {
        // Returns null when no devices were set for that provider.
        return providerTestDevices.get(providerName);
    }

    /**
     * Get the server callback data.
     *
     * @return the callback data.
     * @see #setServerCallbackData(String)
     */
    public static String getServerCallbackData() {
        return serverCallbackData;
    }

    /**
     * Initialize PAM SDK. Only the first call has an effect.
     *
     * @param activity the calling Activity
     * @param appId    Your app identifier.
     */
    public static void init(Activity activity, String appId) {
        Logger.logApi("init", "appId", appId);
        // Later calls are still logged above but otherwise ignored, even with a different appId.
        if (Pam.appId != null) {
            return;
        }
        // appId is set before the remaining steps. A second call made during or after them returns
        // early, even if one of them throws.
        Pam.appId = appId;
        IntegrationChecker.checkIntegration();

        if (StringUtils.isNullOrEmpty(externalUserId)) {
            Logger.error("Pam initialized without setting User ID. Is this really what you want? Typically, you should" +
                    " call setUserId() before calling Init().");
        }

        // Long-lived services get the application context. The activity itself is handed only to
        // preloading.
        Context context = activity.getApplicationContext();
        // This runs before the storage, events and mediation initializers, so in development mode
        // their disk and network access on this thread is logged.
        setStrictModeInDebug();
        AdvertisingIdProvider.initialize(context);
        ConsentStorage.init(context);
        EventsSender.initialize(context);
        DiagnosticsLog diagnosticsLog = DiagnosticsLog.getInstance();
        diagnosticsLog.trace("SDK_version", String.valueOf(getPamSdkVersion()));
        diagnosticsLog.trace("MI_version", "9");
        // Must come before internalStartPreloading, whose background task calls loadInstructions
        // on this manager.
        MediationManager.getInstance().initialize(context);
        EventsSender.getInstance().send(new EventsSender.Event("AI"));
        internalStartPreloading(activity);
    }

    private static void internalStartPreloading(final Activity activity) {
        Logger.logEnter();
        // doInBackground runs off the main thread and onPostExecute runs on it. The activity is
        // captured, not passed to execute().
        new AsyncTask<Activity, Void, MediationInstructions>() {

            @Override
            protected MediationInstructions doInBackground(Activity... activities) {
                // IO and syntax failures return null, which selects the retry branch in
                // onPostExecute. Other exceptions are not caught here.
                try {
                    return MediationManager.getInstance().loadInstructions();
                } catch (IOException e) {
                    DiagnosticsLog.getInstance().log("Could not preload ads,  reason: " + e.getMessage());
                    return null;
                } catch (InstructionsSyntaxException e) {
                    DiagnosticsLog.getInstance().trace("mi", e.getDetails());
                    DiagnosticsLog.getInstance().logException(HandledExceptionKeys.FAILED_PARSING_MI, new IllegalStateException("got instructions syntax exception", e));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediationInstructions mediationInstructions) {
                // A destroyed activity stops preloading entirely: nothing is preloaded and no
                // retry is scheduled. init will not restart it.
                if (activity == null || AppUtils.isActivityDestroyed(activity)) {
                    return;
                }
                if (mediationInstructions != null) {
                    // Resetting means a later failure starts again from the initial delay.
                    backoff.reset();
                    PlacementPreloader.preload(mediationInstructions.getMediationSettings(),
                            activity,
                            mediationInstructions.getPreloadedPlacements().placements);
                } else {
                    // The delay is increased before it is read, so even the first failure waits
                    // the increased delay.
                    backoff.increase();
                    final long delay = backoff.getDelay();

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("Retrying reading instructions for preloader.");
                            // The retry reuses the same activity, so it ends once that activity is
                            // destroyed.
                            internalStartPreloading(activity);
                        }
                    };
                    scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
                    // The cast truncates; for example, a 15500 ms delay is logged as 15 seconds.
                    Logger.debug("Failed getting MI, scheduling retry for " + ((int) (delay / 1000.0)) + " seconds");
                }
            }
        }.execute();
    }

    public static boolean isDebugReloadMediationInstructions() {
        return isDebugReloadMediationInstructions;
    }

    /**
     * Check if the default placement of a given ad type is loaded.
     *
     * @param adType
     * @return true if an ad is loaded which can be shown
     */
    public static boolean isLoaded(@NonNull AdType adType) {
        Logger.logApi("isLoaded", "adType", adType.name());
        // we implicitly display 'default interstitial/default rewarded' when user doesn't specify placement.
        String placementName = (adType == AdType.REWARDED_VIDEO) ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : DEFAULT_INTERSTITIAL_PLACEMENT_NAME;
        return isLoaded(adType, placementName);
    }

    /**
     * Is a given placement is loaded when requested with an ad type.
     *
     * @param adType        ad type
     * @param placementName a placement name
	 *
     * @return true if an ad is loaded which can be shown
     */
    public static boolean isLoaded(@NonNull AdType adType, @NonNull String placementName) {
        Logger.logApi("isLoaded", "adType", adType.name(), "placementName", placementName);
        return AdsManager.isLoaded(adType, placementName);
    }

    /**
     * Load an interstitial video ad.
     *
     * @param activity
     */
    public static void loadInterstitial(@NonNull final Activity activity) {
        Logger.logApi("loadInterstitial");
        loadInterstitial(activity, DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    /**
     * Load a named interstitial ad placement, so it can be shown by {@link #showInterstitial(String)}.
     * An empty name falls back to the default interstitial placement.
     *
     * @param activity
     * @param placementName the placement to load
     */
    public static void loadInterstitial(@NonNull final Activity activity, @NonNull final String placementName) {
        AppUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                Logger.logApi("loadInterstitial", "placementName", placementName);
                // A whitespace-only name counts as empty, but a non-empty name is passed on
                // untrimmed. A null name throws only when the runnable runs.
                String placement = placementName.trim().isEmpty() ? DEFAULT_INTERSTITIAL_PLACEMENT_NAME : placementName;
                AdsManager.loadInterstitialAd(activity, placement, false);
            }
        });

    }

    /**
     * Load a rewarded ad for the default rewarded placement. Rewarded videos load asynchronously
     * and future calls to {@link #isLoaded(AdType)} will return true when it is ready.
     *
     * @param activity
     */
    public static void loadRewardedVideo(@NonNull final Activity activity) {
        Logger.logApi("loadRewardedVideo");
        loadRewardedVideo(activity, DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME);
    }

    /**
     * Load a rewarded video ad. An empty name falls back to the default rewarded placement.
     *
     * @param activity
     * @param placementName the placement to load
     */
    public static void loadRewardedVideo(@NonNull final Activity activity, @NonNull final String placementName) {
        Logger.logApi("loadRewardedVideo", "placementName", placementName);
        AppUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                // This uses the same empty-name fallback as loadInterstitial, applied on the main
                // thread.
                String placement = placementName.trim().isEmpty() ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : placementName;
                AdsManager.loadRewardedAd(activity, placement, false);
            }
        });
    }

    /**
     * Set a custom property which should apply to all mediation requests. Keys not starting with an underscore
     * get one prepended.
     *
     * @param key   The property key
     * @param value The property value
     */
    public static void setCustomProperty(String key, String value) {
        Logger.logApi("setCustomProperty", "name", key, "value", value);

        // For example, "level" becomes "_level" and "_level" stays as it is, so both set the same
        // global param. A null key throws.
        if (!key.startsWith("_")) {
            key = "_" + key;
        }

        RequestParamsBuilder.putGlobalParam(key, value);
    }

    /**
     * Use this toggle to turn logging on or off.
     *
     * @param enableLog set true to enable logcat logs in the application.
     */
    public static void setDebugLogEnabled(boolean enableLog) {
        Logger.logApi("setDebugLogEnabled", "isDebugLogEnabled", String.valueOf(enableLog));
        Logger.setEnabled(enableLog);
    }

    public static void setDebugReloadMediationInstructions(boolean isDebugReloadMediationInstructions) {
        Pam.isDebugReloadMediationInstructions = isDebugReloadMediationInstructions;
    }

    /**
     * Set the JSON Web token used by the video ads service.
     *
     * @param jwtToken JWT token
     */
    public static void setInfraVideoAdsJwtToken(String jwtToken) {
        // The token value itself is never logged.
        Logger.logApi("setInfraVideoAdsJwtToken", "jwtToken", "secure");
        // This requires enableInfraVideoAdsSupport to have been called first.
        Logger.assertTrue(videoAdsService != null);
        videoAdsService.setJwtToken(jwtToken);
    }

    /**
     * Set a log tag that can be used for filtering the log cat.
     *
     * @param tag
     */
    public static void setLogTag(String tag) {
        Logger.logApi("setLogTag", "tag", tag);
        Logger.setTag(tag);
    }

    /**
     * Set global privacy consent for all networks.
     *
     * @param context        the application context object
     * @param privacyConsent the restriction type
     * @see PrivacyConsent
     */
    public static void setPrivacyConsent(Context context, PrivacyConsent privacyConsent) {
        Logger.logApi("setPrivacyConsent", "consent", privacyConsent.name());
        // Each call saves immediately, so consent persists without a separate commit.
        ConsentStorage.getInstance(context).setGlobalConsent(privacyConsent);
        ConsentStorage.getInstance(context).save();
    }

    /**
     * Set specific ad network privacy consent.
     *
     * @param context
     * @param privacyConsent
     * @param networkType
     */
    public static void setPrivacyConsent(Context context, PrivacyConsent privacyConsent, AdNetworkType networkType) {
        Logger.logApi("setPrivacyConsent", "consent", privacyConsent.name(), "adNetworkType", networkType.name());
        // This sets one network's consent alongside the global one and saves at once.
        ConsentStorage.getInstance(context).setConsent(networkType, privacyConsent);
        ConsentStorage.getInstance(context).save();
    }

    /**
     * Set provider test devices.
     *
     * @param providerName the name of the provider that the test device IDs belong to
     * @param testDevices  the test devices identifiers
     */
    public static void setProviderTestDevices(String providerName, String[] testDevices) {
        providerTestDevices.put(providerName, testDevices);
    }

    /**
     * Set the server callback data.
     *
     * @param anyUserData the arbitrary user data.
     */
    public static void setServerCallbackData(String anyUserData) {
        // The data is masked in the log.
        Logger.logApi("setServerCallbackData", "data", "secure");
        serverCallbackData = anyUserData;
    }

    private static void setStrictModeInDebug() {
        if (DebugFlags.isDevelopmentMode()) {
            Log.w("pam", "**** Running in PAM development mode *****");
            // In development mode violations are only logged (penaltyLog), never fatal. The thread
            // policy applies only to the thread calling init.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        } else {
            Log.w("pam", "**** PAM " + BuildInfo.getVersionName() + " Built: " + BuildInfo.getBuildDate() + " Initialized *****");
        }
    }

    /**
     * This method sets an external user ID.
     *
     * @param userId Arbitrary, non-PII String identifying the user
     */
    public static void setUserId(String userId) {
        Logger.logApi("setUserId", "userId", userId);
        externalUserId = userId;
    }

    /**
     * Set a flag indicating whether user is under age of consent.
     *
     * @param context
     * @param ccpaApplies pass true if user is below age of consent.
     */
    public static void setUserUnderAgeOfConsent(Context context, boolean ccpaApplies) {
        Logger.logApi("setUserUnderAgeOfConsent", "isUnderAge", String.valueOf(ccpaApplies));
        ConsentStorage.getInstance(context).setCcpaApplies(ccpaApplies);
        ConsentStorage.getInstance(context).save();
    }

    /**
     * Show an interstitial video ad.
     */
    @UiThread
    public static void showInterstitial() {
        Logger.logApi("showInterstitial");
        showInterstitial(DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    /**
     * Show a named interstitial video ad previously loaded by {@link #loadInterstitial(Activity, String)}.
     * An empty name falls back to the default interstitial placement.
     *
     * @param placementName a placement name.
     */
    @UiThread
    public static void showInterstitial(@NonNull final String placementName) {
        AppUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                Logger.logApi("showInterstitial", "placementName", placementName);
                String placement = placementName.trim().isEmpty() ? DEFAULT_INTERSTITIAL_PLACEMENT_NAME : placementName;
                AdsManager.showInterstitialAd(placement);
            }
        });
    }

    /**
     * Show a rewarded video ad of the default rewarded placement.
     */
    @UiThread
    public static void showRewardedVideo() {
        Logger.logApi("showRewardedVideo");
        // Unlike the named overload, this calls AdsManager directly without posting, so it must
        // run on the UI thread. The default name skips the empty-name fallback.
        AdsManager.showRewardedAd(DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME);
    }

    /**
     * Show a rewarded video ad.
     *
     * @param placementName a placement name.
     */
    @UiThread
    public static void showRewardedVideo(@NonNull final String placementName) {
        AppUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                Logger.logApi("showRewardedVideo", "placementName", placementName);
                String placement = placementName.trim().isEmpty() ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : placementName;
                AdsManager.showRewardedAd(placement);
            }
        });
    }

    /**
     * Deprecated, do not use.
     */
    @Deprecated
    public static void startPreloading(Activity activity) {
        // This is a no-op. Preloading starts from init.
        Logger.logApi("startPreloading - DEPRECATED");
    }

    /**
     * Perform ad network libraries integration test.
     */
    public static void testIntegration(Activity activity) {
        Logger.logApi("testIntegration");
        new IntegrationChecker.IntegrationTestTask().execute(activity);
    }

    /**
     * fromCode must mirror the constructor codes; changing one without the other breaks the round
     * trip.
     */
    public enum PrivacyConsent implements Proguard.Keep {
        NON_RESTRICTED(1),
        RESTRICTED(0),
        UNKNOWN(-1);

        private int code;

        PrivacyConsent(int code) {
            this.code = code;
        }

        public static PrivacyConsent fromCode(int privacyConsent) {
            switch (privacyConsent) {
                case 1:
                    return NON_RESTRICTED;
                case 0:
                    return RESTRICTED;
                case -1:
                    return UNKNOWN;
                default:
                    // An unrecognized code falls back to UNKNOWN after the assertion fails.
                    Logger.assertFail("Unknwon code:" + privacyConsent);
                    return UNKNOWN;
            }
        }

        public int getCode() {
            return code;
        }

    }
}
