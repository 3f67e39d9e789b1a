/*
 * Stand-in for the maker's data platform (query API): an arithmetic operation between two columns or a column
 * and a value, as Column.createOperation makes it.
 */
package com.adventnet.ds.query;

public class Operation {

    /** The operation, with its SQL operator. */
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        private final String operator;

        operationType(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }
}
