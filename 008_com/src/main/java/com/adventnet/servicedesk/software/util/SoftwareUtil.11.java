package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SoftwareUtil extends Repository
{
		/**
		 * Builds the query for software with spare licenses, optionally filtered by manufacturer
		 * and site. Returns SOFTWAREID and AVAILABLE read back under the chosen table's name.
		 */
		private SelectQuery getSQLQueryForUnusedLicenses(Long swManufacturer,Long siteId) throws Exception
		{
			String tableName = "SWComplianceDetails";
			// The per-site table is used for a positive site, the default site (-2) or a
			// restricted user. getUnusedLicenseInformationByMfg picks the same table
			// independently, so both conditions must stay in step.
			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				tableName = "SWComplianceBySite";
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			String purchasedColumn = "PURCHASED";
			if(tableName.equals("SWComplianceBySite"))
			{
				// The per-site table holds one row per software per site, so rows are grouped by
				// SOFTWAREID and the other columns are aggregated. The aliases restore the plain
				// column and table names so callers read "AVAILABLE" from the same table as the
				// ungrouped query.
				Column column = Column.getColumn(tableName, "SWCOMPID").maximum();
				column.setColumnName("SWCOMPID");
				column.setColumnAlias("SWCOMPID");
				column.setTableAlias("SWComplianceBySite"); //-- Caution: Hardcoding
				sql.addSelectColumn(column);
				sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
				column = Column.getColumn(tableName, "AVAILABLE").summation();
				column.setColumnName("AVAILABLE");
				column.setColumnAlias("AVAILABLE");
				column.setTableAlias(tableName);
				sql.addSelectColumn(column);
				purchasedColumn = "TOTALSITELICENSES";

				ArrayList group = new ArrayList(1);
				group.add(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
				GroupByClause gbc = new GroupByClause(group);
				sql.setGroupByClause(gbc);
			}
			else
			{
				sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
				sql.addSelectColumn(Column.getColumn(tableName, "AVAILABLE"));
			}

			String [] swId = {"SOFTWAREID"};
			Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
			sql.addJoin(swList);

			Criteria cri = null;
			if(swManufacturer != null && swManufacturer > 0)
			{
				cri = new Criteria( Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer,0);
			}
			if(siteId != null && siteId > 0)
			{
				if(cri != null)
				{
					cri = cri.and( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
				else
				{
					cri = new Criteria( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
			}
			else if(siteId != null && siteId == -2) //handle default site aspect
			{
				if(cri != null)
				{
					cri = cri.and( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
				else
				{
					cri = new Criteria( Column.getColumn(tableName,"SITEID"), siteId,0);
				}
			}
			else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
				if(restrictedSites != null && restrictedSites.size() > 0)
				{
					ArrayList<Long> sites = new ArrayList<>(restrictedSites.size());
					Iterator it = restrictedSites.keySet().iterator();
					while(it.hasNext())
					{
						sites.add((Long)it.next());
					}

					if(cri != null)
					{
						cri = cri.and( Column.getColumn(tableName,"SITEID"), sites.toArray(),8);
					}
					else
					{
						cri = new Criteria( Column.getColumn(tableName,"SITEID"), sites.toArray(),8);
					}
					if(ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default site aspect
					{
						// Rows with no SITEID are added as an alternative to the user's site list.
						cri = cri.or(Column.getColumn(tableName,"SITEID"),null,0);
					}
				}
			}
			// These filters run before grouping, so only site rows with surplus feed the sum.
			// Example: site A has purchased 10, installed 4, available 6; site B has purchased 2,
			// installed 5. Only A is kept, giving 6.
			Criteria tmpCri = new Criteria(Column.getColumn(tableName,purchasedColumn),Column.getColumn(tableName,"INSTALLED"),5);
			tmpCri =  tmpCri.and(Column.getColumn(tableName,"AVAILABLE"),0L,5); //available should be greater than 0

			if(cri != null)
			{
				cri = cri.and(tmpCri);
			}
			else
			{
				cri = tmpCri;
			}
			sql.setCriteria(cri);

			return sql;
		}

		public Long getUnusedLicenseInformationByMfg(Long swManufacturer,Long siteId) throws Exception
		{
			// The default site reports no unused licenses and skips the query.
			if(siteId != null && siteId == -2) //handle default site aspect
			{
				return 0L;
			}

			String tableName = "SWComplianceDetails";
			String purchasedColumn = "PURCHASED";
			// No -2 check is needed here because that value has already returned.
			if((siteId != null && siteId > 0) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				tableName = "SWComplianceBySite";
				purchasedColumn = "TOTALSITELICENSES";
			}

			SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer,siteId);

			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			Long unusedLicenses = 0L;
			if(dObj.containsTable(tableName))
			{
				Row row = null;

				Long purchased = null;
				Long allocated = null;
				Long allocatedtodw = null;
				Long available = null;
				Iterator it = dObj.getRows(tableName);

				while(it.hasNext())
				{
					row = (Row) it.next();
					available = (Long) row.get("AVAILABLE");
					// Only positive values add to the total.
					if(available > 0)
					{
						unusedLicenses = unusedLicenses + available;
					}
				}
			}
			return unusedLicenses;
		}

		public ArrayList getSoftwareCountByType(Long swManufacturer,Long siteId) throws Exception
		{
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareType"));
			Range range = new Range(1,0);
			sqImpl.setRange(range);

			String [] swTypeId = {"SOFTWARETYPEID"};
			Join slist = new Join("SoftwareType","SoftwareList",swTypeId,swTypeId,1);
			sqImpl.addJoin(slist);

			sqImpl.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"));
			// Grouping is by type id only, so the name is aggregated to give one value per id.
			sqImpl.addSelectColumn(Column.getColumn("SoftwareType","SOFTWARETYPE").maximum());

			String [] softwareId = {"SOFTWAREID"};

			Criteria criteria = null;
			if(swManufacturer != null && swManufacturer > 0)
			{
				criteria = new Criteria( Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer,0);
				sqImpl.setCriteria(criteria);
			}
			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				Join j2 = new Join("SoftwareList","SWComplianceBySite",softwareId,softwareId,1);
				sqImpl.addJoin(j2);
				// The same software has a row for each site, so it is counted once per type.
				// Example: one title in three sites adds 1, not 3.
				sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite","SOFTWAREID").distinct().count());
				if(siteId != null && (siteId > 0 || siteId == -2))
				{
					// The default site is matched as a null SITEID.
					Long tempSiteId = (siteId == -2)?null:siteId;
					if(criteria != null)
					{
						criteria =criteria.and (Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
					}
					else
					{
						criteria = new Criteria( Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
					}
					sqImpl.setCriteria(criteria);
				}
				else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(), "SWComplianceBySite"); //Caution: hardcoding
				}
			}
			else
			{
				Join j2 = new Join("SoftwareList","SWComplianceDetails",softwareId,softwareId,1);
				sqImpl.addJoin(j2);
				sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails","SOFTWAREID").count());
			}

			if((siteId != null && (siteId > 0 || siteId == -2)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) //handle default sites aspect
			{
				Criteria tmpCri = sqImpl.getCriteria();
				// Software is kept when it has licenses or installs above zero, or when
				// TOTALSITELICENSES is exactly -1.
				Criteria customCri = new Criteria(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),0L,5);
				customCri =  customCri.or(Column.getColumn("SWComplianceBySite","INSTALLED"),0L,5);
				customCri =  customCri.or(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),-1L,0);

				if(tmpCri != null)
				{
					tmpCri = tmpCri.and(customCri);
				}
				else
				{
					tmpCri = customCri;
				}

				sqImpl.setCriteria(tmpCri);
			}
			else
			{
				Criteria tmpCri = sqImpl.getCriteria();
				Criteria customCri = new Criteria(Column.getColumn("SWComplianceDetails","PURCHASED"),0L,5);
				customCri =  customCri.or( Column.getColumn("SWComplianceDetails","INSTALLED"),0L,5); //installed count should be greater than 0
				customCri =  customCri.or( Column.getColumn("SWComplianceDetails","PURCHASED"),-1L,0);

				if(tmpCri != null)
				{
					tmpCri = tmpCri.and(customCri);
				}
				else
				{
					tmpCri = customCri;
				}

				sqImpl.setCriteria(tmpCri);
			}
			ArrayList group = new ArrayList(1);
			group.add(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			GroupByClause gbc = new GroupByClause(group);
			sqImpl.setGroupByClause(gbc);

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			ArrayList list = new ArrayList();

			// This must run after the last setCriteria call, or the criteria it adds would be
			// replaced.
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			try
			{
				conn = DBUtilities.getInstance().getConnection("Software Count By Type");
				stmt = conn.createStatement();
				rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
				SoftwareTypeDetails std = null;

				while(rs.next())
				{
					std = new SoftwareTypeDetails();
					// The column positions follow the select order: type id, type name, count.
					// Adding a select column before the count shifts these.
					std.softwareTypeId = rs.getLong(1);
					std.softwareType = rs.getString(2);
					std.count = rs.getLong(3);

					list.add(std);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
			}
			return list;
		}

		/**
		 * Counts agreements for one software, or for all of them when softwareId is null or not
		 * positive. It reaches the software through the agreement's licenses and their resources.
		 */
		public Hashtable getLicenseAgreementExpiryBySoftware(Long softwareId) throws Exception
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
			sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
			sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));

			String [] agreementId = {"AGREEMENTID"};
			Join association = new Join("LicenseAgreement","LAAssociation",agreementId,agreementId, 1);
			sql.addJoin(association);

			String [] licenseId = {"LICENSEID"};
			String [] resourceId = {"RESOURCEID"};
			// LAAssociation.LICENSEID is joined to SoftwareLicenses.RESOURCEID.
			Join license = new Join("LAAssociation","SoftwareLicenses",licenseId,resourceId, 1);
			sql.addJoin(license);

			Join resource = new Join("SoftwareLicenses","Resources",resourceId,resourceId, 1);
			sql.addJoin(resource);

			String[] componentId = {"COMPONENTID"};
			Join software = new Join("Resources","ComponentDefinitionSoftware",componentId,componentId,1);
			sql.addJoin(software);

			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"), null, 1);

			if(softwareId != null && softwareId > 0)
			{
				cri = cri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			}
			sql.setCriteria(cri);

			DataObject dObject = DataAccessUtil.getInstance().get(sql);

			Long expired = 0L;
			Long expireInNext7 = 0L;
			Long expireInNext30 = 0L;
			if(dObject.containsTable("LicenseAgreement"))
			{
				Row agree = null;
				Double days = null;

				Iterator it = dObject.getRows("LicenseAgreement");

				while(it.hasNext())
				{
					agree = (Row) it.next();

					if(agree.get("EXPIRYDATE") != null)
					{
						// Days left are fractional. Example: an expiry 36 hours ahead gives 1.5
						// days. An expiry at or before now counts as expired.
						days = (new Double(((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())) / (24 * 60 * 60 * 1000D);

						if(days<=0)
						{
							expired++;
						}
						// The 7-day and 30-day buckets overlap. An agreement due in 5 days is
						// counted in both.
						if(days > 0 && days <= 7)
						{
							expireInNext7++;
						}
						if(days > 0 && days <= 30)
						{
							expireInNext30++;
						}
					}
				}
			}
			Hashtable hash = new Hashtable();
			hash.put("expired", expired);
			hash.put("expirein7", expireInNext7);
			hash.put("expirein30", expireInNext30);

			return hash;
		}

		/**
		 * Same bucketing as getLicenseAgreementExpiryBySoftware, but filtered by the manufacturer
		 * stored on the agreement itself, with no joins.
		 */
		public Hashtable getLicenseAgreementExpiryInformation(Long swManufacturer) throws Exception
		{
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
			sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
			sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));

			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","EXPIRYDATE"), null, 1);

			if(swManufacturer != null && swManufacturer > 0)
			{
				cri = cri.and( Column.getColumn("LicenseAgreement","SWMANUFACTURERID"), swManufacturer, 0);
			}
			sqImpl.setCriteria(cri);

			DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);

			Long expired = 0L;
			Long expireInNext7 = 0L;
			Long expireInNext30 = 0L;
			if(dObject.containsTable("LicenseAgreement"))
			{
				Row agree = null;
				Double days = null;

				Iterator it = dObject.getRows("LicenseAgreement");
				while(it.hasNext())
				{
					agree = (Row) it.next();
					if(agree.get("EXPIRYDATE") != null)
					{
						days = (new Double(((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())) / (24 * 60 * 60 * 1000D);
						if(days<=0)
						{
							expired++;
						}
						if(days > 0 && days <= 7)
						{
							expireInNext7++;
						}
						if(days > 0 && days <= 30)
						{
							expireInNext30++;
						}
					}
				}
			}
			Hashtable hash = new Hashtable();
			hash.put("expired", expired);
			hash.put("expirein7", expireInNext7);
			hash.put("expirein30", expireInNext30);

			return hash;
		}
}
