/*
 * Customizes list-view rendering: it localizes column headers, replaces headers of user-defined
 * field columns with aliases from the ColumnAliases table, adds action links and default text to
 * cells, cuts values so they do not end inside an HTML entity, formats dates in the user's format
 * and time zone, and applies renderer options. Column aliases are loaded lazily into
 * columnAliasDataObj by whichever of initCellRendering or checkIfColumnRendererable runs first,
 * and are reused for the life of the instance. actionDataObj is filled by initLinkForActionName
 * and read by renderCell. processRendererProps runs last in renderCell, so it works on the final
 * VALUE.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class SDDefaultTransformer extends DefaultTransformer {

    /**
     * Menu item data for the column's configured action, holding its WebMenuItem and ACParams
     * rows; while it is null, cells get no action link.
     */
    private DataObject actionDataObj = null;
    /**
     * Merged ColumnAliases rows for the view's UDF and GUDF tables. It is loaded once, then read
     * by header rendering and by the column visibility check.
     */
    private DataObject columnAliasDataObj = null;
    /**
     * Table names read from the view model's UDF_FIELDS_TABLE and GUDF_FIELDS_TABLE features; each
     * alias fetch sets both again.
     */
    private String udfTableName = null;
    private String gudfTableName = null;
    private static Logger logger = Logger.getLogger(SDDefaultTransformer.class.getName());



    /**
     * Builds one DataObject holding the ColumnAliases rows of both feature tables. Each table's
     * rows are looked up in the UDF cache under the table name; on a miss they are queried and
     * cached, so later fetches for the same table skip the database. An unset feature adds
     * nothing, and if both are unset the result is the empty DataObject from constructDataObject.
     */
    private DataObject fetchColumnAliasDO(TransformerContext transCtx) throws Exception {
        this.udfTableName = transCtx.getViewContext().getModel().getFeatureValue("UDF_FIELDS_TABLE");
        DataObject gldaob = ResourcesUtil.getInstance().constructDataObject();
        DataObject daob = null;
        if (this.udfTableName != null) {
            ArrayList tableNames = new ArrayList();
            tableNames.add("ColumnAliases");
            daob = (DataObject) CacheUtil.getFromCache("UDF", this.udfTableName, tableNames, false);
            if (daob == null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                // Only alias rows whose TABLENAME equals the feature table are fetched.
                sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), this.udfTableName, 0));
                SortColumn sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), true);
                // Project and worklog field tables are ordered by alias id, while other UDF tables
                // are ordered by column name.
                if ((this.udfTableName.equals(MDHSettings.getInstance().getDynamicTableName("Project_Fields"))) || (this.udfTableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields")))) {
                    sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true);
                }
                sql.addSortColumn(sc);
                daob = DataAccessUtil.getInstance().get(sql);
                CacheUtil.addToCache("UDF", this.udfTableName, daob, tableNames);
            }
            // Merging lets a single lookup by COLUMNNAME find an alias from either table.
            gldaob.merge(daob);
        }
        this.gudfTableName = transCtx.getViewContext().getModel().getFeatureValue("GUDF_FIELDS_TABLE");
        DataObject daob1 = null;
        if (this.gudfTableName != null) {
            ArrayList tableNames = new ArrayList();
            tableNames.add("ColumnAliases");
            daob1 = (DataObject) CacheUtil.getFromCache("UDF", this.gudfTableName, tableNames, false);
            if (daob1 == null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), this.gudfTableName, 0));
                // Unlike the UDF branch, GUDF rows are fetched without a sort order.
                daob1 = DataAccessUtil.getInstance().get(sql);
                CacheUtil.addToCache("UDF", this.gudfTableName, daob1, tableNames);
            }
            gldaob.merge(daob1);
        }
        return gldaob;
    }

    @Override
    public void initCellRendering(TransformerContext transCtx) throws Exception {
        PageContext pageContext = transCtx.getPageContext();
        // A page context without a request is cleared before the base setup runs, so the base
        // class receives null instead of that context.
        if ((pageContext != null) && (pageContext.getRequest() == null)) {
            transCtx.setPageContext(null);
        }
        super.initCellRendering(transCtx);

        // Aliases are fetched only on the first call; later calls reuse the stored object.
        if (this.columnAliasDataObj == null) {
            this.columnAliasDataObj = fetchColumnAliasDO(transCtx);
        }

        // The formatter is replaced only when the base setup left one in sdf; a null sdf stays
        // null.
        if (sdf != null) {
            String format = ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId());
            HashMap map = transCtx.getRendererConfigProps();
            if (map != null) {
                String type = (String) map.get("DATE_TIME_FORMAT");
                // DATE_TIME_FORMAT picks the pattern: DATE uses the user's date-only format,
                // DATE_TIME uses the user's time format, and any other value or a missing setting
                // keeps the general user date format.
                if ((type != null) && ("DATE".equals(type))) {
                    format = ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                } else if ("DATE_TIME".equals(type)) {
                    format = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                }
            }
            sdf = new SimpleDateFormat(format);
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
            // TimeZone.getTimeZone falls back to GMT for an unknown id, so an unrecognized user
            // zone still yields a working formatter.
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            sdf.setTimeZone(stm);
        }
        this.trimMsgLink = "showTrimmedMessage";
    }

    @Override
    public void renderHeader(TransformerContext transCtx) {
        try {
            HttpServletRequest req = transCtx.getViewContext().getRequest();
            super.renderHeader(transCtx);
            HashMap renAttr = transCtx.getRenderedAttributes();
            DataObject colDO = transCtx.getColumnConfiguration();
            String propName = transCtx.getPropertyName();
            // Without a property name, the column alias from the column configuration is used both
            // for the UDF alias lookup and for the numeric-check list.
            if (propName == null) {
                propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            String dispName = transCtx.getDisplayName();
            try {
                // A hidden header skips localization. If the lookup fails, the raw name is
                // HTML-encoded unless it is the "&nbsp;" placeholder, which must stay markup.
                if (((Boolean) colDO.getFirstValue("ACColumnConfiguration", "ISHEADERVISIBLE")).booleanValue()) {
                    dispName = new SDResourceBundle(req).getString((String) colDO.getFirstValue("ACColumnConfiguration", "DISPLAYNAME"));
                }
               
                ((DefaultTransformerContext)transCtx).setDisplayName(dispName);
            } catch (Exception ex) {
                if (!"&nbsp;".equals(dispName)) {
                    dispName=XSSEncoder.getInstance().encodeHTML(dispName);
                    ((DefaultTransformerContext)transCtx).setDisplayName(dispName);
                    logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
                }
            }
            // For a column whose name contains UDF, a matching alias row's ALIASNAME replaces the
            // localized name and is HTML-encoded. If no row matches, the earlier display name is
            // simply set again.
            if ((this.columnAliasDataObj != null) && (propName.indexOf("UDF") >= 0)) {
                Criteria rowCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), propName, 0);
                Row reqRow = this.columnAliasDataObj.getRow("ColumnAliases", rowCrit);
                if (reqRow != null) {
                    dispName = (String) reqRow.get("ALIASNAME");
                    dispName=XSSEncoder.getInstance().encodeHTML(dispName);
                }
                ((DefaultTransformerContext)transCtx).setDisplayName(dispName);
            }
            // VALUE takes the display name from the context, which holds the last name set above.
            renAttr.put("VALUE", transCtx.getDisplayName());
            boolean isHeaderVisible = ((Boolean) colDO.getFirstValue("ACColumnConfiguration", "ISHEADERVISIBLE")).booleanValue();
            // A hidden header shows a 16 by 1 spacer image instead of text, overriding any name
            // chosen above.
            if (!isHeaderVisible) {
                renAttr.put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
            }
            // This runs last, so an exception earlier in the header skips registering the
            // numeric-check exclusion.
            processHeaderRendererProps(transCtx, propName);
        } catch (Exception ex) {
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }

    @Override
    public void renderCell(TransformerContext transCtx) throws Exception {
        super.renderCell(transCtx);
        HashMap columnProperties = transCtx.getRenderedAttributes();
        if (this.actionDataObj != null) {
            constructActionLink(transCtx);
        }
        HttpServletRequest req = transCtx.getViewContext().getRequest();

        Object val = transCtx.getPropertyValue();
        // Null and empty values both get the default text; the localized form is tried first, and
        // the raw key is used if the bundle lookup throws.
        if ((val == null) || (val.equals(""))) {
            try {
                if (this.defaultText != null) {
                    columnProperties.put("VALUE", ResourcesUtil.getInstance().getResourceBundle(req).getString(this.defaultText));
                } else {
                    transCtx.getRenderedAttributes().put("VALUE", "");
                }
            } catch (Exception ex) {
                columnProperties.put("VALUE", this.defaultText);
            }
        }

       Row columnConfigRow = transCtx.getColumnConfigRow();
            // The entity repair runs only for columns with a positive TRIM_LENGTH and a rendered
            // VALUE.
            if(columnConfigRow.get("TRIM_LENGTH") != null){
                int trimLength = (Integer)columnConfigRow.get("TRIM_LENGTH");
                    if(trimLength > 0 && columnProperties.containsKey("VALUE")){
                        String value = (String)String.valueOf(columnProperties.get("VALUE"));
                        // An empty VALUE falls back to the text in TRIMMED_VALUE.
                        if(value == null || "".equals(value)){
                            value = (String)columnProperties.get("TRIMMED_VALUE");
                        }
                        // Only values at least 4 characters longer than the trim length are
                        // checked. Splitting with limit -1 keeps trailing empty parts, so each
                        // count equals the number of occurrences. Example: "a &amp; b &lt" has two
                        // '&' and one ';', so it is cut at the last '&' to "a &amp; b  ...".
                        if(value != null && trimLength <= (value.length()-4) )
                        {
                            int count1 = value.split("&", -1).length - 1;
                            int count2 = value.split(";", -1).length - 1;
                            if(count1 > count2){
                                //Incomplete encoded entity
                                value = value.substring(0, value.lastIndexOf("&")) + " ...";
                                // The cut text is written to TRIMMED_VALUE whenever that key
                                // exists, otherwise to VALUE.
                                if(columnProperties.containsKey("TRIMMED_VALUE")){
                                    columnProperties.put("TRIMMED_VALUE", value);
                                }else{
                                    columnProperties.put("VALUE", value);
                                }
                            }
                        }
                    }
            }
        // Renderer options run after trimming, so a JS link wraps the final VALUE.
        processRendererProps(transCtx);
    }

    /**
     * When the renderer option NUMERIC_CHECK is NOT_REQUIRED, adds the property name wrapped in
     * double quotes (SUBJECT becomes "SUBJECT") to the request attribute
     * EXCLUDE_NUMERIC_CHECK_LIST, creating the list for the first such header. No duplicate check
     * is made, so the same name is added each time its header renders in the request.
     */
    public void processHeaderRendererProps(TransformerContext transCtx, String propName) {
        HashMap map = transCtx.getRendererConfigProps();
        transCtx.getRenderedAttributes();
        if (map != null) {
            String numCheck = (String) map.get("NUMERIC_CHECK");
            if ((numCheck != null) && (numCheck.equals("NOT_REQUIRED"))) {
                Object list = transCtx.getViewContext().getRequest().getAttribute("EXCLUDE_NUMERIC_CHECK_LIST");
                if (list != null) {
                    ((ArrayList) list).add("\"" + propName + "\"");
                } else {
                    list = new ArrayList();
                    ((ArrayList) list).add("\"" + propName + "\"");
                    transCtx.getViewContext().getRequest().setAttribute("EXCLUDE_NUMERIC_CHECK_LIST", list);
                }
            }
        }
    }

    /**
     * Applies the TYPE renderer option to the rendered attributes. CSS sets a class and blanks the
     * text, BOOLEANCOLUMN swaps the value for a localized label, and JS turns the cell into an
     * onclick link. Any other TYPE, or no options at all, leaves the cell unchanged.
     */
    public void processRendererProps(TransformerContext transCtx) {
        HashMap map = transCtx.getRendererConfigProps();
        HashMap renAttr = transCtx.getRenderedAttributes();
        if (map != null) {
            String type = (String) map.get("TYPE");
            if ((type != null) && (type.equals("CSS"))) {
                String colName = (String) map.get("COLNAME");
                String successClass = (String) map.get("SUCCESS_CLASS");
                String failureClass = (String) map.get("FAILURE_CLASS");
                // Without COLNAME the success class is used. With COLNAME, the associated value
                // decides: null, empty or "false" gives the failure class and also sets NOLINK.
                if (colName == null) {
                    renAttr.put("CSSCLASS", successClass);
                    renAttr.put("VALUE", "");
                } else {
                    Object obj = transCtx.getAssociatedPropertyValue(colName);
                    if ((obj == null) || (obj.toString().equals("")) || (obj.toString().equals("false"))) {
                        renAttr.put("CSSCLASS", failureClass);
                        renAttr.put("NOLINK", "true");
                        renAttr.put("VALUE", "");
                    } else {
                        renAttr.put("CSSCLASS", successClass);
                        renAttr.put("VALUE", "");
                    }
                }
            } else if ("BOOLEANCOLUMN".equals(type)) {
                try {
                    // The rendered VALUE chooses the option key, so a VALUE of true reads the
                    // option true_value and localizes it. If the lookup throws, the error is
                    // logged and VALUE keeps its text.
                    renAttr.put("VALUE", new SDResourceBundle(transCtx.getRequest()).getString((String) map.get(renAttr.get("VALUE") + "_value")));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occured while converting true/false in SDDefaultTransformer");
                }
            } else if ("JS".equals(type)) {
                // Builds javascript:FUNCTIONNAME("p1","p2",...) from PARAM1, PARAM2 and onward,
                // stopping at the first missing index. A parameter of the form ${COL} is replaced
                // by that column's value, passed through escapeJSStringLiteral; other parameters
                // are used as written. Example: with FUNCTIONNAME openTask, PARAM1 ${TASKID} whose
                // value is 12, and PARAM2 edit, the result is javascript:openTask("12","edit");
                StringBuilder function = new StringBuilder("javascript:");
                function.append((String) map.get("FUNCTIONNAME"));
                String param = (String) map.get("PARAM1");
                StringBuilder paramString = new StringBuilder();
                int paramIndex = 2;
                while (param != null) {
                    if ((param.startsWith("${")) && (param.endsWith("}"))) {
                        param = escapeJSStringLiteral(String.valueOf(transCtx.getAssociatedPropertyValue(param.substring(2, param.length() - 1))));
                    }
                    paramString.append("\"");
                    paramString.append(param);
                    paramString.append("\"");
                    paramString.append(",");
                    param = (String) map.get("PARAM" + paramIndex);
                    paramIndex++;
                }
                function.append("(");
                // Drops the trailing comma; with no parameters the call has empty parentheses.
                if (paramString.length() > 0) {
                    function.append(paramString.substring(0, paramString.length() - 1));
                }
                function.append(");");
                // The link attributes are removed so that only the onclick anchor handles clicks.
                renAttr.remove("LINK");
                renAttr.remove("ACTION_LINK");
                renAttr.remove("TARGET");
                renAttr.put("VALUE", "<a href='javascript:void(0);' onclick='" + function + "'>" + transCtx.getRenderedAttributes().get("VALUE") + "</a>");
            }
        }
    }

    /**
     * Keeps letters, digits, space, period, underscore, hyphen and comma. Every other char is
     * written as a backslash-u escape with four lowercase hex digits, so an apostrophe becomes
     * backslash-u-0027 and quotes or angle brackets in the value appear only as escapes.
     */
    private static String escapeJSStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == '_' || c == '-' || c == ',') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the action name from index 8 of the column row and loads its menu item data. A null
     * entry leaves any earlier actionDataObj in place.
     */
    protected void initLinkForActionName(TransformerContext transCtx, Row columnRow) throws Exception {
        if (columnRow.get(8) != null) {
            String actionName = (String) columnRow.get(8);
            this.actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }

    /**
     * Builds the cell link from the action's ACTIONLINK and appends NAME=value for each ACParams
     * row, taking the value from the associated column that the row's VALUE names. Example:
     * ACTIONLINK /Task.do with one param id mapped to TASKID, whose value is 7, gives
     * /Task.do?id=7&. When the cell has ACTUAL_VALUE the link goes to ACTION_LINK and LINK is
     * removed; otherwise it goes to LINK.
     */
    public void constructActionLink(TransformerContext transCtx) throws Exception {
        HashMap renAttr = transCtx.getRenderedAttributes();
        DataObject colDO = transCtx.getColumnConfiguration();
        String propName = transCtx.getPropertyName();
        if (propName == null) {
            propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        String configuredLink = (String) this.actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        String target = (String) this.actionDataObj.getFirstValue("WebMenuItem", "TARGET");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
        }
        // 63 is '?' and 38 is '&'. A link ending in neither, such as a.do?x=1, gets an '&' before
        // the params are appended.
        int lastChar = linkBuf.charAt(linkBuf.length() - 1);
        if ((lastChar != 63) && (lastChar != 38)) {
            linkBuf.append('&');
        }
        Iterator ite = this.actionDataObj.getRows("ACParams");
        while (ite.hasNext()) {
            Row paramDet = (Row) ite.next();
            linkBuf.append(paramDet.get("NAME"));
            linkBuf.append('=');
            linkBuf.append(transCtx.getAssociatedPropertyValue((String) paramDet.get("VALUE")));
            linkBuf.append('&');
        }
        // A null TARGET defaults to _self. TARGET is set even when NOLINK suppresses the link
        // itself.
        if (target == null) {
            renAttr.put("TARGET", "_self");
        } else {
            renAttr.put("TARGET", target);
        }
        if (renAttr.get("NOLINK") == null) {
            if (renAttr.containsKey("ACTUAL_VALUE")) {
                if (renAttr.containsKey("LINK")) {
                    renAttr.remove("LINK");
                }
                renAttr.put("ACTION_LINK", linkBuf.toString());
            } else {
                renAttr.put("LINK", linkBuf.toString());
            }
        }
    }

    /**
     * Decides whether a column is shown. It is hidden for DefaultProjectRole in asset builds, for
     * CATEGORY in ProductTypeView on an MDH setup that is not IT helpdesk, for UDF columns without
     * an alias row, for STAGE on setups that are not migrated, and for DESCRIPTION or CREATEDBY in
     * ShowTaskDetails for requesters in the request module. An alias loading failure is printed
     * and does not stop the check.
     */
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
        HttpServletRequest request = transCtx.getViewContext().getRequest();
        try {
            if (this.columnAliasDataObj == null) {
                this.columnAliasDataObj = fetchColumnAliasDO(transCtx);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Index 3 of the column config row supplies the name checked below; it is dereferenced, so
        // it must be non-null.
        String propName = (String) transCtx.getColumnConfigRow().get(3);
        if ((propName.equals("DefaultProjectRole")) && (ServiceDeskUtil.getInstance().isAssetBuild())) {
            return false;
        }
        String viewName = transCtx.getViewContext().getModel().getViewName();
        if ((MDHSettings.getInstance().isMDHSetup()) && (!MDHSettings.getInstance().isITHelpdesk()) && (viewName.contains("ProductTypeView"))) {
            if (propName.equals("CATEGORY")) {
                return false;
            }
        }
        // A UDF column is shown only if its name matches a COLUMNNAME among the merged aliases.
        if (propName.indexOf("UDF") >= 0) {
            Criteria rowCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), propName, 0);
            Row reqRow = this.columnAliasDataObj.getRow("ColumnAliases", rowCrit);
            try {
                if (reqRow == null) {
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        if ((!ServiceDeskUtil.getInstance().isMigratedSetup()) && (propName.equals("STAGE"))) {
            return false;
        }
        if ((viewName != null) && (viewName.contains("ShowTaskDetails")) && ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) && ("request".equals(request.getParameter("module"))) && (("DESCRIPTION".equals(propName)) || ("CREATEDBY".equals(propName)))) {
            return false;
        }
        return true;
    }

    /**
     * Returns a trim length scaled to the user's screen. It starts from the screen width (the
     * session's ScreenWidth, or 1024), subtracts 300 when the left navigation is open or unset,
     * divides by 1.75 per column, and then raises the result to a floor. The floor is GlobalConfig
     * TABLE_COLUMN_CONF/DEFAULT_SUB_SIZE, with a minimum of 30, or 50 when that setting is unset
     * or not an integer.
     */
    public int getTrimLengthForScreenWidth(TransformerContext context) throws Exception {

        HttpServletRequest request = context.getRequest();
        int max = 50;
        int screenWidth = 1024;

        int minSize = 50;
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TABLE_COLUMN_CONF", 0);
        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DEFAULT_SUB_SIZE", 0);
        Criteria criteria = crit1.and(crit2);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
        if (obj != null) {
            try {
                Integer maxSize = new Integer(obj.toString());
                minSize = maxSize.intValue();
                if (minSize < 30) {
                    minSize = 30;
                }
            } catch (Exception e) {
            }
        }
        TableViewModel viewModel = (TableViewModel) context.getViewContext().getViewModel();
        int totalCols = viewModel.getViewColumns().length;
        if (totalCols > 0) {
            if (request.getSession().getAttribute("ScreenWidth") != null) {
                screenWidth = ((Integer) request.getSession().getAttribute("ScreenWidth")).intValue();
            }
            String leftNav = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "LEFT_NAV");
            if (leftNav == null) {
                leftNav = "Open";
            }
            if (leftNav.equals("Open")) {
                screenWidth -= 300;
            }
            // Example: a width of 1024 with the panel open gives 724; with 8 columns, 724/14 =
            // 51.7, which is cut to 51 and stays above the default floor of 50. With 10 columns,
            // the result of 41 is raised to 50.
            double maxVal = screenWidth / (totalCols * 1.75);
            max = new Double(maxVal).intValue();
        }
        // With no columns, max stays at 50 before the floor is applied.
        if (max < minSize) {
            max = minSize;
        }
        return max;
    }

    /**
     * Prefers the associated column named by the property plus _IDValue, for example
     * STATUS_IDValue for STATUS. Otherwise it returns the property value, replaced by defaultValue
     * when that value is null, empty or the string "null" and a default is given.
     */
    public Object getAttributeIDValue(TransformerContext tableContext, Object defaultValue) throws Exception {
        if (tableContext.getAssociatedPropertyValue(tableContext.getPropertyName() + "_IDValue") != null) {
            return tableContext.getAssociatedPropertyValue(tableContext.getPropertyName() + "_IDValue");
        }
        Object propertyValue = tableContext.getPropertyValue();
        if (((propertyValue == null) || ("".equals(propertyValue)) || ("null".equals(propertyValue))) && (defaultValue != null)) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    /**
     * Maps the column's SQL type, compared in upper case, to a validation function name; any type
     * not listed gives an empty string. The context must be a TableTransformerContext with a
     * non-null type.
     */
    public String getValidateJSFunction(TransformerContext context) {
        String type = ((TableTransformerContext)context).getSQLDataType();
        type = type.toUpperCase();
        String methodName = "";
        if ((type.equals("INTEGER")) || (type.equals("TINYINT")) || (type.equals("BIGINT")) || (type.equals("FLOAT")) || (type.equals("DECIMAL"))) {
            methodName = "isValidNumeric";
        } else if ((type.equals("CHAR")) || (type.equals("SCHAR")) || (type.equals("NCHAR"))) {
            methodName = "isStringSet";
        } else if (type.equals("DATE")) {
            methodName = "isValidDate";
        } else if (type.equals("TIME")) {
            methodName = "isTime";
        } else if (type.equals("DOUBLE")) {
            methodName = "isDecimal";
        } else if ((type.equals("DATETIME")) || (type.equals("TIMESTAMP"))) {
            methodName = "isTimeStamp";
        }
        return methodName;
    }
}
