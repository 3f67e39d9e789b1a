package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * The help desk's counts on configuration items, which no file of the tree held: how many open records of a
 * module ("Request") each CI is associated with (CIModuleCount, a chosen name: CIID, MODULE, OPENCOUNT), raised
 * as a pending record takes the CI and lowered, not below none, as it drops it or closes.
 */
public class HdCMDBUtil {

    private static final HdCMDBUtil INSTANCE = new HdCMDBUtil();

    public static HdCMDBUtil getInstance() {
        return INSTANCE;
    }

    public void incrementCount(Long[] ciIds, String module) throws Exception {
        changeCount(ciIds, module, 1);
    }

    public void decrementCount(Long[] ciIds, String module) throws Exception {
        changeCount(ciIds, module, -1);
    }

    private synchronized void changeCount(Long[] ciIds, String module, long by) throws Exception {
        if (ciIds == null) {
            return;
        }
        for (Long ciId : ciIds) {
            Criteria criteria = new Criteria(Column.getColumn("CIModuleCount", "CIID"), ciId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CIModuleCount", "MODULE"), module, QueryConstants.EQUAL));
            DataObject counts = DataAccess.get("CIModuleCount", criteria);
            if (counts.containsTable("CIModuleCount")) {
                Row row = counts.getFirstRow("CIModuleCount");
                long count = row.get("OPENCOUNT") == null ? 0 : ((Number) row.get("OPENCOUNT")).longValue();
                row.set("OPENCOUNT", Math.max(0, count + by));
                counts.updateRow(row);
                DataAccess.update(counts);
            } else if (by > 0) {
                DataObject added = new WritableDataObject();
                Row row = new Row("CIModuleCount");
                row.set("CIID", ciId);
                row.set("MODULE", module);
                row.set("OPENCOUNT", by);
                added.addRow(row);
                DataAccess.add(added);
            }
        }
    }
}
