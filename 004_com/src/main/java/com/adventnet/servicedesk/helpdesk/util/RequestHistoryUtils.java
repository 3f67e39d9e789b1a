package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;

/**
 * The request's history as the user reads it, which no file of the tree held: the name of a changed column.
 */
public class RequestHistoryUtils {

    private static final RequestHistoryUtils INSTANCE = new RequestHistoryUtils();

    public static RequestHistoryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The name of a request's column: an additional field's label (its ColumnAliases row among the request's
     * tables, the service catalog's with a template), else the request's field of that column in the user's
     * language, else the column itself.
     */
    public String getFieldName(SDResourceBundle bundle, String columnName, Long templateId) throws Exception {
        if (columnName.startsWith("UDF_") || columnName.startsWith("GUDF_")) {
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), RequestUDFUtil.getInstance().getUDFTableList(true, false, true, templateId != null).toArray(), QueryConstants.IN));
            DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
            if (udfDO.containsTable("ColumnAliases")) {
                return (String) udfDO.getFirstValue("ColumnAliases", "ALIASNAME");
            }
        }
        Entity request = Entity.getByName("request");
        Field field = request == null ? null : EntityFields.getFieldByColumnName(request, columnName);
        if (field == null) {
            return columnName;
        }
        String name = field.getDisplayValue() != null ? field.getDisplayValue() : field.getName();
        return bundle == null ? name : bundle.getString(name);
    }
}
