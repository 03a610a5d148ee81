/*
 * Holds three optional serving limits (impressions per day, impressions per hour and minutes
 * between ads), set once through the constructor and only read afterwards through getters.
 */
package com.melravo.sdk.mediation;

public class ServingParams {
    /**
     * Boxed Integers let each limit be null, and the no-argument constructor leaves all three
     * null.
     */
    private Integer maximumImpressionsPerDay;
    private Integer maximumImpressionsPerHour;
    private Integer minimumMinutesBetweenAds;

    public ServingParams() {
    }

    public ServingParams(Integer maximumImpressionsPerDay,
                         Integer maximumImpressionsPerHour,
                         Integer minimumMinutesBetweenAds) {
        this.maximumImpressionsPerDay = maximumImpressionsPerDay;
        this.maximumImpressionsPerHour = maximumImpressionsPerHour;
        this.minimumMinutesBetweenAds = minimumMinutesBetweenAds;
    }

    public Integer getMaximumImpressionsPerDay() {
        return maximumImpressionsPerDay;
    }

    public Integer getMaximumImpressionsPerHour() {
        return maximumImpressionsPerHour;
    }


    public Integer getMinimumMinutesBetweenAds() {
        return minimumMinutesBetweenAds;
    }
}
