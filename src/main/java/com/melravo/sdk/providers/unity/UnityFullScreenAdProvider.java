package com.melravo.sdk.providers.unity;

import com.melravo.sdk.providers.common.SdkNames;

/**
 * This network's SDK is not part of this build: asking for its version throws
 * ClassNotFoundException, which the integration check reports as not found.
 */
public class UnityFullScreenAdProvider {
    public static String getSdkVersion() throws ClassNotFoundException {
        return SdkNames.getVersion(Class.forName("com.unity3d.ads.BuildConfig"));
    }
}
