// Stand-in for the HyprMX SDK's RewardedPlacementListener, not the real SDK.
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

public interface RewardedPlacementListener {
    void onAdAvailable(Placement placement);

    void onAdNotAvailable(Placement placement);

    void onAdExpired(Placement placement);

    void onAdStarted(Placement placement);

    void onAdClosed(Placement placement, boolean finished);

    void onAdDisplayError(Placement placement, HyprMXErrors hyprMXError);

    void onAdRewarded(Placement placement, String rewardName, int rewardAmount);
}
