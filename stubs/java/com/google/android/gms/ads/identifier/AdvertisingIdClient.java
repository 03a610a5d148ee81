// Stand-in for Google Play services' AdvertisingIdClient, not the real SDK.
// It makes a random id once per device, keeps it in SharedPreferences and returns it on later calls.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS = "standin_ad_id";
    private static final String KEY = "ad_id";

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).commit();
        }
        Log.i("StandIn", "AdvertisingIdClient.getAdvertisingIdInfo id=" + id);
        return new Info(id);
    }

    public static class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
