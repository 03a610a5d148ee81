/*
 * Holds the reward rules as Gson fills them, or null when the JSON has none.
 */
package com.melravo.sdk.mediation;

import java.util.List;

class RewardInstructions {
    private List<RewardRule> rules;

    List<RewardRule> getRules() {
        return rules;
    }
}
