// Stand-in for the Ogury (Presage) SDK's Presage class, not the real SDK. start() only logs.
package io.presage;

import android.content.Context;
import android.util.Log;

public class Presage {

    private static final Presage INSTANCE = new Presage();

    private Presage() {
    }

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void start(String assetKey, Context context) {
        Log.i("StandIn", "Presage.start assetKey=" + assetKey);
    }
}
