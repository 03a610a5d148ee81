package com.melravo.sdk.mediation;

import java.util.ArrayList;
import java.util.List;

/**
 * The placements that are loaded as soon as the instructions arrive.
 */
class PreloadedPlacements {
    List<Placement> placements = new ArrayList<>();

    static class Placement {
        String name;
        AdType adType;
    }
}
