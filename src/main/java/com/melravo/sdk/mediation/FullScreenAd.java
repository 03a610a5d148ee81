/*
 * Wraps one AdLoader for a single placement and ad type, keeps a loading flag and a ready flag,
 * and passes load and show outcomes on to one AdListener. loadAd checks the network and claims the
 * loading flag on the calling thread, then finishes on the main thread. There it either reports
 * the cached result of an earlier load or installs a proxy listener that updates both flags before
 * delegating. showAd only reaches the loader while the ready flag is set and clears it once the
 * loader returns. Every step sends an analytics event tagged with the current request id,
 * placement, ad type and personalization flag.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.UiThread;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class FullScreenAd implements Proguard.KeepMethods {

    private AtomicBoolean ready = new AtomicBoolean(false);
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AdLoader loader;
    private Activity activity;
    private String placement;
    private AdType adType;
    private AdListener adListener;
    private boolean personalized;
    private String lastLoadedData;
    private Handler mainHandler;
    private String requestId;

    /**
     * Any failure here is logged and swallowed, so fields assigned after the failing step,
     * including loader, stay null.
     */
    FullScreenAd(Activity activity, String placement, AdType adType) {
        try {
            this.activity = activity;
            this.placement = placement;
            this.adType = adType;
            this.loader = new AdLoader(activity, placement, adType);
            this.mainHandler = new Handler(Looper.getMainLooper());
        } catch (Throwable t) {
            Logger.error("error: ", t);
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Sends an "OFS" event with the reason, then posts the listener callback to the main thread;
     * an exception thrown by the listener is logged there and not passed on.
     */
    private void notifyFailedToShow(final String reason) {
        try {
            Logger.logEnter();
            sendEvent("OFS", "re", "FullScreenAd: " + reason);
            if (adListener != null) {
                AppUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adListener.onFailedToShow(AdError.SHOW_FAILED);
                        } catch (Throwable throwable) {
                            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, throwable);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, t);
        }
    }

    /**
     * Builds a flat key/value list: five fixed pairs, then the caller's extra values in order. For
     * example, sendEvent("OFS", "re", "FullScreenAd: not ready") sends 12 values. requestId and
     * personalized are read at call time, so events sent before the first load carry the initial
     * values of those fields.
     */
    private void sendEvent(String id, String... context) {
        List<Serializable> contextList = new ArrayList<>(5);
        contextList.addAll(Arrays.asList(
                "c", EventsSender.EventContext.PLACEMENT.getShortId(),
                "r", requestId,
                "pn", placement,
                "at", adType.getShortId(),
                "ip", personalized));
        contextList.addAll(Arrays.asList(context));
        EventsSender.getInstance().send(new EventsSender.Event(id, contextList.toArray(new Object[0])));
    }

    /**
     * Both state setters clear loading, so a later loadAd can claim the flag again.
     */
    private void setStateToLoaded() {
        loading.set(false);
        ready.set(true);
    }

    private void setStateToNotLoaded() {
        loading.set(false);
        ready.set(false);
    }

    public void destroy() {
        loader.destroy();
    }

    boolean isLoading() {
        return loading.get();
    }

    public boolean isReady() {
        return ready.get();
    }

    void loadAd(final boolean personalized) {
        // Connectivity is checked before the loading flag is claimed, so an offline call leaves
        // nothing marked as loading, and the listener is called on the caller's own thread.
        boolean notConnected = !NetworkUtils.isConnected(activity);
        if (notConnected) {
            Logger.info("Offline. not loading.");
            setStateToNotLoaded();
            AdListener listener = this.adListener;
            if (listener != null) {
                listener.onFailedToLoad(AdError.NETWORK_ERROR);
            }
            return;
        }

        // getAndSet lets only one caller through while a load is in flight; other callers return
        // with no callback of their own and get the outcome only through the shared listener.
        final boolean wasLoading = loading.getAndSet(true);
        if (wasLoading) {
            Logger.debug("Already loading. will be notified when done.");
            return;
        }

        // A fresh id for each load attempt is given to the loader and used in this object's events
        // and in the proxy's context map.
        requestId = RetryDelayPolicy.generateRequestId();
        loader.setRequestId(requestId);
        this.personalized = personalized;
        sendEvent("LC");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If an earlier load left an ad ready, the stored data is reported again instead
                // of loading a new ad.
                boolean alreadyLoaded = ready.get();
                if (alreadyLoaded) {
                    setStateToLoaded();
                    if (adListener != null) {
                        Logger.debug("Already loaded, not-reloading, notifying caller.");
                        adListener.onLoaded(lastLoadedData);
                    }
                    sendEvent("OL");
                    return;
                }

                // adListener is read when this posted task runs, not when loadAd was called. The
                // proxy overrides update the flags before delegating, so the listener sees the new
                // isReady state inside its callback.
                DelegatingAdListenerWithEventSending proxy = new DelegatingAdListenerWithEventSending(adListener, "FulScreenAd", placement, new HashMap<String, Object>() {{
                    put("c", EventsSender.EventContext.PLACEMENT.getShortId());
                    put("r", requestId);
                    put("pn", placement);
                    put("at", adType.getShortId());
                    put("ip", personalized);
                }}) {

                    @Override
                    public void onFailedToLoad(AdError error) {
                        setStateToNotLoaded();
                        super.onFailedToLoad(error);
                    }

                    @Override
                    public void onLoaded(String data) {
                        lastLoadedData = data;
                        setStateToLoaded();
                        super.onLoaded(data);
                    }

                    @Override
                    public void onNoLongerAvailable() {
                        // Clears only the ready flag; the loading flag is left as it is.
                        ready.set(false);
                        super.onNoLongerAvailable();
                    }
                };

                // The proxy is set before load so that every callback from this load goes through
                // it.
                loader.setListener(proxy);
                loader.load(activity);
            }
        });
    }

    public void setListener(AdListener listener) {
        this.adListener = listener;
    }

    @UiThread
    public void showAd() {
        sendEvent("SC");

        if (!ready.get()) {
            Logger.warn("Not loaded, not showing");
            notifyFailedToShow("not ready");
            return;
        }

        try {
            Logger.logEnter();
            loader.showAd(activity);
            // ready is cleared only after loader.showAd returns normally; if it throws, the flag
            // stays set and the listener gets a show failure.
            ready.set(false);

        } catch (Throwable t) {
            Logger.error("error: ", t);
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.FAILED_SHOWING_ADD, t);
            notifyFailedToShow("exception");
        }
    }

}
