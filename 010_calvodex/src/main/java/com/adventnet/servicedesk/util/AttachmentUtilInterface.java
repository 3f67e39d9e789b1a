package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A module's helper for the attachments of its records (e.g. the assets' AssetAttachmentUtil: the joins from
 * SDeskAttachment to the module's link table and the link rows). AttachmentUtil reaches the modules' links through it.
 */
public interface AttachmentUtilInterface {

    /** The query of SDeskAttachment narrowed to the attachments of the module's record. */
    SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID);

    /** Adds the row that links the attachment (its SDeskAttachment row) to the module's record. */
    DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1, Long userID, Long time, String desc) throws Exception;
}
