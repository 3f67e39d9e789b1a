package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The archive's exception rules (Archive_Exceptions): a rule names a request's column as Table.COLUMN (its table
 * joined to the request's), a condition (CONTAIN, BEGINS, ENDS, D_N_CONTAIN, IS, IS_NOT) and values (comma separated).
 */
public class SDArchiveRuleUtil {

    private static final SDArchiveRuleUtil INSTANCE = new SDArchiveRuleUtil();

    public static SDArchiveRuleUtil getInstance() {
        return INSTANCE;
    }

    /** The rule's criteria; its table (the archived one's, Arc_, when deleting from the archive) is added to those to join. */
    public Criteria getCriteria(String rule, String condition, String values, Hashtable tablesToJoin, Boolean isArchiveDelete) {
        String[] tableAndColumn = rule.split("\\.", 2);
        String table = Boolean.TRUE.equals(isArchiveDelete) && !tableAndColumn[0].startsWith("Arc_") && !"AaaContactInfo".equals(tableAndColumn[0])
                ? "Arc_" + tableAndColumn[0] : tableAndColumn[0];
        tablesToJoin.put(table, table);
        Vector valueVector = new StringUtil().makeVector(values, ",");
        return getStringCriteria(Column.getColumn(table, tableAndColumn[1]), valueVector, condition, -1);
    }

    /**
     * The column compared with each value by the condition: any value matching for CONTAIN, BEGINS, ENDS and IS, none
     * matching for D_N_CONTAIN and IS_NOT (text compared without case).
     */
    public Criteria getStringCriteria(Column column, Vector values, String condition, int comparator) {
        boolean negated = "D_N_CONTAIN".equals(condition) || "IS_NOT".equals(condition);
        int operator = "CONTAIN".equals(condition) ? QueryConstants.CONTAINS : "BEGINS".equals(condition) ? QueryConstants.STARTS_WITH
                : "ENDS".equals(condition) ? QueryConstants.ENDS_WITH : "D_N_CONTAIN".equals(condition) ? QueryConstants.NOT_CONTAINS
                : "IS_NOT".equals(condition) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
        Criteria criteria = null;
        for (Object value : values) {
            Criteria one = new Criteria(column, String.valueOf(value).trim(), operator, false);
            criteria = criteria == null ? one : negated ? criteria.and(one) : criteria.or(one);
        }
        return criteria;
    }
}
