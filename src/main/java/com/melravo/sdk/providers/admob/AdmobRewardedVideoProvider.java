package com.melravo.sdk.providers.admob;

import com.melravo.sdk.providers.common.SdkNames;

/**
 * This network's SDK is not part of this build: asking for its version throws
 * ClassNotFoundException, which the integration check reports as not found.
 */
public class AdmobRewardedVideoProvider {
    public static String getSdkVersion() throws ClassNotFoundException {
        return SdkNames.getVersion(Class.forName("com.google.android.gms.ads.BuildConfig"));
    }
}
