package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** Where the service desk keeps uploaded files, and how long a link to one stays valid. */
public class FileInfoUtil {

    /** The server's root folder, ending with the separator. */
    public static final String HOME_DIR = SDDataManager.getInstance().getRootDir() + File.separator;

    /** A link to a file is valid for an hour unless its entity sets otherwise. */
    static final long DEFAULT_FILE_TOKEN_VALIDITY = 60 * 60 * 1000L;

    /** The time a link made now stops being valid. */
    public static Long getDefaultExpiryTimeForFileToken() {
        return System.currentTimeMillis() + DEFAULT_FILE_TOKEN_VALIDITY;
    }

    /**
     * A path, in the media folder of the module, that no file has: the file's name after a unique
     * prefix. With createFolder the folder is made.
     */
    public static String constructFilePathWithUniqueName(String module, String fileName, boolean createFolder) {
        File folder = new File(HOME_DIR + "mediaFiles", module);
        if (createFolder) {
            folder.mkdirs();
        }
        return new File(folder, UUID.randomUUID().toString().replace("-", "") + "_" + new File(fileName).getName()).getPath();
    }

    /**
     * A token for the files of a record: the entity, the record, the user it is for (none: anyone
     * holding it) and the time it stops being valid, encrypted (SDPAPIUtil.encrypt, which decrypt reads back)
     * so it can travel in a link ("?key=").
     */
    public String getFileToken(String entity, Long entityId, Long userId, Long expiryTime) {
        JSONObject token = new JSONObject();
        token.put("entity", entity);
        token.put("entity_id", entityId);
        token.put("user_id", userId);
        token.put("expiry_time", expiryTime != null ? expiryTime : getDefaultExpiryTimeForFileToken());
        return SDPAPIUtil.encrypt(token.toString());
    }

    /**
     * Adds to the lists the media (MediaDetails) and the attachments (SDeskAttachment) that the
     * records of the entity hold through their fields.
     */
    public void getFileIds(List<Long> ids, Entity entity, List<Long> mediaIds, List<Long> attachmentIds) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        for (Field field : EntityFields.getRefEntityFields(entity)) {
            Field fileIdField = EntityFields.getIdentifierField(field.getRefEntity());
            String fileTable = fileIdField != null ? fileIdField.getTableName() : null;
            List<Long> found = "MediaDetails".equals(fileTable) ? mediaIds : "SDeskAttachment".equals(fileTable) ? attachmentIds : null;
            String table = field.getTableName();
            if (found == null || table == null || field.getColumnName() == null) {
                continue;
            }
            String recordColumn = table.equals(idField.getTableName()) ? idField.getColumnName() : SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), table, entity);
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            query.setCriteria(new Criteria(Column.getColumn(table, recordColumn), ids.toArray(), QueryConstants.IN));
            DataObject rows = DataAccessUtil.getInstance().get(query);
            for (Iterator<?> it = rows.getRows(table); it.hasNext();) {
                Object value = ((Row) it.next()).get(field.getColumnName());
                Long fileId = value != null ? ((Number) value).longValue() : null;
                if (fileId != null && !found.contains(fileId)) {
                    found.add(fileId);
                }
            }
        }
    }

    /** Where a file given by a path under the server's root folder (or already within it) is stored. */
    protected String getUploadPath(String path) throws Exception {
        File file = new File(path);
        if (file.isAbsolute() && file.getCanonicalPath().startsWith(new File(HOME_DIR).getCanonicalPath() + File.separator)) {
            return file.getPath();
        }
        return new File(HOME_DIR, path).getPath();
    }
}
