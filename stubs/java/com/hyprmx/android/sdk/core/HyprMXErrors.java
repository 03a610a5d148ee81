// Stand-in for the HyprMX SDK's HyprMXErrors, not the real SDK.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    DISPLAY_ERROR
}
