package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.ZIAModel;

/**
 * The models trained for an AI module (AI_ZIAModel, by MODULEID): the one in use (ENABLED) and the one the module
 * was first trained to (ISDEFAULT), which an update training starts from.
 */
public class ZIAModelDAO {

    private static final String TABLE = "AI_ZIAModel";
    private static ZIAModelDAO instance = null;

    public static synchronized ZIAModelDAO getInstance() {
        if (instance == null) {
            instance = new ZIAModelDAO();
        }
        return instance;
    }

    /** The model in use for the AI module; null when it has none. */
    public ZIAModel getActiveModel(Long moduleId) throws Exception {
        Row row = getModelRow(moduleId, "ENABLED");
        if (row == null) {
            return null;
        }
        ZIAModel model = new ZIAModel();
        model.put("id", row.get("ID"));
        model.put(ZIAModel.MODEL_ID, row.get("MODELID"));
        return model;
    }

    /** The id of the AI module's default model; null when it was never trained. */
    public String getDefaultModelID(Long moduleId) throws Exception {
        Row row = getModelRow(moduleId, "ISDEFAULT");
        return row == null ? null : (String) row.get("MODELID");
    }

    private Row getModelRow(Long moduleId, String flag) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, flag), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject dataObject = ResourcesUtil.getInstance().get(TABLE, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
    }
}
