/*
 * Stand-in for the maker's data platform (query API): any query that RelationalAPI turns into SQL.
 */
package com.adventnet.ds.query;

public interface Query extends Cloneable {
    Object clone();
}
