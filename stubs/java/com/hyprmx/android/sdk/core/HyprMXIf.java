// Stand-in for the HyprMX SDK's HyprMXIf, not the real SDK.
package com.hyprmx.android.sdk.core;

public interface HyprMXIf {

    interface HyprMXInitializationListener {
        void initializationComplete();

        void initializationFailed();
    }
}
