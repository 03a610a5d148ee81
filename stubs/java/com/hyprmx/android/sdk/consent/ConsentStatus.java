// Stand-in for the HyprMX SDK's ConsentStatus, not the real SDK.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_GIVEN,
    CONSENT_DECLINED,
    CONSENT_STATUS_UNKNOWN
}
