/*
 * One waterfall rule as Gson fills it. Its conditions map parameter names to allowed values, and
 * its waterfall lists source names in order. The serving params fall back to a new ServingParams
 * when the JSON omits them.
 */
package com.melravo.sdk.mediation;

import java.util.List;
import java.util.Map;

class WaterfallRule implements Conditional {
    private String ruleId;
    private Map<String, List<String>> conditions;
    private List<String> waterfall;
    private ServingParams servingParams = new ServingParams();

    String getRuleId() {
        return ruleId;
    }

    @Override
    public Map<String, List<String>> getConditions() {
        return conditions;
    }

    List<String> getWaterfall() {
        return waterfall;
    }

    ServingParams getServingParams() {
        return servingParams;
    }
}
