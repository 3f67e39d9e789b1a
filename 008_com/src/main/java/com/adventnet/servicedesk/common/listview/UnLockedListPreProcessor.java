/*
 * Narrows a flexible list view to locked accounts whose lock record's IPADDRESS matches a
 * bad-login HOST. It can further limit the view to one lock id taken from the request, and, when
 * an unlock interval is configured, compares UPDATEDTIME with a cutoff that many minutes before
 * now. UPDATEDTIME cells are shown in the current user's time format; other columns use the
 * default rendering.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

public class UnLockedListPreProcessor extends FlexiPreprocess {

    /**
     * Interval in minutes, loaded from the login settings; it stays -1 if loading fails, and any
     * value of zero or less turns off the time filter.
     */
    private int update_interval = -1;

    public UnLockedListPreProcessor() {
        try {
            update_interval = new LoginUtil().getUnlockIntervalTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
        // A lockid that is not numeric makes Long.valueOf throw, so the query is not built.
        Long lockId = getServletRequest().getParameter("lockid") != null ? Long.valueOf(getServletRequest().getParameter("lockid")) : null;
        Criteria cri = query.getCriteria();
        if (cri == null) {
            cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
        } else {
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, 0);
        }

        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), 0);
        if (lockId != null) {
            cri = cri.and(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockId, 0);
        }
        if (update_interval > 0) {
            // Example: an interval of 30 gives a cutoff 1,800,000 ms before now.
            Long intervalTime = System.currentTimeMillis() - update_interval * 60 * 1000;
            cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, 5);
        }

        query.setCriteria(cri);
        return query;
    }
    
    @Override
    public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception {
        String val = "";
        // The time is read from the dataset's UPDATEDTIME value, and an empty cell stays empty.
        if (columnObj.name.equals("UPDATEDTIME")) {
            if (!"".equals(value.toString())) {
                val = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) ds.getValue("UPDATEDTIME"), "-");
            }
        } else {
            val = super.renderCellValue(columnObj, viewName, userId, value, ds);
        }
        return val;
    }
}
