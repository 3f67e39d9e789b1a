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
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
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
import java.util.List;
import java.util.Map;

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
 * Builds the software metering chart and per-software purchased and installed counts. Each method
 * opens its own connection and closes it before returning.
 */
public class SoftwareUtil extends Repository {

    public String getSoftwareMeteringGraph(HttpServletRequest req, String softwareUsage, String softwareType) throws Exception {
        // Long.valueOf throws before the try block when the parameter is missing or not numeric.
        // The caller therefore gets the exception rather than the fallback chart. siteId is also
        // captured by the URL generator below.
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
        SDResourceBundle bnd = new SDResourceBundle(req);
        String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator;
        // The user id plus the current millisecond keeps files from different users and calls
        // apart.
        String fileName = ServiceDeskUtil.getInstance().getUserId() + "__" + System.currentTimeMillis() + ".png";
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WmiSWUsageInfo"));
            String[] swInfoId = {"SOFTWAREINFOID"};
            Join swJoin = new Join("WmiSWUsageInfo", "SoftwareInfo", swInfoId, swInfoId, 1);
            sql.addJoin(swJoin);
            Criteria criteria = new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"), softwareUsage, 0);
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId(softwareType), 0);
            if (swManufacturer != null && swManufacturer > 0) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
            sql.setCriteria(criteria);
            // Site filtering applies when the user has restricted access, or when siteId is
            // positive or -2. With restricted access, the user's own sites are used and the
            // requested siteId is ignored.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (siteId != null && (siteId > 0 || siteId == -2L))) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                    Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                    if (restrictedSites != null && restrictedSites.size() > 0) {
                        ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
                        Iterator it = restrictedSites.keySet().iterator();
                        while (it.hasNext()) {
                            sites.add(((Long) it.next()));
                        }
                        Criteria cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(), 8);
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                            // Users holding this role also see software on resources whose
                            // location has no site.
                            cri = cri.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                        }
                        // The combined condition is set on the query again so that it carries the
                        // site restriction along with the earlier filters.
                        criteria = criteria.and(cri);
                        sql.setCriteria(criteria);
                    }
                } else {
                    String[] wsId = {"WORKSTATIONID"};
                    String[] resId = {"RESOURCEID"};
                    Join resl = new Join("SoftwareInfo", "ResourceLocation", wsId, resId, 1);
                    sql.addJoin(resl);
                    // A siteId of -2 is passed as a null SITEID. It selects workstations whose
                    // location carries no site, as opposed to one particular site.
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId == -2 ? null : siteId, 0);
                    sql.setCriteria(criteria);
                }
            }
            String[] swId = {"SOFTWAREID"};
            Join swlJoin = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
            sql.addJoin(swlJoin);
            // The query is grouped by SOFTWAREID, so the name and id are read through MAX, which
            // returns the single value each group holds. Result columns are 1 = installation
            // count, 2 = name and 3 = id, and the loop below reads them in that order.
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME").maximum());
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID").maximum());
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sql.setGroupByClause(gbc);
            sql.setRange(new Range(1, 0));
            sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count(), false));
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            DefaultCategoryDataset dcd = new DefaultCategoryDataset();
            int colCount = 0;
            // This maps each software name to its software id, so a bar's URL can point at the
            // right software. It is final because the anonymous URL generator reads it.
            final HashMap hm = new HashMap();
            try {
                conn = DBUtilities.getInstance().getConnection("Software Metering Graph");
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sqlQuery);
                while (rs.next()) {
                    // Bars are keyed by software name. Two software entries with the same name
                    // share one bar, and the later row replaces both the bar value and the id
                    // stored in hm.
                    dcd.setValue(rs.getLong(1), "", rs.getString(2));
                    colCount++;
                    hm.put(rs.getString(2), rs.getLong(3));
                }
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            // The bundle text holds the apostrophe as an HTML entity, which the chart would draw
            // literally, so it is turned back into a plain apostrophe.
            String count = bnd.getString("sdp.reports.customReport.reportcount").replaceAll("&#39;", "'");
            JFreeChart chart = ChartFactory.createBarChart3D("", null, count, dcd, PlotOrientation.VERTICAL, false, true, true);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            CategoryPlot plot = chart.getCategoryPlot();
            plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
            plot.setBackgroundPaint(Color.decode("#FFFFFF"));
            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            BarRenderer3D renderer = new BarRenderer3D(8.0, 8.0);
            renderer.setDrawBarOutline(true);
            // MaximumBarWidth is a fraction of the axis length. With few bars the cap is 5% so
            // bars stay narrow; from 8 bars up it drops to 2%.
            if (colCount < 8) {
                renderer.setMaximumBarWidth(0.05);
            } else {
                renderer.setMaximumBarWidth(0.02);
            }
            renderer.setSeriesPaint(0, Color.decode("#a6ce39"));
            renderer.setItemURLGenerator(new StandardCategoryURLGenerator() {
                public String generateURL(CategoryDataset data, int series, int category) {
                    String colKey = (String) data.getColumnKey(category);
                    String rowKey = (String) data.getRowKey(series);
                    return "/SWWorkstationListView.do?criteria=" + hm.get(colKey) + "&selectedSite=" + siteId;
                }
            });
            renderer.setToolTipGenerator(new CategoryToolTipGenerator() {
                public String generateToolTip(CategoryDataset dataset, int row, int column) {
                    String colKey = (String) dataset.getColumnKey(column);
                    String rowKey = (String) dataset.getRowKey(row);
                    try {
                        // The tooltip ends up in the HTML image map, so the software name is
                        // HTML-encoded. If the encoder throws, the raw name is used instead.
                        return XSSEncoder.getInstance().encodeHTML(colKey) + " (" + dataset.getValue(rowKey, colKey).longValue() + ")";
                    } catch (Exception e) {
                        return colKey + " (" + dataset.getValue(rowKey, colKey).longValue() + ")";
                    }
                }
            });
            plot.setRenderer(renderer);
            CategoryAxis domainAxis = plot.getDomainAxis();
            // 0.5235987755982988 is π/6, so category labels are rotated upward by 30 degrees.
            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
            domainAxis.setMaximumCategoryLabelLines(2);
            // The chart is 70 px wide per bar, but never narrower than 340 px below 7 bars. For
            // example, 3 bars give 340 px and 10 bars give 700 px, always at a height of 200 px.
            int width = colCount * 70;
            if (colCount < 7) {
                width = 340;
            }
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, width, 200, info);
        } catch (Exception e) {
            e.printStackTrace();
            DefaultPieDataset dataset = new DefaultPieDataset();
            PiePlot3D plot = new PiePlot3D(dataset);
            plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, 340, 200, info);
        }
        // The image map name must match the usemap attribute for bar links and tooltips to work.
        return ChartUtilities.getImageMap("swmeteringgraph", info) + "\n" + "<img border='0' usemap='#swmeteringgraph' src='/custom/customimages/" + fileName + "'>";
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, boolean fetchCost) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, null, fetchCost);
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, null, false);
    }

    /**
     * This method is to return hash map containing PK as key and Purchased
     * License count as value
     *
     * @param site <code>Long</code> site.
     * @param softwareManufacturer <code>Long</code> manufacturer of the software.
     * @param pkValue <code>ArrayList</code> softwareIds.
     * @return <code>HashMap</code> returning hash map with ID as key and count
     * as value.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValue) throws Exception {
        return getPurchasedLicensesCount(site, softwareManufacturer, pkValue, false);
    }

    /**
     * This method is used to return hashmap containing Software Id and
     * corresponding Purchased Count
     *
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValues, boolean fetchCost) throws Exception {
        // Keys are Long software ids with Long purchased counts. When fetchCost is set, String
        // keys of the form id + "_cost" are added with Double values; for example, id 12 gives
        // "12_cost".
        HashMap swCountHash = new LinkedHashMap<Long, Long>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] swIds = {"SOFTWAREID"};
            Join join_swmfg = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, 1);
            sqImpl.addJoin(join_swmfg);
            Column cc = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID");
            sqImpl.addSelectColumn(cc);
            Criteria criteria = null;
            if (softwareManufacturer != null && softwareManufacturer > 0) {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturer, 0);
                sqImpl.setCriteria(criteria);
            }
            String[] softwareId = {"SOFTWAREID"};
            // Without restricted access and with no positive site, purchased counts come from
            // SWComplianceDetails. Otherwise they come from the per-site table SWComplianceBySite.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess() && (site == null || site <= 0)) {
                Join join = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceDetails", "PURCHASED");
                // MAX is needed because the query groups by SOFTWAREID. It is also unaffected by
                // the extra rows the cost joins add, whereas COST is summed over them.
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES");
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
                // With restricted access, the user's sites decide the rows and the site argument
                // is not used.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite");
                } else {
                    // criteria is still null here when no manufacturer was given.
                    if (criteria != null) {
                        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    } else {
                        criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    }
                    sqImpl.setCriteria(criteria);
                }
            }
            if (fetchCost) {
                Column c = Column.getColumn("ResourceCost", "COST");
                c = c.summation();
                c.setColumnName("PurchasedCost");
                sqImpl.addSelectColumn(c);

                String[] base = {"COMPONENTID"};
                String[] refer = {"COMPONENTID"};
                Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, 1);
                sqImpl.addJoin(j0);

                base = new String[]{"RESOURCEID"};
                Join joinCost = new Join("Resources", "ResourceCost", base, base, 1);
                sqImpl.addJoin(joinCost);
            }
            Criteria cri = sqImpl.getCriteria();
            if (pkValues != null && pkValues.size() > 0) {
                // no criteria may have been set yet when neither manufacturer nor site is given
                if (cri == null) {
                    cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                } else {
                    cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                }
            }
            sqImpl.setCriteria(cri);
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            sqImpl.setRange(new Range(1, 0));
            Long swId = null;
            Long swCount = null;
            String costtext = "_cost";
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            conn = DBUtilities.getInstance().getConnection("Purchased License Count");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
            while (rs.next()) {
                swId = rs.getLong(1);
                swCount = rs.getLong(2);
                if (swId != null && swCount != null) {
                    swCountHash.put(swId, swCount);
                }
                if (fetchCost) {
                    // Column 3 is PurchasedCost, present only when fetchCost added it.
                    swCountHash.put(swId + costtext, rs.getDouble(3));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swCountHash;
    }

    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer) throws Exception {
        return getInstalledSoftwareCount(siteId, swManufacturer, false);
    }

    /**
     * This method is used to return hashmap containing Software Id and
     * corresponding Installed Count
     */
    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer, boolean fetchSoftwareName) throws Exception {
        // Only software of the "Managed" type is counted. Values are Long counts, or Strings when
        // fetchSoftwareName is set.
        HashMap installed = new LinkedHashMap<Long, Long>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Installed Software Count");
            stmt = conn.createStatement();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] swId = {"SOFTWAREID"};
            String tableName = "SWComplianceDetails";
            // The table used for INSTALLED follows the same rule as the purchased counts: the
            // global table without restricted access or a positive site, and SWComplianceBySite
            // otherwise.
            if (!ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId <= 0)) {
                Join join = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
                sql.addJoin(join);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", swId, swId, 1);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
                tableName = "SWComplianceBySite";
            }
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
            if (swManufacturer != null && swManufacturer > 0) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
            sql.setCriteria(criteria);
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() || (siteId != null && siteId > 0)) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite");
                } else {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
                    sql.setCriteria(criteria);
                }
            }
            sql.addSelectColumn(Column.getColumn(tableName, "INSTALLED"));
            if (fetchSoftwareName) {
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            }
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            rs = stmt.executeQuery(sqlQuery);
            String sep = ",";
            // The query is not grouped. When several per-site rows exist for one software, the
            // last row read wins.
            while (rs.next()) {
                if (!fetchSoftwareName) {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED"));
                } else {
                    // The value is "count,name", for example "7,Some Tool". Names may contain
                    // commas, so only the first comma separates the count.
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED") + sep + rs.getString("SOFTWARENAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return installed;
    }

}
