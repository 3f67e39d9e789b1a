/*
 * Stand-in for the maker's data platform (query API): the comparators of a Criteria and the
 * join types, with the numbers that the product's code passes literally.
 */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
    /** With the DerivedColumn of a correlated sub-query: no row of the sub-query exists. */
    int NOT_EXISTS = 25;

    int INNER_JOIN = 2;
    int LEFT_JOIN = 1;
}
