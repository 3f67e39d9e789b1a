/*
 * Stand-in for the maker's data platform (persistence): what a write changed, as the data layer
 * (PersistenceImpl) publishes it on the messenger's PersistenceTopic: a DataObject with the write's
 * operations (ActionInfo). An added or updated row stands in its table as it was written (an updated
 * row still gives the values it was read with as its original values); a deleted row is only in the
 * operations, so a DataObject of deletes alone names no table. The messenger's CommitTopic gets a
 * transaction's OperationInfos as a list once it has committed; a listener's filter may attach
 * message properties (the help desk and user that wrote) to each.
 */
package com.adventnet.persistence;

public class OperationInfo implements java.io.Serializable {
    private final DataObject dataObject;

    public OperationInfo(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    private java.util.Map messageProperties;

    public DataObject getDataObject() {
        return dataObject;
    }

    /** The tables that the write changed, deletes included, in the order of its operations. */
    public java.util.List<String> getTableNames() {
        java.util.List<String> tables = new java.util.ArrayList<>();
        for (Object o : operations()) {
            String table = ((ActionInfo) o).getValue().getTableName();
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
        return tables;
    }

    /** The kind of the write's first operation (ActionInfo: 1 insert, 2 update, 3 delete). */
    public int getOperation() {
        java.util.List operations = operations();
        return operations.isEmpty() ? 0 : ((ActionInfo) operations.get(0)).getOperation();
    }

    private java.util.List<ActionInfo> operations() {
        try {
            return dataObject.getOperations();
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public java.util.Map getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(java.util.Map messageProperties) {
        this.messageProperties = messageProperties;
    }
}
