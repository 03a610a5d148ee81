/*
 * Shares one ad network instance among several callers, called holders, each keyed by an id and
 * owning its own listener. A small state machine decides what load does: start a network request,
 * replay a cached result, or fail fast. Show moves a loaded ad to SHOWING. Network callbacks are
 * fanned out by notifyHolders only to holders whose notification set contains that event, with
 * each listener call posted to the main thread. After load events, the notified holders' sets are
 * narrowed so they hear only what may come next. Holders must be added with addHolder before load
 * or show, and removing the last one unregisters the provider and destroys the network.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.TimeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SharedAdProvider {

    /**
     * Shared notification sets filled in the static block. Holders only ever swap their reference
     * to one of these and never modify them.
     */
    private static EnumSet<NotificationType> loadedNotifications;
    private static EnumSet<NotificationType> noLongerAvailableNotifications;
    private static EnumSet<NotificationType> noNotifications;
    private static EnumSet<NotificationType> showNotifications;
    private AdProvider adNetwork;
    private final AppMediationSettings settings;
    /**
     * Payload from the last onLoaded, replayed to later holders that call load while the state is
     * LOADED.
     */
    private String adData;

    // used in case of fast fail
    private AdError loadError;

    /**
     * Starts NOT_LOADED. Only load sets LOADING and only show sets SHOWING; LOADED, LOAD_FAILED
     * and the return to NOT_LOADED come from network callbacks.
     */
    private State state = State.NOT_LOADED;

    // holds the time of last loadFailed, in millis so we can fail fast
    private long loadFailedTime = 0;
    /**
     * At most one holder per id, since addHolder asserts that its put replaced nothing.
     */
    private Map<String, AdHolder> holders = new HashMap<>();
    private Reward reward;
    private AdUnit unit;

    SharedAdProvider(AppMediationSettings settings, AdUnit unit, AdProvider adNetwork) {
        this.settings = settings;
        loadError = AdError.UNKNOWN;
        this.unit = unit;
        this.adNetwork = adNetwork;
        // The provider's single listener on the network; each callback updates fields and state
        // first, then forwards to the holders.
        adNetwork.setListener(new AdListener() {
            @Override
            public void onLoaded(String adData) {
                Logger.logEnter(unit.unitId + ": " + adData);
                SharedAdProvider.this.adData = adData;
                state = State.LOADED;
                // Holders that heard LOADED are switched to hear only NO_LONGER_AVAILABLE, so
                // later load results from other holders' requests do not reach them again.
                List<AdHolder> toMute = notifyHolders(NotificationType.LOADED);
                setHolderNotifications(toMute, noLongerAvailableNotifications);
            }

            @Override
            public void onFailedToLoad(AdError error) {
                Logger.logEnter(unit.unitId + ":  error: " + error);
                state = State.LOAD_FAILED;
                loadError = error;
                // Recorded so that load can fail fast while the retry delay after this failure has
                // not passed.
                loadFailedTime = System.currentTimeMillis();
                List<AdHolder> toMute = notifyHolders(NotificationType.FAILED_TO_LOAD);
                // After a failure the notified holders hear nothing more until they call load
                // again, which re-arms them.
                setHolderNotifications(toMute, noNotifications);
            }

            @Override
            public void onNoLongerAvailable() {
                // Back to NOT_LOADED so the next load goes to the network again; the notified
                // holders are then silenced.
                state = State.NOT_LOADED;
                List<AdHolder> toMute = notifyHolders(NotificationType.NO_LONGER_AVAILABLE);
                setHolderNotifications(toMute, noNotifications);
            }

            @Override
            public void onOpened() {
                notifyHolders(NotificationType.ON_OPENED);
            }

            @Override
            public void onImpression() {
                notifyHolders(NotificationType.ON_IMPRESSION);
            }

            @Override
            public void onClosed() {
                notifyHolders(NotificationType.ON_CLOSED);
            }

            @Override
            public void onClicked() {
                notifyHolders(NotificationType.ON_CLICKED);
            }

            @Override
            public void onRewardedVideoCompleted(Reward reward) {
                // Stored before notifying because the posted listener calls read this field when
                // they run, not when they are posted.
                SharedAdProvider.this.reward = reward;
                notifyHolders(NotificationType.ON_REWARDED_VIDEO_COMPLETE);
            }

            @Override
            public void onFailedToShow(AdError adError) {
                notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
            }
        });
    }

    //returns a list of holders that were notified.
    private List<AdHolder> notifyHolders(NotificationType type) {
        Logger.logEnter(unit.unitId + ": Starting to notify holders of: " + type.name());
        StringBuilder notifiedMsg = new StringBuilder();
        notifiedMsg.append("Notified: " + type + " to: ");
        List<AdHolder> notified = new ArrayList<>();
        List<AdHolder> notifyOn = new ArrayList<>(holders.values());
        for (final AdHolder holder : notifyOn) {
            // A holder whose set holds only NONE never matches, so it hears nothing.
            if (holder.hasNotification(type)) {
                notified.add(holder);
                notifiedMsg.append(holder.holderId);
                notifiedMsg.append(", ");
                // The listener call runs later on the main thread, so it reads adData, loadError
                // and reward as they are at that moment.
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        AdListener listener = holder.getListener();

                        switch (type) {
                            case LOADED:
                                listener.onLoaded(adData);
                                break;
                            case FAILED_TO_LOAD:
                                listener.onFailedToLoad(loadError);
                                break;
                            case NO_LONGER_AVAILABLE:
                                listener.onNoLongerAvailable();
                                break;
                            case ON_CLOSED:
                                listener.onClosed();
                                break;
                            case ON_OPENED:
                                listener.onOpened();
                                break;
                            case ON_IMPRESSION:
                                listener.onImpression();
                                break;
                            case ON_CLICKED:
                                listener.onClicked();
                                break;
                            case ON_REWARDED_VIDEO_COMPLETE:
                                listener.onRewardedVideoCompleted(reward);
                                break;
                            case ON_FAILED_TO_SHOW:
                                // Holders always get SHOW_FAILED here, whatever error the network
                                // reported.
                                listener.onFailedToShow(AdError.SHOW_FAILED);
                                break;
                        }
                    }
                });
            }
        }
        Logger.debug(notifiedMsg.toString());
        return notified;
    }

    private void setHolderNotifications(List<AdHolder> holders, EnumSet<NotificationType> notifications) {
        for (AdHolder holder : holders) {
            holder.setNotifications(notifications);
        }
    }

    @UiThread
    void load(Context context, String holderId) {
        // An id never passed to addHolder is logged, and the call returns without any callback to
        // anyone.
        AdHolder holder = holders.get(holderId);
        if (holder == null) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.ILLEGAL_STATE,
                    new IllegalStateException("could not find holder for holderId: " + holderId));
            return;
        }
        // Arms the holder for this load's outcome; the branches below may narrow the set again.
        holder.setNotifications(loadedNotifications);
        // The request already in flight will also notify this holder, because its set now contains
        // LOADED and FAILED_TO_LOAD.
        if (state == State.LOADING) {
            Logger.debug("Already loading, aborting.");
            return;
        }

        if (state == State.SHOWING) {
            Logger.assertFail("Loading a SHOWING ad should never happen.");
            holder.setNotifications(noNotifications);
            AppUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onFailedToLoad(AdError.INTERNAL_ERROR);
                }
            });
            return;
        }

        // The cached adData is replayed to this holder alone, which then waits only for
        // NO_LONGER_AVAILABLE.
        if (state == State.LOADED) {
            holder.setNotifications(noLongerAvailableNotifications);
            AppUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onLoaded(adData);
                }
            });
            return;
        }

        // Example: if the policy returns 30 for the last error and the failure was 12000 ms ago,
        // 12000 < 30000, so the stored error is replayed without a network call. After 30000 ms, a
        // new load goes out.
        int retryDelay = RetryDelayPolicy.getDelaySeconds(loadError, settings);
        if (state == State.LOAD_FAILED && TimeUtil.elapsedSince(loadFailedTime) < retryDelay * 1000) {
            Logger.debug("Fast failing subsequent load request");
            holder.setNotifications(noNotifications);
            AppUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    holder.getListener().onFailedToLoad(loadError);
                }
            });
            return;
        }

        // Reached from NOT_LOADED, or from LOAD_FAILED once the delay has passed; the result
        // arrives through the listener callbacks.
        state = State.LOADING;
        adNetwork.load(context);
    }

    /**
     * Unknown ids change nothing. When the last holder leaves, the provider is removed from the
     * registry and the network is destroyed.
     */
    void removeHolder(String holderId) {
        if (holders.remove(holderId) != null) {
            Logger.debug(unit + " now has " + holders.size() + " holders");

            if (holders.size() == 0) {
                Logger.debug("Freeing adProvider: " + unit);
                AdProviderRegistry.remove(this);
                adNetwork.destroy();
            }
        }
    }

    void addHolder(String holderId, AdListener baseListener) {
        // A new holder starts with the NONE-only set, so it hears no events until load or show
        // arms it.
        AdHolder old = holders.put(holderId, new AdHolder(holderId, baseListener));
        Logger.assertTrue(old == null);
        Logger.debug(unit + " now has " + holders.size() + " holders");
    }

    @UiThread
    void show(Context context, String callerToken) {
        // When not loaded, every holder whose set includes ON_FAILED_TO_SHOW is told, not only the
        // caller, and the state is left unchanged.
        if (state != State.LOADED) {
            Logger.debug(callerToken + ": Show called, but AdProvider not loaded. " + unit + " caller: " + callerToken + " . Aborting show.");
            notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
            return;
        }

        AdHolder holder = holders.get(callerToken);
        if (holder == null) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.ILLEGAL_STATE,
                    new IllegalStateException("could not find holder for holderId: " + callerToken));
            notifyHolders(NotificationType.ON_FAILED_TO_SHOW);
            return;
        }

        // Only the caller is armed for show events. The state stays SHOWING, and load refuses to
        // run, until the network reports NO_LONGER_AVAILABLE.
        holder.setNotifications(showNotifications);
        state = State.SHOWING;
        adNetwork.showAd(context);
    }

    AdUnit getUnit() {
        return unit;
    }

    String getNetworkName() {
        // The simple class name of the concrete AdProvider implementation.
        return adNetwork.getClass().getSimpleName();
    }

    enum NotificationType {
        /**
         * No callback ever sends NONE, so a set holding only NONE silences a holder.
         */
        NONE, LOADED, FAILED_TO_LOAD, NO_LONGER_AVAILABLE,
        ON_OPENED, ON_IMPRESSION, ON_CLOSED, ON_CLICKED, ON_REWARDED_VIDEO_COMPLETE, ON_FAILED_TO_SHOW
    }

    private enum State {
        NOT_LOADED, LOADING, LOAD_FAILED, LOADED, SHOWING
    }

    static {
        loadedNotifications = EnumSet.of(NotificationType.LOADED, NotificationType.FAILED_TO_LOAD);
        noLongerAvailableNotifications = EnumSet.of(NotificationType.NO_LONGER_AVAILABLE);
        noNotifications = EnumSet.of(NotificationType.NONE);
        showNotifications = EnumSet.of(NotificationType.ON_OPENED, NotificationType.ON_IMPRESSION, NotificationType.ON_CLOSED,
                NotificationType.ON_CLICKED, NotificationType.ON_REWARDED_VIDEO_COMPLETE, NotificationType.NO_LONGER_AVAILABLE,
                NotificationType.ON_FAILED_TO_SHOW);
    }

    /**
     * One caller's registration, made of its listener and the events it currently wants; equality
     * and hash use only holderId.
     */
    static class AdHolder {
        private String holderId;
        private AdListener listener;
        private EnumSet<NotificationType> notifications = EnumSet.of(NotificationType.NONE);

        AdHolder(String holderId, AdListener listener) {
            this.holderId = holderId;
            this.listener = listener;
        }

        public AdListener getListener() {
            return listener;
        }

        void setNotifications(EnumSet<NotificationType> notifications) {
            this.notifications = notifications;
        }

        boolean hasNotification(NotificationType notification) {
            return this.notifications.contains(notification);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || AdHolder.class != o.getClass()) return false;

            AdHolder adHolder = (AdHolder) o;

            return holderId != null ? holderId.equals(adHolder.holderId) : adHolder.holderId == null;
        }

        @Override
        public int hashCode() {
            return holderId != null ? holderId.hashCode() : 0;
        }
    }
}
