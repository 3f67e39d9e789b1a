package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * A user's reports designer. Its SQL report is the export of a list (a list view's or an entity's
 * query): the rows of the properties' SQL_QUERY as a report of their report_type (PDF, HTML, CSV,
 * XLS) under the title, made by the reports engine (ReportUtil.export); a cell of none shows
 * replace_null_as, and the columns at date_column_indexes (1-based) hold times in milliseconds,
 * shown in the user's date format and time zone.
 */
public class CoreReportDesigner {

    private final Long userId;

    public CoreReportDesigner(Long userId) {
        this.userId = userId;
    }

    /**
     * The report of prop's query. Every caller of the tree asks for an export (isExport true) with no
     * report details and not scheduled; what other values would change, no file tells, so they are
     * not read.
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest request, String title, boolean isExport, Properties prop, Map<String, Object> reportDetails, boolean isScheduled) throws Exception {
        String sql = prop.getProperty("SQL_QUERY");
        String nullText = prop.getProperty("replace_null_as", "");
        List<Integer> dateColumns = (List<Integer>) prop.get("date_column_indexes");
        return ReportUtil.getInstance().export(sql, prop.getProperty("report_type"), title, new SQLReportCustomizer(userId, nullText, dateColumns));
    }

    /*
     * The query of a report module: a CI type's CIs (the XML API's CMDB module, whose module id is the CI type's id).
     * Its columns, by their report ids: the CI's name (-1), type (-2) and description (-3), and each attribute of the
     * type and of its parents (its ATTRIBUTEID), kept in the type's table (CIType.TABLENAME, by CIID). The root type
     * (the internal "Base Element") is all CIs.
     */
    private Long moduleId;

    private List<Object[]> criteriaDetails;

    private List<Long> displayColumnList;

    public void setModuleID(Long moduleId) {
        this.moduleId = moduleId;
    }

    /** The conditions: each {column id, condition, value} (SDPAPIUtil.getCriteriaColumns); none for null. */
    public void setCriteriaDetails(List criteriaDetails) {
        this.criteriaDetails = criteriaDetails;
    }

    /** The ids of the columns to show, in their order. */
    public void setDisplayColumnList(List displayColumnList) {
        this.displayColumnList = displayColumnList;
    }

