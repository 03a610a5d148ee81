package com.melravo.sdk.mediation;

import java.util.List;
import java.util.Map;

/**
 * A rule that holds when each request parameter named in its conditions has one of the listed
 * values.
 */
interface Conditional {
    Map<String, List<String>> getConditions();
}
