/*
 * Runs the load of one placement and ad type. load fetches mediation instructions on a background
 * thread, then startWaterfall on the main thread builds the matched rule's provider list. It
 * registers a HolderListener on each shared provider under holderId, checks the rule's caps and
 * starts with the first provider. Each provider's failure advances current and tries the next; the
 * first success becomes loaded, which showAd uses. Impression times are kept per holderId in
 * shared preferences for the caps, and destroy unregisters from every provider.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads one placement of one ad type through the waterfall of the rule that matches it: the
 * rule's providers are tried in order until one loads, unless the rule's serving limits are
 * used up. Shows the one that loaded.
 */
class AdLoader {
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private final Activity activity;
    private final String placement;
    private final AdType adType;
    /**
     * Ad type short id, a colon, then the placement, e.g. "RV:home" for a rewarded video at
     * placement "home"; it names this loader to each shared provider and keys its impression
     * record.
     */
    private final String holderId;
    private String requestId;
    private AdListener listener;
    private WaterfallResult waterfall;
    /**
     * Index into waterfall.providers of the provider being tried; it equals the length once all
     * have failed.
     */
    private int current;
    /**
     * The provider whose load succeeded; cleared by a new waterfall, or when that provider reports
     * the ad no longer available.
     */
    private SharedAdProvider loaded;

    AdLoader(Activity activity, String placement, AdType adType) {
        this.activity = activity;
        this.placement = placement;
        this.adType = adType;
        this.holderId = adType.getShortId() + ":" + placement;
    }

