package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The requests an AI module trains on: those that carry the label it predicts (the template of the template
 * prediction, the category of the category prediction), newest first.
 */
public class AIWorkOrderUtil {

    private static AIWorkOrderUtil instance = null;

    public static synchronized AIWorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new AIWorkOrderUtil();
        }
        return instance;
    }

    /**
     * With the data set required, the requests (AIWorkOrder) after the given one (all when null), newest first; else
     * a list holding only their count (Integer). The caller checks the count against the minimum.
     */
    public List getWOList(Long afterWorkOrderId, ZiaPredictionModule aimodule, String operation, boolean isDatasetRequired, Integer minimumLimit) throws Exception {
        String[] label = getLabelColumn(aimodule.getAction());
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        Criteria criteria = null;
        if (label != null) {
            if (!"WorkOrder".equals(label[0])) {
                query.addJoin(new Join("WorkOrder", label[0], new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(label[0], "WORKORDERID"));
            }
            query.addSelectColumn(Column.getColumn(label[0], label[1]));
            criteria = new Criteria(Column.getColumn(label[0], label[1]), null, QueryConstants.NOT_EQUAL);
        }
        if (afterWorkOrderId != null) {
            Criteria after = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), afterWorkOrderId, QueryConstants.GREATER_THAN);
            criteria = criteria == null ? after : criteria.and(after);
        }
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        List woList = new ArrayList();
        Iterator<Row> rows = dataObject.getRows("WorkOrder");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long labelId = null;
            if (label != null) {
                Row labelRow = "WorkOrder".equals(label[0]) ? row : dataObject.getRow(label[0],
                        new Criteria(Column.getColumn(label[0], "WORKORDERID"), row.get("WORKORDERID"), QueryConstants.EQUAL));
                labelId = labelRow == null ? null : (Long) labelRow.get(label[1]);
            }
            woList.add(new AIWorkOrder((Long) row.get("WORKORDERID"), (String) row.get("TITLE"), labelId));
        }
        if (!isDatasetRequired) {
            List count = new ArrayList();
            count.add(Integer.valueOf(woList.size()));
            return count;
        }
        return woList;
    }

    /** The table and column of the label the action predicts; null for an action that learns no request field. */
    private String[] getLabelColumn(String action) {
        if ("templateprediction".equalsIgnoreCase(action)) {
            return new String[]{"WorkOrder", "TEMPLATEID"};
        }
        if ("categoryprediction".equalsIgnoreCase(action)) {
            return new String[]{"WorkOrderStates", "CATEGORYID"};
        }
        return null;
    }
}
