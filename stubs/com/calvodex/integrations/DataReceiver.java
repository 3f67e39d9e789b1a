/*
 * Stand-in for the integrations framework (the sync of another product's records, such as a CRM's products and
 * sales, into the service desk), which no registry serves: a receiver takes one record of a module, field by
 * field, and hands back the record as the service desk keeps it.
 */
package com.calvodex.integrations;

public interface DataReceiver {

    /** Starts a record of the operation (add or update). */
    void initialize(String operation) throws Exception;

    void setRecord(Record record) throws Exception;

    /** One field of the record, by its name in the other product. */
    void setFields(String fieldName, String fieldValue) throws Exception;

    /** Keeps the record; the record as kept, or null when it is skipped. */
    Record send() throws Exception;
}
