/*
 * Stand-in for the maker's data platform (query API): the rows a query returns, from a 1-based
 * start index (0 is taken as 1), a number of rows (0 or less: all).
 */
package com.adventnet.ds.query;

public class Range implements Cloneable, java.io.Serializable {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    @Override
    public Object clone() {
        return new Range(startIndex, numberOfObjects);
    }
}
