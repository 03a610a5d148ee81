/*
 * Exposes the server URL stored in the consent storage through one lazily created shared instance;
 * callers get it from getInstance and pass a Context on each lookup.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.ConsentStorage;

class ConfigProvider {
    private static ConfigProvider instance;

    public static ConfigProvider getInstance() {
        if (instance == null) {
            instance = new ConfigProvider();
        }
        return instance;
    }

    private ConfigProvider() {
    }

    private String readServerUrl(Context context) {
        return ConsentStorage.getInstance(context).getServerUrl();
    }

    String getServerUrl(Context context) {
        return readServerUrl(context);
    }
}
