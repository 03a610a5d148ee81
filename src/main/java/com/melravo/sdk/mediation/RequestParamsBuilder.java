/*
 * Builds a new parameter map for each request from app, device, consent-storage and connectivity
 * data, then lays the shared static extra and global maps over it in that order. A later putAll
 * replaces earlier keys, so a global parameter overrides a built-in value or extra parameter of
 * the same name. The result is the map that WaterfallResolver matches rules against.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.Build;

import com.melravo.sdk.ConsentStorage;
import com.melravo.sdk.common.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class RequestParamsBuilder {
    private static Map<String, Object> extraParams = new HashMap<>();
    /**
     * Shared by the whole process: a value set through putGlobalParam is applied to every later
     * build until it is replaced.
     */
    private static Map<String, Object> globalParams = new HashMap<>();

    public static RequestParams buildParams(Context context) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("appVersion", AppUtils.getVersionCode(context));
        requestParams.put("versionApp", AppUtils.getVersionCode(context));
        requestParams.put("sdkVersion", Pam.getPamSdkVersion());
        requestParams.put("platform", "Android");
        requestParams.put("deviceModel", Build.MODEL);
        requestParams.put("deviceManufacturer", Build.MANUFACTURER);
        requestParams.put("cpuArchitecture", System.getProperty("os.arch"));
        requestParams.put("apiLevel", Build.VERSION.SDK_INT);
        requestParams.put("versionOs", Build.VERSION.SDK_INT);
        String userIdentifier = ConsentStorage.getInstance(context).getUserIdentifier();
        requestParams.put("userAdvertisingId", userIdentifier);
        if (userIdentifier != null) {
            // The same identifier always hashes to the same bucket, and the modulo keeps buckets
            // below 100000 in size. The key is left out when there is no identifier.
            requestParams.put("userBucket", Math.abs(userIdentifier.hashCode()) % 100000);
        }
        requestParams.put("connectionType", NetworkUtils.getConnectionType(context));
        requestParams.put("installTimeMs", ConsentStorage.getInstance(context).getConsentTimestamp());
        // Whole seconds since the stored consent timestamp, using integer division; for example,
        // 90,500 ms elapsed gives 90.
        requestParams.put("secondsSinceInstall", (System.currentTimeMillis() - ConsentStorage.getInstance(context).getConsentTimestamp()) / 1000L);
        // A new value in [0, 1) for each build.
        requestParams.put("random", new Random().nextFloat());
        requestParams.put("country", ConsentStorage.getInstance(context).getUserCountryCode());
        requestParams.putAll(extraParams);
        requestParams.putAll(globalParams);
        return requestParams;
    }

    public static void putGlobalParam(String name, Object value) {
        globalParams.put(name, value);
    }

    public static class RequestParams extends HashMap<String, Object> {
    }
}
