// Stand-in for the Ogury SDK's Ogury class, not the real SDK.
package com.ogury.sdk;

public class Ogury {

    public static String getSdkVersion() {
        return "4.7.7";
    }
}
