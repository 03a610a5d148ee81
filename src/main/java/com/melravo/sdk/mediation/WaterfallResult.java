package com.melravo.sdk.mediation;

/**
 * The waterfall of the rule matched for one load: its providers in order, with the rule's reward
 * and serving limits, under the rule's id.
 */
class WaterfallResult {
    final String ruleId;
    final SharedAdProvider[] providers;
    final Reward reward;
    final ServingParams servingParams;

    WaterfallResult(String ruleId, String placement, SharedAdProvider[] providers, AdType adType, Reward reward,
                    boolean personalized, ServingParams servingParams, String requestId) {
        this.ruleId = ruleId;
        this.providers = providers;
        this.reward = reward;
        this.servingParams = servingParams;
    }
}
