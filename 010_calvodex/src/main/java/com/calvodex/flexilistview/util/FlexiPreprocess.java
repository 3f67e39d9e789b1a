package com.calvodex.flexilistview.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * A flexible list view's pre-processor, named by the view's FlexiViews row (PREPROCESSOR): it may
 * change the view's query, its export query, a cell's rendering and a row's delete or a cell's edit.
 * This base changes nothing; FlexiListUtil makes one for each call and hands it the view and request.
 */
public class FlexiPreprocess {

    /** A column's type (FlexiColumn TYPE) whose cells are edited in place. */
    protected final String editbox = "editbox";

    private Long viewId;
    private String viewName;
    private HttpServletRequest request;
    private Hashtable<Long, String> linkDetails;

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }

    /** The view's links (ColumnLink), by link id. */
    public void setLinkDetails(Hashtable<Long, String> linkDetails) {
        this.linkDetails = linkDetails;
    }

    public Hashtable<Long, String> getLinkDetails() {
        return linkDetails;
    }

    /** Whether the signed-in user sees only the sites mapped to him. */
    public boolean isRestrictedAccess() throws Exception {
        return ServiceDeskUtil.getInstance().isRestrictedAccess();
    }

    /** The query that lists the view. */
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
        return query;
    }

    /**
     * The SQL that exports the view: the query, each column that the export shows headed by its
     * display name (the columns' alias).
     */
    public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception {
        for (Object selected : query.getSelectColumns()) {
            Column column = (Column) selected;
            for (FlexColumn flexColumn : columns) {
                if (flexColumn.name != null && flexColumn.name.equalsIgnoreCase(column.getColumnName())
                        && (flexColumn.tablename == null || flexColumn.tablename.equalsIgnoreCase(column.getTableAlias()))) {
                    column.setColumnAlias(flexColumn.display);
                }
            }
        }
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** A cell as HTML: its value, inside the column's link when it has one. */
    public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception {
        String text = value == null ? "" : value.toString();
        if (columnObj.link == null) {
            return text;
        }
        String cell = columnObj.link.replace("##DATA##", text);
        return columnObj.classname == null ? cell : cell.replace("class=''", columnObj.classname);
    }

    /** The criteria of the row to delete. */
    public Criteria beforeDeleteRow(Criteria criteria, Long viewId, String baseTable, String pkColumnName, Long pkColumnValue) throws Exception {
        return criteria;
    }

    public void afterDeleteRow(Criteria criteria, Long viewId, String baseTable, String pkColumnName, Long pkColumnValue) throws Exception {
    }

    /** The rows that a cell's edit writes. */
    public DataObject beforeUpdateColumn(DataObject dataObject, Long viewId, String tableName, String columnName, String columnValue, Long pkColumnValue) throws Exception {
        return dataObject;
    }

    public void afterUpdateColumn(DataObject dataObject, Long viewId, String tableName, String columnName, String columnValue, Long pkColumnValue) throws Exception {
    }

    /** The user's date format and time zone, kept by updateSQLDateColumn for the SQL function SDP_USER_DATE that his thread runs. */
    private static final ThreadLocal<SimpleDateFormat> USER_DATE_FORMAT = new ThreadLocal<>();

    /**
     * The SQL with the date column (a time in milliseconds) written as the user's date text, in his
     * date format and time zone, by the SQL function SDP_USER_DATE (the schema's alias of formatUserDate).
     */
    public String updateSQLDateColumn(String sql, String tableName, String columnName, Long userId) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        USER_DATE_FORMAT.set(format);
        Pattern column = Pattern.compile("(\"?" + Pattern.quote(tableName) + "\"?\\.\"?" + Pattern.quote(columnName) + "\"?)(?![\\w\"])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = column.matcher(sql);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement("SDP_USER_DATE(" + matcher.group(1) + ")"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** The time as the user's date text (the format that updateSQLDateColumn kept for his thread); a time not set (0 or less) is "-". */
    public static String formatUserDate(Long time) {
        if (time == null || time <= 0) {
            return "-";
        }
        return USER_DATE_FORMAT.get().format(new Date(time));
    }
}
