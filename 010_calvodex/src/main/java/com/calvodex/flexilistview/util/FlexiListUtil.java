package com.calvodex.flexilistview.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlexiListUtil {
    /**
     * Single shared instance handed out by getInstance; because it is shared, every request uses
     * the same activeSQL map and the same linkDetails and classDetails tables.
     */
    private static FlexiListUtil utilObj = null;
    /**
     * Link templates mark data placeholders as {COLUMN}; getParameterList splits templates on
     * these braces to collect column names, and getLink replaces each {COLUMN} with the row's
     * value.
     */
    private final String openParentheses = "{";
    /**
     * Prefixes that getLink recognises at the start of a link template, compared in lower case:
     * "url:" is stripped, "function:javascript:" loses "function:", and a bare "function:" is
     * turned into "javascript:".
     */
    private final String urlSyntax = "url:";
    private final String functionSyntax = "function:";
    private final String javascriptSyntax = "javascript:";
    private final String closeParentheses = "}";
    /**
     * Anchor template that wraps every resolved link: ##LINK## becomes the href, while ##DATA## is
     * left in place for the renderer.
     */
    private final String linkSyntax = "##LINK##";
    private final String alinkSyntax = "<a class='' href='##LINK##'>##DATA##</a>";
    private final String emptyString = "";
    /**
     * Separates table and column in client names such as "WorkOrder-TITLE" used for sortname,
     * inline edit and width updates, and joins table and column when getListViewConfiguration
     * sends the default sort.
     */
    private final String separatorString = "-";
    /**
     * LINKID to LINK template map, rebuilt from ColumnLink by getLinkDetails; it stays null until
     * a preprocessor has been created, and getLink and getParameterList return null until then.
     */
    private Hashtable<Long, String> linkDetails = null;
    /**
     * LINKID to an HTML attribute string such as "class='x'", filled only for links whose CLASS
     * column is set; constructXML copies it onto the column object next to the resolved link.
     */
    private Hashtable<Long, String> classDetails = null;
    /**
     * Last query built per user and view, keyed "userId-viewId" (for example "12-5"); getXMLData
     * stores it on a fresh fetch and reads it back for paging, and exportList reads it for export.
     */
    private Map<String, Listview> activeSQL = new LinkedHashMap<String, Listview>();
    /**
     * Time of the last idle-entry sweep; getXMLData and exportList compare it against the clock to
     * decide when removeInActiveListviewSQL runs.
     */
    private Long cleanupStartTime = System.currentTimeMillis();
    /**
     * Export view names that carry an "Export" prefix; exportList strips the prefix to find the
     * list view whose cached query should be exported.
     */
    public static final ArrayList<String> MODULES = new ArrayList<String>();

    static {
        MODULES.add("ExportsoftwareList");
        MODULES.add("Exportalllicenses");
        MODULES.add("ExportsoftwareInstallations");
        MODULES.add("Exportsoftwareusers");
        MODULES.add("ExportsoftwareHistory");
        MODULES.add("ExportpurchaseOrderList");
    }

    private FlexiListUtil() {

    }

    /**
     * Creates the shared instance on first use and returns the same object on every later call.
     */
    public static FlexiListUtil getInstance() {
        if (utilObj == null) {
            utilObj = new FlexiListUtil();
        }
        return utilObj;
    }

    /**
     * Reads all ColumnLink rows, from the cache when present, and rebuilds both link maps from
     * them; getPreProcessor calls it each time it creates a preprocessor, so the maps hold the
     * latest rows after that call.
     */
    private Hashtable getLinkDetails() throws Exception {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("ColumnLink");

        DataObject columnLinkDO = (DataObject) CacheManager.getCacheRepository().getFromCache("COLUMN_LINK", tableNames, true);

        // On a cache miss the table is read, and it is cached only when ColumnLink rows exist, so
        // an empty table is looked up again on the next call.
        if (columnLinkDO == null) {
            columnLinkDO = DataAccessUtil.getInstance().get("ColumnLink", (Criteria) null);
            if (columnLinkDO.containsTable("ColumnLink")) {
                CacheManager.getCacheRepository().addToCache("COLUMN_LINK", columnLinkDO, tableNames);
            }
        }

        // Fresh maps replace the old ones on every call, so rows deleted from ColumnLink vanish
        // from both maps.
        this.linkDetails = new Hashtable<Long, String>();
        this.classDetails = new Hashtable<Long, String>();

        if (columnLinkDO.containsTable("ColumnLink")) {
            Row row = null;
            Iterator it = columnLinkDO.getRows("ColumnLink");
            while (it.hasNext()) {
                row = (Row) it.next();
                linkDetails.put((Long) row.get("LINKID"), (String) row.get("LINK"));
                if(row.get("CLASS")!=null){
                    classDetails.put((Long) row.get("LINKID"), "class='"+row.get("CLASS")+"'");
                }
            }
        }
        return linkDetails;
    }

    /**
     * Builds the grid configuration for the view named in the request: paging and size defaults,
     * per-user rows-per-page and width, the column model, optional menus, feature flags, the
     * user's default sort, and any extra request parameters passed back to the client.
     */
    public JSONObject getListViewConfiguration(HttpServletRequest request) throws Exception {
        String viewName = request.getParameter("viewName");
        Row flexiRow = this.getFlexiViewRow(viewName);

        String noDataMessage = (String) flexiRow.get("NODATAMESSAGE");
        Long viewId = (Long) flexiRow.get("VIEWID");

        JSONObject obj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(request);
        
        // NODATAMESSAGE may be a resource key; when the bundle lookup fails the stored text is
        // shown as it is.
        try{
            noDataMessage = bnd.getString(noDataMessage);
        }catch(Exception e){
            // do nothing
        }

        // The client fetches rows from this URL, which the fetchData operation answers with the
        // XML built by getXMLData.
        obj.put("url", "/FlexiListView.ls?operation=fetchData&viewName=" + viewName);
        obj.put("dataType", "xml");
        obj.put("title", viewName);
        obj.put("usepager", true);
        obj.put("exportEnabled", (Boolean) flexiRow.get("EXPORTENABLED"));
        obj.put("useRp", true);
        obj.put("onReload", Boolean.TRUE);
        obj.put("onClickNavigation", Boolean.FALSE);
        obj.put("nomsg", noDataMessage);
        obj.put("pagestat", "{from} - {to} / {total}");

        // A FlexiPersonalization row for this user and view overrides rows per page and width;
        // without one the grid starts at 10 rows and the view's own WIDTH.
        DataObject dObject = getDefaultPersonalization(viewId);
        if (dObject.containsTable("FlexiPersonalization")) {
            Row row = dObject.getFirstRow("FlexiPersonalization");
            obj.put("rp", (Integer) row.get("ROWSPERPAGE"));
            // WIDTH is sent as a number when it parses as one, for example "800" gives 800, and
            // otherwise as the stored text, for example "100%".
            try {
                obj.put("width", Long.valueOf(row.get("WIDTH").toString()));
            } catch (Exception exp) {
                obj.put("width", row.get("WIDTH").toString());
            }
        } else {
            obj.put("rp", 10);
            Integer width = (Integer) flexiRow.get("WIDTH");
            // A stored width of -1 means the full width, sent as "100%"; the same rule applies to
            // height below.
            if (width == -1) {
                obj.put("width", "100%");
            } else {
                obj.put("width", width);
            }
        }
        Integer height = (Integer) flexiRow.get("HEIGHT");
        // A height request parameter overrides the view's HEIGHT, for example height=400; a value
        // that is not a number throws NumberFormatException.
        if(request.getParameter("height")!=null){
            height=Integer.valueOf(request.getParameter("height"));
        }
        if (height == -1) {
            obj.put("height", "100%");
        } else {
            obj.put("height", height);
        }

        obj.put("viewId", viewId);

        // Page sizes offered in the rows-per-page selector; getXMLData caps any requested size at
        // 500.
        ArrayList pageSize = new ArrayList(); 
        pageSize.add(10);
        pageSize.add(25);
        pageSize.add(50);
        pageSize.add(100);
        pageSize.add(200);
        pageSize.add(300);
        obj.put("rpOptions",pageSize );
        obj.put("showTableToggleBtn", true);

        ArrayList colModel = new ArrayList();
        // Columns come with the user's personalized order, width and visibility and with
        // translated display names; restricted columns are already removed by getColumnDetails.
        ArrayList<FlexColumn> columns = this.getDisplayColumnDetails(request);
        Map columnDetails = null;
        for (FlexColumn column : columns) {
            columnDetails = new LinkedHashMap();
            columnDetails.put("display", column.display);
            columnDetails.put("name", column.name);
            columnDetails.put("width", column.width);
            columnDetails.put("sortable", column.sortable);
            columnDetails.put("editable", column.editable);
            columnDetails.put("align", column.align);
            columnDetails.put("search", column.search);
            columnDetails.put("hide", column.hide);
            columnDetails.put("tablename", column.tablename);
            columnDetails.put("columnid", column.id);
            columnDetails.put("orderid", column.orderid);
            columnDetails.put("datatype", column.type);
            columnDetails.put("ispkcolumn", column.ispkcolumn);
            columnDetails.put("pkinputtype", column.type);
            colModel.add(columnDetails);
        }
        obj.put("colModel", colModel);

        // Menus are read only when the view enables them, and getMenuDetails drops any menu whose
        // roles the user does not all hold.
        if ((Boolean) flexiRow.get("MENUSENABLED")) {
            ArrayList flexMenus = new ArrayList();
            ArrayList<FlexMenu> menus = this.getMenuDetails(request);
            Map menuDetails = null;

            for (FlexMenu menu : menus) {
                menuDetails = new LinkedHashMap();
                menuDetails.put("name", menu.name);
                menuDetails.put("bclass", menu.styleClass);
                menuDetails.put("onpress", menu.onPress);
                menuDetails.put("separator", menu.separator);
                menuDetails.put("styleid", menu.styleId);
                menuDetails.put("title", menu.title);
                flexMenus.add(menuDetails);
            }
            obj.put("buttons", flexMenus);
        }

        if ((Boolean) flexiRow.get("COLUMNCHOOSERENABLED")) {
            obj.put("columnChooserEnabled", Boolean.TRUE);
        } else {
            obj.put("columnChooserEnabled", Boolean.FALSE);
        }

        if ((Boolean) flexiRow.get("INLINEEDITENABLED")) {
            obj.put("inlineEditEnabled", Boolean.TRUE);
        } else {
            obj.put("inlineEditEnabled", Boolean.FALSE);
        }

        // NAVIGATIONENABLED decides the final "usepager" value, replacing the true set at the
        // start.
        if ((Boolean) flexiRow.get("NAVIGATIONENABLED")) {
            obj.put("usepager", Boolean.TRUE);
        } else {
            obj.put("usepager", Boolean.FALSE);
        }

        // With custom filters enabled the client also receives the saved custom view list built by
        // getAllViews.
        if ((Boolean) flexiRow.get("CUSTOMFILTERENABLED")) {
            obj.put("customFilterEnabled", Boolean.TRUE);
            obj.put("allviews", this.getAllViews());
        } else {
            obj.put("customFilterEnabled", Boolean.FALSE);
        }

        // The stored sort is sent as "Table-COLUMN", the same form getXMLData splits when the
        // client sends sortname back.
        FlexColumn column = this.getDefaultSortColumn(viewId);
        if (column != null) {
            obj.put("sortname", column.tablename + this.separatorString + column.name);
            obj.put("sortorder", column.sortorder);
        }

        Map userParams = new LinkedHashMap();
        String paramName = null;
        String viewNameString = "viewName";

        // Every request parameter that is not already a configuration key and is not viewName is
        // echoed back under "parameters", so the client repeats it on each data fetch.
        for (Enumeration it = request.getParameterNames(); it.hasMoreElements();) {
            paramName = (String) it.nextElement();
            if (!obj.has(paramName) && (!paramName.equalsIgnoreCase(viewNameString))) {
                String paramValue = request.getParameter(paramName);
                // searchText reaches this method URL-encoded, so it is decoded here, for example
                // "a%20b" becomes "a b".
                if (paramName.equalsIgnoreCase("searchText")) {
                    paramValue = URLDecoder.decode(paramValue, "UTF-8");
                }
                userParams.put(paramName, paramValue);
            }
        }

        if (userParams.size() > 0) {
            obj.put("parameters", userParams);
        }
        return obj;
    }

    /**
     * Encodes all saved custom views as one string of "id##name;" pairs, led by "-999##--All
     * Data--;"; getXMLData treats customViewId -999 as "no custom view".
     */
    private ArrayList getAllViews() throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().get("FlexiCustomViews", (Criteria) null);
        int i = 0;
        Map views = new LinkedHashMap();
        String customPrefix = "CV";
        StringBuffer buff = new StringBuffer();
        buff.append("-999##--All Data--;");

        if (dObj.containsTable("FlexiCustomViews")) {
            Row row = null;

            for (Iterator it = dObj.getRows("FlexiCustomViews"); it.hasNext();) {
                row = (Row) it.next();
                buff.append(row.get("CUSTOMVIEWID") + "##" + row.get("VIEWNAME") + ";");
            }
        }
        views.put("views", buff.toString());
        ArrayList allviews = new ArrayList();
        allviews.add(views);
        return allviews;
    }

    /**
     * Returns every FlexiViews row, cached under FLEXI_VIEW_DETAILS; the row lookups below read
     * from this copy, and it is cached even when empty.
     */
    public DataObject getAllFlexiViews() throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("FlexiViews");
        DataObject views = (DataObject) CacheManager.getCacheRepository().getFromCache("FLEXI_VIEW_DETAILS", tableNames, false);

        if (views == null) {
            views = DataAccessUtil.getInstance().get("FlexiViews", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("FLEXI_VIEW_DETAILS", views, tableNames);
        }
        return views;
    }

    /**
     * Base table of the view; getFullQuery starts its query from it and getPKColumn qualifies the
     * key column with it.
     */
    private String getBaseTable(Long viewId) throws Exception {
        DataObject views = this.getAllFlexiViews();
        return (String) views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "VIEWID"), viewId, QueryConstants.EQUAL)).get("BASETABLE");
    }
    
    /**
     * Splits the view's comma-separated ROLES and trims each entry in place, for example " Admin,
     * Tech" gives ["Admin", "Tech"]; returns null when no roles are stored.
     */
    public String[] getRoles(Long viewId) throws Exception {
        DataObject views = this.getAllFlexiViews();
        String roleData = (String) views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "VIEWID"), viewId, QueryConstants.EQUAL)).get("ROLES");
        if(roleData != null){
            String[] roles = roleData.split(",");
            int i = 0;
            for(String role : roles){
                roles[i++] = role.trim();
            }
            return roles;
        }
        return null;
    }

    private String getFlexiViewName(Long viewId) throws Exception {
        DataObject views = this.getAllFlexiViews();
        return (String) views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "VIEWID"), viewId, QueryConstants.EQUAL)).get("NAME");
    }

    /**
     * Looks up the view by NAME in the cached FlexiViews rows; the false argument passed to
     * Criteria applies to this name match.
     */
    public Long getFlexiViewId(String viewName) throws Exception {
        DataObject views = this.getAllFlexiViews();
        return (Long) views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "NAME"), viewName, QueryConstants.EQUAL, false)).get("VIEWID");
    }

    private Row getFlexiViewRow(String viewName) throws Exception {
        DataObject views = this.getAllFlexiViews();
        return views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "NAME"), viewName, QueryConstants.EQUAL, false));
    }

    /**
     * Builds the toolbar menus of a view, taking the view id from the viewId parameter or else
     * from the viewName request attribute; a row whose ROLES list names any role the user lacks is
     * skipped.
     */
    private ArrayList getMenuDetails(HttpServletRequest request) throws Exception {
        Long viewId = null;

        if (request.getParameter("viewId") != null) {
            viewId = Long.valueOf(request.getParameter("viewId"));
        } else if (request.getAttribute("viewName") != null) {
            viewId = this.getFlexiViewId((String) request.getAttribute("viewName"));
        }
        SDResourceBundle bnd = new SDResourceBundle(request);
        Criteria cri = new Criteria(Column.getColumn("FlexiAction", "VIEWID"), viewId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("FlexiAction", cri);
        ArrayList<FlexMenu> flexMenuList = new ArrayList<FlexMenu>();

        if (dObj.containsTable("FlexiAction")) {
            Row row = null;
            FlexMenu menuObj = null;
            String[] roles = null;
            boolean roleMatched = true;

            for (Iterator it = dObj.getRows("FlexiAction"); it.hasNext();) {
                menuObj = new FlexMenu();
                row = (Row) it.next();

                // Every listed role is needed: with ROLES "A, B" a user who holds only A does not
                // get the menu.
                if (row.get("ROLES") != null) {
                    roleMatched = true;
                    roles = row.get("ROLES").toString().split(",");

                    for (String role : roles) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole(role.trim())) {
                            roleMatched = false;
                            break;
                        }
                    }
                    if (roleMatched == false) {
                        continue;
                    }
                }
                menuObj.viewId = viewId;
                menuObj.name = (String) row.get("NAME");
                menuObj.styleClass = (String) row.get("STYLECLASS");
                menuObj.onPress = (String) row.get("ONPRESS");
                menuObj.styleId = (String) row.get("STYLEID");
                // TITLE is tried as a resource key and used as literal text when the lookup fails.
                try {
                    menuObj.title = bnd.getString((String) row.get("TITLE"));
                } catch (Exception e) {
                    menuObj.title = (String) row.get("TITLE");
                }

                // A null SHOWSEPARATOR is sent as false, so the client always gets a boolean.
                if (row.get("SHOWSEPARATOR") != null) {
                    menuObj.separator = (Boolean) row.get("SHOWSEPARATOR");
                } else {
                    menuObj.separator = Boolean.FALSE;
                }

                flexMenuList.add(menuObj);
            }
        }
        return flexMenuList;
    }

    /**
     * Resolves the view from viewId, or else from viewName, and returns its columns with
     * translated display names, hidden columns included.
     */
    public ArrayList getDisplayColumnDetails(HttpServletRequest request) throws Exception {
        Long viewId = null;

        if (request.getParameter("viewId") != null) {
            viewId = Long.valueOf(request.getParameter("viewId"));
        } else if (request.getParameter("viewName") != null) {
            viewId = this.getFlexiViewId((String) request.getParameter("viewName"));
        }
        ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(request);
        ArrayList<FlexColumn> flexiColumnList = this.getColumnDetails(viewId);
        return getDisplayColumnDetails(flexiColumnList, bnd);
    }

    private ArrayList getDisplayColumnDetails(ArrayList<FlexColumn> flexiColumnList, SDResourceBundle bnd) throws Exception {
        return getDisplayColumnDetails(flexiColumnList, bnd, false);
    }

    /**
     * Turns each column's display value into text: a resource key is translated when possible, and
     * a column without a display name shows its column name. With showVisibleColumnsOnly, hidden
     * columns are then removed from the list that was passed in, and that same list is returned.
     */
    private ArrayList getDisplayColumnDetails(ArrayList<FlexColumn> flexiColumnList, SDResourceBundle bnd, boolean showVisibleColumnsOnly) throws Exception {
        Row row = null;
        int index = -1;
        ArrayList<FlexColumn> hiddenColumns = null;

        if (showVisibleColumnsOnly) {
            hiddenColumns = new ArrayList<FlexColumn>();
        }

        for (FlexColumn column : flexiColumnList) {
            index = flexiColumnList.indexOf(column);
            // A failed bundle lookup leaves the stored value, so plain text display names also
            // pass through.
            if (column.display != null) {
                try {
                    column.display = bnd.getString(column.display);
                } catch (Exception e) {
                    //Do nothing
                }
            } else {
                column.display = column.name;
            }
            flexiColumnList.set(index, column);
            if (column.hide && showVisibleColumnsOnly) {
                hiddenColumns.add(column);
            }
        }
        // Hidden columns are collected first and removed after the loop, because removing them
        // while iterating would break the for-each iterator.
        if (showVisibleColumnsOnly) {
            for (FlexColumn column : hiddenColumns) {
                flexiColumnList.remove(column);
            }
        }
        return flexiColumnList;
    }

    /**
     * Returns the user's FlexiPersonalization rows for the view; the result has no such table when
     * the user never changed rows per page.
     */
    private DataObject getDefaultPersonalization(Long viewId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria cri = new Criteria(Column.getColumn("FlexiPersonalization", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiPersonalization", "VIEWID"), viewId, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("FlexiPersonalization", cri);
    }

    /**
     * Reads the user's saved sort for the view by joining SortColumnDetails to FlexiColumn and
     * FlexiTable; returns null when nothing is saved, otherwise a column holding table, name and
     * "asc" or "desc".
     */
    private FlexColumn getDefaultSortColumn(Long viewId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SortColumnDetails"));
        String[] colId = { "COLUMNID" };
        String[] fcolId = { "FLEXICOLUMNID" };
        Join colJoin = new Join("SortColumnDetails", "FlexiColumn", colId, fcolId, Join.LEFT_JOIN);
        sql.addJoin(colJoin);

        String[] ftableId = { "FLEXITABLEID" };
        Join tblJoin = new Join("FlexiColumn", "FlexiTable", ftableId, ftableId, Join.LEFT_JOIN);
        sql.addJoin(tblJoin);

        Criteria cri = new Criteria(Column.getColumn("SortColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SortColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "NAME"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "ALIAS"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "NAME"));
        sql.addSelectColumn(Column.getColumn("SortColumnDetails", "SORTCOLUMNID"));
        sql.addSelectColumn(Column.getColumn("SortColumnDetails", "ISASCENDING"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        FlexColumn colObj = null;

        // Only the first row of each table is used; updateDefaultSortColumn deletes the old row
        // before adding a new one, so one row per user and view is expected.
        if (dObj.containsTable("FlexiColumn")) {
            colObj = new FlexColumn();
            String columnName = (String) dObj.getFirstRow("FlexiColumn").get("NAME");
            Boolean isAscending = (Boolean) dObj.getFirstRow("SortColumnDetails").get("ISASCENDING");
            // The table alias wins over the table name because the query joins aliased tables
            // under their alias.
            String tableName = (String) dObj.getFirstRow("FlexiTable").get("ALIAS");
            if (tableName == null) {
                tableName = (String) dObj.getFirstRow("FlexiTable").get("NAME");
            }

            colObj.tablename = tableName;
            colObj.name = columnName;
            colObj.sortorder = isAscending == Boolean.TRUE ? "asc" : "desc";
        }
        return colObj;
    }

    /**
     * Deletes one base-table row by its primary key; the view's preprocessor may replace the
     * criteria before the delete and is told afterwards with the criteria that was actually used.
     */
    public void deleteRowData(HttpServletRequest request, Long viewId, Long pkColumnValue) throws Exception {
        FlexiPreprocess pre = getPreProcessor(viewId, request);
        String baseTable = this.getBaseTable(viewId);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(baseTable);
        // Only the first primary-key column is used, so the base table is expected to have a
        // single-column key.
        String pkColumnName = (String) td.getPrimaryKey().getColumnList().get(0);
        Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValue, QueryConstants.EQUAL);

        cri = pre.beforeDeleteRow(cri, viewId, baseTable, pkColumnName, pkColumnValue);

        ResourcesUtil.getInstance().delete(cri);

        pre.afterDeleteRow(cri, viewId, baseTable, pkColumnName, pkColumnValue);
    }

    /**
     * Saves an inline grid edit. columnName is "Table-COLUMN" (table name or alias); "text" sets
     * that column on the row found by the view's key, and "picklist" sets the foreign-key column
     * that links to the picked table. Any other dataType changes nothing.
     */
    public void updateColumnData(HttpServletRequest request, Long viewId, String columnName, String columnValue, Long pkColumnValue, String dataType) throws Exception {
        FlexiPreprocess pre = getPreProcessor(viewId, request);

        DataObject alltables = getAllTables(viewId);
        SelectQuery sql = null;
        ArrayList<FlexColumn> selectedList = null;
        // "WorkOrder-TITLE" splits into tableColumn[0]="WorkOrder" and tableColumn[1]="TITLE"; a
        // name holding more than one "-" would split into more parts.
        String[] tableColumn = columnName.split(this.separatorString);

        // The client may send an alias, so the FlexiTable row is matched by NAME or ALIAS and the
        // real NAME is used when one matches.
        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableColumn[0], QueryConstants.EQUAL, false);
        cri = cri.or(Column.getColumn("FlexiTable", "ALIAS"), tableColumn[0], QueryConstants.EQUAL, false);
        Row row = alltables.getRow("FlexiTable", cri);
        String tableName = tableColumn[0];
        if (row != null) {
            tableName = (String) row.get("NAME");
        }

        selectedList = getColumnDetails(viewId);
        sql = getSelectQuery(viewId, false);

        // The edited value is the picked key, so the update goes to the foreign-key column of the
        // table that joins to the edited column's table, not to the displayed column itself.
        if ("picklist".equals(dataType)) {
            List<Join> joins = sql.getJoins();
            if (joins != null && joins.size() > 0) {
                int size = joins.size();
                String refTable = null;
                String baseTable = null;

                // Joins are searched from the last to the first, and the first one whose
                // referenced table or alias equals the edited table decides which table is
                // updated.
                for (int i = size; i > 0; i--) {
                    Join obj = joins.get(i - 1);

                    baseTable = obj.getBaseTableName();
                    refTable = (obj.getReferencedTableAlias() == null ? obj.getReferencedTableName() : obj.getReferencedTableAlias());

                    // tableColumn[0] now names the joining base table, the table whose row holds
                    // the foreign key.
                    if (tableColumn[0].equals(refTable)) {
                        tableColumn[0] = baseTable;
                        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(baseTable, refTable);
                        List<ColumnDefinition> columnList = null;

                        if (fkdList != null) {
                            String masterTableName = null;
                            ForeignKeyDefinition fkd = fkdList.get(0);
                            String definedColumn = null;
                            String[] parentColumnId = null;

                            try {
                                definedColumn = MetaDataUtil.getDefinedColumnName(baseTable, (String) fkd.getFkColumns().get(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A non-null defined name means the first FK column belongs to
                            // baseTable, so the FK columns are the ones to set; otherwise the
                            // referenced columns of the key are used.
                            if (definedColumn != null) {
                                parentColumnId = this.getStringArray(fkd.getFkColumns().toArray());
                            } else {
                                parentColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
                            }
                            List<ForeignKeyDefinition> refFKs = MetaDataUtil.getReferringForeignKeyDefinitions(baseTable, parentColumnId[0]);

                            // The write happens only when no foreign key elsewhere refers to that
                            // column of baseTable; otherwise the loop moves on and, with no other
                            // matching join, nothing is written.
                            if ((refFKs == null || refFKs.size() == 0)) {
                                Column pkColumn = getPKColumn(selectedList, viewId);
                                cri = new Criteria(pkColumn, pkColumnValue, QueryConstants.EQUAL);
                                sql.setCriteria(cri);
                                sql.addSelectColumn(pkColumn);

                                TableDefinition td = MetaDataUtil.getTableDefinitionByName(baseTable);
                                String pkColumnName = (String) td.getPrimaryKey().getColumnList().get(0);
                                sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName));

                                sql.addSelectColumn(Column.getColumn(baseTable, parentColumnId[0]));
                                DataObject dObj = DataAccessUtil.getInstance().get(sql);

                                if (dObj.containsTable(baseTable)) {
                                    // The preprocessor may replace the fetched DataObject before
                                    // the change; the first row of baseTable then receives the new
                                    // key value.
                                    dObj = pre.beforeUpdateColumn(dObj, viewId, baseTable, tableColumn[1], columnValue, pkColumnValue);
                                    row = dObj.getFirstRow(baseTable);
                                    row.set(parentColumnId[0], columnValue);
                                    dObj.updateRow(row);
                                    ResourcesUtil.getInstance().update(dObj);

                                    pre.afterUpdateColumn(dObj, viewId, baseTable, tableColumn[1], columnValue, pkColumnValue);
                                    // The first matching join ends the method, so a later join to
                                    // the same table is not considered.
                                    return;
                                } else {
                                    dObj = pre.beforeUpdateColumn(dObj, viewId, baseTable, tableColumn[1], columnValue, pkColumnValue);
                                    pre.afterUpdateColumn(dObj, viewId, baseTable, tableColumn[1], columnValue, pkColumnValue);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else if ("text".equals(dataType)) {
            // The row is located through the view's key column and updated on the edited table
            // itself, which is expected to come back in the fetched DataObject.
            Column pkColumn = getPKColumn(selectedList, viewId);
            cri = new Criteria(pkColumn, pkColumnValue, QueryConstants.EQUAL);
            sql.setCriteria(cri);
            sql.addSelectColumn(pkColumn);

            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            String pkColumnName = (String) td.getPrimaryKey().getColumnList().get(0);
            sql.addSelectColumn(Column.getColumn(tableName, pkColumnName));

            sql.addSelectColumn(Column.getColumn(tableName, tableColumn[1]));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            // When the key finds no row the update and both preprocessor hooks are skipped.
            if (dObj.containsTable(tableName)) {
                dObj = pre.beforeUpdateColumn(dObj, viewId, tableName, tableColumn[1], columnValue, pkColumnValue);
                row = dObj.getFirstRow(tableName);
                row.set(tableColumn[1], columnValue);
                dObj.updateRow(row);
                ResourcesUtil.getInstance().update(dObj);
                pre.afterUpdateColumn(dObj, viewId, tableName, tableColumn[1], columnValue, pkColumnValue);
            }
        }
    }

    /**
     * Stores the column order the user dragged into place: sortedColumnId and displayStatus are
     * parallel arrays, so ids [7, 3, 9] with statuses [true, false, true] give ORDERID 1, 2 and 3
     * with visibility true, false, true.
     */
    public void updateColumnPosition(Long viewId, Long[] sortedColumnId, Boolean[] displayStatus) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        HashMap personalizedColumns = this.getPersonalizedColumns(viewId, userId);
        HashMap<Long, Long> columnWidth = new LinkedHashMap();

        // Widths already saved by the user are kept before their old rows are deleted, so
        // reordering does not reset a width.
        if (personalizedColumns != null && personalizedColumns.size() > 0) {
            Long columnId = null;
            Criteria cri = null;
            Iterator it = personalizedColumns.keySet().iterator();

            while (it.hasNext()) {
                columnId = (Long) it.next();
                columnWidth.put(columnId, Long.valueOf(((Row) personalizedColumns.get(columnId)).get("WIDTH").toString()));
                if (cri != null) {
                    cri = cri.or(Column.getColumn("DisplayColumnDetails", "COLUMNID"), columnId, QueryConstants.EQUAL);
                } else {
                    cri = new Criteria(Column.getColumn("DisplayColumnDetails", "COLUMNID"), columnId, QueryConstants.EQUAL);
                }
            }
            ResourcesUtil.getInstance().delete(cri);

            // The stored query follows the old order, so it is dropped and rebuilt on the next
            // fetch.
            cri = new Criteria(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
        } else {
            // Without a saved layout the widths come from the column definitions.
            ArrayList<FlexColumn> columns = getColumnDetails(viewId);
            for (FlexColumn obj : columns) {
                columnWidth.put(obj.id, (long) obj.width.intValue());
            }
        }
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        Long orderId = 1L;
        Row row = null;
        int i = 0;

        // The columns are rewritten in array order; an id missing from columnWidth gets a null
        // width.
        for (Long sortedColumn : sortedColumnId) {
            row = new Row("DisplayColumnDetails");
            row.set("VIEWID", viewId);
            row.set("USERID", userId);
            row.set("COLUMNID", sortedColumn);
            row.set("WIDTH", columnWidth.get(sortedColumn));
            row.set("ORDERID", orderId);
            row.set("ISVISIBLE", displayStatus[i++]);
            dObject.addRow(row);
            orderId++;
        }
        ResourcesUtil.getInstance().add(dObject);
    }

    /**
     * Creates or updates the user's rows-per-page choice for the view, then drops the stored query
     * for that user and view.
     */
    public void updatePerPageOption(Long viewId, Integer rowsPerPage) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria cri = new Criteria(Column.getColumn("FlexiPersonalization", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiPersonalization", "VIEWID"), viewId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("FlexiPersonalization", cri);
        boolean updatePosition = false;
        if (dObj.containsTable("FlexiPersonalization")) {
            Row row = dObj.getFirstRow("FlexiPersonalization");
            row.set("ROWSPERPAGE", rowsPerPage);
            dObj.updateRow(row);
        } else {
            Row row = new Row("FlexiPersonalization");
            row.set("USERID", userId);
            row.set("VIEWID", viewId);
            row.set("ROWSPERPAGE", rowsPerPage);
            dObj.addRow(row);
        }
        ResourcesUtil.getInstance().update(dObj);

        cri = new Criteria(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * Accepts "Table-COLUMN"; a name without "-" changes nothing, and a table or column not found
     * in the view yields a null column id.
     */
    public void updateColumnWidth(Long viewId, String columnName, Integer newWidth) throws Exception {
        String[] tmp = columnName.split(this.separatorString);
        if (tmp.length > 1) {
            this.updateColumnDisplay(viewId, this.getColumnId(tmp[0], tmp[1], viewId), null, newWidth);
        }
    }

    /**
     * Changes one column's width and/or visibility. With a saved layout only that column's row is
     * touched; without one, a full layout is first created from the column definitions with
     * ORDERID 1..n, then saved, and the stored query is dropped.
     */
    public void updateColumnDisplay(Long viewId, Long columnId, Boolean displayStatus, Integer newWidth) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria cri = new Criteria(Column.getColumn("DisplayColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("DisplayColumnDetails", cri);
        boolean updatePosition = false;
        if (dObj.containsTable("DisplayColumnDetails")) {
            Row row = dObj.getRow("DisplayColumnDetails", new Criteria(Column.getColumn("DisplayColumnDetails", "COLUMNID"), columnId, QueryConstants.EQUAL));
            if (newWidth != null) {
                row.set("WIDTH", newWidth);
            } else {
                // A null newWidth writes back the column's current effective width, so a
                // visibility-only change leaves the width as it was.
                row.set("WIDTH", this.getColumnWidth(viewId, columnId));
            }
            // A null displayStatus leaves ISVISIBLE unchanged, which is how a width-only update
            // gets through.
            if (displayStatus != null && displayStatus == true) {
                row.set("ISVISIBLE", Boolean.TRUE);
            } else if (displayStatus != null && displayStatus == false) {
                row.set("ISVISIBLE", Boolean.FALSE);
            }
            dObj.updateRow(row);
        } else {
            // The target column gets the requested visibility; every other column keeps its
            // default visibility (the inverse of hide) and width.
            ArrayList<FlexColumn> tmpObj = this.getColumnDetails(viewId);
            Long tmpColumnId = null;
            Long tmpOrderId = 1L;

            for (FlexColumn obj : tmpObj) {
                tmpColumnId = obj.id;

                Row row = new Row("DisplayColumnDetails");
                row.set("VIEWID", viewId);
                row.set("USERID", userId);
                row.set("COLUMNID", tmpColumnId);
                if (tmpColumnId.longValue() == columnId.longValue() && displayStatus != null && displayStatus == true) {
                    row.set("ISVISIBLE", Boolean.TRUE);
                } else if (tmpColumnId.longValue() == columnId.longValue() && displayStatus != null && displayStatus == false) {
                    row.set("ISVISIBLE", Boolean.FALSE);
                } else {
                    row.set("ISVISIBLE", !obj.hide);
                }
                if (newWidth != null) {
                    if (tmpColumnId.longValue() == columnId.longValue() && displayStatus != null && displayStatus == true) {
                        row.set("WIDTH", newWidth);
                    } else {
                        row.set("WIDTH", obj.width);
                    }
                } else {
                    row.set("WIDTH", obj.width);
                }
                // ORDERID starts at 1 and follows the column definition order returned by
                // getColumnDetails.
                row.set("ORDERID", tmpOrderId++);
                dObj.addRow(row);
            }
        }
        ResourcesUtil.getInstance().update(dObj);

        cri = new Criteria(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * Returns the view's ISDEFAULTINSELECT columns to be added to the SELECT list: those the user
     * has hidden are returned with hide false, and when the user has hidden none of them, all
     * default-in-select columns are returned.
     */
    private ArrayList<FlexColumn> getDefaultSelectColumnDetails(Long viewId) throws Exception {
        DataObject searchFlexiColumns = this.getAllColumns(viewId);
        Criteria cri = new Criteria(Column.getColumn("FlexiColumn", "ISDEFAULTINSELECT"), Boolean.TRUE, QueryConstants.EQUAL);
        ArrayList<Long> columnIds = new ArrayList<Long>();
        Row row = null;
        for (Iterator it = searchFlexiColumns.getRows("FlexiColumn", cri); it.hasNext();) {
            row = (Row) it.next();
            columnIds.add((Long) row.get("FLEXICOLUMNID"));
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        cri = new Criteria(Column.getColumn("DisplayColumnDetails", "COLUMNID"), columnIds.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("DisplayColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        // Personalization rows are filtered to the default-in-select column ids for this user and
        // view.
        Iterator it = this.getPersonalizedColumnsAsDO(viewId, userId).getRows("DisplayColumnDetails", cri);
        ArrayList<FlexColumn> flexiColumnList = new ArrayList<FlexColumn>();
        boolean isListViewPersonalized = false;

        while (it.hasNext()) {
            row = (Row) it.next();
            // A hidden column is still returned, marked visible through getColumnObject, so
            // addSelectColumnList selects it.
            if (!(Boolean) row.get("ISVISIBLE")) {
                row = searchFlexiColumns.getRow("FlexiColumn", new Criteria(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"), (Long) row.get("COLUMNID"), QueryConstants.EQUAL));
                flexiColumnList.add(this.getColumnObject(viewId, row));
                isListViewPersonalized = true;
            }
        }
        // No hidden default column was found (including when the user has no layout), so every
        // default-in-select column is added.
        if (!isListViewPersonalized) {
            cri = new Criteria(Column.getColumn("FlexiColumn", "ISDEFAULTINSELECT"), Boolean.TRUE, QueryConstants.EQUAL);
            it = searchFlexiColumns.getRows("FlexiColumn", cri);
            while (it.hasNext()) {
                row = (Row) it.next();
                flexiColumnList.add(this.getColumnObject(viewId, row));
            }
        }
        return flexiColumnList;
    }

    /**
     * Builds a minimal column holding id, names, alias and table; hide is set to false so
     * addSelectColumnList does not skip it.
     */
    private FlexColumn getColumnObject(Long viewId, Row row) throws Exception {
        FlexColumn obj = new FlexColumn();
        if (row.get("DISPLAYNAME") != null) {
            obj.display = (String) row.get("DISPLAYNAME");
        } else {
            obj.display = (String) row.get("NAME");
        }
        obj.id = (Long) row.get("FLEXICOLUMNID");
        obj.tablename = this.getTableName((Long) row.get("FLEXITABLEID"), viewId);
        obj.name = (String) row.get("NAME");
        obj.alias = (String) row.get("ALIAS");
        obj.tableid = (Long) row.get("FLEXITABLEID");
        obj.hide = Boolean.FALSE;
        return obj;
    }

    /**
     * Loads all FlexiColumn rows of the view's tables ordered by ORDERID and caches them under
     * "VIEW_COLUMN_DETAILS"+viewId, for example "VIEW_COLUMN_DETAILS5".
     */
    private DataObject getAllColumns(Long viewId) throws Exception {
        DataObject searchFlexiColumns = null;
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("FlexiColumn");
        searchFlexiColumns = (DataObject) CacheManager.getCacheRepository().getFromCache("VIEW_COLUMN_DETAILS" + viewId, tableNames, true);
        if (searchFlexiColumns == null) {
            DataObject tmpObj = DataAccessUtil.getInstance().get("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "VIEWID"), viewId, QueryConstants.EQUAL));
            // The columns are read and cached only when the view has FlexiTable rows; otherwise
            // the cache miss result, null, is returned.
            if (tmpObj.containsTable("FlexiTable")) {
                ArrayList tableIds = new ArrayList();
                Iterator it = tmpObj.getRows("FlexiTable");
                while (it.hasNext()) {
                    tableIds.add((Long) ((Row) it.next()).get("FLEXITABLEID"));
                }
                SelectQuery sql = new SelectQueryImpl(Table.getTable("FlexiColumn"));
                // Columns are found through the view's table ids, since FlexiColumn rows point to
                // a table and not directly to a view.
                sql.setCriteria(new Criteria(Column.getColumn("FlexiColumn", "FLEXITABLEID"), tableIds.toArray(), QueryConstants.IN));
                sql.addSelectColumn(Column.getColumn("FlexiColumn", "*"));
                SortColumn sort = new SortColumn(Column.getColumn("FlexiColumn", "ORDERID"), true);
                sql.addSortColumn(sort);
                searchFlexiColumns = DataAccessUtil.getInstance().get(sql);
                CacheManager.getCacheRepository().addToCache("VIEW_COLUMN_DETAILS" + viewId, searchFlexiColumns, tableNames);
            }
        }
        return searchFlexiColumns;
    }

    /**
     * Builds the column list the grid shows for this user: with a saved layout the columns follow
     * the layout's order and take its width, order and visibility; without one, the definition
     * order and defaults are used. Restricted and build-specific columns are then left out.
     */
    private ArrayList<FlexColumn> getColumnDetails(Long viewId) throws Exception {
        DataObject searchFlexiColumns = this.getAllColumns(viewId);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The map keeps DisplayColumnDetails in ORDERID order, since getPersonalizedColumnsAsDO
        // sorts by it and the map is a LinkedHashMap.
        HashMap<Long, Row> personalizedColumns = getPersonalizedColumns(viewId, userId);
        int objSize = personalizedColumns == null ? searchFlexiColumns.size("FlexiColumn") : personalizedColumns.size();
        ArrayList flexiColumnList = new ArrayList();
        DataObject alltables = getAllTables(viewId);
        // Values in this map have the form "Table.COLUMN"; a column whose table and name match one
        // of them is never listed.
        HashMap userRestrictedFields = (HashMap) CustomReportUtil.getInstance().getRestrictedAPIKeysWithDBInfo();
        // Each saved layout entry is looked up in the view's columns, so the layout's order drives
        // the list.
        if (personalizedColumns != null && personalizedColumns.size() > 0) {
            Long selectedColumnId = null;
            Criteria cri = null;
            Row row = null;
            Row persRow = null;
            Iterator it = personalizedColumns.keySet().iterator();

            while (it.hasNext()) {
                selectedColumnId = (Long) it.next();
                cri = new Criteria(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"), selectedColumnId, QueryConstants.EQUAL);
                row = searchFlexiColumns.getRow("FlexiColumn", cri);
                persRow = personalizedColumns.get(selectedColumnId);

                FlexColumn obj = new FlexColumn();
                if (row.get("DISPLAYNAME") != null) {
                    obj.display = (String) row.get("DISPLAYNAME");
                } else {
                    obj.display = (String) row.get("NAME");
                }
                obj.id = (Long) row.get("FLEXICOLUMNID");
                obj.ispkcolumn = (Boolean) row.get("ISPKCOLUMN");
                obj.isdatecolumn = (Boolean) row.get("ISDATECOLUMN");
                obj.istimecolumn = (Boolean) row.get("ISTIMECOLUMN");
                obj.name = (String) row.get("NAME");
                obj.alias = (String) row.get("ALIAS");
                obj.type = (String) row.get("TYPE");
                obj.width = (Integer) row.get("WIDTH");
                obj.sortable = (Boolean) row.get("SORTABLE");
                obj.search = (Boolean) row.get("SEARCHABLE");
                obj.editable = (Boolean) row.get("ISEDITABLE");
                obj.tablename = getTableName(alltables, (Long) row.get("FLEXITABLEID"), viewId);
                obj.tableid = (Long) row.get("FLEXITABLEID");
                obj.orderid = (Long) row.get("ORDERID");
                obj.linkid = (Long) row.get("LINKID");
                obj.isdefaultinselect = (Boolean) row.get("ISDEFAULTINSELECT");

                // Saved visibility replaces the column's default: ISVISIBLE false becomes hide
                // true.
                if ((Boolean) persRow.get("ISVISIBLE")) {
                    obj.hide = Boolean.FALSE;
                } else {
                    obj.hide = Boolean.TRUE;
                }
                // A saved width replaces the definition width only when it is set.
                if (persRow.get("WIDTH") != null) {
                    obj.width = (Integer) persRow.get("WIDTH");
                }
                if (row.get("ORDERID") != null) {
                    obj.orderid = (Long) persRow.get("ORDERID");
                }

                // The table part here is the alias when the table has one, so restrictions are
                // matched on that name.
                if (!userRestrictedFields.containsValue(obj.tablename + "." + obj.name)) {
                    flexiColumnList.add(obj);
                }

                // ISVIPUSER of SDUSER is dropped on an asset build for users without the SDAdmin
                // role.
                if (flexiColumnList.contains(obj) && obj.name.equalsIgnoreCase("ISVIPUSER") && obj.tablename.equalsIgnoreCase("SDUSER") && ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    flexiColumnList.remove(obj);
                }

                // Run statistics columns are not listed on a remote server
                if (ServiceDeskUtil.getInstance().isRemoteServer() && flexiColumnList.contains(obj) && (obj.name.equalsIgnoreCase("OVERALLRUNTIME") || obj.name.equalsIgnoreCase("OVERALLRUNCOUNT") || obj.name.equalsIgnoreCase("TYPENAME"))) {
                    flexiColumnList.remove(obj);
                }
            }
        } else {
            // Without a saved layout every column of the view is listed in ORDERID order with its
            // definition defaults.
            Row row = null;
            for (Iterator it = searchFlexiColumns.getRows("FlexiColumn"); it.hasNext();) {
                row = (Row) it.next();
                FlexColumn obj = new FlexColumn();
                if (row.get("DISPLAYNAME") != null) {
                    obj.display = (String) row.get("DISPLAYNAME");
                } else {
                    obj.display = (String) row.get("NAME");
                }
                obj.id = (Long) row.get("FLEXICOLUMNID");
                obj.ispkcolumn = (Boolean) row.get("ISPKCOLUMN");
                obj.isdatecolumn = (Boolean) row.get("ISDATECOLUMN");
                obj.istimecolumn = (Boolean) row.get("ISTIMECOLUMN");
                obj.name = (String) row.get("NAME");
                obj.alias = (String) row.get("ALIAS");
                obj.type = (String) row.get("TYPE");
                obj.width = (Integer) row.get("WIDTH");
                obj.sortable = (Boolean) row.get("SORTABLE");
                obj.search = (Boolean) row.get("SEARCHABLE");
                obj.editable = (Boolean) row.get("ISEDITABLE");
                obj.tablename = getTableName(alltables, (Long) row.get("FLEXITABLEID"), viewId);
                obj.tableid = (Long) row.get("FLEXITABLEID");
                obj.orderid = (Long) row.get("ORDERID");
                // The definition stores visibility, while the column object stores the inverse as
                // hide.
                obj.hide = !(Boolean) row.get("ISVISIBLE");
                obj.linkid = (Long) row.get("LINKID");

                if (!userRestrictedFields.containsValue(obj.tablename + "." + obj.name)) {

                    flexiColumnList.add(obj);
                }

                if (flexiColumnList.contains(obj) && obj.name.equalsIgnoreCase("ISVIPUSER") && obj.tablename.equalsIgnoreCase("SDUSER") && ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    flexiColumnList.remove(obj);
                }
                if (ServiceDeskUtil.getInstance().isRemoteServer() && flexiColumnList.contains(obj) && (obj.name.equalsIgnoreCase("OVERALLRUNTIME") || obj.name.equalsIgnoreCase("OVERALLRUNCOUNT") || (obj.name.equalsIgnoreCase("TYPENAME")))) {
                    flexiColumnList.remove(obj);
                }
            }
        }
        return flexiColumnList;
    }

    /**
     * Returns the user's layout as column id to DisplayColumnDetails row in ORDERID order, or null
     * when the user has no layout, so callers check for null before size.
     */
    private HashMap getPersonalizedColumns(Long viewId, Long userId) throws Exception {
        DataObject dObj = this.getPersonalizedColumnsAsDO(viewId, userId);
        HashMap columns = null;

        if (dObj.containsTable("DisplayColumnDetails")) {
            columns = new LinkedHashMap(dObj.size("DisplayColumnDetails"));
            Row row = null;
            for (Iterator it = dObj.getRows("DisplayColumnDetails"); it.hasNext();) {
                row = (Row) it.next();
                columns.put((Long) row.get("COLUMNID"), row);
            }
        }
        return columns;
    }

    /**
     * Reads the user's layout rows for a view ordered by ORDERID and caches them under
     * "PERS_VIEW_<viewId>_<userId>", for example "PERS_VIEW_5_12"; an empty result is cached too.
     */
    private DataObject getPersonalizedColumnsAsDO(Long viewId, Long userId) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("DisplayColumnDetails");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("PERS_VIEW_" + viewId + "_" + userId, tableNames, false);

        if (dObj == null) {
            Criteria cri = new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("DisplayColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DisplayColumnDetails"));
            sql.addSelectColumn(Column.getColumn("DisplayColumnDetails", "*"));
            sql.setCriteria(cri);
            SortColumn sort = new SortColumn(Column.getColumn("DisplayColumnDetails", "ORDERID"), true);
            sql.addSortColumn(sort);
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("PERS_VIEW_" + viewId + "_" + userId, dObj, tableNames);
        }

        return dObj;
    }

    /**
     * This method returns SelectQuery object of the given view without any custom filterings.
     * 
     * @param viewId-ID
     *            of Flexiview
     * @param addSelectColumn-If
     *            this is true, add columns to SELECT clause
     * @return
     * @throws Exception
     */
    public SelectQuery getSelectQuery(Long viewId, boolean addSelectColumn) throws Exception {
        return getSelectQuery(viewId, addSelectColumn, null, null);
    }

    /**
     * Builds the complete query for a view from scratch: the user's columns plus default-in-select
     * columns, joins from the view's table tree trimmed by optimizeSQL when no search text is
     * given, and SELECT columns when addSelectColumn is true.
     */
    public SelectQuery getFullQuery(Long viewId, boolean addSelectColumn, ArrayList<FilterColumn> filterColumnDetails, String searchText) throws Exception {
        SelectQuery sql = null;

        // Default-in-select columns are appended after the user's columns, so the same column can
        // appear twice in the list.
        ArrayList<FlexColumn> selectedList = getColumnDetails(viewId);

        ArrayList<FlexColumn> defaulSelectedList = this.getDefaultSelectColumnDetails(viewId);
        for (FlexColumn colObj : defaulSelectedList) {
            selectedList.add(colObj);
        }

        DataObject alltables = getAllTables(viewId);

        String baseTable = this.getBaseTable(viewId);
        sql = new SelectQueryImpl(Table.getTable(baseTable));

        Row row = null;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(baseTable);

        row = alltables.getRow("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "NAME"), baseTable, QueryConstants.EQUAL, false));

        // Filter and search details decide which joins optimizeSQL has to keep.
        sql = this.addJoins(sql, baseTable, viewId, selectedList, alltables, filterColumnDetails, searchText);

        if (addSelectColumn) {
            sql = this.addSelectColumnList(sql, viewId, selectedList, alltables);
        }
        return sql;
    }

    /**
     * Returns the query for a view: it builds a fresh one, compares it with the stored per-user
     * query when no filters or search apply, and keeps the stored one only when both render to the
     * same SQL. A fresh query that replaces it is saved as the user's new stored query.
     */
    public SelectQuery getSelectQuery(Long viewId, boolean addSelectColumn, ArrayList<FilterColumn> filterColumnDetails, String searchText) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SelectQuery sql = null;

        // If search text or filter conditions are available construct SQL with all join conditions
        if ((searchText == null || searchText.trim() == "") && (filterColumnDetails == null || filterColumnDetails.size() == 0)) {
            sql = getSelectQuery(userId, viewId);
        }
        // The fresh query is always built, because it is what the stored one is compared against.
        SelectQuery sql1 = this.getFullQuery(viewId, addSelectColumn, filterColumnDetails, searchText);

        // No stored query (the user's FlexiViewSQL row was dropped or never written) means the
        // fresh query is saved and used.
        if (sql == null) {
            saveListViewSQL(viewId, userId, sql1);
            return sql1;
        } else {
            // Both queries are rendered to SQL text so that equal SQL from different objects
            // counts as unchanged.
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            String sqlQuery1 = RelationalAPI.getInstance().getSelectSQL(sql1);

            // The fresh query wins only when the objects differ and the SQL texts differ ignoring
            // case; identical SQL keeps the stored query without saving again.
            if (!sql1.equals(sql) && !sqlQuery.equalsIgnoreCase(sqlQuery1)) {
                saveListViewSQL(viewId, userId, sql1);
                return sql1;
            }
        }
        return sql;
    }

    /**
     * Persists a query and points the user's FlexiViewSQL row at it. The query is added first so
     * its generated QUERYID is known, then the old mapping is deleted and the new row inserted,
     * leaving one row per user and view.
     */
    private void saveListViewSQL(Long viewId, Long userId, SelectQuery sql) throws Exception {
        DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
        Row row = QueryUtil.addSelectQueryIntoDO(sql, dataobject);
        ResourcesUtil.getInstance().add(dataobject);
        Long queryID = (Long) row.get("QUERYID");
        Criteria criteria = new Criteria(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);
        dataobject = ResourcesUtil.getInstance().constructDataObject();
        row = new Row("FlexiViewSQL");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        row.set("QUERYID", queryID);
        dataobject.addRow(row);
        ResourcesUtil.getInstance().add(dataobject);
    }

    /**
     * Loads the stored query for a user and view by its QUERYID, or returns null when the user has
     * none.
     */
    private SelectQuery getSelectQuery(Long userId, Long viewId) throws Exception {
        Long queryID = getQueryId(userId, viewId);
        if (queryID != null) {
            return QueryUtil.getSelectQuery(queryID);
        } else {
            return null;
        }
    }

    /**
     * Returns the saved query of a custom view, or null when no such custom view exists.
     */
    private SelectQuery getCustomSelectQuery(Long customViewId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("FlexiCustomViews", "CUSTOMVIEWID"), customViewId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("FlexiCustomViews", cri);
        if (dObj.containsTable("FlexiCustomViews")) {
            Row row = dObj.getFirstRow("FlexiCustomViews");
            if (row != null) {
                Long queryId = (Long) row.get("QUERYID");
                return QueryUtil.getSelectQuery(queryId);
            }
        }
        return null;
    }

    /**
     * Reads QUERYID from the first FlexiViewSQL row for the user and view, or null when none
     * exists.
     */
    private Long getQueryId(Long userId, Long viewId) throws Exception {
        Long queryId = null;
        Criteria cri = new Criteria(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("FlexiViewSQL", cri);
        if (dObj.containsTable("FlexiViewSQL")) {
            Row row = dObj.getFirstRow("FlexiViewSQL");
            if (row != null) {
                queryId = (Long) row.get("QUERYID");
            }
        }
        return queryId;
    }

    /**
     * Adds each column not hidden to the SELECT clause under its table alias or name, using the
     * column alias when one is defined.
     */
    private SelectQuery addSelectColumnList(SelectQuery sql, Long viewId, ArrayList<FlexColumn> columnList, DataObject alltables) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);

        for (FlexColumn obj : columnList) {
            if (!obj.hide) {
                if (obj.alias == null) {
                    sql.addSelectColumn(Column.getColumn(obj.tablename, obj.name));
                } else {
                    sql.addSelectColumn(Column.getColumn(obj.tablename, obj.name, obj.alias));
                }
            }
        }
        return sql;
    }

    /**
     * Finds a column's table (alias or name) by column id in the given list; returns null when the
     * id is not in it.
     */
    private String getTableName(Long columnId, ArrayList<FlexColumn> allColumns) throws Exception {
        for (FlexColumn obj : allColumns) {
            if (obj.id.longValue() == columnId.longValue()) {
                return obj.tablename;
            }
        }
        return null;
    }

    private String getTableName(Long tableId, Long viewId) throws Exception {
        return getTableName(null, tableId, viewId);
    }

    /**
     * Returns the table's alias, or its NAME when no alias is set; the table rows are loaded when
     * alltables is null.
     */
    private String getTableName(DataObject alltables, Long tableId, Long viewId) throws Exception {
        if (alltables == null) {
            alltables = getAllTables(viewId);
        }
        Row row = alltables.getRow("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "FLEXITABLEID"), tableId, QueryConstants.EQUAL));
        String tableName = (String) row.get("ALIAS");
        if (tableName == null) {
            tableName = (String) row.get("NAME");
        }
        return tableName;
    }

    /**
     * Adds one join for each FlexiTable row that has a parent, taken from the foreign keys between
     * parent and child tables. Tables marked mandatory, plus filter tables, are then passed to
     * optimizeSQL, which drops unneeded joins; with search text the full set of joins is returned
     * unchanged.
     */
    private SelectQuery addJoins(SelectQuery sql, String baseTable, Long viewId, ArrayList<FlexColumn> selectedList, DataObject tableObj, ArrayList<FilterColumn> filterColumnDetails, String searchText) throws Exception {
        Row row = null;
        Row parentRow = null;
        Join join = null;

        String childTable = null;
        String joinwith = null;
        String parentTable = null;
        String childTableAlias = null;
        String parentTableAlias = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        Boolean isMandatoryInJoin = null;
        ArrayList<String> mandatoryTableJoinList = new ArrayList<String>();
        Long parentTableId = null;
        for (Iterator it = tableObj.getRows("FlexiTable"); it.hasNext();) {
            row = (Row) it.next();
            isMandatoryInJoin = (Boolean) row.get("ISMANDATORYINJOIN");
            parentTableId = (Long) row.get("PARENTTABLEID");
            // A row without PARENTTABLEID is a root such as the base table and gets no join.
            if (parentTableId == null) {
                continue;
            }

            childTable = (String) row.get("NAME");
            joinwith = (String) row.get("JOIN_WITH");
            // Aliases let the same table be joined more than once; the name stands in for a
            // missing alias.
            childTableAlias = (String) (row.get("ALIAS") == null ? childTable : row.get("ALIAS"));
            parentRow = this.getParentTable(tableObj, (Long) row.get("PARENTTABLEID"));
            parentTable = (String) parentRow.get("NAME");
            parentTableAlias = (String) (parentRow.get("ALIAS") == null ? parentTable : parentRow.get("ALIAS"));
            // Without any foreign key between the two tables the child table cannot be joined and
            // is skipped.
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;

            if (fkdList == null) {
                continue;
            }
            String masterTableName = null;

            for (ForeignKeyDefinition fkd : fkdList) {
                String definedColumn = null;
                try {
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                } catch (Exception e) {
                    // do nothing
                }
                // If the first FK column belongs to the parent table, the parent holds the key and
                // joins on its FK columns to the child's referenced columns; otherwise the child
                // holds the key and the roles are swapped.
                if (definedColumn != null) {
                    // join with child table
                    parentColumnId = this.getStringArray(fkd.getFkColumns().toArray());
                    childColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
                } else {// join with master table
                    childColumnId = this.getStringArray(fkd.getFkColumns().toArray());
                    parentColumnId = this.getStringArray(fkd.getFkRefColumns().toArray());
                }
                // JOIN_WITH picks one foreign key when the tables share several; with it null,
                // every foreign key between them adds a join.
                if (joinwith == null || fkd.getFkColumns().contains(joinwith)) {
                    int joinType = Join.LEFT_JOIN;
                    // LEFT is the default; any other JOIN_TYPE value, such as "INNER", gives an
                    // inner join.
                    if (row.get("JOIN_TYPE") != null && !row.get("JOIN_TYPE").toString().equalsIgnoreCase("LEFT")) {
                        joinType = Join.INNER_JOIN;
                    }
                    join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, joinType);
                    sql.addJoin(join);
                    // Tables recorded here keep their joins in optimizeSQL even with no visible
                    // column in them, so criteria on them still resolve.
                    if (isMandatoryInJoin == true || (searchText != null && searchText.trim() != "")) {
                        mandatoryTableJoinList.add(childTable);
                    }
                }
            }
        }

        // Filter tables and mandatory tables form the single keep list that optimizeSQL checks.
        ArrayList<String> criteriaTableList = null;
        if (filterColumnDetails != null) {
            criteriaTableList = new ArrayList<String>(filterColumnDetails.size());
            for (FilterColumn filterObj : filterColumnDetails) {
                if (filterObj.tableName != null) {
                    criteriaTableList.add(filterObj.tableName);
                }
            }
        }

        if (mandatoryTableJoinList.size() > 0) {
            if (criteriaTableList == null) {
                criteriaTableList = new ArrayList<String>(mandatoryTableJoinList.size());
            }
            for (String mandatoryTable : mandatoryTableJoinList) {
                criteriaTableList.add(mandatoryTable);
            }
        }

        // With search text all joins are kept, since the global search may add criteria on any
        // displayed column.
        if (searchText == null) {
            return this.optimizeSQL(sql, viewId, baseTable, selectedList, criteriaTableList);
        } else {
            return sql;
        }
    }

    /**
     * Trims joins that neither a criteria table nor a visible column needs, and returns a new
     * query holding only the base table, the original select columns and the remaining joins.
     */
    private SelectQuery optimizeSQL(SelectQuery sql, Long viewId, String baseTableName, ArrayList<FlexColumn> selectedList, ArrayList criteriaTableList) throws Exception {
        // Clone the SQL
        SelectQuery tmpSQL = (SelectQuery) sql.clone();

        List<Join> joins = tmpSQL.getJoins();
        int size = joins.size();

        if (size > 0) {
            String referenceTable = null;
            String baseTable = null;
            Join join = null;

            // Scanning from the end finds the leaf joins first. With joins Base→B and B→C and no
            // visible column in B or C, C is removed at i=1, i resets to 1 and the loop's
            // decrement checks Base→B again; B is no longer the base of any join, so it is removed
            // too.
            for (int i = size - 1; i >= 0; i--) {
                join = joins.get(i);

                referenceTable = (join.getReferencedTableAlias() == null ? join.getReferencedTableName() : join.getReferencedTableAlias());
                baseTable = (join.getBaseTableAlias() == null ? join.getBaseTableName() : join.getBaseTableAlias());

                // Drop joins not needed by a criteria or a visible column, then rescan from the end
                if ((criteriaTableList == null || !criteriaTableList.contains(referenceTable)) && !isColumnSelected(viewId, referenceTable, joins, selectedList)) {
                    joins.remove(i);
                    i = joins.size();
                }
            }
        }
        // Select columns are read from the original query, while joins come from the trimmed
        // clone.
        List<Column> selectedColumns = sql.getSelectColumns();
        SelectQuery sqlObj = new SelectQueryImpl(Table.getTable(baseTableName));
        for (Column col : selectedColumns) {
            sqlObj.addSelectColumn(col);
        }

        for (Join join : joins) {
            sqlObj.addJoin(join);
        }
        return sqlObj;
    }

    /**
     * A join is needed when its table has a visible column among columnDetails or when the table
     * is the base of another remaining join, because removing it would break the join built on it.
     */
    private boolean isColumnSelected(Long viewId, String referenceTable, List joins, ArrayList<FlexColumn> columnDetails) throws Exception {
        DataObject alltables = getAllTables(viewId);
        Row tmpRow = alltables.getRow("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "NAME"), referenceTable, QueryConstants.EQUAL, false));

        if (tmpRow == null) {
            tmpRow = alltables.getRow("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "ALIAS"), referenceTable, QueryConstants.EQUAL, false));
        }
        Long tableId = (Long) tmpRow.get("FLEXITABLEID");

        // The table is resolved by NAME first and then by ALIAS, since the join may name either.
        for (FlexColumn obj : columnDetails) {
            if (obj.tableid.equals(tableId)) {
                if (!obj.hide) {
                    return true;
                }
            }
        }

        int size = joins.size();
        Join tmpJoin = null;
        String baseTable = null;

        // The join list is the one optimizeSQL is trimming, so a removal earlier in the scan
        // changes what counts as a dependent join here.
        for (int i = 0; i < size; i++) {
            tmpJoin = (Join) joins.get(i);

            baseTable = (tmpJoin.getBaseTableAlias() == null ? tmpJoin.getBaseTableName() : tmpJoin.getBaseTableAlias());
            if (referenceTable.equalsIgnoreCase(baseTable)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the names of a foreign-key column list into a String array with toString, keeping
     * their order.
     */
    private String[] getStringArray(Object[] columnNames) {
        String[] tmp = new String[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }

        return tmp;
    }

    /**
     * Finds a FlexiTable row by id inside the already loaded view tables.
     */
    private Row getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        return dObj.getRow("FlexiTable", new Criteria(Column.getColumn("FlexiTable", "FLEXITABLEID"), parentTableId, QueryConstants.EQUAL));
    }

    /**
     * Loads the view's FlexiTable rows, cached under "VIEW_DETAILS"+viewId; addJoins reads them in
     * this FLEXITABLEID order, so a parent table with a lower id is joined before its children.
     */
    private DataObject getAllTables(Long viewId) throws Exception {
        DataObject searchFlexiTables = null;
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("FlexiTable");
        searchFlexiTables = (DataObject) CacheManager.getCacheRepository().getFromCache("VIEW_DETAILS" + viewId, tableNames, false);

        if (searchFlexiTables == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FlexiTable"));
            query.addSelectColumn(Column.getColumn("FlexiTable", "*"));
            query.setCriteria(new Criteria(Column.getColumn("FlexiTable", "VIEWID"), viewId, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"), true));
            searchFlexiTables = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("VIEW_DETAILS" + viewId, searchFlexiTables, tableNames);
        }

        return searchFlexiTables;
    }

    /**
     * Returns the saved filter rows of a custom view as FilterColumn objects; tableName and
     * columnName stay unset here.
     */
    public ArrayList<FilterColumn> getFilterColumnDetails(Long customViewId) throws Exception {
        ArrayList<FilterColumn> fcols = new ArrayList<FilterColumn>();

        DataObject dObj = DataAccessUtil.getInstance().get("FlexiFilterColumns", new Criteria(Column.getColumn("FlexiFilterColumns", "CUSTOMVIEWID"), customViewId, QueryConstants.EQUAL));
        if (dObj.containsTable("FlexiFilterColumns")) {
            Row row = null;

            for (Iterator it = dObj.getRows("FlexiFilterColumns"); it.hasNext();) {
                FilterColumn obj = new FilterColumn();
                row = (Row) it.next();
                obj.columnId = (Long) row.get("COLUMN_ID");
                obj.criteriaId = (Long) row.get("CRITERIA_ID");
                obj.matchCriteria = (String) row.get("MATCH_TYPE");
                obj.value = (String) row.get("VALUE");
                fcols.add(obj);
            }
        }

        return fcols;
    }

    /**
     * Deletes a custom view and its saved SelectQuery by QUERYID; an unknown id changes nothing.
     */
    public void deleteCustomView(Long customViewId) throws Exception {
        DataObject tObj = DataAccessUtil.getInstance().get("FlexiCustomViews", new Criteria(Column.getColumn("FlexiCustomViews", "CUSTOMVIEWID"), customViewId, QueryConstants.EQUAL));
        if (tObj.containsTable("FlexiCustomViews")) {
            Long queryId = (Long) tObj.getFirstRow("FlexiCustomViews").get("QUERYID");

            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("FlexiCustomViews", "CUSTOMVIEWID"), customViewId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        }
    }

    /**
     * Saves the filter form as a new custom view: an existing one named by customViewId is deleted
     * first, the filters are parsed, turned into a criteria on the view's query, and the query and
     * filter rows are saved. Returns the new CUSTOMVIEWID or -1.
     */
    public Long saveCustomView(HttpServletRequest request) throws Exception {
        if (request.getParameter("customViewId") != null) {
            Long customViewId = Long.valueOf(request.getParameter("customViewId"));

            // Ids of 0 or below, such as -999 for "All Data", are not saved views and are not
            // deleted.
            if (customViewId > 0) {
                this.deleteCustomView(customViewId);
            }
        }

        String parameter = null;
        String filterColumn = ("_filterColumn_");
        String criteriaColumn = ("selectCriteria_");
        String criteriaValue = ("criteriaValue_");
        String matchType = ("matchType_");
        String separator = "_";
        String[] tempValues = null;
        ArrayList<Long> sortedIds = new ArrayList<Long>();
        HashMap filters = new LinkedHashMap();

        for (Enumeration it = request.getParameterNames(); it.hasMoreElements();) {
            parameter = (String) it.nextElement();
            // A filter parameter looks like "<position>_filterColumn_<key>": "2_filterColumn_5"
            // gives position 2 and key 5, and key 5 then names selectCriteria_5, criteriaValue_5
            // and matchType_5.
            if (parameter.indexOf(filterColumn) >= 0) {
                tempValues = parameter.split(separator);
                sortedIds.add(Long.valueOf(tempValues[0]));
                filters.put(Long.valueOf(tempValues[0]), Long.valueOf(tempValues[2]));
            }
        }

        // Sorting by position keeps the filters in form order even though parameter names arrive
        // unordered.
        Collections.sort(sortedIds);

        Long viewId = Long.valueOf(request.getParameter("viewId"));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ArrayList<FlexColumn> allColumns = this.getColumnDetails(viewId);

        ArrayList<FilterColumn> filterColumnDetails = new ArrayList<FilterColumn>();
        // The first filter is joined with "and", which has no effect since it starts the criteria.
        String matchCriteria = "and";

        for (Long filterId : sortedIds) {
            FilterColumn obj = new FilterColumn();

            obj.columnId = Long.valueOf(request.getParameter(filterId + filterColumn + filters.get(filterId)));
            obj.criteriaId = Long.valueOf(request.getParameter(criteriaColumn + filters.get(filterId)));
            obj.value = request.getParameter(criteriaValue + filters.get(filterId));
            obj.matchCriteria = matchCriteria;

            // Each filter's operator is the matchType chosen on the previous filter, so a form
            // row's "or" joins the next filter; the filter's own choice is kept in
            // orginalMatchCriteria for saving.
            matchCriteria = request.getParameter(matchType + filters.get(filterId));
            obj.orginalMatchCriteria = matchCriteria;

            // The table name lets addJoins keep the join that the filter column needs.
            obj.tableName = this.getTableName(obj.columnId, allColumns);

            filterColumnDetails.add(obj);
        }

        // Unmatched column ids and criteria other than 3, 4 and 7 add nothing, so the result can
        // be null.
        Criteria customCriteria = constructCriteria(viewId, filterColumnDetails, allColumns);
        // Passing the filters keeps their joins, and a null search text lets optimizeSQL trim the
        // rest.
        SelectQuery sql = getSelectQuery(viewId, true, filterColumnDetails, null);
        Criteria existingCriteria = sql.getCriteria();

        // The filter criteria is ANDed onto any criteria the query already carries.
        if (existingCriteria != null && customCriteria != null) {
            existingCriteria = existingCriteria.and(customCriteria);
            sql.setCriteria(existingCriteria);
        } else if (customCriteria != null) {
            sql.setCriteria(customCriteria);
        }

        DataObject tmpObj = ResourcesUtil.getInstance().constructDataObject();
        // The query is saved first so that its generated QUERYID can be stored in the custom view
        // row.
        Row row = QueryUtil.addSelectQueryIntoDO(sql, tmpObj);
        ResourcesUtil.getInstance().add(tmpObj);
        Long queryID = (Long) row.get("QUERYID");

        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
        Row customViewRow = new Row("FlexiCustomViews");
        customViewRow.set("VIEWNAME", request.getParameter("flexiViewName"));
        customViewRow.set("QUERYID", queryID);
        customViewRow.set("USERID", userId);
        dObject.addRow(customViewRow);

        for (FilterColumn columnObj : filterColumnDetails) {
            row = new Row("FlexiFilterColumns");
            row.set("CUSTOMVIEWID", customViewRow.get("CUSTOMVIEWID"));
            row.set("COLUMN_ID", columnObj.columnId);
            row.set("CRITERIA_ID", columnObj.criteriaId);
            row.set("MATCH_TYPE", columnObj.orginalMatchCriteria);
            row.set("VALUE", columnObj.value);
            dObject.addRow(row);
        }
        dObject = DataAccessUtil.getInstance().add(dObject);

        if (dObject.containsTable("FlexiCustomViews")) {
            return (Long) dObject.getFirstRow("FlexiCustomViews").get("CUSTOMVIEWID");
        }
        // -1 tells the caller that no custom view row came back from the add.
        return -1l;
    }

    /**
     * Combines filters into one criteria in list order: criteriaId 3 is "contains" (LIKE *v*), 4
     * is "does not contain" (NOT LIKE *v*), and 7 is EQUAL. Each filter is ANDed or ORed onto what
     * came before according to its matchCriteria; other ids add nothing.
     */
    private Criteria constructCriteria(Long viewId, ArrayList<FilterColumn> filterObjs, ArrayList<FlexColumn> allColumns) throws Exception {
        Criteria tempCri = null;

        for (FilterColumn filterObj : filterObjs) {
            Long columnId = filterObj.columnId;
            FlexColumn columnObj = null;

            // The last column with a matching id wins; a filter whose column is not in the list is
            // skipped.
            for (FlexColumn obj : allColumns) {
                if (obj.id.longValue() == filterObj.columnId.longValue()) {
                    columnObj = obj;
                }
            }
            if (columnObj == null) {
                continue;
            }

            // The value is wrapped in place, so "net" becomes "*net*" and the caller later saves
            // the wrapped text as the filter VALUE.
            if (filterObj.criteriaId == 3) {
                filterObj.value = "*" + filterObj.value + "*";
                if (tempCri != null) {
                    if ("and".equalsIgnoreCase(filterObj.matchCriteria)) {
                        tempCri = tempCri.and(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.LIKE, false);
                    } else {
                        tempCri = tempCri.or(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.LIKE, false);
                    }
                } else {
                    tempCri = new Criteria(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.LIKE, false);
                }
            } else if (filterObj.criteriaId == 4) {
                filterObj.value = "*" + filterObj.value + "*";
                if (tempCri != null) {
                    if ("and".equalsIgnoreCase(filterObj.matchCriteria)) {
                        tempCri = tempCri.and(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.NOT_LIKE, false);
                    } else {
                        tempCri = tempCri.or(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.NOT_LIKE, false);
                    }
                } else {
                    tempCri = new Criteria(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.NOT_LIKE, false);
                }

            } else if (filterObj.criteriaId == 7) {
                // Equality uses the raw value as typed.
                if (tempCri != null) {
                    if ("and".equalsIgnoreCase(filterObj.matchCriteria)) {
                        tempCri = tempCri.and(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.EQUAL);
                    } else {
                        tempCri = tempCri.or(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.EQUAL);
                    }
                } else {
                    tempCri = new Criteria(Column.getColumn(columnObj.tablename, columnObj.name), filterObj.value, QueryConstants.EQUAL);
                }
            }
        }
        return tempCri;
    }

    /**
     * This method returns SelectQuery object of the given view without any custom filterings.
     * 
     * @param viewId-ID
     *            of Flexiview
     * @return
     * @throws Exception
     */
    public SelectQuery getSelectQuery(Long viewId) throws Exception {
        return getSelectQuery(viewId, true, null, null);
    }

    /**
     * Answers a grid data request with XML for one page. A fresh request builds the query (custom
     * view, or view query with filters, column searches and sort), runs the preprocessor and
     * stores the result in activeSQL; a paging click reuses that stored query. Then the page range
     * is set, the total is counted when asked, and constructXML renders the rows.
     */
    public String getXMLData(HttpServletRequest request, boolean reloadCount) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // customViewId and viewId have to be present and numeric; a missing value throws
        // NumberFormatException.
        Long customViewId = Long.valueOf(request.getParameter("customViewId"));
        Long viewId = Long.valueOf(request.getParameter("viewId"));
        SDResourceBundle bnd = new SDResourceBundle(request);
        int pageNumber = 1;
        if (request.getParameter("page") != null) {
            pageNumber = Integer.parseInt(request.getParameter("page"));
        }
        int rowsPerPage = 10;
        if (request.getParameter("rp") != null) {
            rowsPerPage = Integer.parseInt(request.getParameter("rp"));
        }
        Boolean generateFreshSQL = Boolean.FALSE;

        String searchText = request.getParameter("searchText");
        // Only a pager click with no search ("NIL") reuses the stored query; any other request
        // builds a fresh one.
        if (Boolean.valueOf(request.getParameter("navigationButtonClicked")) && "NIL".equals(searchText)) {
            // If Paging button clicked, use already constructed SQL
            searchText = null;
        } else {
            generateFreshSQL = Boolean.TRUE;
        }

        // "NIL" is the client's marker for "no search text".
        if ("NIL".equals(searchText)) {
            searchText = null;
        }

        String searchColumnText = ("SC-");
        String searchColumnName = null;
        Map<String, String> searchedColumnValues = new LinkedHashMap<String, String>();
        ArrayList<String> customSearchColumns = new ArrayList<String>();

        for (Enumeration it = request.getParameterNames(); it.hasMoreElements();) {
            searchColumnName = (String) it.nextElement();

            // "SC-" parameters carry per-column search text. "7-SC-WorkOrder-TITLE" has four parts
            // and records the text under key "7" for the header row; "SC-WorkOrder-TITLE" has
            // three and is queued for updateCustomSearchcriteria when the column may be filtered.
            if ((searchColumnName.indexOf(searchColumnText) >= 0) && !request.getParameter(searchColumnName).trim().equals("")) {
                String tmp[] = searchColumnName.split("-");

                if(tmp.length >= 4){
                    searchedColumnValues.put(tmp[0], request.getParameter(searchColumnName));
                }else if(tmp.length >= 3 && this.isFilterableColumn(tmp[1], tmp[2], viewId)){
                    customSearchColumns.add(searchColumnName);
                }
            }
        }

        SelectQuery sql = null;
        if (generateFreshSQL) {
            // A saved custom view (any id other than -999) supplies the stored query, which
            // already carries its filter criteria.
            if ((customViewId != null && customViewId != -999)) {
                sql = getCustomSelectQuery(customViewId);
            } else {
                ArrayList<FilterColumn> filterColumnDetails = null;
                String parameter = null;
                String colon = ":";

                for (Enumeration it = request.getParameterNames(); it.hasMoreElements();) {
                    parameter = (String) it.nextElement();
                    // "Table:COLUMN" parameters are equality filters; only columns in the view
                    // that are not restricted are accepted.
                    if (parameter.indexOf(colon) > 0) {
                        String[] tmpStr = parameter.split(colon);
                        if (!this.isFilterableColumn(tmpStr[0], tmpStr[1], viewId)) {
                            continue;
                        }
                        if (filterColumnDetails == null) {
                            filterColumnDetails = new ArrayList<FilterColumn>();
                        }

                        FilterColumn obj = new FilterColumn();
                        obj.tableName = tmpStr[0];
                        obj.columnName = tmpStr[1];
                        filterColumnDetails.add(obj);
                    } else if (parameter.startsWith(searchColumnText)) {
                        String[] tmpStr = parameter.split(separatorString);
                        if (!this.isFilterableColumn(tmpStr[1], tmpStr[2], viewId)) {
                            continue;
                        }
                        if (filterColumnDetails == null) {
                            filterColumnDetails = new ArrayList<FilterColumn>();
                        }

                        FilterColumn obj = new FilterColumn();
                        obj.tableName = tmpStr[1];
                        obj.columnName = tmpStr[2];
                        filterColumnDetails.add(obj);
                    }
                }
                // With filters or search text present, the stored per-user query is not consulted
                // and a fresh one is built.
                sql = this.getSelectQuery(viewId, true, filterColumnDetails, searchText);
                if (filterColumnDetails != null) {
                    Criteria tmpCri = null;

                    for (FilterColumn filterColumn : filterColumnDetails) {
                        if (request.getParameter(filterColumn.tableName + colon + filterColumn.columnName) != null) {
                            if (tmpCri != null) {
                                tmpCri = tmpCri.and(Column.getColumn(filterColumn.tableName, filterColumn.columnName), request.getParameter(filterColumn.tableName + colon + filterColumn.columnName), QueryConstants.EQUAL);
                            } else {
                                tmpCri = new Criteria(Column.getColumn(filterColumn.tableName, filterColumn.columnName), request.getParameter(filterColumn.tableName + colon + filterColumn.columnName), QueryConstants.EQUAL);
                            }
                        }
                    }
                    // The equality filters replace whatever criteria the query had; SC- entries
                    // have no "Table:COLUMN" parameter and add nothing here.
                    sql.setCriteria(tmpCri);
                }
            }

            for (Enumeration it = request.getParameterNames(); it.hasMoreElements();) {
                searchColumnName = (String) it.nextElement();

                if ((searchColumnName.indexOf(searchColumnText) >= 0) && !request.getParameter(searchColumnName).trim().equals("")) {
                    String tmp[] = searchColumnName.split("-");

                    // Four-part search names are applied directly, with table and column taken
                    // from parts 2 and 3.
                    if(tmp.length >= 4 && this.isFilterableColumn(tmp[2], tmp[3], viewId)){
                        Criteria cri = this.getCriteria(sql, searchColumnName, request.getParameter(searchColumnName).trim());
                        sql.setCriteria(cri);
                    }
                }
            }

            // sortname is "Table-COLUMN", for example "WorkOrder-WORKORDERID", and sortorder is
            // "desc" for descending and anything else or absent for ascending.
            String sortName = request.getParameter("sortname");
            if (sortName != null) {
                String[] tmpSort = sortName.split(this.separatorString);
                String sortTable = tmpSort[0];
                String sortColumn = tmpSort[1];
                String sortOrder = request.getParameter("sortorder") == null ? "asc" : request.getParameter("sortorder");
                boolean isAscending = true;

                if ("desc".equals(sortOrder)) {
                    isAscending = false;
                }

                // Sorting is applied only on a visible column of the view; a hidden or unknown
                // column is ignored.
                if (this.isVisible(sortTable, sortColumn, viewId)) {
                    SortColumn sortColumnObj = new SortColumn(Column.getColumn(sortTable, sortColumn), isAscending);
                    sql.addSortColumn(sortColumnObj);
                    // Remember the sort column when the user triggered the sort
                    if (request.getParameter("sortTriggered") != null) {
                        this.updateDefaultSortColumn(viewId, sortTable, sortColumn, isAscending);
                    }
                }
            } else {
                // Default sort column for specific views
                String viewName = request.getParameter("viewName");
                if(viewName.equals("purchaseRequestList")){
                    SortColumn sortColumnObj =new SortColumn(Column.getColumn("PurchaseRequest", "REQUESTID"),true);
                    sql.addSortColumn(sortColumnObj);
                }else if(viewName.equals("allServiceRequests")){
                    SortColumn sortColumnObj =new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"),true);
                    sql.addSortColumn(sortColumnObj); 
                }else if(viewName.equals("softwareList")){
                    SortColumn sortColumnObj =new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"),true);
                    sql.addSortColumn(sortColumnObj);
                }else if(viewName.equals("alllicenses")){ 
                    SortColumn sortColumnObj =new SortColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"),true);
                    sql.addSortColumn(sortColumnObj);
                }

            }
        } else {
            // A pager click needs the entry stored by an earlier fresh request for the same user
            // and view; its access time is refreshed so the sweep keeps it.
            Listview listObj = activeSQL.get(userId + "-" + viewId);
            listObj.lastAccessed = System.currentTimeMillis();
            sql = listObj.query;
            activeSQL.put(userId + "-" + viewId, listObj);
        }

        // Pages are capped at 500 rows whatever the client asks for.
        if (rowsPerPage > 500) {
            rowsPerPage = 500;
        }

        // Page 3 with 25 rows gives endIndex 75, so the range starts at row 51 and covers 25 rows.
        int endIndex = pageNumber * rowsPerPage;
        // Without any sort the view's key column is used ascending, giving the range a defined
        // order.
        if (sql.getSortColumns() == null || sql.getSortColumns().size() == 0) {
            sql.addSortColumn(new SortColumn(getPKColumn(getColumnDetails(viewId), viewId), true));
        }
        DataAccessUtil.setRangeWithSort(sql, new Range(endIndex - rowsPerPage + 1, rowsPerPage));

        RelationalAPI api = RelationalAPI.getInstance();
        Connection conn = null;
        String xmlData = null;
        DataSet ds = null;
        try {
            ArrayList<FlexColumn> selectedList = getColumnDetails(viewId);
            ArrayList<FlexColumn> columns = null;

            // Search, custom column search and preprocessor changes are applied only to a fresh
            // query; a reused query already holds them.
            if (generateFreshSQL) {
                if (searchText != null) {
                    this.updateGlobalSearchCriteria(sql, selectedList, searchText);
                }

                // Hidden columns are removed here, so the XML holds the visible columns only.
                columns = this.getDisplayColumnDetails(selectedList, bnd, true);
                this.updateCustomSearchcriteria(sql, request, customSearchColumns, columns, searchedColumnValues);
                sql = this.getPreProcessor(viewId, request).getModifiedSQL(sql);
            }
            if (columns == null) {
                columns = this.getDisplayColumnDetails(selectedList, bnd, true);
            }

            // Connections for the grid are taken from the "FlexiGrid" pool and closed in the
            // finally block.
            conn = DBUtilities.getInstance().getConnection("FlexiGrid");
            Integer totalRecords = 1;
            // The count uses the same joins and criteria as the page query, but selects
            // COUNT(DISTINCT key) from the base table, so joined rows do not inflate the total.
            if (reloadCount) {// Count should be calculated
                SelectQuery tmpSQL = (SelectQuery) sql.clone();
                List<Join> joins = tmpSQL.getJoins();
                Table baseTable = (Table) tmpSQL.getTableList().get(0);
                SelectQuery sqlObj = new SelectQueryImpl(baseTable);
                MetaDataUtil.getTableDefinitionByName(baseTable.getTableName());
                String pkColumnName = this.getPKColumn(selectedList, viewId).getColumnName();

                sqlObj.addSelectColumn(Column.getColumn(baseTable.getTableName(), pkColumnName).distinct().count());

                for (Join join : joins) {
                    sqlObj.addJoin(join);
                }
                sqlObj.setCriteria(tmpSQL.getCriteria());
                // The same helpdesk criteria update is applied to the count and to the page query,
                // so the total matches the rows shown.
                MDHSettings.getInstance().updateHelpdeskCriteria(sqlObj);
                DataSet dsCount = api.executeQuery(sqlObj, conn);

                if (dsCount.next()) {
                    totalRecords = dsCount.getInt(1);
                }
                dsCount.close();
            } else if (request.getParameter("totalRecords") != null) {
                totalRecords = new Integer(request.getParameter("totalRecords"));
            }

            // The query is stored with its sort and range; a later pager click resets the range
            // with setRangeWithSort.
            if (generateFreshSQL) {
                Listview listObj = new Listview();
                listObj.guid = userId + "-" + viewId;
                listObj.query = sql;
                activeSQL.put(userId + "-" + viewId, listObj);
            }
            if (ServiceDeskUtil.isMSPLicense()) {
                // When function columns are mixed with plain columns, group by the plain columns
                List selectColumnList = sql.getSelectColumns();
                List list = new ArrayList();
                int size = selectColumnList.size();
                int flagNonAggregate = 0;
                int flagAggregate = 0;
                Column sc = null;
                int function = 0;
                // The loop stops once both a function column and a plain column have been seen;
                // only when both kinds exist does a GROUP BY get added.
                for (int i = 0; i < size; i++) {
                    sc = (Column) selectColumnList.get(i);
                    function = sc.getFunction();
                    if (function > 0) {
                        flagNonAggregate = 1;
                    }
                    if (function == 0) {
                        flagAggregate = 1;
                    }
                    if (!(flagAggregate == 1 && flagNonAggregate == 1)) {
                        continue;
                    } 
                    else {
                        break;
                    }
                }
                // Every plain column goes into GROUP BY, so the function columns aggregate per
                // combination of plain values.
                if (flagNonAggregate == 1 && flagAggregate == 1) {
                    for (int i = 0; i < size; i++) {
                        Column currentColumn = (Column) selectColumnList.get(i);
                        int functionValue = currentColumn.getFunction();
                        if(functionValue == 0) {
                            list.add(currentColumn);
                        }
                    }
                    GroupByClause gbc = new GroupByClause(list);
                    sql.setGroupByClause(gbc);
                }
            }
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = api.executeQuery(sql, conn);
            // pkColumnIndex is the 1-based position of the first key column among the displayed
            // columns: [Title, Id(key), Status] gives 2, and with no key column it becomes the
            // column count plus one.
            int pkColumnIndex = 1;

            for (FlexColumn tmpObj : columns) {
                if (tmpObj.ispkcolumn) {
                    break;
                }
                pkColumnIndex++;
            }

            // The dataset columns are expected to line up with the display columns, since
            // constructXML reads cells by the same 1-based position.
            xmlData = this.constructXML(request, ds, searchedColumnValues, pageNumber, viewId, columns, totalRecords, pkColumnIndex);
            ds.close();
        } finally {
            // The result set and connection are closed quietly here even when rendering throws;
            // closing ds again after the explicit close above is expected to be harmless.
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }

        // Clean up only if next cleanup time has reached
        if (((System.currentTimeMillis() - cleanupStartTime) / 60000) > 6) {
            // The sweep runs once more than six whole minutes have passed since the last one:
            // 419999 ms elapsed gives 6 and skips it, 420000 ms gives 7 and runs it.
            removeInActiveListviewSQL();
        }
        
        return xmlData;
    }

    /**
     * Removes activeSQL entries idle for more than five whole minutes (360000 ms or more) and
     * restarts the sweep timer; any failure is swallowed and the timer is still reset.
     */
    private void removeInActiveListviewSQL() throws Exception {
      
        try {
            Set keys = activeSQL.keySet();
            // The map is locked while it is scanned and changed, and a load-balancer lock is held
            // for the same span and released by try-with-resources.
            synchronized (activeSQL) {
                
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                    Listview listObj = null;
                    long currentTime = System.currentTimeMillis();
                    List<String> idleCachedSQL = new ArrayList<String>();
                    String cacheId = null;

                    for (Iterator it = keys.iterator(); it.hasNext();) {
                        cacheId = (String) it.next();
                        listObj = activeSQL.get(cacheId);

                        // Idle keys are collected first and removed afterwards, because removing
                        // entries while iterating the key set would break the iterator.
                        if (((currentTime - listObj.lastAccessed) / 60000) > 5) {
                            idleCachedSQL.add(cacheId);
                        }
                    }

                    for (String id : idleCachedSQL) {
                        activeSQL.remove(id);
                    }
                }
            }
        } catch(Exception e) { 
            //do nothing
        }   
        cleanupStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the global search: a LIKE "*text*" on every displayed column of CHAR, NCHAR or SCHAR
     * type, ORed together and ANDed onto the existing criteria. Searching "net" matches any such
     * column that contains "net".
     */
    private void updateGlobalSearchCriteria(SelectQuery sql, List<FlexColumn> columnList, String searchText) throws Exception {
        Criteria criteria = null;
        String wilcardChar = "*";
        searchText = wilcardChar + searchText + wilcardChar;
        
        QueryUtil queryUtilObj = new QueryUtil();

        for (FlexColumn columnObj : columnList) {
            String columnType = MetaDataUtil.getTableDefinitionByName(columnObj.tablename).getColumnDefinitionByName(columnObj.name).getDataType();
            // Only character columns take part; column types are read from the table metadata by
            // the column's table name.
            if ("CHAR".equals(columnType) || "NCHAR".equals(columnType) || "SCHAR".equals(columnType)) {
                if (criteria != null) {
                    criteria = criteria.or(Column.getColumn(columnObj.tablename, columnObj.name), searchText, QueryConstants.LIKE, false);
                } else {
                    criteria = new Criteria(Column.getColumn(columnObj.tablename, columnObj.name), searchText, QueryConstants.LIKE, false);
                }
            }
        }

        Criteria existingCriteria = sql.getCriteria();

        if (existingCriteria != null) {
            existingCriteria = existingCriteria.and(criteria);
        } else {
            existingCriteria = criteria;
        }

        sql.setCriteria(existingCriteria);
    }

    /**
     * Applies per-column searches from "SC-Table-COLUMN" parameters. Searches on displayed columns
     * are prefixed with the column id so getCriteria finds table and column at parts 2 and 3, and
     * their text is recorded for the header row; the rest get a dummy "1-" prefix.
     */
    private void updateCustomSearchcriteria(SelectQuery sql, HttpServletRequest request, ArrayList<String> customSearchColumns, ArrayList<FlexColumn> displayColumns, Map searchedColumnValues) throws Exception {
        String searchColumnText = "SC-";
        Long index = 1l;
        String columnName = null;

        for (FlexColumn column : displayColumns) {
            // The name is rebuilt from the display column, for example "SC-WorkOrder-TITLE", to
            // match the queued parameter names.
            columnName = searchColumnText + column.tablename + separatorString + column.name;

            if (customSearchColumns.indexOf(columnName) >= 0) {
                Criteria cri = this.getCriteria(sql, column.id + "-"+columnName, request.getParameter(columnName).trim());
                searchedColumnValues.put(column.id + "", request.getParameter(columnName).trim());
                sql.setCriteria(cri);
                // Matched names leave the queue, so only searches on columns not being displayed
                // reach the loop below.
                customSearchColumns.remove(columnName);
            }
            index++;
        }

        if (customSearchColumns.size() > 0) {
            for (String column : customSearchColumns) {
                Criteria cri = this.getCriteria(sql, "1-"+column, request.getParameter(column).trim());
                sql.setCriteria(cri);
            }
        }
    }

    /**
     * Splits a four-part name such as "7-SC-WorkOrder-TITLE" and returns the query's criteria with
     * WorkOrder.TITLE LIKE "*value*" ANDed on; the caller sets it back on the query.
     */
    private Criteria getCriteria(SelectQuery sql, String searchColumnName, String searchColumnValue) throws Exception {
        String[] columnDetails = searchColumnName.split("-");
        String tableName = columnDetails[2];
        String columnName = columnDetails[3];

        Criteria cri = sql.getCriteria();

        if (cri != null) {
            cri = cri.and(Column.getColumn(tableName, columnName), "*" + searchColumnValue + "*", QueryConstants.LIKE, false);
        } else {
            cri = new Criteria(Column.getColumn(tableName, columnName), "*" + searchColumnValue + "*", QueryConstants.LIKE, false);
        }
        return cri;
    }

    /**
     * Returns the first column marked as primary key, qualified with the view's base table rather
     * than the column's own table, or null when none is marked.
     */
    private Column getPKColumn(ArrayList<FlexColumn> columnObj, Long viewId) throws Exception {
        for (FlexColumn obj : columnObj) {
            if (obj.ispkcolumn) {
                return Column.getColumn(getBaseTable(viewId), obj.name);
            }
        }
        return null;
    }

    /**
     * Replaces the user's saved sort for the view with the given column and direction, then drops
     * the stored query so the next build follows the new sort.
     */
    private void updateDefaultSortColumn(Long viewId, String sortTable, String sortColumn, Boolean isAscending) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria cri = new Criteria(Column.getColumn("SortColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SortColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cri);

        Row row = new Row("SortColumnDetails");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        row.set("COLUMNID", getColumnId(sortTable, sortColumn, viewId));
        row.set("ISASCENDING", isAscending);

        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        dObject.addRow(row);
        ResourcesUtil.getInstance().add(dObject);

        cri = new Criteria(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * True only for a column of the view's table (name or alias) that the user's layout does not
     * hide; an unknown column gives false.
     */
    private Boolean isVisible(String tableName, String columnName, Long viewId) throws Exception {
        Long tableId = getTableId(tableName, viewId);
        ArrayList<FlexColumn> colObjs = getColumnDetails(viewId);

        for (FlexColumn obj : colObjs) {
            if (obj.tableid.equals(tableId) && obj.name.equals(columnName)) {
                return !obj.hide;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Finds a column id from table (name or alias) and column name in the user's column list;
     * returns null when it is not there.
     */
    private Long getColumnId(String tableName, String columnName, Long viewId) throws Exception {
        Long tableId = getTableId(tableName, viewId);
        ArrayList<FlexColumn> colObjs = getColumnDetails(viewId);

        for (FlexColumn obj : colObjs) {
            if (obj.tableid.equals(tableId) && obj.name.equals(columnName)) {
                return obj.id;
            }
        }

        return null;
    }

    /**
     * Returns the effective width of a column, saved width first, or null for an unknown id.
     */
    private Integer getColumnWidth(Long viewId, Long columnId) throws Exception {
        ArrayList<FlexColumn> colObjs = this.getColumnDetails(viewId);

        for (FlexColumn obj : colObjs) {
            if (obj.id.equals(columnId)) {
                return obj.width;
            }
        }

        return null;
    }

    /**
     * Resolves a table by NAME or ALIAS within the view; a table that is not part of the view
     * makes row null here.
     */
    private Long getTableId(String tableName, Long viewId) throws Exception {
        DataObject alltables = getAllTables(viewId);
        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, QueryConstants.EQUAL, false);
        cri = cri.or(new Criteria(Column.getColumn("FlexiTable", "ALIAS"), tableName, QueryConstants.EQUAL, false));
        Row row = alltables.getRow("FlexiTable", cri);
        return (Long) row.get("FLEXITABLEID");
    }

    /**
     * A column may be filtered only when its table belongs to the view and neither the given name,
     * the real NAME nor the ALIAS with the column is restricted.
     */
    private boolean isFilterableColumn(String tableName, String columnName, Long viewId) throws Exception {
        DataObject alltables = getAllTables(viewId);
        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, QueryConstants.EQUAL, false);
        cri = cri.or(new Criteria(Column.getColumn("FlexiTable", "ALIAS"), tableName, QueryConstants.EQUAL, false));
        Row row = alltables.getRow("FlexiTable", cri);
        if (row == null) {
            return false;
        }
        Map restrictedFields = (HashMap) CustomReportUtil.getInstance().getRestrictedAPIKeysWithDBInfo();
        if (restrictedFields.containsValue(tableName + "." + columnName) || restrictedFields.containsValue(row.get("NAME") + "." + columnName)) {
            return false;
        }
        return row.get("ALIAS") == null || !restrictedFields.containsValue(row.get("ALIAS") + "." + columnName);
    }

    /**
     * Writes the page as XML: <rows> holds page, total, a header <row id="0"> with one cell per
     * column (id, width and a search marker), and <html_rows> holding the data as HTML table rows
     * in a single text node. With no data a row and an HTML row with id -1 and empty cells are
     * added.
     */
    private String constructXML(HttpServletRequest request, DataSet ds, Map searchedColumnValues, Integer pageNumber, Long viewId, ArrayList<FlexColumn> columns, Integer totalRecords, int pkColumnIndex) throws Exception {
        int colCount = columns.size();

        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();

        Document doc = builder.newDocument();

        Element rows = (Element) doc.createElement("rows");
        doc.appendChild(rows);

        Element page = (Element) doc.createElement("page");
        page.appendChild(doc.createTextNode(pageNumber.toString()));
        rows.appendChild(page);

        Element total = (Element) doc.createElement("total");
        total.appendChild(doc.createTextNode(totalRecords.toString()));
        rows.appendChild(total);

        String rowName = "row";
        String cellName = "cell";
        String emptyString = "";
        String idAttribute = "id";
        String searchField = "##SRH##";
        Element row = (Element) doc.createElement(rowName);
        row.setAttribute(idAttribute, "0");
        rows.appendChild(row);
        String viewName = getFlexiViewName(viewId);
        Object value = null;
        String strValue = null;
        int type;
        Element cell = null;

        String searchedText = null;
        int searchedColumnIndex = -1;
        FlexColumn tempObj = null;

        for (int i = 1; i <= colCount; i++) {
            tempObj = columns.get(i - 1);
            cell = (Element) doc.createElement(cellName);
            cell.setAttribute(idAttribute, tempObj.id.toString());
            cell.setAttribute("width", tempObj.width.toString());
            // Searchable VARCHAR columns get "##SRH##", or "##SRH##-text" when a search value is
            // recorded under the cell's 1-based position; other columns get an empty cell.
            if (searchedColumnValues != null && isSearchEnabled(ds.getColumnType(i), tempObj)) {
                searchedText = (String) searchedColumnValues.get("" + i);
                if (searchedText != null) {
                    searchedColumnIndex = i;
                    cell.appendChild(doc.createTextNode(searchField + "-" + searchedText));
                } else {
                    cell.appendChild(doc.createTextNode(searchField));
                }
            } else {
                cell.appendChild(doc.createTextNode(emptyString));
            }
            row.appendChild(cell);
        }

        // Creating the preprocessor also refreshes linkDetails and classDetails, which
        // getParameterList just below needs.
        FlexiPreprocess pre = getPreProcessor(viewId, request);

        Long userId = ServiceDeskUtil.getInstance().getUserId();
        boolean isHavingData = false;

        // Column names used in any link template of the displayed columns; null when no link
        // applies.
        String[] params = this.getParameterList(columns, colCount);
        // Preparing columns data as HTML string
        Element htmlRow = (Element) doc.createElement("html_rows");
        rows.appendChild(htmlRow);
        // The HTML rows are built as one string and stored as text, so the serializer escapes the
        // markup inside the XML.
        StringBuffer buffer = new StringBuffer();
        String paramString = "#0#";
        String trStartTag = "<tr id='#0#'>";
        String tdStartTag = "<td><div style='text-align: left; width: #0#px;'>";
        String tdEndTag = "</div></td>";
        String trEndTag = "</tr>";
        String widthString = "width";

        while (ds.next()) {
            isHavingData = true;

            // Each table row's id is the key value of that data row.
            buffer.append(trStartTag.replaceAll(paramString, ds.getValue(pkColumnIndex).toString()));

            for (int i = 1; i <= colCount; i++) {
                value = ds.getValue(i);

                // A null value is rendered as an empty cell.
                value = value != null ? value : emptyString;
                type = ds.getColumnType(i);
                // Character and LOB values are HTML-encoded before rendering; numbers and dates
                // pass through as they are.
                if (Types.BLOB == type || Types.CHAR == type || Types.NCHAR == type || Types.CLOB == type || Types.NCLOB == type || Types.VARCHAR == type || Types.NVARCHAR == type || Types.LONGVARCHAR == type || Types.LONGNVARCHAR == type) {
                    strValue = value.toString();
                    if (strValue != null) {
                        value = XSSEncoder.getInstance().encodeHTML(value.toString());
                    }
                }
                tempObj = columns.get(i - 1);
                buffer.append(tdStartTag.replaceAll(paramString, tempObj.width.toString()));

                // The link is resolved against the current data row and stored on the shared
                // column object, so each row overwrites the previous row's link.
                if (tempObj.linkid != null && params != null) {
                    tempObj.link = this.getLink(ds, tempObj.linkid, params);
                    tempObj.classname = classDetails.get(tempObj.linkid);
                }

                // The view's preprocessor decides the final HTML of each cell.
                buffer.append(pre.renderCellValue(tempObj, viewName, userId, value, ds));
                buffer.append(tdEndTag);
            }
            buffer.append(trEndTag);
        }

        // An empty result still sends one row with id -1, so the grid has a row of the right
        // width.
        if (!isHavingData) {
            value = null;
            row = (Element) doc.createElement(rowName);
            row.setAttribute(idAttribute, "-1");
            rows.appendChild(row);
            Element emptyCell = null;

            for (int i = 1; i <= colCount; i++) {
                tempObj = columns.get(i - 1);
                if (i == searchedColumnIndex) {
                    value = "No data found.";
                } else {
                    value = emptyString;
                }
                emptyCell = (Element) doc.createElement(cellName);
                emptyCell.setAttribute(idAttribute, tempObj.id.toString());
                emptyCell.setAttribute(widthString, tempObj.width.toString());
                emptyCell.appendChild(doc.createTextNode(""));
                row.appendChild(emptyCell);
            }

            buffer.append(trStartTag.replaceAll(paramString, "-1"));
            for (int i = 1; i <= colCount; i++) {
                tempObj = columns.get(i - 1);
                buffer.append(tdStartTag.replaceAll(paramString, tempObj.width.toString()));

                if (tempObj.linkid != null && params != null) {
                    tempObj.link = this.getLink(ds, tempObj.linkid, params);
                    tempObj.classname = classDetails.get(tempObj.linkid);
                }

                buffer.append(emptyString);
                buffer.append(tdEndTag);
            }
            buffer.append(trEndTag);
        }
        // All data rows end up as a single text node under html_rows.
        htmlRow.appendChild(doc.createTextNode(buffer.toString()));

        DOMSource domSource = new DOMSource(doc);
        // External DTD and stylesheet access is turned off on the factory before serializing.
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,"");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
        Transformer transformer = tf.newTransformer();
        // The XML declaration is omitted and the text is produced with ISO-8859-1 as its encoding.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        transformer.transform(domSource, sr);
        return sw.toString();
    }

    /**
     * Fills a link template from the current data row and wraps it in the anchor.
     * "function:openItem({ID})" with ID 42 becomes "javascript:openItem(42)" inside href. An
     * unknown link id or any error gives null.
     */
    private String getLink(DataSet ds, Long linkId, String[] params) throws Exception {
        if(linkDetails!=null){
            try{
                String link = (String) linkDetails.get(linkId);
                Object value = null;
                // Every collected placeholder is tried; a placeholder not in this link's template
                // leaves the link unchanged.
                for (String param : params) {
                    value = ds.getValue(param);
                    if (value != null) {
                        link = link.replaceAll("\\" + openParentheses + param + "\\" + closeParentheses, value.toString());
                    }
                }
                // "url:" is 4 characters and "function:" is 9, so each substring cuts exactly the
                // prefix that was matched.
                if (link.toLowerCase().startsWith(urlSyntax)) {
                    link = link.substring(4, link.length());
                } else if (link.toLowerCase().startsWith(functionSyntax + javascriptSyntax)) {
                    link = link.substring(9, link.length());
                } else if (link.toLowerCase().startsWith(functionSyntax)) {
                    link = javascriptSyntax + link.substring(9, link.length());
                }
                // The anchor keeps ##DATA## in place, for the cell renderer to fill.
                link = alinkSyntax.replaceAll(linkSyntax, link);
                return link;
            }catch(Exception e){
                // Any failure while resolving, such as a name missing from the dataset, drops the
                // link for this cell.
                return null;
            }
        }
        else{
            return null;
        }
    }

    /**
     * Collects placeholder names from the link templates of the first colCount columns: templates
     * are joined and split on "{", and each piece is cut at "}". "/a?x={ID}&y={NAME}" gives ["ID",
     * "NAME"].
     */
    private String[] getParameterList(ArrayList<FlexColumn> columns, int colCount) throws Exception {
        if(linkDetails!=null){
            String[] params = null;
            FlexColumn tempObj = null;
            String linkData = "";

            for (int i = 0; i < colCount; i++) {
                tempObj = columns.get(i);
                if (tempObj.linkid != null) {
                    linkData = linkData + linkDetails.get(tempObj.linkid);
                }
            }

            // An empty join means no column has a link, and null is returned below; a template
            // without "{" also gives null.
            if (!linkData.equals("")) {
                String[] tmp = linkData.split("\\" + openParentheses);

                if (tmp.length > 1) {
                    params = new String[tmp.length - 1];
                    for (int i = 1; i < tmp.length; i++) {
                        params[i - 1] = tmp[i].split("\\" + closeParentheses)[0];
                    }
                }
                return params;
            }
        }
        return null;
    }

    /**
     * Only VARCHAR columns marked searchable get a search box in the header row.
     */
    private boolean isSearchEnabled(int sqlType, FlexColumn columnObj) throws Exception {
        // Search will be allowed only for text fields
        if (!(java.sql.Types.VARCHAR == sqlType)) {
            return false;
        }
        return columnObj.search;
    }

    /**
     * Creates the view's preprocessor (its own class or the default), sets view id, name and
     * request on it, and refreshes the link maps; a new object is made on each call.
     */
    private FlexiPreprocess getPreProcessor(Long viewId, HttpServletRequest request) throws Exception {
        DataObject views = this.getAllFlexiViews();

        FlexiPreprocess obj = getPreProcessorClass(viewId, views);

        Row row = views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "VIEWID"), viewId, QueryConstants.EQUAL));

        obj.setViewId((Long) row.get("VIEWID"));
        obj.setViewName((String) row.get("NAME"));
        obj.setServletRequest(request);
        obj.setLinkDetails(getLinkDetails());

        return obj;
    }

    /**
     * Instantiates the PREPROCESSOR class named on the view through its no-argument constructor; a
     * null name gives the default FlexiPreprocess, and the named class has to be a
     * FlexiPreprocess.
     */
    private FlexiPreprocess getPreProcessorClass(Long viewId, DataObject views) throws Exception {
        FlexiPreprocess obj = null;
        Row row = views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "VIEWID"), viewId, QueryConstants.EQUAL));
        String className = (String) row.get("PREPROCESSOR");

        if (className == null) {
            obj = new FlexiPreprocess();
        } else {
            Class clazz = Class.forName(className);
            obj = (FlexiPreprocess) clazz.newInstance();
        }

        return obj;
    }

    /**
     * Same as the id-based version, but finds the view by name.
     */
    private FlexiPreprocess getPreProcessor(String viewName, HttpServletRequest request) throws Exception {
        FlexiPreprocess obj = null;
        DataObject views = this.getAllFlexiViews();

        Row row = views.getRow("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "NAME"), viewName, QueryConstants.EQUAL, false));
        String className = (String) row.get("PREPROCESSOR");

        if (className == null) {
            obj = new FlexiPreprocess();
        } else {
            Class clazz = Class.forName(className);
            obj = (FlexiPreprocess) clazz.newInstance();
        }

        obj.setViewId((Long) row.get("VIEWID"));
        obj.setViewName((String) row.get("NAME"));
        obj.setServletRequest(request);
        obj.setLinkDetails(getLinkDetails());

        return obj;
    }

    /**
     * This method updates the SelectQuery object with the Personalized View ( columns selected by the user)
     * 
     * @param sql
     * @param viewId
     * @throws Exception
     */
    public void updatePersonalizedColumns(SelectQuery sql, Long viewId) throws Exception {
        // The SELECT columns are matched to view columns by NAME only, so a column name found in
        // several tables resolves to the first matching row.
        DataObject dObject = getInstance().getAllColumns(viewId);
        DataObject persDO = getPersonalizedColumnsAsDO(viewId, ServiceDeskUtil.getInstance().getUserId());

        if (persDO.containsTable("DisplayColumnDetails") && dObject.containsTable("FlexiColumn")) {
            List<Column> removedList = new ArrayList<Column>();
            List<Column> allColumns = sql.getSelectColumns();
            String columnName = null;
            Long columnId = null;
            Row row = null;
            Row tempRow = null;
            // A select column is removed when the user hid it and it is not a default-in-select
            // column; columns missing from the view or the layout stay.
            for (Column columnObj : allColumns) {
                columnName = columnObj.getColumnName();
                tempRow = dObject.getRow("FlexiColumn", new Criteria(Column.getColumn("FlexiColumn", "NAME"), columnName, QueryConstants.EQUAL));
                if (tempRow != null) {
                    columnId = (Long) tempRow.get("FLEXICOLUMNID");
                    row = persDO.getRow("DisplayColumnDetails", new Criteria(Column.getColumn("DisplayColumnDetails", "COLUMNID"), columnId, QueryConstants.EQUAL));
                    if (row != null) {
                        if ((Boolean) row.get("ISVISIBLE") == false && (!((Boolean) tempRow.get("ISDEFAULTINSELECT")))) {
                            removedList.add(columnObj);
                        }
                    }
                }
            }
            if (removedList.size() > 0) {
                for (Column columnObj : removedList) {
                    sql.removeSelectColumn(columnObj);
                }
            }
            // After removal the remaining columns are put in the user's layout order.
            this.reOrderSelectedColumn(sql, persDO, dObject);
        }
    }

    /**
     * Clears all personalization of a user for a view: layout, stored query and saved sort.
     */
    public void removePersonalization(Long viewId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DisplayColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);

        criteria = new Criteria(Column.getColumn("FlexiViewSQL", "VIEWID"), viewId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("FlexiViewSQL", "USERID"), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);

        criteria = new Criteria(Column.getColumn("SortColumnDetails", "VIEWID"), viewId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SortColumnDetails", "USERID"), userId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * Reorders SELECT columns to the layout: visible layout columns come first in ORDERID order,
     * then every other column in its original order. Select [A, B, C] with visible layout [C, A]
     * gives [C, A, B].
     */
    private void reOrderSelectedColumn(SelectQuery sql, DataObject persDO, DataObject allColumnDO) throws Exception {
        List<Column> allColumns = sql.getSelectColumns();
        Map<String, Column> columnDetails = new LinkedHashMap<String, Column>();

        // Columns are keyed by name alone, so two select columns with the same name keep only the
        // later one.
        for (Column column : allColumns) {
            columnDetails.put(column.getColumnName(), column);
        }

        // remove all columns
        for (Column column : allColumns) {
            sql.removeSelectColumn(column);
        }

        Row row = null;
        Long displayColumnId = null;
        String columnName = null;
        // Only visible layout rows are placed first, in the layout's ORDERID order.
        Criteria criteria = new Criteria(Column.getColumn("DisplayColumnDetails", "ISVISIBLE"), Boolean.TRUE, QueryConstants.EQUAL);
        List<String> addedColumnList = new ArrayList<String>();

        for (Iterator it = persDO.getRows("DisplayColumnDetails", criteria); it.hasNext();) {
            displayColumnId = (Long) (((Row) it.next()).get("COLUMNID"));

            row = allColumnDO.getRow("FlexiColumn", new Criteria(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"), displayColumnId, QueryConstants.EQUAL));

            if (row != null) {
                columnName = (String) row.get("NAME");
                sql.addSelectColumn(columnDetails.get(columnName));

                addedColumnList.add(columnName);
            }
        }
        // Columns not placed above, hidden or outside the layout, are appended so nothing selected
        // is lost.
        if (columnDetails.size() > 0) {
            for (Iterator it = columnDetails.keySet().iterator(); it.hasNext();) {
                columnName = (String) it.next();
                if (!addedColumnList.contains(columnName)) {
                    sql.addSelectColumn(columnDetails.get(columnName));
                }
            }
        }
    }

    /**
     * Refreshes the access time of the user's stored list query so the idle sweep keeps it;
     * nothing happens when none is stored.
     */
    public void updateListviewActivity(Long viewId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Listview listObj = activeSQL.get(userId + "-" + viewId);

        if (listObj != null) {
            listObj.lastAccessed = System.currentTimeMillis();
            activeSQL.put(userId + "-" + viewId, listObj);
        }
    }

    /**
     * Exports the rows of the user's current list query to a file and returns the file name. The
     * query from the last data fetch is cloned, its range opened to all rows, the preprocessor
     * builds the export SQL for the visible columns, and the renderer class writes the report.
     */
    public String exportList(HttpServletRequest req) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(req);

        String viewName = req.getParameter("viewName");
        // "ExportsoftwareList" becomes "softwareList", the view whose fetched query is exported.
        if (MODULES.contains(viewName)) {
            viewName = viewName.replaceAll("Export", "");
        }
        Row flexiRow = this.getFlexiViewRow(viewName);
        Long viewId = (Long) flexiRow.get("VIEWID");
        // Export relies on a data fetch having stored a query for this user and view.
        Listview listObj = activeSQL.get(userId + "-" + viewId);
        listObj.lastAccessed = System.currentTimeMillis();
        SelectQuery queryObj = listObj.query;
        activeSQL.put(userId + "-" + viewId, listObj);

        if (queryObj == null) {
            throw new Exception("Kindly reload the page and try again.");
        }
        // The clone keeps the stored query's paging range for the grid while the export changes
        // its own copy.
        SelectQuery tmpObj = (SelectQuery) queryObj.clone();

        ArrayList<FlexColumn> selectedList = getColumnDetails(viewId);
        ArrayList<FlexColumn> columns = getDisplayColumnDetails(selectedList, bnd, true);

        // For Arabic the column order is reversed.
        if ("ar".equals(ResourcesUtil.getInstance().getLocale(req).getLanguage())) {
            ArrayList<FlexColumn> sortedList = new ArrayList<FlexColumn>(columns.size());
            for (int size = columns.size() - 1; size >= 0; size--) {
                sortedList.add(columns.get(size));
            }
            columns = sortedList;
        }

        // Export fetches all rows
        DataAccessUtil.setRangeWithSort(tmpObj, new Range(1, -1));
        String sqlQuery = this.getPreProcessor(viewId, req).getExportSQLString(tmpObj, columns);

        // Clean up only if next cleanup time has reached
        if (((System.currentTimeMillis() - cleanupStartTime) / 60000) > 6) {
            this.removeInActiveListviewSQL();
        }

        String className = this.getRendererClassName(flexiRow);
        Class clazz = Class.forName(className);
        DefaultReportCustomizer rendererClass = null;

        // Only DefaultReportCustomizer itself or a direct subclass is accepted, since just the
        // immediate superclass is checked.
        if (!"com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer".equals(clazz.getSuperclass().getName()) && !"com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer".equals(clazz.getName())) {
            throw new Exception("Renderer class should implement the class 'com.advanced.servicedesk.reports.utils.DefaultReportCustomizer'");
        } else {
            rendererClass = (DefaultReportCustomizer) clazz.newInstance();
        }
        // The file type parameter decides the file name and the export format.
        String fileName = ReportUtil.getInstance().getReportFileName(req.getParameter("fileType"));
        ReportUtil.getInstance().writeStreamToFile(ReportUtil.getInstance().export(sqlQuery, req.getParameter("fileType"), bnd.getString((String) flexiRow.get("DISPLAYNAME")), rendererClass), fileName);
        return fileName;
    }

    /**
     * A view without EXPORTRENDERER uses DefaultExportRenderer.
     */
    private String getRendererClassName(Row flexiRow) throws Exception {
        String rendererClass = (String) flexiRow.get("EXPORTRENDERER");

        if (rendererClass == null) {
            rendererClass = "com.calvodex.flexilistview.util.DefaultExportRenderer";
        }

        return rendererClass;
    }

    private String getDataType(Column columnObj) throws Exception {
        return MetaDataUtil.getTableDefinitionByName(columnObj.getTableAlias()).getColumnDefinitionByName(columnObj.getColumnName()).getDataType();
    }

    /**
     * Entry of activeSQL: the key it is stored under, the query last built for it, and the time it
     * was last used.
     */
    private class Listview {
        public String guid = null;
        public SelectQuery query = null;
        /**
         * Set at creation and refreshed on each reuse; the sweep compares it with the clock.
         */
        public long lastAccessed = System.currentTimeMillis();

        @Override
        public String toString() {
            // Shows characters 1 to 9 of the query's text, so the query text must be at least 10
            // characters long.
            return this.guid + "-" + this.query.toString().substring(1, 10) + "-" + new Date(this.lastAccessed);
        }
    }
}
