package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

/** Records of additional fields deleted here, kept (ZRDeletedRecords) for the remote-management integration to take over. */
public class ZRUDFHandler {

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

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
}
