/*
 * Stand-in for the maker's data platform (persistence): what a write changed, as the data layer
 * (PersistenceImpl) publishes it on the messenger's PersistenceTopic: a DataObject with the write's
 * operations (ActionInfo). An added or updated row stands in its table as it was written (an updated
 * row still gives the values it was read with as its original values); a deleted row is only in the
 * operations, so a DataObject of deletes alone names no table.
 */
package com.adventnet.persistence;

public class OperationInfo implements java.io.Serializable {
    private final DataObject dataObject;

    public OperationInfo(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    public DataObject getDataObject() {
        return dataObject;
    }
}