    void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The instructions are read off the main thread; the waterfall then runs on it.
     */
    void load(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdError error = null;
                MediationInstructions instructions = null;
                try {
                    // A syntax error in the instructions reports NOT_CONFIGURED; any other failure
                    // to get them is treated as a network error.
                    instructions = MediationManager.getInstance().loadInstructions();
                } catch (InstructionsSyntaxException e) {
                    error = AdError.NOT_CONFIGURED;
                } catch (Exception e) {
                    Logger.warn("Could not load instructions: " + e.getMessage());
                    error = AdError.NETWORK_ERROR;
                }
                final AdError failure = error;
                final MediationInstructions result = instructions;
                // Both outcomes are delivered on the main thread, so listener calls and waterfall
                // state changes happen there.
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onFailedToLoad(failure);
                        } else {
                            startWaterfall(activity, result);
                        }
                    }
                });
            }
        }).start();
    }

    private void startWaterfall(Activity activity, MediationInstructions instructions) {
        WaterfallResult result;
        try {
            result = new WaterfallResolver(activity, instructions).buildWaterfall(activity, placement,
                    RequestParamsBuilder.buildParams(activity), false, adType, instructions.getMediationSettings(), requestId);
        } catch (Exception e) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.ILLEGAL_STATE, e);
            listener.onFailedToLoad(AdError.NOT_CONFIGURED);
            return;
        }
        List<SharedAdProvider> providers = Arrays.asList(result.providers);
        // On a reload, providers that dropped out of the new waterfall are unregistered so they
        // stop sending this loader events.
        if (waterfall != null) {
            for (SharedAdProvider old : waterfall.providers) {
                if (!providers.contains(old)) {
                    old.removeHolder(holderId);
                }
            }
        }
        // held is the previous provider list. Providers in both lists keep their existing
        // HolderListener and only new ones are registered, so no provider gets a second holder for
        // this loader.
        List<SharedAdProvider> held = waterfall == null ? new ArrayList<SharedAdProvider>() : Arrays.asList(waterfall.providers);
        waterfall = result;
        // A reload forgets the earlier loaded ad, so showAd fails until the new waterfall loads
        // one.
        loaded = null;
        for (SharedAdProvider provider : providers) {
            if (!held.contains(provider)) {
                provider.addHolder(holderId, new HolderListener(provider));
            }
        }
        // Caps are checked after the holders are updated, so a capped reload still leaves the
        // registrations matching the new waterfall.
        if (isCapped()) {
            listener.onFailedToLoad(AdError.CAPPED);
            return;
        }
        current = 0;
        // NO_FILL is reported only when the waterfall has no providers. Otherwise each failure
        // passes its own error on, so the app sees the last provider's error.
        tryCurrent(AdError.NO_FILL);
    }

    private void tryCurrent(AdError lastError) {
        if (current >= waterfall.providers.length) {
            listener.onFailedToLoad(lastError);
            return;
        }
        Logger.debug(placement + ": trying " + waterfall.providers[current].getUnit());
        // The result arrives later through that provider's HolderListener, which either stops the
        // waterfall or advances it.
        waterfall.providers[current].load(activity, holderId);
    }

    void showAd(Activity activity) {
        // With nothing loaded, the failure goes straight to the listener without touching any
        // provider.
        if (loaded == null) {
            listener.onFailedToShow(AdError.SHOW_FAILED);
        } else {
            loaded.show(activity, holderId);
        }
    }

    void destroy() {
        if (waterfall != null) {
            for (SharedAdProvider provider : waterfall.providers) {
                provider.removeHolder(holderId);
            }
            waterfall = null;
        }
    }

    private SharedPreferences impressions() {
        return activity.getSharedPreferences("pamImpressions", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the impression times of the last day, so the per day cap holds across restarts.
     */
    private void recordImpression() {
        long now = System.currentTimeMillis();
        StringBuilder kept = new StringBuilder();
        for (long time : impressionTimes()) {
            if (now - time < 24 * HOUR_MS) {
                kept.append(time).append(',');
            }
        }
        // Stored as comma-separated epoch milliseconds. For example, kept "t1,t2," plus now gives
        // "t1,t2,now"; times older than 24 hours are dropped on each write.
        impressions().edit().putString(holderId, kept.append(now).toString()).apply();
    }

    private List<Long> impressionTimes() {
        List<Long> times = new ArrayList<>();
        String stored = impressions().getString(holderId, "");
        if (!StringUtils.isNullOrEmpty(stored)) {
            for (String time : stored.split(",")) {
                times.add(Long.parseLong(time));
            }
        }
        return times;
    }

    /**
     * True when the matched rule's impressions per day or per hour are used up, or its minimum
     * time between ads has not passed since the last impression.
     */
    private boolean isCapped() {
        ServingParams params = waterfall.servingParams;
        if (params == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // One pass counts the impressions of the last 24 hours and of the last hour, and finds the
        // newest.
        int lastDay = 0;
        int lastHour = 0;
        long last = 0;
        for (long time : impressionTimes()) {
            if (now - time < 24 * HOUR_MS) lastDay++;
            if (now - time < HOUR_MS) lastHour++;
            last = Math.max(last, time);
        }
        Integer perDay = params.getMaximumImpressionsPerDay();
        Integer perHour = params.getMaximumImpressionsPerHour();
        Integer minutesBetween = params.getMinimumMinutesBetweenAds();
        // Any limit that is set can cap on its own; null means no limit. With perHour 2 and
        // impressions 10 and 50 minutes ago, lastHour is 2 and the placement is capped. With
        // minutesBetween 5 and the last impression 3 minutes ago, it is capped too. last > 0 keeps
        // an empty record from counting as a recent ad.
        return (perDay != null && lastDay >= perDay)
                || (perHour != null && lastHour >= perHour)
                || (minutesBetween != null && last > 0 && now - last < minutesBetween * 60 * 1000L);
    }

    /**
     * This loader's holder of one provider of the waterfall: a load result counts only while that
     * provider is the one being tried.
     */
    private class HolderListener implements AdListener {
        private final SharedAdProvider provider;

        HolderListener(SharedAdProvider provider) {
            this.provider = provider;
        }

        private boolean isCurrent() {
            // Compares by identity, so a late result from a provider tried earlier, or from a
            // waterfall that has since been replaced, is ignored.
            return waterfall != null && current < waterfall.providers.length && waterfall.providers[current] == provider;
        }

        @Override
        public void onLoaded(String data) {
            if (isCurrent()) {
                loaded = provider;
                listener.onLoaded(data);
            }
        }

        @Override
        public void onFailedToLoad(AdError error) {
            if (isCurrent()) {
                // The failing provider's error travels on, so the final failure reports the last
                // error seen.
                current++;
                tryCurrent(error);
            }
        }

        @Override
        public void onImpression() {
            // Recorded before the app hears of it, so a cap check started from onImpression
            // already counts this one.
            recordImpression();
            listener.onImpression();
        }

        @Override
        public void onOpened() {
            listener.onOpened();
        }

        @Override
        public void onClosed() {
            listener.onClosed();
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            // The matched rule's reward is what the app grants.
            listener.onRewardedVideoCompleted(waterfall != null && waterfall.reward != null ? waterfall.reward : reward);
        }

        @Override
        public void onClicked() {
            listener.onClicked();
        }

        @Override
        public void onFailedToShow(AdError error) {
            listener.onFailedToShow(error);
        }

        @Override
        public void onNoLongerAvailable() {
            // Only the loss of the loaded provider's ad matters; other providers of the waterfall
            // may report this without effect.
            if (loaded == provider) {
                loaded = null;
                listener.onNoLongerAvailable();
            }
        }
    }
}
