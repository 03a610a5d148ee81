/*
 * Starts the HyprMX SDK at most once at a time and lets any number of loads wait for the result on
 * a shared CountDownLatch. initialize() posts the SDK call to the main thread with consent, an
 * age-restriction flag and a user id. Both the success and failure callbacks release the latch. On
 * failure, a one-shot timer resets the latch and the started flag after the timeout, if the SDK
 * still reports failure, so that a later initialize() call can try again.
 */
package com.melravo.sdk.providers.hyprmx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.core.HyprMXState;
import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.Pam;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class HyprmxInitializer {

    /**
     * This is set by the first initialize() call and cleared only by the retry timer after a
     * failed initialization.
     */
    private static AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * The field is volatile because the retry timer replaces the latch from its own thread while
     * load threads read it in awaitInitialization.
     */
    private static volatile CountDownLatch latch = new CountDownLatch(1);

    static synchronized void initialize(final Context context, final String distributorId, final long timeoutSeconds) {
        // getAndSet lets exactly one caller through until the flag is reset, and synchronized
        // serializes concurrent calls.
        if (!initStarted.getAndSet(true)) {
            Logger.debug("Initializing");
            AppUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("Calling init.");
                    ConsentStatus status = toConsentStatus(ConsentStorage.getInstance(context).getConsent(AdNetworkType.HYPRMX));
                    // An external user id takes precedence. An empty or null id falls back to the
                    // locally stored id.
                    String hyprUserId = Pam.getExternalUserId();
                    if (TextUtils.isEmpty(hyprUserId)) {
                        hyprUserId = getUserId(context);
                    }
                    // The CCPA-applies flag from consent storage is passed as the SDK's
                    // age-restricted setting.
                    HyprMX.INSTANCE.setAgeRestrictedUser(ConsentStorage.getInstance(context).isCcpaApplies());
                    HyprMX.INSTANCE.initialize(context, distributorId, hyprUserId, status, new HyprMXIf.HyprMXInitializationListener() {
                        public void initializationComplete() {
                            Logger.debug("HyprMX initialized");
                            latch.countDown();
                        }

                        // The latch is released on failure too, so waiting loads stop at once and
                        // then see the failed state themselves.
                        public void initializationFailed() {
                            Logger.error("HyprMX failed to initialize");
                            latch.countDown();
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.REPORTED_EXCEPTION, "HyprMX Initialization failed.");
                            // With timeoutSeconds of 30, the check runs 30000 ms later. The
                            // timer's thread is cancelled after its single run.
                            final Timer retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The state is checked again so that a reset happens only if
                                    // the SDK still reports failure when the timer fires.
                                    if (HyprMX.INSTANCE.getInitializationState() == HyprMXState.INITIALIZATION_FAILED) {
                                        Logger.debug("Will retry initializing again next time.");
                                        // Waiters on the old latch were already released. Only
                                        // loads that start later wait on this new one, which is
                                        // in place before init can start again.
                                        latch = new CountDownLatch(1);
                                        initStarted.set(false);
                                    }
                                    retryTimer.cancel();
                                }
                            }, timeoutSeconds * 1000);
                        }
                    });

                }
            });
        } else {
            Logger.debug("HyprMX init already called - skipping.");
        }
    }

    @SneakyThrows
    static boolean awaitInitialization(int secondsTimeout) {
        return latch.await(secondsTimeout, TimeUnit.SECONDS);
    }

    private static ConsentStatus toConsentStatus(Pam.PrivacyConsent consent) {
        ConsentStatus result;
        // Only RESTRICTED and NON_RESTRICTED map to a definite answer. Every other value becomes
        // CONSENT_STATUS_UNKNOWN.
        switch (consent) {
            case RESTRICTED:
                result = ConsentStatus.CONSENT_DECLINED;
                break;
            case NON_RESTRICTED:
                result = ConsentStatus.CONSENT_GIVEN;
                break;
            default:
                result = ConsentStatus.CONSENT_STATUS_UNKNOWN;
                break;
        }
        return result;
    }

    private static String getUserId(final Context context) {
        // A random UUID is created on first use and saved in private preferences, so the same id
        // is reused on later launches until the app data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("hyprmx_prefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("hyprUserId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("hyprUserId", userId).apply();
        }
        return userId;
    }

    public static String getVersion() {
        return "5.1.0";
    }
}
