// Stand-in for the IronSource SDK's BuildConfig, not the real SDK.
package com.ironsource.sdk.mediation;

public final class BuildConfig {
    public static final String VERSION_NAME = "7.0.0";
}
