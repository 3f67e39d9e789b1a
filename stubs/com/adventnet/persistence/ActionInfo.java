/*
 * Stand-in for the maker's data platform (persistence): one operation pending in a DataObject,
 * the row it acts on and its kind: 1 insert, 2 update, 3 delete.
 */
package com.adventnet.persistence;

public class ActionInfo implements java.io.Serializable, Cloneable {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    /** A copy of the operation on the same row. */
    @Override
    public Object clone() {
        return new ActionInfo(operation, value);
    }

    @Override
    public String toString() {
        return operation + ":" + value;
    }
}
