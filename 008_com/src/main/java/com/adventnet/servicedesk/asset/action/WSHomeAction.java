/*
 * Serves the inventory home page. It places workstation scan figures on the request: failed, in
 * store, unassigned, scanned, total, percentage scanned and last scan time. Outside IT helpdesk
 * mode it then redirects to an asset list for a product type taken from saved personalization or
 * the first available type. Public helpers draw a 3D bar chart of software by usage into a
 * per-user image file and pass the file path and HTML image map to the view as request attributes.
 * If drawing fails, they draw an empty pie chart instead.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.WSListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONObject;

public class WSHomeAction extends Action {
	Logger logger = Logger.getLogger(WSHomeAction.class.getName());

	/**
	 * Any exception inside the try block is logged and turned into a failure message, not
	 * propagated, so control then falls through to the remote or default view. The tab name and
	 * tab map entry are set before the try block, so they stay set even when the summary or
	 * redirect fails.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
		logger.log(Level.INFO, "Form passed is : {0} ", form);
		WSListViewForm f = (WSListViewForm) form;

		// Records "Asset" as the current tab, keyed by the logged-in user ID.
		ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Asset");
		try {
			
			fetchScanSummary(request);
			
			// The redirect is worked out only outside IT helpdesk mode; in that mode the method
			// goes straight to the view forwards below.
			if (!MDHSettings.getInstance().isITHelpdesk()) {
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				String historyController = "assets";
				// For user 42 the key is "assets_current_url_42". The "type" value of the stored
				// JSON is used directly as the type ID.
				String personalizedKey = historyController + "_current_url_" + userId;
				String path = "";
				ActionForward af = mapping.findForward("AssetListView");
				JSONObject jObj = PersonalizationUtil.getInstance().getPersonalization(personalizedKey);
				String typeID = null;
				if (jObj != null) {
					typeID = jObj.getString("type");
				} else {
					// With no saved personalization, the first Non-IT asset type is used, or else
					// the first Component type. The type ID is the text between "TypeID=" and
					// "&Type" in the map value, so "...TypeID=7&Type=Asset&isFirst=true" gives
					// "7". A value without "TypeID=" throws on the [1] index, and the outer catch
					// handles it.
					TreeMap ht_NonItasset = AssetUtil.getInstance().getProductTypes("Non-IT", "Asset");
					if (!ht_NonItasset.isEmpty()) {
						Map.Entry ent = ht_NonItasset.firstEntry();
						path = path + ent.getValue();
						typeID = path.split("TypeID=")[1].split("&Type")[0];
						String s = path.split("Type=")[1].split("&isFirst")[0];
					} else {
						TreeMap ht_AssetComp = AssetUtil.getInstance().getProductTypes(null, "Component");
						if (!ht_AssetComp.isEmpty()) {
							Map.Entry ent = ht_AssetComp.firstEntry();
							path = path + ent.getValue();
							typeID = path.split("TypeID=")[1].split("&Type")[0];
							String s = path.split("Type=")[1].split("&isFirst")[0];
						}
					}
				}
				// Replaces whatever was appended to path above; only typeID carries over from the
				// lookup.
				path = "/Assets.do?module=assets&mode=get&TypeID=";
				// Long.valueOf throws on a non-numeric ID, which ends in the outer catch. A type
				// that is not visible is replaced by the first component ID. When there is none,
				// the plain "success" forward is returned with no redirect.
				if (typeID != null && AssetApiUtil.getInstance().isVisibleProduct(Long.valueOf(typeID))) {
					path = path + typeID;
				} else {
					typeID = AssetApiUtil.getInstance().getFirstComponentID();
					if (typeID == null) {
						return mapping.findForward("success");
					}
					path = path + typeID;
				}
				// The condition holds whenever this point is reached, because path was just set to
				// a literal and only appended to since.
				if (!"".equals(path)) {
					af = new ActionForward(path);
					// With redirect on, the browser is sent to the list URL and issues a new
					// request for it.
					af.setRedirect(true);
					return af;
				}
			}
		}catch (Exception e) {
			String message = "Problem while fetching software graphs";
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}

		// Reached in IT helpdesk mode or after an exception. The static isRemote flag picks the
		// remote asset view over the default one.
		if(AssetUtil.isRemote) {
			return mapping.findForward("remoteAssetView");
		}
		
		return mapping.findForward("success");
	}
	
	/**
	 * Counts usage-info rows per software for the given type and usage and plots the highest
	 * counts as bars. fileName sets both the image file prefix and the request attribute names.
	 * loadGraphInDialog picks the small page chart (5 rows, 340x200) or the larger dialog chart
	 * (15 rows). inLegend is inserted into each tooltip. Any failure after the query is built
	 * draws the dummy chart instead.
	 */
	public void addSWRarelyUsed(HttpServletRequest request,String fileName,String swType, String swUsage, boolean loadGraphInDialog,String displayName , String inLegend) throws Exception{

		SDResourceBundle bnd = new SDResourceBundle(request);
		String displayInLegend = inLegend;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		String[] softwareId = {"SOFTWAREID"};

		// The joins chain SoftwareList to SoftwareInfo to WmiSWUsageInfo, and add SoftwareType so
		// the type name can be filtered.
		Join softwareJoin = new Join("SoftwareList","SoftwareInfo",softwareId,softwareId, 1);
		sql.addJoin(softwareJoin);

		String[] softwareInfoId = {"SOFTWAREINFOID"};

		Join wmiSWUsageJoin = new Join("SoftwareInfo","WmiSWUsageInfo",softwareInfoId,softwareInfoId, 1);
		sql.addJoin(wmiSWUsageJoin);

		String[] swTypeId = new String[]{"SOFTWARETYPEID"};

		Join softwareTypeJoin = new Join("SoftwareList","SoftwareType",swTypeId,swTypeId, 1);
		sql.addJoin(softwareTypeJoin);

		// Sorting on the count in descending order makes the range below keep the software with
		// the most usage rows.
		Column c = Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID");
		c = c.count();
		c.setColumnName("RarelyUsedCount");
		sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c,false));

		// Name and ID are wrapped in maximum because the query groups by SOFTWAREID. Select order
		// is count, name, ID, and the loop reads these by position 1, 2 and 3, so reordering
		// breaks its casts.
		Column col1 = Column.getColumn("SoftwareList","SOFTWARENAME","SoftwareName").maximum();
		col1.setColumnName("SOFTWARENAME");
		col1.setColumnAlias("SoftwareName");
		sql.addSelectColumn(col1);

		Column col2 = Column.getColumn("SoftwareList","SOFTWAREID","SoftwareId").maximum();
		col2.setColumnName("SOFTWAREID");
		col2.setColumnAlias("SoftwareId");
		sql.addSelectColumn(col2);

		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(list);		



		sql.setGroupByClause(gbc);

		// The range caps the rows at 5 for the page chart and 15 for the dialog chart.
		if(!loadGraphInDialog) {
			sql.setRange(new Range(1,5));
		}
		else {
			sql.setRange(new Range(1,15));
		}


		// Filters SOFTWARETYPE against swType and SOFTWAREUSAGE against swUsage.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), swType, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"), swUsage, 0));

		sql.setCriteria(criteria);

		// For restricted access, site tables are joined on SoftwareInfo.WORKSTATIONID and site
		// criteria are added for the current user ID, before the helpdesk criteria are applied.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		System.out.println("SOFT SQL QUERY = "+RelationalAPI.getInstance().getSelectSQL(sql));

		
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {

			DefaultCategoryDataset dcd = new DefaultCategoryDataset();

			HashMap hm = new HashMap();

			int colCount = 0;

			// The inner finally closes the dataset and connection before the chart is built, even
			// when reading rows fails.
			try {
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sql, conn);

				while (ds.next()) {

					Integer rarelyUsedCount = (Integer)ds.getValue(1);
					String softwareName = (String )ds.getValue(2);
					Long swId = (Long)ds.getValue(3);  
					System.out.println("resulttttttttttt "+rarelyUsedCount+" vennnnnnnn "+softwareName+" "+swId);
					// Rows named "-" and zero counts are skipped. colCount counts only plotted
					// bars and later sets bar and image width. Equal names map to one bar, and the
					// later row's value and ID replace the earlier ones.
					if(!softwareName.equals("-")){

						if(rarelyUsedCount.intValue()>0){
							// Every bar goes into one series with the empty row key "".
							dcd.setValue(rarelyUsedCount,"",softwareName);
							hm.put(softwareName, swId);
							++colCount;
						}
					}

				}
			}finally {
				DBUtilities.closeQuietly(ds);
				DBUtilities.closeQuietly(conn);
			}


			// The "&#39;" entity is stripped because chart text is drawn as plain text, not HTML.
			JFreeChart chart  = ChartFactory.createBarChart3D("",null,bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;",""), dcd, PlotOrientation.VERTICAL, false,true, true);

			// The page chart gets a grey background and the dialog chart a white one. The plot
			// area is white in both.
			if(!loadGraphInDialog) {
				chart.setBackgroundPaint(Color.decode("#F3F3F3"));
			}
			else {
				chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			}

			CategoryPlot plot = chart.getCategoryPlot();

			//this particular statement is to print the message "No data found..." if required			
			plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;",""));
			plot.setBackgroundPaint(Color.decode("#FFFFFF"));
			// Integer tick units keep the count axis from showing fractional steps.
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			// The two 8s are the x and y offsets of the 3D effect.
			BarRenderer3D renderer = new BarRenderer3D(8, 8);
			renderer.setDrawBarOutline(true);
			// Maximum bar width is a fraction of the axis length. It is 0.06 on the page; in the
			// dialog it is 0.05 below 8 bars and 0.02 from 8 bars up.
			if(!loadGraphInDialog) {
				renderer.setMaximumBarWidth(0.06);
			}
			else {
				if(colCount<8)
					renderer.setMaximumBarWidth(0.05);
				else
					renderer.setMaximumBarWidth(0.02);
			}

			renderer.setSeriesPaint(0, Color.decode("#a6ce39"));		
			// Each bar links to the workstation list for its software, found through hm. A bar
			// "Foo" stored with ID 12 links to "/SWWorkstationListView.do?criteria=12".
			renderer.setItemURLGenerator(new StandardCategoryURLGenerator(){
				public String generateURL(CategoryDataset data, int series,
						int category) {
					String colKey = (String)  data.getColumnKey(category);
					String rowKey = (String) data.getRowKey(series);
					System.out.println("series "+series+" category "+category);
					System.out.println("colKey "+colKey+" rowKey "+rowKey);
					Long softwareId = (Long) hm.get(colKey);
					return ("/SWWorkstationListView.do?criteria="+softwareId);

				}
			});

			// Tooltips HTML-encode the software name and legend text. If encoding throws, the raw
			// text is used, e.g. "Foo rarely used in 3 installation(s)" when inLegend is "rarely".
			renderer.setToolTipGenerator(new CategoryToolTipGenerator(){
				public String generateToolTip(CategoryDataset dataset,
						int row, int column) {
					System.out.println("rowww "+row +" column "+column);
					String colKey = (String)  dataset.getColumnKey(column);
					String rowKey = (String) dataset.getRowKey(row);
					Integer value = (Integer) dataset.getValue(rowKey, colKey);
					System.out.println("CategoryToolTipGenerator colKey "+colKey+" rowKey "+rowKey +" value "+value);
					try {
						return XSSEncoder.getInstance().encodeHTML(colKey)+" "+XSSEncoder.getInstance().encodeHTML(displayInLegend)+" used in "+value+" installation(s)";
					} catch (Exception e) {
						return colKey+" "+displayInLegend+" used in "+value+" installation(s)";
					}
				}
			});

			plot.setRenderer(renderer);

			CategoryAxis domainAxis = plot.getDomainAxis();


			// Category labels are turned upward by π/6, or 30 degrees, and wrap to at most two
			// lines.
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

			domainAxis.setMaximumCategoryLabelLines(2);

			// Images live in an "images" folder under the process working directory.
			String file = System.getProperty("user.dir");
			System.out.println("realPath "+file);
			Long userID = ServiceDeskUtil.getInstance().fetchLoggedInUserID(request);
			long currentTime = System.currentTimeMillis();

			// Before each render, removes every file whose name contains "<fileName>_<userID>_",
			// i.e. this user's earlier images of this chart.
			deleteFiles(file+File.separator+"images"+File.separator,fileName+"_"+userID.toString()+"_");

			// The millisecond timestamp gives each render a new file name and so a new image URL.
			file = file+File.separator+"images"+File.separator+fileName+"_"+userID.toString()+"_"+currentTime+".jpg";
			System.out.println("file " +file);
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			// Page chart: 340x200 with map name "<fileName>Chart". Dialog chart: 80 px per bar, at
			// least 550 below 8 bars (10 bars gives 800x250), with "_Dialog" added to the map
			// name. The map links and tooltips come from the entities recorded in info.
			if(!loadGraphInDialog) {
				ChartUtilities.saveChartAsPNG(new File(file), chart, 340, 200, info);
				request.setAttribute("htmlToolTip"+fileName, ChartUtilities.getImageMap(fileName+"Chart", info));
			}
			else {
				int width = colCount*80;
				if(colCount<8)
					width = 550;
				ChartUtilities.saveChartAsPNG(new File(file), chart, width, 250, info);
				request.setAttribute("htmlToolTip"+fileName, ChartUtilities.getImageMap(fileName+"Chart"+"_Dialog", info));
			}
			// The view gets the path relative to the working directory, matching the file written
			// above.
			request.setAttribute("file"+fileName, "images"+File.separator+fileName+"_"+userID.toString()+"_"+currentTime+".jpg");
			// displayChartName and chartName have fixed names, so a later chart drawn on the same
			// request overwrites them.
			request.setAttribute("displayChartName", displayName);
			request.setAttribute("thirdChartTitle", displayName);
			request.setAttribute("chartName", fileName);
		} catch (Exception e) {
			e.printStackTrace();
			displayDummyChart(request,fileName,displayName);
		}
	}
	
	/**
	 * Exceptions propagate to the caller; in execute they skip the redirect logic and lead to the
	 * failure message.
	 */
	public void fetchScanSummary(HttpServletRequest request) throws Exception {
		
		/* Query Failed WorkStations */
		int failedWSCount = AssetUtil.getInstance().getFailedWSCount(null, null);
		request.setAttribute("FailedWSCount", new Integer(failedWSCount));
		
		/* Workstations In Store */
		long wsInStore = workstationsInStore();
		request.setAttribute("WSInStore", new Long(wsInStore));
		
		/* Unassigned Workstations */
		long unassignedWS = getUnAssignedWorkStations();
		request.setAttribute("unassignedWS", new Long(unassignedWS));
		
		/* Query WorkStations Scanned Successfully */
		long wsScannedSuccessfully = AssetUtil.getInstance().getWorstationsScannedSuccessfully();
		request.setAttribute("WSScannedSuccessfully", new Long(wsScannedSuccessfully));
		
		/* All WorkStations */
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sql.addJoin(new Join("SystemInfo","Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},1));
		// When restricted access added site criteria, the resource condition is combined with them
		// through "and" so neither is lost. Otherwise the criteria is null and the condition
		// stands alone.
		Criteria existingCriteria = sql.getCriteria();
		
		if(existingCriteria != null) {
			existingCriteria  = existingCriteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9));
		}else {
			existingCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9);
		}
		
		sql.setCriteria(existingCriteria);
		
		DataObject allWSDO = DataAccessUtil.getInstance().get(sql);
		long allWSCount = allWSDO.size("SystemInfo");
		request.setAttribute("AllWSCount", new Long(allWSCount));
		
		/* Percentage Of WorkStations Scanned */
		
		long percentageScanned = allWSCount > 0 ? (wsScannedSuccessfully*100)/allWSCount : 0;
		request.setAttribute("PercentageScanned", new Long(percentageScanned));
		
		/* Last Scan Time */
		String time = getLastScanTime();
		request.setAttribute("LastScannedTime", time);
	}
	
	/**
	 * Returns null when no Task_Input row matches or its SCHEDULE_TIME is null. As built, the
	 * criteria reads (either schedule name) and ADMIN_STATUS 3. Only the first returned row is
	 * used, and the query sets no sort.
	 */
	private String getLastScanTime() throws Exception {
		String time = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Schedule"));
		String[] scheduleId = {"SCHEDULE_ID"};
		Join scheduleJoin = new Join("Schedule", "Task_Input", scheduleId, scheduleId, 2);
		sql.addJoin(scheduleJoin);
		Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"WorkstationSchedule" , 0);
		criteria = criteria.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"WorkStationCalendarSchedule" , 0));
		criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"),new Integer(3) , 0));
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
		DataObject scheduleDO = DataAccessUtil.getInstance().get(sql);
		if (scheduleDO.containsTable("Task_Input")) {
			Row taskInputRow = scheduleDO.getFirstRow("Task_Input");
			Date date = (Date)taskInputRow.get("SCHEDULE_TIME");
			SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy 'at' hh:mm aaa",Locale.US);
			if(date!=null){
				// The US-format string is replaced at once by the user-specific formatting below,
				// which is what the method returns. "N/A" is passed as that call's fallback text.
				time = format.format(date);
				long timeInLong = 0l;
				timeInLong = date.getTime();
				time = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),new Long(timeInLong),"N/A");
			}
		}
		return time;
		
	}

	
	/**
	 * Counts non-server workstations whose resource state description is exactly "In Store".
	 * Returns 0 when the result has no SystemInfo table.
	 */
	private long workstationsInStore() throws Exception {
		long wsCount = 0;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        String [] resourceId = {"RESOURCEID"};
		String [] workstationId = {"WORKSTATIONID"};
		Join systemInfoJoin = new Join("SystemInfo","Resources",workstationId,resourceId,1);
		sql.addJoin(systemInfoJoin);
		String [] resourceStateId = {"RESOURCESTATEID"};
		Join resourceJoin = new Join("Resources","ResourceState",resourceStateId,resourceStateId,1);
		sql.addJoin(resourceJoin);
		Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.FALSE, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "In Store", 0));
		sql.setCriteria(criteria);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		DataObject resourcesDO = DataAccessUtil.getInstance().get(sql);
		if(resourcesDO.containsTable("SystemInfo")){
			wsCount = resourcesDO.size("SystemInfo");
        }
		return wsCount;
	}

	
	
	/**
	 * Counts non-server workstations whose ResourceOwner.RESOURCEID is compared with null. Their
	 * state is checked against the disposed and expired state IDs, and site restrictions apply as
	 * in the other counts. Returns 0 when the result has no SystemInfo table.
	 */
	private long getUnAssignedWorkStations() throws Exception {
		long wsCount = 0;
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		
		String [] resourceId = {"RESOURCEID"};
		String [] workstationId = {"WORKSTATIONID"};
		Join systemInfoJoin = new Join("SystemInfo","Resources",workstationId,resourceId,1);
		sql.addJoin(systemInfoJoin);
		
		String[] resourceId1 = {"RESOURCEID"};
		Join join = new Join("SystemInfo", "ResourceOwner", workstationId, resourceId1, 1);
		sql.addJoin(join);
		
		String[] baseTableColumns = {"RESOURCESTATEID",};
        String[] referencedTableColumns = {"RESOURCESTATEID",};
        Join join_as_asState = new Join("Resources", "ResourceState", baseTableColumns, referencedTableColumns, 1);
        sql.addJoin(join_as_asState);
		
        // Passing null as the value compares the owner column with null rather than with a stored
        // ID.
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),null, 0);
		
        ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),expiredAndDisposedStates.toArray(), 9));

		criteria = criteria.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.valueOf(false), 0));
		sql.setCriteria(criteria);
		
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
	    }
		
		sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		DataObject resourcesDO = DataAccessUtil.getInstance().get(sql);
		if(resourcesDO.containsTable("SystemInfo"))
        {
			wsCount = resourcesDO.size("SystemInfo");
        }
		
		
		return wsCount;
	}
	
	/**
	 * Matching is by substring anywhere in the name, not by prefix. Any error, including a missing
	 * directory that makes listFiles return null, is printed and swallowed so chart rendering goes
	 * on.
	 */
	public void deleteFiles(String dirPath,String fileName){
		try{
			
			File file = new File(dirPath);
			File[] files = file.listFiles();
			
			for(int i=0;i<files.length;i++){
				File completefile = files[i];
				String newFileName = completefile.getName();
				if(newFileName.indexOf(fileName) >= 0){
					completefile.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * An empty pie dataset makes the plot show its "Unable to display data" message in a 220x170
	 * image. Unlike the bar chart, older files are not deleted first. The title goes to
	 * "<fileName>ChartTitle" instead of "thirdChartTitle", and errors here are only printed.
	 */
	public void displayDummyChart(HttpServletRequest request,String fileName,String displayTitle){
		try{
			DefaultPieDataset dataset = new DefaultPieDataset();

			PiePlot3D plot =  new PiePlot3D(dataset);

			plot.setNoDataMessage("Unable to display data");
			JFreeChart chart =  new JFreeChart("",JFreeChart.DEFAULT_TITLE_FONT,plot, true);

			chart.setBackgroundPaint(Color.decode("#FFFFFF"));

			String file = System.getProperty("user.dir");
			Long userID = ServiceDeskUtil.getInstance().fetchLoggedInUserID(request);
			long currentTime = System.currentTimeMillis();
			file = file+File.separator+"images"+File.separator+ fileName +"_"+userID+"_"+ currentTime +".jpg";
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			
			ChartUtilities.saveChartAsPNG(new File(file), chart, 220, 170, info);
			request.setAttribute( "htmlToolTip"+fileName, ChartUtilities.getImageMap( fileName + "Chart", info ) );
			
			request.setAttribute("file"+ fileName, "images"+File.separator+ fileName +"_"+ userID.toString() +"_"+ currentTime +".jpg" );
			request.setAttribute( "displayChartName", displayTitle );
			request.setAttribute(fileName+"ChartTitle", displayTitle);
			request.setAttribute("chartName", fileName);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
