package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

/** Records of additional fields deleted here, kept (ZRDeletedRecords) for the remote-management integration to take over. */
public class ZRUDFHandler {

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ZRUDFHandler.class.getName());

    public static ZRUDFHandler getInstance() {
        return INSTANCE;
    }

    public void addDeleteRecord(String module, Long recordId) throws Exception {
        Row row = new Row("ZRDeletedRecords");
        row.set("MODULE", module);
        row.set("RECORDID", recordId);
        row.set("DELETEDTIME", System.currentTimeMillis());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * A custom configuration's primary field joins (isAdd) or leaves the reporting service's configuration of the
     * module's table. The reporting service is another program, not rebuilt: nothing of it is kept here, so this is
     * only logged.
     */
    public void updateCustomConfigurationEntriesInXml(String columnName, String moduleName, String tableName, boolean isAdd) {
        LOGGER.info("No reporting service: the configuration " + moduleName + " (" + tableName + "." + columnName + ", added: " + isAdd + ") is not synced");
    }

    /** The custom configuration's table leaves the reporting service's configuration: only logged (as above). */
    public void removeCustomConfigurationEntriesInXml(String moduleName, String tableName) {
        LOGGER.info("No reporting service: the configuration " + moduleName + " (" + tableName + ") is not removed from it");
    }

    /**
     * An additional field (table.column, its display name and type, the entity its values refer to) added, deleted or
     * renamed in the reporting service's configuration: only logged (as above).
     */
    public void updateZRAdditionalFields(String tableName, String columnName, String displayName, boolean isUDF, String fieldType, String operation, String referEntityName, Long fieldId) {
        LOGGER.info("No reporting service: the additional field " + tableName + "." + columnName + " (" + displayName + ", " + operation + ") is not synced");
    }
}
