package com.melravo.sdk.mediation;

/**
 * One ad source: a network with the app id and unit id it knows the app's ad by.
 */
class AdUnit {
    AdNetworkType network;
    String appId;
    String unitId;

    @Override
    public String toString() {
        return network + "/" + appId + "/" + unitId;
    }
}
