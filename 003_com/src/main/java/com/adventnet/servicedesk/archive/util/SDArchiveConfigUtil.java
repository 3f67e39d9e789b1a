package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The archive's rules and settings, global settings of category SDARCHIVE (archiving) and SD_REQUEST_DELETION
 * (deletion): STATUS_CRITERIA (the statuses' ids, comma separated), DATE_CRITERIA (the request's time column) and
 * DURATION_CRITERIA (its age in days), ALLOW_EXCEPTION, LAST_ARCHIVE_TIME.
 */
public class SDArchiveConfigUtil {

    private static final SDArchiveConfigUtil INSTANCE = new SDArchiveConfigUtil();

    public static SDArchiveConfigUtil getInstance() {
        return INSTANCE;
    }

    private static String category(String type) {
        return "REQUESTS_DELETION".equals(type) ? "SD_REQUEST_DELETION" : "SDARCHIVE";
    }

    public void setArchiveRuleAndSettings(SDArchiveConfigForm form) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        form.setAllowExceptionForArchive("true".equals(config.getGlobalConfigValue("ALLOW_EXCEPTION", "SDARCHIVE")) ? "true" : "false");
        form.setAllowExceptionForDeletion("true".equals(config.getGlobalConfigValue("ALLOW_EXCEPTION", "SD_REQUEST_DELETION")) ? "true" : "false");
    }

    public void saveLastArchiveTime(long time) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_ARCHIVE_TIME", "SDARCHIVE", String.valueOf(time));
    }

    /**
     * The rule's criteria: STATUS_CRITERIA on the request's status (of the live requests, or by name of the archived
     * ones), DURATION_CRITERIA on its time column older than the days; null when the rule has neither.
     */
    public Hashtable getArchiveRuleCriteriaTable(String type, Boolean isArchiveDelete) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        String statuses = config.getGlobalConfigValue("STATUS_CRITERIA", category(type));
        String dateColumn = config.getGlobalConfigValue("DATE_CRITERIA", category(type));
        String days = config.getGlobalConfigValue("DURATION_CRITERIA", category(type));
        Hashtable rule = new Hashtable();
        if (statuses != null && !statuses.trim().isEmpty()) {
            List<Object> ids = new ArrayList<>();
            for (String id : statuses.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            if (isArchiveDelete) {
                HashMap names = StatusUtil.getInstance().getStatusDefinition(false);
                List<Object> statusNames = new ArrayList<>();
                ids.forEach(id -> statusNames.add(names.get(id)));
                rule.put("STATUS_CRITERIA", new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), statusNames.toArray(), QueryConstants.IN));
            } else {
                rule.put("STATUS_CRITERIA", new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), ids.toArray(), QueryConstants.IN));
            }
        }
        if (dateColumn != null && days != null && !days.trim().isEmpty()) {
            long before = System.currentTimeMillis() - Long.parseLong(days.trim()) * 24L * 60L * 60L * 1000L;
            rule.put("DURATION_CRITERIA", new Criteria(Column.getColumn(isArchiveDelete ? "Arc_WorkOrder" : "WorkOrder", dateColumn), before, QueryConstants.LESS_THAN));
        }
        return rule.isEmpty() ? null : rule;
    }

    /** The requests the rule of the type picks and that no exception rule keeps: the archive's or deletion's run, of the live or the archived requests. */
    public SelectQuery getSchedulingSelectQueryForRequests(String type, boolean isArchiveDelete) throws Exception {
        SDArchiveQueryUtil queryUtil = SDArchiveQueryUtil.getInstance();
        String table = isArchiveDelete ? "Arc_WorkOrder" : "WorkOrder";
        Column id = Column.getColumn(table, "WORKORDERID");
        SelectQuery base = new SelectQueryImpl(Table.getTable(table));
        base.addSelectColumn(id);
        SelectQuery query = queryUtil.getArchiveRuleSelectQuery(base, type, isArchiveDelete);
        SelectQuery exceptions = queryUtil.getExceptionRuleSelectQuery(type, isArchiveDelete);
        if (exceptions.getCriteria() != null) {
            Criteria notException = new Criteria(id, new com.adventnet.ds.query.DerivedColumn("WORKORDERID", exceptions), QueryConstants.NOT_IN);
            query.setCriteria(query.getCriteria() == null ? notException : query.getCriteria().and(notException));
        }
        return query;
    }
}
