/*
 * Stand-in for the maker's licence tool's vendee (com.adventnet.tools.prevalent.Vendee): not rebuilt; as Wield, it
 * has no licence data, so the free edition's evaluation has no end.
 */
package com.adventnet.tools.prevalent;

public class Vendee {

    private static final Vendee INSTANCE = new Vendee();

    public static Vendee getInstance() {
        return INSTANCE;
    }

    public String getEvaluationExpiryDate() {
        return "never";
    }
}
