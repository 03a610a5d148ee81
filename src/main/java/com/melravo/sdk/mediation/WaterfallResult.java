package com.melravo.sdk.mediation;

/**
 * The waterfall of the rule matched for one load: its providers in order, with the rule's reward
 * and serving limits.
 */
class WaterfallResult {
    final String ruleId;
    final String placement;
    final SharedAdProvider[] providers;
    final AdType adType;
    final Reward reward;
    final boolean personalized;
    final ServingParams servingParams;
    final String requestId;

    WaterfallResult(String ruleId, String placement, SharedAdProvider[] providers, AdType adType, Reward reward,
                    boolean personalized, ServingParams servingParams, String requestId) {
        this.ruleId = ruleId;
        this.placement = placement;
        this.providers = providers;
        this.adType = adType;
        this.reward = reward;
        this.personalized = personalized;
        this.servingParams = servingParams;
        this.requestId = requestId;
    }
}
