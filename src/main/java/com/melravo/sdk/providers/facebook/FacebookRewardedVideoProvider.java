package com.melravo.sdk.providers.facebook;

import com.melravo.sdk.providers.common.SdkNames;

/**
 * This network's SDK is not part of this build: asking for its version throws
 * ClassNotFoundException, which the integration check reports as not found.
 */
public class FacebookRewardedVideoProvider {
    public static String getSdkVersion() throws ClassNotFoundException {
        return SdkNames.getVersion(Class.forName("com.facebook.ads.BuildConfig"));
    }
}
