/*
 * Stand-in for the maker's licence tool's licence data (com.adventnet.tools.prevalent.DataClass): not rebuilt; only
 * InputFileParser hands one out, and it reads no file.
 */
package com.adventnet.tools.prevalent;

public class DataClass {

    public Details getDetails(String id) {
        throw new IllegalStateException("No licence data");
    }

    public User getUserObject(String userName) {
        throw new IllegalStateException("No licence data");
    }
}
