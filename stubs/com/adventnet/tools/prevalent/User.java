/*
 * Stand-in for the maker's licence tool's licence holder (com.adventnet.tools.prevalent.User): not rebuilt; only
 * DataClass hands one out, and there is no licence data.
 */
package com.adventnet.tools.prevalent;

public class User {

    public String getCompanyName() {
        throw new IllegalStateException("No licence data");
    }

    public String getExpiryDate() {
        throw new IllegalStateException("No licence data");
    }
}
