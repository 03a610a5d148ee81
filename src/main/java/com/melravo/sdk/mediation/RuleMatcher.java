package com.melravo.sdk.mediation;

import java.util.List;
import java.util.Map;

class RuleMatcher {
    private static final RuleMatcher instance = new RuleMatcher();

    static RuleMatcher getInstance() {
        return instance;
    }

    /**
     * Holds when every named parameter is present and its text is one of the listed values. No
     * conditions always hold.
     */
    boolean matches(RequestParamsBuilder.RequestParams params, Map<String, List<String>> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Map.Entry<String, List<String>> condition : conditions.entrySet()) {
            Object value = params.get(condition.getKey());
            if (value == null || !condition.getValue().contains(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }
}
