package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The notifications of the mail parser's predictions on a module's record for a user (ZIA_ParserNotification):
 * the fields ("properties") and the actions ("actions") it found in a mail, left for the user to verify.
 */
public class ZiaParserNotificationUtil {

    private static final String TABLE = "ZIA_ParserNotification";
    private static ZiaParserNotificationUtil instance = null;

    public static synchronized ZiaParserNotificationUtil getInstance() {
        if (instance == null) {
            instance = new ZiaParserNotificationUtil();
        }
        return instance;
    }

    /** Drops the notifications made before the time. */
    public void deleteParserNotifications(Long beforeTime) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(TABLE, "CREATEDTIME"), beforeTime, QueryConstants.LESS_THAN));
    }

    /** The user's notifications on the record, counted by type: "properties" and "actions". */
    public Map<String, Integer> getZiaParserNotificationsCountMap(String module, Long entityId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "MODULE"), module, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "ENTITYID"), entityId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn(TABLE, "USERID"), userId, QueryConstants.EQUAL));
        DataObject dataObject = ResourcesUtil.getInstance().get(TABLE, criteria);
        Map<String, Integer> countMap = new HashMap<>();
        countMap.put("properties", 0);
        countMap.put("actions", 0);
        Iterator<Row> rows = dataObject.getRows(TABLE);
        while (rows.hasNext()) {
            countMap.merge((String) rows.next().get("TYPE"), 1, Integer::sum);
        }
        return countMap;
    }
}
