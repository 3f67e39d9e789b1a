package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.KeypointPNGEncoderAdapter;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class SoftwareUtil extends Repository {
    private String underLicensed = "sdp.asset.software.underlicensedsoftware";
    private String overLicensed = "sdp.asset.software.overlicensedsoftware";
    private String compliant = "sdp.asset.software.compliantsoftware";

    public String getGraph(HttpServletRequest req) throws Exception {
        // A missing or non-numeric siteId or swManufacturer throws here, outside the try. The
        // caller then gets the exception and no fallback image is written.
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));

        String directory = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator;
        // The userId plus a millisecond timestamp keeps file names apart between users and between
        // requests.
        String fileName = ServiceDeskUtil.getInstance().getUserId() + "__" + System.currentTimeMillis() + ".png";
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        SDResourceBundle bnd = new SDResourceBundle(req);
        try {
            DefaultPieDataset dcd = getPieDataset(siteId, swManufacturer);
            Long compliant = (Long) dcd.getValue("Compliant");
            Long underLicensed = (Long) dcd.getValue("Under Licensed");
            Long overLicensed = (Long) dcd.getValue("Over Licensed");

            PiePlot3D plot = new PiePlot3D(dcd);
            plot.setSectionOutlinePaint(Color.decode("#FFFFFF"));
            plot.setDepthFactor(0.3f);

            // getPieDataset always sets all three keys to non-null Longs, so this unboxing cannot
            // fail. The background is painted white only when every count is zero. Otherwise it is
            // left unpainted so the transparent chart background shows through.
            if (compliant == 0 && underLicensed == 0 && overLicensed == 0) {
                plot.setBackgroundPaint(Color.decode("#FFFFFF"));
            } else {
                plot.setBackgroundImage(null);
                plot.setBackgroundPaint(null);
            }
            plot.setInteriorGap(0.4);
            plot.setOutlinePaint(null);
            // The bundle text holds the HTML apostrophe entity, which the chart would otherwise
            // draw literally.
            plot.setNoDataMessage(bnd.getString("sdp.common.nodata").replaceAll("&#39;", "'"));
            plot.setIgnoreNullValues(true);
            plot.setLabelGenerator(null);
            plot.setIgnoreZeroValues(false);

            // Section indices follow the key order set in getPieDataset: 0 is Compliant, 1 is
            // Under Licensed and 2 is Over Licensed. Reordering those setValue calls swaps the
            // colours.
            plot.setSectionPaint(0, new Color(166, 206, 56));
            plot.setSectionPaint(1, new Color(246, 139, 89));
            plot.setSectionPaint(2, new Color(125, 157, 202));
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1}"));

            // Each pie section links to the software list filtered by its compliance type
            plot.setURLGenerator(new StandardPieURLGenerator() {
                public String generateURL(PieDataset data, Comparable key, int pieIndex) {

                    String param = "/SoftwareListView.do?fromSoftwareHome=true&showZeroCount=false";
                    param = param + "&softwareManufacturer=" + swManufacturer;
                    param = param + "&site=" + siteId;
                    Long typeId = null;
                    try {
                        // If the lookup fails, typeId stays null and the URL carries swType=null.
                        typeId = new SoftwareRepository().getSoftwareTypeId("Managed");
                    } catch (Exception e) {
                    }
                    // 1, 2 and 3 are the same type ids getPieDataset reads. Any key other than the
                    // two licensed ones maps to 1.
                    Long swCompType = 1L;
                    if (key.equals("Under Licensed")) {
                        swCompType = 2L;
                    } else if (key.equals("Over Licensed")) {
                        swCompType = 3L;
                    }
                    return param + "&swType=" + typeId + "&swComplianceType=" + swCompType;
                }
            });
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(new Color(0f, 0f, 0f, 0.0f));
            // Cleanup runs before the new file is created, so this request's image is never among
            // those removed.
            deleteTempFiles(new File(directory), ServiceDeskUtil.getInstance().getUserId());
            File f = new File(directory + fileName);
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(f);
                // The ARGB image and alpha encoding keep the zero-alpha chart background
                // transparent in the PNG.
                BufferedImage bufferedImage = chart.createBufferedImage(360, 166, BufferedImage.TYPE_INT_ARGB, info);
                KeypointPNGEncoderAdapter encoder = new KeypointPNGEncoderAdapter();
                encoder.setEncodingAlpha(true);
                encoder.encode(bufferedImage, fout);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fout != null) {
                    fout.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            DefaultPieDataset dataset = new DefaultPieDataset();
            PiePlot3D plot = new PiePlot3D(dataset);
            plot.setNoDataMessage(bnd.getString("sdo.software.home.graph.errormessage"));
            JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
            chart.setBackgroundPaint(Color.decode("#FFFFFF"));
            ChartUtilities.saveChartAsPNG(new File(directory + fileName), chart, 300, 200, info);
        }
        // The map name must match the usemap value, and the src path mirrors the directory built
        // from the root dir.
        return ChartUtilities.getImageMap("compliancePieChart", info) + "\n<img border='0' usemap='#compliancePieChart' src='/custom/customimages/" + fileName + "'>";
    }

	public DefaultPieDataset getPieDataset(Long siteId, Long swManufacturer) throws Exception {
		String tableName = "SWComplianceDetails";
		String pkColumn = "SOFTWAREID";
		// A site id above 0 or equal to -2, or any restricted user, switches to per-site rows.
		if ((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			tableName = "SWComplianceBySite";
		}
		Long compliant = 0L;
		Long underLicensed = 0L;
		Long overLicensed = 0L;
		// In a restricted view across all sites, each type is counted by its own query on
		// SWComplianceBySite, because one software can carry different types in different sites.
		// The Compliant count is tested against a subquery of software that is over or under
		// licensed in some site. Over Licensed is tested against a subquery of software that is
		// under licensed. Under Licensed is tested against none.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null || siteId == -1)) {
			Criteria cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant")), 0);
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
			Criteria tmpCri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), new Long[] { CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), CommonAssetUtil.getInstance()
							.getSWComplianceTypeId("Under Licensed")}, 8);
			subquery.setCriteria(tmpCri);
			Column dc = new DerivedColumn("SOFTWAREID", subquery);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
			compliant = getCount(cri, siteId, swManufacturer);

			cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed")), 0);
			underLicensed = getCount(cri, siteId, swManufacturer);

			cri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed")), 0);
			subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
			tmpCri = new Criteria((Column.getColumn(tableName, "SWCOMPLIANCETYPEID")), (CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed")), 0);
			subquery.setCriteria(tmpCri);
			dc = new DerivedColumn("SOFTWAREID", subquery);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
			overLicensed = getCount(cri, siteId, swManufacturer);
		} else {
			SelectQuery sql = getPieChartQuery(tableName, pkColumn, siteId, swManufacturer);
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			String query = RelationalAPI.getInstance().getSelectSQL(sql);
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
				conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
				Long swCompTypeId = null;
				while (rs.next()) {
					// Type ids 1, 2 and 3 are fixed here, while the restricted branch looks them
					// up by name. Other ids are skipped, and a type with no row stays 0.
					swCompTypeId = rs.getLong(2);
					if (swCompTypeId == 1) {
						compliant = rs.getLong(1);
					} else if (swCompTypeId == 2) {
						underLicensed = rs.getLong(1);
					} else if (swCompTypeId == 3) {
						overLicensed = rs.getLong(1);
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			} finally {
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
		}
		// All three keys are always set, in this order, with non-null values; getGraph relies on
		// both the order and the values.
		DefaultPieDataset dcd = new DefaultPieDataset();
		dcd.setValue("Compliant", compliant);
		dcd.setValue("Under Licensed", underLicensed);
		dcd.setValue("Over Licensed", overLicensed);
		return dcd;
	}

	private Long getCount(Criteria cri, Long siteId, Long swManufacturer) throws Exception {
		String tableName = "SWComplianceBySite";
		String pkColumn = "SOFTWAREID";
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		Column column = Column.getColumn(tableName, pkColumn).distinct().count();
		column.setColumnName(pkColumn);
		column.setColumnAlias(pkColumn);
		column.setTableAlias(tableName);
		sql.addSelectColumn(column);
		// A null or empty site map adds no site filter.
		Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
		if (restrictedSites != null && restrictedSites.size() > 0) {
			ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
			for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
				sites.add((Long) it.next());
			}
			Criteria tmpcri = new Criteria((Column.getColumn("SWComplianceBySite", "SITEID")), sites.toArray(), 8);
			if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				tmpcri = tmpcri.or((Column.getColumn("SWComplianceBySite", "SITEID")), null, 0);
			}
			cri = cri.and(tmpcri);
		}
		String[] swId = { "SOFTWAREID" };
		Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
		sql.addJoin(swList);
		if (swManufacturer != null && swManufacturer > 0) {
			cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
		}
		cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);

		// This is the same INSTALLED/TOTALSITELICENSES filter that getPieChartQuery adds for
		// SWComplianceBySite, so both paths count the same rows.
		Criteria zeroCount = new Criteria((Column.getColumn(tableName, "INSTALLED")), Long.valueOf(0), 5);
		zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(0), 5);
		zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(-1), 0);
		cri = cri.and(zeroCount);
		sql.setCriteria(cri);
		return getCount(sql);
	}

	/**
	 * Returns 0 when the query yields no row or fails; a failure is only logged.
	 */
	private Long getCount(SelectQuery sql) throws Exception {
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		String query = RelationalAPI.getInstance().getSelectSQL(sql);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Long count = 0L;
		try {
			conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return count;
	}

	private SelectQuery getPieChartQuery(String tableName, String pkColumn, Long siteId, Long swManufacturer) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		Column column = Column.getColumn(tableName, pkColumn).distinct().count();
		column.setColumnName(pkColumn);
		column.setColumnAlias(pkColumn);
		column.setTableAlias(tableName);
		sql.addSelectColumn(column);
		// The select order is fixed: column 1 is the distinct software count and column 2 the type
		// id, which is how getPieDataset reads them.
		sql.addSelectColumn(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
		List list = new ArrayList(1);
		list.add(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		Criteria cri = null;
		if (siteId != null && (siteId > 0 || siteId == -2)) {
			// A siteId of -2 becomes a SITEID null test, so only software not tied to any site is
			// counted.
			cri = new Criteria((Column.getColumn(tableName, "SITEID")), (siteId == -2 ? null : siteId), 0);
			Criteria criteria = new Criteria((Column.getColumn("SWComplianceBySite", "INSTALLED")), Long.valueOf(0), 5);
			criteria = criteria.or((Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")), Long.valueOf(0), 5);
			criteria = criteria.or((Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")), Long.valueOf(-1), 0);
			cri = cri.and(criteria);
		} else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if (restrictedSites != null && restrictedSites.size() > 0) {
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				for (Iterator it = restrictedSites.keySet().iterator(); it.hasNext();) {
					sites.add((Long) it.next());
				}
				cri = new Criteria((Column.getColumn("SWComplianceBySite", "SITEID")), sites.toArray(), 8);
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					cri = cri.or((Column.getColumn("SWComplianceBySite", "SITEID")), null, 0);
				}
			}
		} else {
			// This branch runs exactly when getPieDataset picked SWComplianceDetails, so that
			// table's columns are named directly.
			cri = new Criteria((Column.getColumn("SWComplianceDetails", "INSTALLED")), Long.valueOf(0), 5);
			cri = cri.or((Column.getColumn("SWComplianceDetails", "PURCHASED")), Long.valueOf(0), 5);
			cri = cri.or((Column.getColumn("SWComplianceDetails", "PURCHASED")), Long.valueOf(-1), 0);
		}
		String[] swId = { "SOFTWAREID" };
		Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
		sql.addJoin(swList);
		if (swManufacturer != null && swManufacturer > 0) {
			if (cri != null) {
				cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			} else {
				cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
			}
		}
		// cri can still be null here, for a restricted user with no sites. The Managed type filter
		// is applied either way.
		if (cri != null) {
			cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
		} else {
			cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
		}
		if ("SWComplianceBySite".equals(tableName)) {
			Criteria zeroCount = new Criteria((Column.getColumn(tableName, "INSTALLED")), Long.valueOf(0), 5);
			zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(0), 5);
			zeroCount = zeroCount.or((Column.getColumn(tableName, "TOTALSITELICENSES")), Long.valueOf(-1), 0);
			cri = cri.and(zeroCount);
		}
		sql.setCriteria(cri);
		return sql;
	}

    /**
     * Removes files and directories in the folder whose names contain "_" followed by userId. A
     * matched directory loses only its direct children before it is removed, and failed deletes
     * are ignored.
     */
    private void deleteTempFiles(File file, Long userId) {
        File[] tmp = file.listFiles();
        // listFiles returns null when the folder is missing or is not a directory.
        if (tmp == null) {
            return;
        }
        int len = tmp.length;
        for (int i = 0; i < len; i++) {
            if (tmp[i].getName().indexOf("_" + userId) >= 0) {
                if (tmp[i].isFile()) {
                    tmp[i].delete();
                } else {
                    File[] childs = tmp[i].listFiles();
                    if (childs != null && childs.length > 0) {
                        for (int j = 0; j < childs.length; j++) {
                            childs[j].delete();
                        }
                    }
                    tmp[i].delete();
                }
            }
        }
    }

	/**
	 * Returns null, not an empty array, when the fetched DataObject has no UserLicenseUsageInfo
	 * table. Otherwise the array holds one USERID per row, in iteration order.
	 */
	public Long[] getLicenseAllocatedUsers(Long licenseId) throws Exception {
		Long[] users = null;
		DataObject dObject = DataAccessUtil.getInstance().get("UserLicenseUsageInfo", new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, 0));
		if (dObject.containsTable("UserLicenseUsageInfo")) {
			int size = dObject.size("UserLicenseUsageInfo");
			int count = 0;
			users = new Long[size];
			Row row = null;
			for (Iterator it = dObject.getRows("UserLicenseUsageInfo"); it.hasNext();) {
				row = (Row) it.next();
				users[count++] = (Long) row.get("USERID");
			}
		}
		return users;
	}
}
