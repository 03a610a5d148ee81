/*
 * Static helpers for the Ogury providers: a one-time Presage start, and translation of Ogury
 * integer error codes into mediation AdError values and into event codes.
 */
package com.melravo.sdk.providers.ogury;

import android.content.Context;

import com.melravo.sdk.common.DiagnosticsLog;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;

import io.presage.Presage;

import java.util.concurrent.atomic.AtomicBoolean;

public class OguryHelper {

    /**
     * Shared across the process, so Presage is started once no matter how many providers load.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The Integer is unboxed by the switch, so null throws NullPointerException. Codes outside 0
     * to 8 give UNKNOWN, and 5 and 6 both give NOT_CONFIGURED.
     */
    static AdError toAdError(Integer code) {
        switch (code) {
            case 0:
                return AdError.UNKNOWN;
            case 1:
                return AdError.NETWORK_ERROR;
            case 2:
                return AdError.DISABLED;
            case 3:
                return AdError.INTERNAL_ERROR;
            case 4:
                return AdError.TIMEOUT;
            case 5:
                return AdError.NOT_CONFIGURED;
            case 6:
                return AdError.NOT_CONFIGURED;
            case 7:
                return AdError.INTERNAL_ERROR;
            case 8:
                return AdError.SERVER_ERROR;
        }
        return AdError.UNKNOWN;
    }

    static void startPresage(Context context, String assetKey) {
        try {
            // The flag is set before start runs, so a start that throws is logged here and never
            // tried again.
            if (!initialized.getAndSet(true)) {
                Presage.getInstance().start(assetKey, context);
                Logger.debug("Ogury initialized");
            }
        } catch (Throwable e) {
            DiagnosticsLog.getInstance().logException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, e);
        }
    }

    // "OF" marks a load failure, "OFS" a show failure
    static String toEventCode(Integer errorCode) {
        // Codes 1, 3, 5 and 6, and any code not listed, keep "unknown". onAdError logs that code
        // but forwards it to neither listener method.
        String eventCode = "unknown";
        switch (errorCode) {
            case 4:
            case 7:
            case 8:
                eventCode = "OFS";
                break;
            case 0:
            case 2:
                eventCode = "OF";
                break;
        }
        return eventCode;
    }
}
