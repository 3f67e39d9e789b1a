package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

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

/**
 * Builds the license bar charts for the software home page as PNG files plus HTML image maps, and
 * counts rarely used licenses. A siteId of -2 skips the database and yields an empty chart or a
 * zero count.
 */
public class SoftwareUtil extends Repository{

	/**
	 * Charts rarely used licenses as one bar per software title, tallest first. Returns an image
	 * map and an img tag that point at the saved PNG.
	 */
	public String getRarelyUsedSoftwareLicenseGraph(HttpServletRequest req) throws Exception {
		// Parsing happens outside the try, so a missing or non-numeric parameter is thrown to the
		// caller instead of producing the error chart.
		Long siteId = new Long(req.getParameter("siteId"));
		Long swManufacturer = new Long(req.getParameter("swManufacturer"));
		SDResourceBundle bnd = new SDResourceBundle(req);
		String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
		// The file name is built from the user id and the current millisecond, so each request
		// writes a new image. The returned img tag refers to this same name.
		String fileName = ServiceDeskUtil.getInstance().getUserId()+"__"+System.currentTimeMillis()+".png";
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		Connection conn=null;
		Statement stmt =null;
		ResultSet rs = null;
		try
	    {
			int colCount=0;
			DefaultCategoryDataset  dcd = new DefaultCategoryDataset();
			// Maps software name to SOFTWAREID for the bar links, in query order. Two titles with
			// the same name share one entry and one bar, and the later row wins.
			HashMap hm = new LinkedHashMap();
			// With -2 the dataset stays empty and the chart shows the no-data message.
			if(siteId!=-2)
			{ 
				SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
				String[] compId = {"COMPONENTID"};
				Join j1 = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, 1);
				sqImpl.addJoin(j1);
				String[] resId = {"RESOURCEID"};
				Join join1 = new Join("Resources", "SoftwareLicenses", resId, resId, 1);
				sqImpl.addJoin(join1);
				String[] typeId = {"LICENSETYPEID"};
				Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, 1);
				sqImpl.addJoin(join2);
				String[] trackId = {"TRACKBYID"};
				Join trackj = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
				sqImpl.addJoin(trackj);
				String[] licId = {"LICENSEID"};
				// This join matches SoftwareLicenses.RESOURCEID to SoftwareInfo.LICENSEID, not to
				// a column of the same name.
				Join join3 = new Join("SoftwareLicenses", "SoftwareInfo", resId , licId , 1);
				sqImpl.addJoin(join3);
				String[] swInfo = {"SOFTWAREINFOID"};
				Join j2 = new Join("SoftwareInfo","WmiSWUsageInfo", swInfo , swInfo, 1 );
				sqImpl.addJoin(j2);
				Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"), false, 0);
				cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),1);
				cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL",1 );
				cri=cri.and(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE"),"Rarely",0);
				String[] swIds = {"SOFTWAREID"};
				// SoftwareList is always joined here because SOFTWARENAME is selected, even
				// without a manufacturer filter.
				Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList", swIds , swIds, 1 );
				sqImpl.addJoin(j3);
				if(swManufacturer!=null && swManufacturer > 0){
					cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
				}
				sqImpl.setCriteria(cri);
				// An explicit site takes priority. Site restrictions for the user are applied only
				// when no site was given.
				if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
					Join j4 = new Join("SoftwareLicenses", "ResourceLocation", resId, resId, 1);
					sqImpl.addJoin(j4);
					if(siteId!=null && siteId > 0) {
						cri = cri.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0));
						// cri.and returns the criteria that was reassigned, so the query must be
						// given the extended criteria again.
						sqImpl.setCriteria(cri);
					} else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
						ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId()); 
					}
				}
				Column c= Column.getColumn("SoftwareInfo","SOFTWAREINFOID");
				c=c.count();
				// The alias keeps the aggregated column addressable under its plain name.
				c.setColumnName("SOFTWAREINFOID");
				c.setColumnAlias("SOFTWAREINFOID");
				c.setTableAlias("SoftwareInfo");
				sqImpl.addSelectColumn(c); 
				// Descending count, so the most frequent titles come first on the axis.
				sqImpl.addSortColumn(new SortColumn(c, false));
				c = Column.getColumn("SoftwareList","SOFTWARENAME");
				c=c.maximum();
				c.setColumnName("SOFTWARENAME");
				c.setColumnAlias("SOFTWARENAME"); 
				c.setTableAlias("SoftwareList");
				sqImpl.addSelectColumn(c);
				// The ResultSet reads depend on this select order: 1 is the count, 2 the name, 3
				// the SOFTWAREID.
				sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
				ArrayList list = new ArrayList(1);
				list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
				GroupByClause gbc = new GroupByClause(list);
				sqImpl.setGroupByClause(gbc); 
				sqImpl.setRange(new Range(1, 0));
				// Runs after every join and criterion is in place, so it works on the final query
				// before SQL is generated.
				MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
				String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
				try{
					conn=DBUtilities.getInstance().getConnection("Rarely Used Software License Graph");
					stmt = conn.createStatement();
					rs = stmt.executeQuery(sqlQuery);
					String[] tmp= null;
					while(rs.next()) {
						hm.put(rs.getString(2),rs.getString(3));
						dcd.setValue(rs.getLong(1),"",rs.getString(2));
						colCount++;
					
					}
				}finally{
					// Resources are closed in reverse order of opening, even when the query
					// throws.
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}      
			}
			// Bundle strings carry the HTML apostrophe entity. The chart draws plain text, so it
			// is turned back into a quote.
			String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
			JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd ,PlotOrientation.VERTICAL, false, true, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
			plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
			plot.setBackgroundPaint(Color.decode("#FFFFFF"));
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			BarRenderer3D renderer = new BarRenderer3D(8.00d,8.00d);
			renderer.setDrawBarOutline(true);  
			// The maximum bar width is a fraction of the axis. Narrower bars stop many categories
			// from crowding together.
			if(colCount < 7) {
				renderer.setMaximumBarWidth(.05);
			} else {
				renderer.setMaximumBarWidth(.02);
			}
			renderer.setSeriesPaint(0,Color.decode("#a6ce39"));
			renderer.setItemURLGenerator(new StandardCategoryURLGenerator(){
				public String generateURL(CategoryDataset data, int series, int category)
				{
					String colKey= (String) data.getColumnKey(category);
					String rowKey= (String) data.getRowKey(series);
					// The link carries the SOFTWAREID taken from hm for the clicked bar, plus the
					// requested site.
					return "/SWWorkstationListView.do?criteria="+hm.get(colKey)+"&selectedSite="+siteId;
				}
			});
			renderer.setToolTipGenerator(new CategoryToolTipGenerator(){
				public String generateToolTip(CategoryDataset dataset, int row, int column) {
					String colKey = (String)dataset.getColumnKey(column);
					String rowKey = (String)dataset.getRowKey(row);                    
					try {
						// The name is HTML-encoded for the tooltip. If encoding fails, the raw
						// name is used.
						return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dataset.getValue(rowKey,colKey).longValue()+")";
					} catch (Exception e) {
						return colKey + " (" + dataset.getValue(rowKey,colKey).longValue()+")";
					}
				}
			});
			plot.setRenderer(renderer);
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));// 30-degree slant labels
			domainAxis.setMaximumCategoryLabelLines(2);
			// Each bar gets 70 px, with a floor of 340 px below 7 bars. For example, 10 bars give
			// 700 px and 4 bars give 340 px.
			int width = 70 * colCount;
			if(colCount < 7) {
				width = 340;
			}
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart,width, 200,info);
		}
		catch (Exception e) {
			e.printStackTrace();
			DefaultPieDataset dataset = new DefaultPieDataset();
	        PiePlot3D plot = new PiePlot3D(dataset);
	        plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
	        JFreeChart chart= new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart, 340, 200,info);
		}
		// The map name must match the usemap reference so the bar links and tooltips attach to the
		// image.
		return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n"+"<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
	}

	/**
	 * Adds up the per-software counts of rarely used licenses, using the same filters as the
	 * rarely used chart. Returns 0 for siteId -2. On a query error it logs and returns whatever
	 * was summed before the failure, so the result is 0 if nothing was read.
	 */
	public Long getRarelyUsedLicenseCount(Long swManufacturer, Long siteId) throws Exception{
		if(siteId!=null && siteId==-2) return 0L;
		Connection conn=null;
		Statement stmt =null;
		ResultSet rs = null;
		Long rarelyUsedLicenses = 0L;
		try
		{
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
			String[] compId = {"COMPONENTID"};
			Join j1 = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, 1);
			sqImpl.addJoin(j1);
			String[] resId = {"RESOURCEID"};
			Join join1 = new Join("Resources", "SoftwareLicenses", resId, resId, 1);
			sqImpl.addJoin(join1);
			String[] typeId = {"LICENSETYPEID"};
			Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, 1);
			sqImpl.addJoin(join2);
			String[] trackId = {"TRACKBYID"};
			Join trackj = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
			sqImpl.addJoin(trackj);
			String[] licId = {"LICENSEID"};
			Join join3 = new Join("SoftwareLicenses", "SoftwareInfo", resId , licId , 1);
			sqImpl.addJoin(join3);
			String[] swInfo = {"SOFTWAREINFOID"};
			Join j2 = new Join("SoftwareInfo","WmiSWUsageInfo", swInfo , swInfo, 1 );
			sqImpl.addJoin(j2);
			Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"), false, 0);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),1);
			cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL",1 );
			cri=cri.and(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE"),"Rarely",0);
			// SoftwareList is joined only when it is needed for the manufacturer filter, because
			// no SoftwareList column is selected here.
			if(swManufacturer!=null && swManufacturer > 0){
				String[] swIds = {"SOFTWAREID"};
				Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList", swIds , swIds, 1 );
				sqImpl.addJoin(j3);
				cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			}
			sqImpl.setCriteria(cri);
			if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
				Join j4 = new Join("SoftwareLicenses", "ResourceLocation", resId, resId, 1);
				sqImpl.addJoin(j4);
				if(siteId!=null && siteId > 0) {
					cri = cri.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0));
					sqImpl.setCriteria(cri);
				} else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId()); 
				}
			}
			Column c= Column.getColumn("SoftwareInfo","SOFTWAREINFOID");
			c=c.count();
			c.setColumnName("SOFTWAREINFOID");
			c.setColumnAlias("SOFTWAREINFOID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c); 
			ArrayList list = new ArrayList(1);
			list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
			GroupByClause gbc = new GroupByClause(list);
			sqImpl.setGroupByClause(gbc);
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
			try{
				conn=DBUtilities.getInstance().getConnection("Rarely Used License Count");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlQuery);
				// There is one row per SOFTWAREID group, and the total is summed across all
				// titles.
				while(rs.next()) {
					rarelyUsedLicenses+=rs.getLong(1);
				}
			}finally{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rarelyUsedLicenses;
	}
	
	/**
	 * Charts licenses with AVAILABLE above zero, one bar per software title.
	 */
	public String getUnusedSoftwareLicense(HttpServletRequest req) throws Exception {
		Long siteId = Long.valueOf(req.getParameter("siteId"));
		Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
		SDResourceBundle bnd = new SDResourceBundle(req);
		String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
		String fileName = ServiceDeskUtil.getInstance().getUserId()+"__"+System.currentTimeMillis()+".png";
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		try {
			DefaultCategoryDataset  dcd = new DefaultCategoryDataset();
			HashMap swinfo = new LinkedHashMap();
			String tableName= "SWComplianceDetails";
			String purchasedColumn = "PURCHASED";
			// Site-scoped or restricted requests read per-site compliance, whose purchased total
			// lives in a different column.
			if((siteId!=null && siteId > 0) || (ServiceDeskUtil.getInstance().isRestrictedAccess())){
				tableName= "SWComplianceBySite";
				purchasedColumn ="TOTALSITELICENSES";
			}
			int colCount =0;
			if(siteId==null || siteId!=-2){
				SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer, siteId);
				if(tableName.equals("SWComplianceBySite")){
					// On the per-site table these columns are wrapped in MAX but keep their plain
					// names. This lets the rows still be read as SoftwareList.SOFTWAREID and
					// SOFTWARENAME.
					Column column = Column.getColumn("SoftwareList", "SOFTWAREID").maximum();
					column.setColumnAlias("SOFTWAREID");
					column.setColumnName("SOFTWAREID");
					column.setTableAlias("SoftwareList");
					sql.addSelectColumn(column);
					column = Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
					column.setColumnAlias("SOFTWARENAME");
					column.setColumnName("SOFTWARENAME");
					column.setTableAlias("SoftwareList");
					sql.addSelectColumn(column);
				}
				else{
					sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
					sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
				}
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				// No rows of the compliance table leaves the dataset empty and shows the no-data
				// message.
				if(dObj.containsTable(tableName))
				{
					Row row = null;
					Long purchased = null, allocated = null, allocatedtodw = null, available = null;
					Iterator it = dObj.getRows(tableName);
					while (it.hasNext()) {
						row = (Row)it.next();
						available = (Long) row.get("AVAILABLE");
						// A null AVAILABLE throws on unboxing, and the request then ends in the
						// error chart.
						if(available > 0){
							// The name is looked up from the SoftwareList rows in the same
							// DataObject by this row's SOFTWAREID.
							String swName = (String) dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), (Long)row.get("SOFTWAREID"), 0)).get("SOFTWARENAME");
							dcd.setValue(available,"",swName);
							colCount++;
							swinfo.put(swName, row.get("SOFTWAREID"));
						}
					}
				}      
			}
			String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
			JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd ,PlotOrientation.VERTICAL, false, true, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			CategoryPlot plot = (CategoryPlot) chart.getCategoryPlot();
			plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
			plot.setBackgroundPaint(Color.decode("#FFFFFF"));
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			BarRenderer3D renderer = new BarRenderer3D(8.00d,8.00d);
			renderer.setDrawBarOutline(true);  
			// The bar width switches at 8 bars here, while the image width below switches at 7.
			// With 7 bars the image is 490 px and the wider bar limit still applies.
			if(colCount < 8) {
				renderer.setMaximumBarWidth(.05);
			} else {
				renderer.setMaximumBarWidth(.02);
			}
			renderer.setSeriesPaint(0,Color.decode("#a6ce39"));
			renderer.setItemURLGenerator(new StandardCategoryURLGenerator(){
				public String generateURL(CategoryDataset data, int series, int category)
				{
					return "/SWWorkstationListView.do?criteria="+swinfo.get(data.getColumnKey(category))+"&selectedSite="+siteId;
				}
			});
			renderer.setToolTipGenerator(new CategoryToolTipGenerator(){
				public String generateToolTip(CategoryDataset dataset, int row, int column) {
					String colKey = dataset.getColumnKey(column).toString();
					String rowKey = dataset.getRowKey(row).toString();                    
					try {
						return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dcd.getValue(rowKey,colKey).longValue()+")";
					} catch (Exception e) {
						return colKey + " (" + dcd.getValue(rowKey,colKey).longValue()+")";
					}
				}
			});
			plot.setRenderer(renderer);
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));// 30-degree slant labels
			domainAxis.setMaximumCategoryLabelLines(2);
			int width = 70 * colCount;
			if(colCount < 7) {
				width = 340;
			}
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart,width, 200,info);
		}
		catch (Exception e) {
			e.printStackTrace();
			DefaultPieDataset dataset = new DefaultPieDataset();
			PiePlot3D plot = new PiePlot3D(dataset);
			plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
			JFreeChart chart= new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			chart.setBackgroundPaint(Color.decode("#FFFFFF"));
			ChartUtilities.saveChartAsPNG(new File(directory+ fileName), chart, 340, 200,info); 
		}
		return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n"+"<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
	}
	
}