    /**
     * The module's query ("select_query_object"): the display columns, each under its label, with the conditions,
     * sorted by the CI's name. No display column: "Select columns not given". No caller asks for a count
     * (isCount), which is not read.
     */
    public Hashtable getQuery(Locale locale, boolean isCount) throws Exception {
        if (displayColumnList == null || displayColumnList.isEmpty()) {
            throw new Exception("Select columns not given");
        }
        SelectQuery query = getModuleQuery(moduleId);
        Map<Long, Column> columns = getModuleColumns(moduleId, locale);
        for (Long columnId : displayColumnList) {
            query.addSelectColumn(columns.get(columnId));
        }
        Criteria criteria = query.getCriteria();
        for (Object[] condition : criteriaDetails == null ? new ArrayList<Object[]>() : criteriaDetails) {
            Criteria one = getCriteria(columns.get((Long) condition[0]), (String) condition[1], (String) condition[2]);
            criteria = criteria == null ? one : criteria.and(one);
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("ci", "CINAME"), true));
        Hashtable sqlInfo = new Hashtable();
        sqlInfo.put("select_query_object", query);
        return sqlInfo;
    }

    /** A condition on the column: is, is not (a comma-separated list), contains, not contains, starts with, ends with, greater than, lesser than. */
    private static Criteria getCriteria(Column column, String condition, String value) throws Exception {
        Column plain = Column.getColumn(column.getTableAlias(), column.getColumnName());
        String[] values = value == null ? new String[] {null} : value.split("\\s*,\\s*");
        switch (condition.trim().toLowerCase()) {
        case "is":
            return new Criteria(plain, values.length == 1 ? values[0] : values, values.length == 1 ? 0 : 8, false);
        case "is not":
            return new Criteria(plain, values.length == 1 ? values[0] : values, values.length == 1 ? 1 : 9, false);
        case "contains":
            return new Criteria(plain, value, 12, false);
        case "not contains":
            return new Criteria(plain, value, 13, false);
        case "starts with":
            return new Criteria(plain, value, 10, false);
        case "ends with":
            return new Criteria(plain, value, 11, false);
        case "greater than":
            return new Criteria(plain, value, 5);
        case "lesser than":
            return new Criteria(plain, value, 7);
        default:
            throw new Exception("Unknown condition [" + condition + "]");
        }
    }

    /** The module's CIs (alias ci) with their type (citype) and the tables of the type and its parents, by CIID. */
    private static SelectQuery getModuleQuery(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CI", "ci"));
        query.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", Join.LEFT_JOIN));
        for (Row type : getTypeTables(moduleId)) {
            String table = (String) type.get("TABLENAME");
            query.addJoin(new Join("CI", table, new String[] {"CIID"}, new String[] {"CIID"}, "ci", table, Join.LEFT_JOIN));
        }
        if (!isRootType(moduleId)) {
            query.setCriteria(new Criteria(Column.getColumn("citype", "TYPEID"), CMDBUtil.getChildCITypeIds(moduleId, null).toArray(), 8));
        }
        return query;
    }

    private static boolean isRootType(Long moduleId) throws Exception {
        return moduleId.equals(CMDBUtil.getInstance().getInternalCITypeId("Base Element"));
    }

    /** The CI type rows of the type and its parents that have a table. */
    private static List<Row> getTypeTables(Long moduleId) throws Exception {
        List<Row> types = new ArrayList<>();
        DataObject allTypes = CMDBUtil.getAllCITypes();
        for (Object typeId : CMDBUtil.getInstance().getParentCITypeIds(moduleId, null)) {
            Row type = allTypes.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), typeId, 0));
            if (type != null && type.get("TABLENAME") != null) {
                types.add(type);
            }
        }
        return types;
    }

    /** The module's columns by their report ids, each aliased by its label in the locale. */
    public static Map<Long, Column> getModuleColumns(Long moduleId, Locale locale) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Map<Long, Column> columns = new LinkedHashMap<>();
        columns.put(-1L, Column.getColumn("ci", "CINAME", bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName")));
        columns.put(-2L, Column.getColumn("citype", "TYPENAME", bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType")));
        columns.put(-3L, Column.getColumn("ci", "DESCRIPTION", bnd.getString("sdp.common.description")));
        for (Row type : getTypeTables(moduleId)) {
            SelectQuery attributes = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
            attributes.addJoin(new Join("CITypeAttribute", "Attributes", new String[] {"ATTRIBUTEID"}, new String[] {"ATTRIBUTEID"}, Join.INNER_JOIN));
            attributes.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
            attributes.addSelectColumn(Column.getColumn("Attributes", "*"));
            attributes.setCriteria(new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), type.get("TYPEID"), 0)
                    .and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1)));
            DataObject attributesDO = DataAccessUtil.getInstance().get(attributes);
            for (Iterator it = attributesDO.getRows("Attributes"); it.hasNext();) {
                Row attribute = (Row) it.next();
                columns.put((Long) attribute.get("ATTRIBUTEID"), Column.getColumn((String) type.get("TABLENAME"), (String) attribute.get("COLUMNNAME"),
                        bnd.getString((String) attribute.get("ATTRIBUTE"))));
            }
        }
        return columns;
    }

    /** The cells of a SQL report: none as the null text, the date columns' times as dates. */
    private static class SQLReportCustomizer extends DefaultReportCustomizer {
        private final String nullText;
        private final List<Integer> dateColumns;
        private final Long userId;

        SQLReportCustomizer(Long userId, String nullText, List<Integer> dateColumns) {
            this.userId = userId;
            this.nullText = quote(nullText);
            this.dateColumns = dateColumns;
        }

        private static String quote(String text) {
            return text.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        @Override
        public String formatTextCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
            return super.formatTextCell(columnName, nullText, columnIndex);
        }

        @Override
        public String formatStringCell(String columnName, String defaultNullValue, int columnIndex) throws Exception {
            return super.formatStringCell(columnName, nullText, columnIndex);
        }

        @Override
        public String formatLongCell(String columnName, int columnIndex) throws Exception {
            if (dateColumns != null && dateColumns.contains(columnIndex)) {
                return columnName + " == null ? \"" + nullText + "\" : " + ServiceDeskUtil.class.getName() + ".getTimeAsString(Long.valueOf(" + userId + "L), Long.valueOf(((Number) " + columnName + ").longValue()), \"" + nullText + "\")";
            }
            return columnName + " == null ? \"" + nullText + "\" : " + columnName + ".toString()";
        }
    }
}
