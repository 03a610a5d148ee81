/*
 * Picks a waterfall for one request from the mediation instructions by taking the first rule whose
 * conditions match the request parameters. For rewarded video it first picks the reward the same
 * way. It then turns the chosen waterfall's source names, in order, into shared providers and
 * packs them with the rule id and serving parameters into a WaterfallResult. Every failure is
 * rethrown as a MediationConfigException.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

class WaterfallResolver {
    private final MediationInstructions instructions;
    private final RuleMatcher matcher;

    WaterfallResolver(Context context, MediationInstructions instructions) {
        this.instructions = instructions;
        this.matcher = RuleMatcher.getInstance();
    }

    /**
     * Rules are tried in list order and the first match wins, so list order sets priority; if
     * nothing matches, a MediationConfigException is thrown. The catch rethrows everything
     * unchanged without declaring it.
     */
    private Conditional findMatchingRule(List<? extends Conditional> rules, RequestParamsBuilder.RequestParams requestParams) {
        try {
            for (Conditional rule : rules) {
                if (matcher.matches(requestParams, rule.getConditions())) {
                    return rule;
                }
            }

            throw new MediationConfigException(instructions, "No rule has been matched, is there a default rule?");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @NonNull
    WaterfallResult buildWaterfall(Activity activity,
                                   String placement,
                                   RequestParamsBuilder.RequestParams requestParams,
                                   boolean personalized,
                                   AdType adType,
                                   AppMediationSettings appMediationSettings,
                                   String requestId) {

        try {
            // The placement is added only for the length of the rule matching so rules can test
            // it. The finally block removes the key again, which also drops any placement value
            // the caller had put in this map.
            requestParams.put("placement", placement);

            Reward reward = null;
            if (adType == AdType.REWARDED_VIDEO) {
                RewardRule rewardRule = (RewardRule) findMatchingRule(instructions.getRewards().getRules(), requestParams);
                reward = rewardRule.getReward();
            }

            // Any ad type other than INTERSTITIAL uses the rewarded instructions. The local
            // variable hides the field, which is why the field is reached through
            // this.instructions below.
            WaterfallInstructions instructions = adType == AdType.INTERSTITIAL ? this.instructions.getInterstitial() : this.instructions.getRewarded();
            WaterfallRule waterfallRule = (WaterfallRule) findMatchingRule(instructions.getRules(), requestParams);
            String ruleId = String.valueOf(waterfallRule.getRuleId());
            List<String> waterfall = waterfallRule.getWaterfall();

            // Providers keep the waterfall's order: for a waterfall ["A", "B"], providers[0] is
            // built from source A. A name with no matching source aborts the whole build.
            SharedAdProvider[] providers = new SharedAdProvider[waterfall.size()];
            for (int i = 0; i < waterfall.size(); i++) {
                String sdkName = waterfall.get(i);
                AdUnit adUnit = instructions.getSources().get(sdkName);
                if (adUnit == null) {
                    throw new MediationConfigException(this.instructions, "Mediation Insturctions waterfall references an non-existing adsource named: " + sdkName);
                }
                providers[i] = AdProviderRegistry.createSharedProvider(activity, ruleId, adUnit, adType, appMediationSettings);
            }
            return new WaterfallResult(ruleId, placement, providers, adType, reward, personalized, waterfallRule.getServingParams(), requestId);
        } catch (Throwable t) {
            // Every failure, including a MediationConfigException thrown above, is wrapped in a
            // new MediationConfigException carrying the instructions.
            throw sneakyThrow(new MediationConfigException(this.instructions, t));
        } finally {
            requestParams.remove("placement");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
