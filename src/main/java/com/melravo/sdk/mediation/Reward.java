/*
 * A reward is a name and an amount kept as text. toString puts the amount first; for example,
 * ("coins", "10") gives "10 coins".
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public class Reward implements Proguard.Keep {
    private String name;
    private String amount;

    public Reward(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return amount + " " + name;
    }
}
