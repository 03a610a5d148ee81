package com.melravo.sdk.mediation;

import java.util.List;
import java.util.Map;

/**
 * The waterfall rules of one ad type, and the ad sources their waterfalls name.
 */
class WaterfallInstructions {
    private List<WaterfallRule> rules;
    private Map<String, AdUnit> sources;

    List<WaterfallRule> getRules() {
        return rules;
    }

    Map<String, AdUnit> getSources() {
        return sources;
    }
}
