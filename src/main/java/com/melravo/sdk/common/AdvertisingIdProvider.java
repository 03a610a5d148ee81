package com.melravo.sdk.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melravo.sdk.ConsentStorage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingIdProvider {

    public interface AdIdCallback {
        void onAdIdReceived(@NonNull String adId);
    }

    /**
     * Runs getAdvertisingId on a new thread, so the callback is invoked on that thread after
     * waiting up to 5 seconds for initialize to release the latch.
     */
    public static void fetchAdvertisingId(final AdIdCallback callback) {
        Thread fetchAdvertisingIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = getAdvertisingId();
                callback.onAdIdReceived(advertisingId);
            }
        });
        fetchAdvertisingIdThread.start();
    }

    @WorkerThread
    private static String queryAdvertisingId(Context context) {
        // Starts from the id held now, stored or default, so a failed lookup keeps it.
        String advertisingId = AdvertisingIdProvider.advertisingId.get();

        // Amazon devices read the id from Settings.Secure. All other devices query Google Play
        // services.
        if ("Amazon".equals(Build.MANUFACTURER)) {
            try {
                //==== AMAZON DEVICES, EXTRACT VIA CONTENT PROVIDER ====
                ContentResolver cr = context.getContentResolver();

                try {
                    Settings.Secure.getInt(cr, "limit_ad_tracking");
                } catch (Settings.SettingNotFoundException e) {
                }

                String amazonId = Settings.Secure.getString(cr, "advertising_id");
                Logger.debug("Extracted amazon id: " + amazonId);
                // A null Amazon id leaves the held id in place.
                if (amazonId != null) {
                    advertisingId = amazonId;
                }
            } catch (Throwable throwable){
            }
        }
        else
        {
            // ==== NOT AMAZON, EXTRACT VIA GOOGLE SDK ====

            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // A null id keeps the held id and is reported. Exceptions are caught and reported
                // below, so the held id is returned then too.
                if(idInfo.getId() == null) {
                    DiagnosticsLog.getInstance().logException(HandledExceptionKeys.REPORTED_EXCEPTION, new Exception("can't get IDFA"));
                }
                else {
                    advertisingId = idInfo.getId();
                }
            } catch (Throwable potentialException) {
                DiagnosticsLog.getInstance().logException(HandledExceptionKeys.REPORTED_EXCEPTION, "exception while trying to get IDFA", potentialException);
            }
        }
        return advertisingId;
    }

    /**
     * Shared by all callers. Holds the default until initialize sets a stored or queried id.
     */
    private static AtomicReference<String> advertisingId = new AtomicReference<String>("00000000-0000-0000-0000-000000000000");
    private static AtomicBoolean loggedIdfa = new AtomicBoolean(false);
    /**
     * Opened by whichever comes first: a stored id or the end of the query. A second countDown
     * leaves it at zero.
     */
    private static CountDownLatch idLatch = new CountDownLatch(1);

    public static String getAdvertisingId() {
        try {
            // Waits at most 5 seconds. On timeout or interrupt it returns whatever value is
            // current, which may still be the default.
            idLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.logThrowable("Interrupted", e );
        }
        String idfa = advertisingId.get();
        // Logs the id only on the first call across all threads.
        if(!loggedIdfa.getAndSet(true)) {
            Logger.debug("*** EXTRACTED IDFA: " + idfa);
        }
        return idfa;
    }

    public static void initialize(final Context context) {

        final ConsentStorage consentStorage = ConsentStorage.getInstance(context);
        String storedId = consentStorage.getUserIdentifier();
        // A stored id releases waiting callers at once. The query below still runs and then
        // replaces it with any id it finds.
        if(storedId != null) {
            advertisingId.set(storedId);
            idLatch.countDown();
        }

        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    advertisingId.set(queryAdvertisingId(context));
                    consentStorage.setUserIdentifier(advertisingId.get());
                    consentStorage.save();
                } finally {
                    idLatch.countDown();
                }
            }
        };

        thread.start();

    }
}
