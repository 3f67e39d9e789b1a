/*
 * Stand-in for the maker's licence tool: the licence that the product runs under. The product's licence data is not
 * here, so it answers as the free edition (user type F), which licenses no paid feature; no setting turns it into
 * another edition.
 */
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The licence's edition: F, the free edition. */
    public String getUserType() {
        return "F";
    }
}
