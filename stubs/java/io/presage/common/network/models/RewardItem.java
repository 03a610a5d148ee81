// Stand-in for the Ogury (Presage) SDK's RewardItem, not the real SDK.
package io.presage.common.network.models;

public class RewardItem {

    private final String name;
    private final String value;

    public RewardItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
