/*
 * A reward together with its conditions, which map a request parameter name to its allowed values.
 */
package com.melravo.sdk.mediation;

import java.util.List;
import java.util.Map;

class RewardRule implements Conditional {
    private Map<String, List<String>> conditions;
    private Reward reward;

    @Override
    public Map<String, List<String>> getConditions() {
        return conditions;
    }

    Reward getReward() {
        return reward;
    }
}
