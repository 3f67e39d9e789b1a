/*
 * Stand-in for the maker's licence tool (com.adventnet.tools.prevalent.Wield), which reads the
 * product's licence: not rebuilt, and as a licence server's stand-in it always refuses: with no
 * licence data the product is its free edition (user type "F").
 */
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The licence's user type: "F", the free edition, as there is no licence data. */
    public String getUserType() {
        return "F";
    }
}
