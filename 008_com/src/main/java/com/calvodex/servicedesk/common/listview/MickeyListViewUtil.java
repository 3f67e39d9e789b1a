/*
 * Exports a request list view to a report file through the reports framework, using the view's
 * on-screen column choices plus a per-view JSON configuration. export checks the view name and the
 * caller's role. getReportProperties then rebuilds the view's list query with getListQuery,
 * keeping only visible, non-excluded columns renamed to their display names. It hands that SQL to
 * a report designer, and the result is sent zipped with the user's password when file protection
 * is on. ExportConfiguration parses the JSON once and keeps it in a shared cache under
 * "MC_EXPORT_CONFIG". getInstance must run first, since it sets the static expConfig and
 * aesdpBridge that the other methods read.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MickeyListViewUtil {
	
		private static Logger logger = Logger.getLogger(MickeyListViewUtil.class.getName());
		
		/**
		 * Keys used both as map keys and, through toString, as JSON and report property names; a
		 * constant built with a String keeps that string and the rest use their lower-cased name,
		 * so COLUMN_ALIAS reads "column_alias" while SQL_QUERY stays "SQL_QUERY".
		 */
		private static enum Const {
			
			_VN("_VN"),
			VIEW_NAME,
			REQUESTSVIEW("RequestsView"),
			ARCHIVEREQUESTSVIEW("ArchiveRequestsView"),
			COLUMNS,
			ALIAS,
			NAME,
			TABLE_NAME,
			TABLE_ALIAS,
			COLUMN_NAME,
			COLUMN_ALIAS,
			DISPLAY_NAME, 
			IS_DATE_COLUMN,
			CAN_EXPORT,
			JOINS,
			LEFT_TABLE,
			RIGHT_TABLE,
			LEFT_JOIN,
			EXCLUDED_COLUMNS,
			MAX_ROWS,
			HAVE_EXPORT_COLUMNS,
			EXPORTABLE_COLUMNS,
			REPORT_TITLE, 
			SQL_QUERY("SQL_QUERY"),
			IS_INTERNAL_QUERY, 
			FROM_LISTVIEW_EXPORT,
			DATE_COLUMN_INDEXES,
			EXPORT_ALL_PAGES("EXPORT_ALL_PAGES"),
			REPORT_FILE,
			REPORT_TYPE,
			REPLACE_NULL_AS,
			LOGO,
			ERR_NO_EXPORT_COLUMN(1),
			ERR_NO_SELECT_COLUMN(2);
			
			private Object value = null;
			
			private Const() {
			}
			
			private Const(Object value) {
				this.value = value;
			}
			
			@Override
			public String toString() {
				
				if (value instanceof String) {
					return (String) value;
				}
				
				return super.toString().toLowerCase();
			}
			
			/**
			 * Only the two error constants carry an Integer, so ERR_NO_EXPORT_COLUMN gives 1,
			 * ERR_NO_SELECT_COLUMN gives 2 and every other constant gives null.
			 */
			public Integer toInt() {
				
				if (value instanceof Integer) {
					return (Integer) value;
				}
				
				// Any other type
				return null;
			}
		}
		
		private MickeyListViewUtil() {
		}
		
		private static MickeyListViewUtil instance = null;
		private static ExportConfiguration expConfig = null;
		/**
		 * Stays null in an asset build, since getInstance only loads the bridge class otherwise;
		 * getUdfAliases is its only reader.
		 */
		private static AeSdpBridgeInterface aesdpBridge = null;
		
		/**
		 * Lazily creates the singleton under a class lock, checking again inside the lock, and in
		 * the same step creates the export configuration holder and, for non-asset builds, the
		 * bridge loaded by class name.
		 */
		public static MickeyListViewUtil getInstance() throws Exception {
			
			if (instance == null) {
				
				synchronized (MickeyListViewUtil.class) {
					
					if (instance == null) {
						
						instance = new MickeyListViewUtil();
						expConfig = instance.new ExportConfiguration();
						
						if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
							aesdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						}
					}
				}
			}
			
			return instance;
		}
		
		public void export(HttpServletRequest req, HttpServletResponse res, String format, JSONObject stateData) throws Exception {
			
			SDResourceBundle bnd = new SDResourceBundle(req);
			Long userId = null;
			// The flag is compared with the string "true" below, so any other value sends the
			// report unzipped.
			String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
			try {
				String viewName = stateData.optString(Const._VN.toString());
				
				// A view that fails the name or permission check gets the error page with no
				// message.
				if (canExport(viewName)) {
					
					// The configured title is used as a resource key and translated for the
					// caller's locale.
					String reportTitle = bnd.getString((String)expConfig.getConfiguration(viewName).get(Const.REPORT_TITLE));
					Properties prop = getReportProperties(req, format, stateData);
					
					logger.log(Level.INFO, "Going to export mickey list view using Reports framework");
					CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
					ByteArrayOutputStream byteArrayOutputStream = crd.generateSQLReport(req, reportTitle, true, prop, null, false);
					// With protection on, the report bytes are zipped with the user's stored
					// password and sent as a zip attachment; a null password aborts with an
					// exception that the generic handler below turns into the error page.
					if(isFileProtectionReq.equals("true"))
					 {
						userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
						String password = ReportUtil.getInstance().getPasswordForUserId(userId);
						if(password != null)
						{  						
							try
							{
								byteArrayOutputStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, password, req.getParameter("file_type"));
								ReportRequestHandler rep = new ReportRequestHandler();
								rep.sendAttachment(req, res, "zip", byteArrayOutputStream) ;
							}
							catch (Exception e2)
							{
								logger.log(Level.INFO, "Exception while trying to export file for userID " + userId);
								throw e2;
							}
						}
						else
						{
							throw new Exception("password obtained for userID "+userId+" is null");
						}
					 }
					 else
					 {
						ReportRequestHandler rep = new ReportRequestHandler();
						// Passes null as the type, unlike the "zip" used for protected files.
						rep.sendAttachment(req, res, null, byteArrayOutputStream) ;		 
					 }
				} else {
					showErrorPage(req, res, null);
				}
			} 
			catch (ServiceDeskException sde) {
				logger.log(Level.SEVERE, "Exception occured while exporting mickey list view: {0}", sde.getMessage());
				// Error code 1 comes from getReportProperties when no visible column is exportable
				// and gets its own message; any other code, such as 2 from getListQuery, gets the
				// generic one.
				if (Const.ERR_NO_EXPORT_COLUMN.toInt().intValue()==sde.getErrorCode()) {
					showErrorPage(req, res, bnd.getString("ae.mc.export.invalidcolumns"));
				} else {
					showErrorPage(req, res, bnd.getString("sdp.vulnerability.exceptionerror.title"));
				}
			}
			catch (ReportException re) {
				logger.log(Level.SEVERE, "Exception occured while exporting mickey list view: {0}", re.getMessage());
				Long errorCode = re.getErrorCode();
				// Only report errors 70001 to 70003 show their own message to the user; other
				// report errors show the generic title.
				if (errorCode.longValue() == 70001l || errorCode.longValue() == 70002l || errorCode.longValue() == 70003l)
					showErrorPage(req, res, re.getMessage());
				else
					showErrorPage(req, res, bnd.getString("sdp.vulnerability.exceptionerror.title"));
			}
			catch (Exception e) {
				e.printStackTrace();
				showErrorPage(req, res, bnd.getString("sdp.vulnerability.exceptionerror.title"));
			}
			
		}
		
		/**
		 * Forwards rather than redirects, so the message travels as a request attribute, and the
		 * page's back link returns the user to the list.
		 */
		private void showErrorPage(HttpServletRequest req, HttpServletResponse res, String errorMessage) throws Exception {
			
			req.setAttribute("ErrorMsg", errorMessage);
			req.setAttribute("url", "javascript:window.history.back()");
			req.getRequestDispatcher("/jsp/AuthError.jsp").forward(req, res);
		}
		
		/**
		 * Matches by prefix, so names that begin with either request view also pass, but only for
		 * a technician who holds the ViewRequests role.
		 */
		private boolean canExport(String viewName) throws Exception {
			
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			
			if ((viewName != null) && (viewName.startsWith(Const.REQUESTSVIEW.toString()) || viewName.startsWith(Const.ARCHIVEREQUESTSVIEW.toString())) &&
					sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewRequests")) {
				return true;
			}
			
			return false;
		}

		/**
		 * Builds the report settings for one export: the SQL of the list query narrowed to the
		 * exportable visible columns, the 1-based positions of date columns, the report file and
		 * format, and fixed options such as exporting all pages and printing "-" for nulls.
		 */
		private Properties getReportProperties(HttpServletRequest req, String format, JSONObject stateData) throws Exception {
			
			SDResourceBundle bnd = new SDResourceBundle(req);
			String viewName = stateData.optString(Const._VN.toString());
			Map<Const, Object> config = expConfig.getConfiguration(viewName);
			List<String> excludeColumns = (List<String>) config.get(Const.EXCLUDED_COLUMNS);
			Map<String, Map<Const, Object>> exportableColumns = (Map<String, Map<Const, Object>>)config.get(Const.EXPORTABLE_COLUMNS);
			Map<String, String> udfAliases = expConfig.getUdfAliases(viewName);
						
			// Copying every state entry from the client into the view context lets the controller
			// rebuild the same filters and sort the user sees.
			ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, req);
			Iterator<String> keys = stateData.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				viewCtx.setStateParameter(key, stateData.opt(key));
			}
			
			DataObject viewConfig = viewCtx.getModel().getViewConfiguration();
			TableViewModel.updateTableWithColumns(viewConfig);
			
			// Sort the columns based on their display order
			SortColumn sortColumn   = new SortColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"), true);
			// Sorting by COLUMNINDEX before reading makes the exported column order, and so the
			// date indexes, follow the display order.
			viewConfig.sortRows("ACTableColumns", new SortColumn[] {sortColumn});
			
			// Comparator 0: equal
			Criteria visibleCr = new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), Boolean.TRUE, 0);
			Iterator<Row> tableColsItr = viewConfig.getRows("ACTableColumns", visibleCr);
			List<Map<Const, Object>> selectColumnsInfo = new LinkedList<Map<Const, Object>>();
			Vector<Integer> dateColumnIndexes = new Vector<Integer>();
			// Counts only exported columns, so with visible columns A (excluded), B (a date) and
			// C, B gets index 1 and C gets 2.
			Integer columnIndex = 1;
			
			while (tableColsItr.hasNext()) {
				
				Row tableColsRow = tableColsItr.next();
				String columnAlias = (String)tableColsRow.get("COLUMNALIAS");
				
				if (excludeColumns == null || !excludeColumns.contains(columnAlias)) {
					
					Map<Const, Object> columnInfo = new HashMap<Const, Object>();
					
					// Configured settings such as table alias, column name or date flag are copied
					// first, so the alias and display name put below override any of the same
					// keys.
					if (exportableColumns != null && exportableColumns.containsKey(columnAlias)) {
						columnInfo.putAll(exportableColumns.get(columnAlias));
					}
					
					String displayName = null;
					
					if (columnAlias.indexOf("UDF_") != -1) {
						
						// UDF display names are taken as they are, without translation
						displayName = udfAliases.get(columnAlias);
						// The name becomes a column alias in the generated SQL, so double quotes,
						// dollar signs and braces are stripped and backslashes doubled.
						displayName = displayName.replace("\"", "").replace("$", "").replace("\\","\\\\").replace("{", "").replace("}", ""); 
					}
					else {
						// A display name from the configuration takes precedence over the view's
						// own; either is a resource key translated next.
						displayName = (String)columnInfo.get(Const.DISPLAY_NAME);
						if (displayName == null) {
							displayName = (String)tableColsRow.get("DISPLAYNAME");
						}
						
						displayName = bnd.getString(displayName);
					}
					
					columnInfo.put(Const.DISPLAY_NAME, displayName);
					columnInfo.put(Const.ALIAS, columnAlias);
					selectColumnsInfo.add(columnInfo);
					
					Boolean isDateColumn = (Boolean)columnInfo.get(Const.IS_DATE_COLUMN);
					// Any alias containing UDF_DATE is treated as a date even without the
					// configured flag.
					if ((isDateColumn != null && isDateColumn.booleanValue()) || columnAlias.indexOf("UDF_DATE")!=-1) {
						dateColumnIndexes.add(columnIndex);
					}
					
					columnIndex++;
				}
			}
			
			// Throws error code 1, which export turns into the invalid-columns message.
			if (selectColumnsInfo.size() == 0) {
				ServiceDeskException sde = new ServiceDeskException("The selected columns are not exportable");
				sde.setErrorCode(Const.ERR_NO_EXPORT_COLUMN.toInt());
				throw sde;
			}
			
			// The configured joins are appended so that columns from extra tables in the
			// configuration can be selected.
			SelectQuery listQuery = getListQuery(viewCtx, selectColumnsInfo, (List<Join>)config.get(Const.JOINS), new Range(1, 0));
			String queryStr = RelationalAPI.getInstance().getSelectSQL(listQuery);
			
			Properties prop = new Properties();
			// The query goes in as a plain string, while the date indexes and flags are stored as
			// objects through put, so readers must fetch those with get, since getProperty returns
			// null for non-String values.
			prop.setProperty(Const.SQL_QUERY.toString(), queryStr);
			prop.put(Const.DATE_COLUMN_INDEXES.toString(), dateColumnIndexes);
			prop.put(Const.IS_INTERNAL_QUERY.toString(), Boolean.TRUE);
			prop.put(Const.FROM_LISTVIEW_EXPORT.toString(), Boolean.TRUE);
			prop.setProperty(Const.REPORT_FILE.toString(), ReportUtil.getInstance().getReportFileName(format));
			
			// Logo part
			if(ReportUtil.getInstance().isOrgLogoEnabled())
			{
				// The logo path is only set when the organisation logo is enabled.
				prop.setProperty(Const.LOGO.toString(), SDDataManager.getInstance().getRootDir()+"custom" + File.separator+"customimages" + File.separator +"CompanyLogo.gif");
			}
			
			prop.setProperty(Const.REPORT_TYPE.toString(), format);
			prop.setProperty(Const.EXPORT_ALL_PAGES.toString(), "true");
			prop.setProperty(Const.REPLACE_NULL_AS.toString(), "-");
			
			return prop;
		}
		
		/**
		 * Tells the client, before exporting, which visible columns will be left out (by
		 * translated display name) and whether any visible column will be exported at all.
		 */
		public JSONObject getExportInfo(HttpServletRequest request, String viewName) throws Exception {
			
			SDResourceBundle bnd = new SDResourceBundle(request);
			List<String> excludedColumns = (List<String>) expConfig.getConfiguration(viewName).get(Const.EXCLUDED_COLUMNS);
			JSONArray notExportedColumns = new JSONArray();
			boolean haveExportColumns = false;
			ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
			DataObject viewConfig = viewCtx.getModel().getViewConfiguration();
			TableViewModel.updateTableWithColumns(viewConfig);
			viewConfig.sortRows("ACTableColumns", new SortColumn[] { new SortColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"), true) });
			Criteria visibleCr = new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), Boolean.TRUE, 0);
			Iterator<Row> tableColsItr = viewConfig.getRows("ACTableColumns", visibleCr);
			
			while (tableColsItr.hasNext()) {
				
				Row tableColsRow = tableColsItr.next();
				String columnAlias = (String)tableColsRow.get("COLUMNALIAS");
				
				if (excludedColumns != null && excludedColumns.contains(columnAlias)) {
					
					String displayName = (String)tableColsRow.get("DISPLAYNAME");
					
					// Only for the exact RequestsView name are the checkbox, notification, edit
					// and timer columns kept out of this list even when excluded; other views
					// report every excluded column.
					if (Const.REQUESTSVIEW.toString().equals(viewName)) {
						
						if (!columnAlias.matches("CheckBox|NOTIFICATIONSTATUS|EditWorkOrder|Technician timer")) {
							notExportedColumns.put(bnd.getString(displayName));
						}
					}
					else {
						notExportedColumns.put(bnd.getString(displayName));
					}
				}
				else {
					// Any visible column not excluded counts, whether or not it has entries in the
					// exportable-columns configuration.
					haveExportColumns = true;
				}
			}
			
			JSONObject exportInfo = new JSONObject();
			exportInfo.put(Const.EXCLUDED_COLUMNS.toString(), notExportedColumns);
			exportInfo.put(Const.HAVE_EXPORT_COLUMNS.toString(), haveExportColumns);
			
			return exportInfo;
		}
		
		/**
		 * Reads the controller class name from the field at index 3 of the view's WebViewConfig
		 * row; returns null when the view has no such row.
		 */
		private Class getControllerClass(ViewContext viewContext) throws Exception {
			
			String vcClassName = null;
			DataObject viewConfig = viewContext.getModel().getViewConfiguration();
			Row webConfigRow = viewConfig.getRow("WebViewConfig");
			
			if (webConfigRow != null) {
				vcClassName = (String)webConfigRow.get(3);
				return Class.forName(vcClassName);
			}
			
			return null;
		}
		
		/**
		 * Gets the view's own query from its controller and applies the view's criteria and sort.
		 * When column info is given, it replaces the select list with those columns aliased by
		 * display name, then appends the given joins and range. A null query from the controller
		 * is returned as is.
		 */
		public SelectQuery getListQuery(ViewContext viewCtx, List<Map<Const, Object>> selectColumnsInfo, List<Join> joinsToAdd, Range range) throws Exception {
			
			Class ctrlClass = getControllerClass(viewCtx);
			Object ctrlInstance = ctrlClass.newInstance();
			// Called reflectively on a fresh controller instance; the casts below need that
			// controller to be an SDTableRetrieverAction.
			Method getListQuery = ctrlClass.getMethod("fetchAndCacheSelectQuery", new Class[] { ViewContext.class });
			SelectQuery listQuery = (SelectQuery) getListQuery.invoke(ctrlInstance, new Object[]{ viewCtx });
			
			if (listQuery != null) {
			
				listQuery = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(listQuery);
				(((SDTableRetrieverAction) ctrlInstance)).setCriteria(listQuery, viewCtx);
				(((SDTableRetrieverAction) ctrlInstance)).setSortColumn(listQuery, viewCtx);
				
				if (selectColumnsInfo != null && selectColumnsInfo.size() > 0) {
					
					List<Column> selectColumns = (List<Column>) listQuery.getSelectColumns();
					HashMap<String, Column> oldSelectColumnsMap = new HashMap<String, Column>(selectColumns.size());
					
					// Removing from the last index down keeps the remaining indexes valid; because
					// earlier columns are visited last, the first column with a given alias wins
					// in the map.
					for (int i = selectColumns.size() -1; i > -1; i--) {
						
						Column column = selectColumns.get(i);
						// Columns without an alias are keyed by their column name, which is what
						// the view's aliases are matched against.
						String columnAlias = (column.getColumnAlias() != null) ? column.getColumnAlias() : column.getColumnName();
						oldSelectColumnsMap.put(columnAlias, column);
						listQuery.removeSelectColumn(i);
					}
					
					for (int i = 0; i < selectColumnsInfo.size(); i++) {
						
						Map<Const, Object> columnInfo = selectColumnsInfo.get(i);
						String columnAlias = (String)columnInfo.get(Const.ALIAS);
						// getReportProperties always sets DISPLAY_NAME, so exported columns carry
						// their translated names as SQL aliases.
						String newColumnAlias = columnInfo.containsKey(Const.DISPLAY_NAME) ? (String)columnInfo.get(Const.DISPLAY_NAME) : columnAlias;
						
						String tableAlias = (String)columnInfo.get(Const.TABLE_ALIAS);
						String columnName = (String)columnInfo.get(Const.NAME);
						
						// Table alias and column name come from the configuration when both are
						// set; otherwise both are taken from the view's original column with the
						// same alias.
						if ((tableAlias == null || columnName==null)  && oldSelectColumnsMap.containsKey(columnAlias)) {
							// If parameters are not set create the column from old SelectColumn
							Column oldColumn = oldSelectColumnsMap.get(columnAlias);
							tableAlias = oldColumn.getTableAlias();
							columnName = oldColumn.getColumnName();
						}
						
						// Throws error code 2 when neither source gives a table and column, such
						// as a configured-only alias missing from the view's query.
						if (tableAlias == null || columnName == null) {
							ServiceDeskException sde = new ServiceDeskException("Couldn't create a select column for the column name: " + columnAlias);
							sde.setErrorCode(Const.ERR_NO_SELECT_COLUMN.toInt());
							throw sde;
						}
						
						Column selectColumn = Column.getColumn(tableAlias, columnName, newColumnAlias);
						listQuery.addSelectColumn(selectColumn);
					}
				}
				
				for (int i = 0; (joinsToAdd != null) && (i < joinsToAdd.size()); i++) {
					listQuery.addJoin(joinsToAdd.get(i));
				}

				// Set after the controller's query is built, so this range is the one applied
				// last.
				if (range != null) {
					listQuery.setRange(range);
				}
			}
			
			return listQuery;
		}
		
		/**
		 * Parses the export JSON file and serves per-view settings from the shared cache; as an
		 * inner class it is created through the singleton in getInstance.
		 */
		private class ExportConfiguration {
			
			private ExportConfiguration() {
			}
		
			
			private JSONArray readConfiguration() throws Exception {
				
				FileReader reader = null;
				try {
					// The reader is closed in finally even if parsing fails.
					reader = new FileReader(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "ServiceDesk_Client" + File.separator + "ListViewExportConfig.json");
					return new JSONArray((JSONTokener) new JSONTokener(reader));
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
			
			/**
			 * Returns the settings map for a view, or null if the file has no entry for it.
			 */
			private Map<Const, Object> getConfiguration(String viewName) throws Exception {
				
				// Everything from "_HD_" on is dropped, so "RequestsView_HD_x" uses the
				// RequestsView entry.
				int index = viewName.indexOf("_HD_");
				if (index != -1) {
					viewName = viewName.substring(0, index);
				}
				
				@SuppressWarnings("unchecked")
				Map<String, Map<Const, Object>> configMap = (Map<String, Map<Const, Object>>) CacheUtil.getFromCache("MC_EXPORT_CONFIG");
				
				if (configMap == null) {
				
					// Checks the cache again under the lock so that concurrent first callers parse
					// the file once.
					synchronized (ExportConfiguration.class) {
						
						configMap = (Map<String, Map<Const, Object>>) CacheUtil.getFromCache("MC_EXPORT_CONFIG");
						
						if (configMap == null) {
						
							configMap = new HashMap<String, Map<Const, Object>>();
							JSONArray configJson = readConfiguration();
							
							// Each array entry is one view: "view_name" and each column's "alias"
							// are required and throw if missing, while columns, joins,
							// excluded_columns and the other column keys are optional.
							for (int viewIndex = 0; viewIndex < configJson.length(); viewIndex++) {
								
								JSONObject viewConfigJson = configJson.getJSONObject(viewIndex);
								Map<Const, Object> viewConfigMap = new HashMap<Const, Object>(4);
								
								// Get the columns config
								JSONArray columnConfigJson = viewConfigJson.optJSONArray(Const.COLUMNS.toString());
								if (columnConfigJson != null && columnConfigJson.length() > 0) {
									
									Map<String, Map<Const, Object>> columnConfigMap = new HashMap<String, Map<Const, Object>>();
									
									for (int columnIndex = 0; columnIndex < columnConfigJson.length(); columnIndex++) {
										
										JSONObject columnJson = columnConfigJson.getJSONObject(columnIndex);
										Map<Const, Object> columnMap = new HashMap<Const, Object>();
										
										String columnName = columnJson.optString(Const.NAME.toString(), null);
										if (columnName != null) {
											columnMap.put(Const.NAME, columnName);
										}
										
										String displayName = columnJson.optString(Const.DISPLAY_NAME.toString(), null);
										if (displayName != null) {
											columnMap.put(Const.DISPLAY_NAME, displayName);
										}
										
										String tableAlias = columnJson.optString(Const.TABLE_ALIAS.toString(), null);
										if (tableAlias != null) {
											columnMap.put(Const.TABLE_ALIAS, tableAlias);
										}
										
										// Stored only when true, so a missing flag and false look
										// the same to readers.
										Boolean isDateColumn = columnJson.optBoolean(Const.IS_DATE_COLUMN.toString());
										if (isDateColumn) {
											columnMap.put(Const.IS_DATE_COLUMN, isDateColumn);
										}
										
										String columnAlias = columnJson.getString(Const.ALIAS.toString());
										columnConfigMap.put(columnAlias, Collections.<Const, Object>unmodifiableMap(columnMap));
									}
									
									viewConfigMap.put(Const.EXPORTABLE_COLUMNS, Collections.<String, Map<Const, Object>>unmodifiableMap(columnConfigMap));
								}
								
								// Get the joins config
								JSONArray joinConfigJson = viewConfigJson.optJSONArray(Const.JOINS.toString());
								if (joinConfigJson != null && joinConfigJson.length() > 0) {
									
									List<Join> joinsList = new ArrayList<Join>(joinConfigJson.length());
									
									for (int joinIndex = 0; joinIndex < joinConfigJson.length(); joinIndex++) {
										
										JSONObject joinJson = joinConfigJson.getJSONObject(joinIndex);
										JSONObject leftTblJson = joinJson.getJSONObject(Const.LEFT_TABLE.toString());
										JSONObject rightTblJson = joinJson.getJSONObject(Const.RIGHT_TABLE.toString());
										// Join type: 1 for a left join, 2 otherwise
										int joinName = (Const.LEFT_JOIN.toString().equals(joinJson.getString(Const.NAME.toString()))) ? 1 : 2;
										
										// Each side of a join names a table, a single join column
										// and an alias; "left_join" as the join's name selects
										// type 1, any other name type 2.
										Join join = new Join(leftTblJson.optString(Const.NAME.toString()), rightTblJson.optString(Const.NAME.toString()),
												new String[] { leftTblJson.optString(Const.COLUMN_NAME.toString()) }, new String[] { rightTblJson.optString(Const.COLUMN_NAME.toString()) },
												leftTblJson.optString(Const.ALIAS.toString()), rightTblJson.optString(Const.ALIAS.toString()), joinName);
										
										joinsList.add(join);
									}
									
									viewConfigMap.put(Const.JOINS, Collections.<Join>unmodifiableList(joinsList));
								}
								
								// Get the excluded columns
								JSONArray excludeColumns = viewConfigJson.optJSONArray(Const.EXCLUDED_COLUMNS.toString());
								if (excludeColumns != null && excludeColumns.length() > 0) {
									
									List<String> list = new ArrayList<String>(excludeColumns.length());
									
									for (int excIndex = 0; excIndex < excludeColumns.length(); excIndex++) {
										list.add(excludeColumns.getString(excIndex));
									}
									
									viewConfigMap.put(Const.EXCLUDED_COLUMNS, Collections.<String>unmodifiableList(list));
								}
								
								String reportTitle = viewConfigJson.optString(Const.REPORT_TITLE.toString());
								viewConfigMap.put(Const.REPORT_TITLE, reportTitle);
								
								// A later entry with the same view_name replaces an earlier one.
								String vn = viewConfigJson.getString(Const.VIEW_NAME.toString());
								configMap.put(vn, Collections.<Const, Object>unmodifiableMap(viewConfigMap));
							} // End of for loop
						
							// The map and every nested map and list are made unmodifiable because
							// one cached instance is shared by all requests.
							configMap = Collections.<String, Map<Const, Object>>unmodifiableMap(configMap);
							CacheUtil.addToCache("MC_EXPORT_CONFIG", configMap, null);
						}
					}
				}
				
				return configMap.get(viewName);
			}
			
			/**
			 * UDF display names come from the bridge for request views only; other views get null.
			 */
			private Map<String, String> getUdfAliases(String viewName) throws Exception {
				
				if (viewName.startsWith(Const.REQUESTSVIEW.toString()) || viewName.startsWith(Const.ARCHIVEREQUESTSVIEW.toString())) {
					return aesdpBridge.getUDFFieldsForRequest();
				}
				
				return null;
			}
		}
	}
