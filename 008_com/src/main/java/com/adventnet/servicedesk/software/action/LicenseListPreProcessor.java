/*
 * Builds the license list for a list view. getModifiedSQL reads request parameters and narrows the
 * list query with joins and criteria for software, license type, site, category, expiry, purchase
 * order and status. Each step reads the criteria left by the previous one and stores the combined
 * result back with setCriteria. The -5 license type id swaps the incoming query for a fresh
 * downgrade query built by getAvailableDowngradeSQL, and the later steps then add to that query.
 * getExportSQLString rebuilds the select list from the view's columns and rewrites the SQL text so
 * exported rows carry remaining-count and days-to-expiry text like the cells renderCellValue
 * produces on screen.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiListUtil;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no fields of its own; each method works on the SelectQuery, SQL text or row passed in and
 * reads request parameters through getServletRequest.
 */
public class LicenseListPreProcessor extends FlexiPreprocess {
	
	
	/**
	 * The steps run in a fixed order because each reads query.getCriteria() and ANDs or ORs onto
	 * it. The order is: software join and TRACKBY filter, downgrade swap or software and upgrade
	 * filters, site rules, category rules, license type rules, expiry filter, extra select
	 * columns, then either the purchase order filter or the disposed exclusion. Moving a step that
	 * uses or(...) changes which earlier conditions end up on its left side.
	 */
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
		
		// licenseCategory may be null; the category chain below handles null the same way as all.
		String licenseCategory = getServletRequest().getParameter("licenseCategory");
		Long softwareId = null;
		Long selectedSiteId = null;
		Long licenseTypeId = null;
		Long licenseExpiryFilter = null;
		Long purchaseOrderId = null;
			
		// Each numeric parameter is parsed with Long.valueOf, so a present but non-numeric value
		// throws NumberFormatException out of this method. An absent parameter leaves the variable
		// null, which the later checks take as no filter.
		if(getServletRequest().getParameter("licenseTypeId") != null){
			licenseTypeId =  Long.valueOf(getServletRequest().getParameter("licenseTypeId"));
		}
		if(getServletRequest().getParameter("licenseFilter") != null){
			licenseExpiryFilter = Long.valueOf(getServletRequest().getParameter("licenseFilter"));
		}
		if(getServletRequest().getParameter("softwareId") != null){
			softwareId = Long.valueOf(getServletRequest().getParameter("softwareId"));
		}
		if(getServletRequest().getParameter("selectedSiteId") != null){
			selectedSiteId = Long.valueOf(getServletRequest().getParameter("selectedSiteId"));
		}
		if(getServletRequest().getParameter("purchaseOrderId") != null){
			purchaseOrderId = Long.valueOf(getServletRequest().getParameter("purchaseOrderId"));
		}
		//add condition for software specific pages
		if(softwareId != null){
			// On a software page, joins the compliance tracking table through TRACKBYID so TRACKBY
			// can be filtered. The TRACKBY list is Workstation and User, or only CAL when
			// licenseTypeId is -6, compared with operator code 8.
			String trackById[]={"TRACKBYID"};
			Join trackBy = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackById,trackById,1);
			query.addJoin(trackBy);
		
			Criteria criteria = query.getCriteria();
			String filterString[] = {"Workstation","User"};
			if(licenseTypeId != null && licenseTypeId == -6){
				filterString = new String[]{"CAL"};
			}
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),filterString, 8);
			}else{
				criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),filterString, 8);
			}
			query.setCriteria(criteria);
		}
		
		// With -5 the incoming query, including the join and TRACKBY filter just added, is
		// discarded and replaced by the downgrade query; the remaining steps below add their
		// criteria to that new query.
		if(licenseTypeId != null && licenseTypeId == -5 ){
			query = getAvailableDowngradeSQL(softwareId);
		}else{
			if(softwareId != null){
				// Restricts the list to the page's software through SoftwareList.SOFTWAREID, ANDed
				// onto any criteria already present.
				Criteria existCri = query.getCriteria();
				if(existCri == null){
					existCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),softwareId, 0);
				}else{
					existCri = existCri.and(Column.getColumn("SoftwareList", "SOFTWAREID"),softwareId, 0);
				}
				query.setCriteria(existCri);
			}
			// A positive upgradedFromFilter joins UpgradeLicenses on RESOURCEID =
			// UPGRADEDLICENSEID. If it equals softwareId, only rows with a null ULID stay;
			// otherwise only rows whose UPGRADEDFROM is the filter value. For softwareId 12,
			// filter 12 keeps the ULID null rows and filter 7 keeps UPGRADEDFROM = 7. Zero or
			// negative values add nothing.
			if(getServletRequest().getParameter("upgradedFromFilter") != null){
				Long upgradedFromFilter = Long.valueOf(getServletRequest().getParameter("upgradedFromFilter"));
				if(upgradedFromFilter > 0){
					String join1[] = { "RESOURCEID" };
					String join2[] = { "UPGRADEDLICENSEID" };
					Join upgrade = new Join("SoftwareLicenses", "UpgradeLicenses", join1, join2, 1);
					query.addJoin(upgrade);
					Criteria existCri = query.getCriteria();
					if(softwareId.longValue() == upgradedFromFilter.longValue()){
						if(existCri == null){
							existCri = new Criteria(Column.getColumn("UpgradeLicenses", "ULID"),null, 0);
						}else{
							existCri = existCri.and(Column.getColumn("UpgradeLicenses", "ULID"),null, 0);
						}						
					}else{
						if(existCri == null){
							existCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),upgradedFromFilter, 0);
						}else{
							existCri = existCri.and(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),upgradedFromFilter, 0);
						}
					}
					query.setCriteria(existCri);
				}
			}
		}
		
		// Site rules are skipped for -4 because updateLicenseTypeCriteria adds its own null
		// ResourceLocation.SITEID condition for that id.
		if(licenseTypeId == null || licenseTypeId != -4){
			updateSiteCriteria(query,softwareId,selectedSiteId,licenseTypeId);
		}
		
		// Only the first matching branch runs. Category suite with a softwareId falls past the
		// suite and status branches and is neither all nor null, so only the -5 branch can still
		// apply. Category all, or no category, outside -5 lets CommonAssetUtil drop downgraded
		// licenses; the -5 branch filters STATUSID against 1 instead.
		if("upgrade".equals(licenseCategory)){
			this.setCriteriaToShowUpgradeLicenses(query);
		}else if("suite".equals(licenseCategory) && softwareId == null){
			setCriteriaToShowSuiteSoftwareLicenses(query);
		}else if(("activeLicenses".equals(licenseCategory) || "expiredLicenses".equals(licenseCategory)) && softwareId == null){
			setStatusCriteria(query,licenseCategory);
		}else if(("all".equals(licenseCategory) || licenseCategory == null) && (licenseTypeId == null || licenseTypeId != -5)){
			CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(query);
		}else if(licenseTypeId!= null && licenseTypeId == -5){
			Criteria existCri = query.getCriteria();
			existCri = existCri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), 1l, 0);
			query.setCriteria(existCri);
		}
		
		// -2 reads the comma-separated otherLicenseTypes parameter, so 3,7 becomes [3, 7] for a
		// LICENSETYPEID list condition. A missing parameter or a non-numeric entry throws out of
		// this method. Every other id goes to updateLicenseTypeCriteria.
		if(licenseTypeId != null){
			if(licenseTypeId == -2){
				List<Long> otherLicenseTypeIds = new ArrayList<Long>();
				String[] otherLicenseTypeId = getServletRequest().getParameter("otherLicenseTypes").split(",");
				for( String id : otherLicenseTypeId){
					otherLicenseTypeIds.add(Long.valueOf(id));
				}
				updateOtherLicenseTypeCriteria(query,otherLicenseTypeIds);
			}else{
				updateLicenseTypeCriteria(query,licenseTypeId,softwareId);
			}
		}
		// An expiry filter of 0 means no filter; positive values, -1 and -2 are handled in
		// updateLicenseExpiryFilter.
		if(licenseExpiryFilter != null && licenseExpiryFilter != 0){
			updateLicenseExpiryFilter(query,licenseExpiryFilter);
		}
		
		// These columns are fetched so each row carries them for rendering; renderCellValue reads
		// ISPERPETUAL and EXPIRYDATE from the row by name.
		query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "ISPERPETUAL"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
		// EXPIRYDATE is added only when the query text does not already mention it, so the column
		// is not selected twice and the DEPTID cell can still compute days to expiry. Any mention,
		// even inside a condition, counts as present.
		if(query.toString().indexOf("EXPIRYDATE") < 0){
			query.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));
		}
		// A positive purchaseOrderId joins Resources to PurchaseLot and PurchaseOrderItem and
		// restricts the list to that order. Only lists without this filter get the disposed-status
		// exclusion.
		if(purchaseOrderId != null && purchaseOrderId > 0){
			String poItemId[]={"PURCHASELOTID"};
			Join purchaseLot = new Join("Resources", "PurchaseLot", poItemId,poItemId, 1);
			query.addJoin(purchaseLot);
			String poId[]={"PURCHASEORDERITEMID"};
			Join purchaseOrderItem = new Join("PurchaseLot", "PurchaseOrderItem", poId,poId, 1);
			query.addJoin(purchaseOrderItem);
			Criteria existCri = query.getCriteria();
			if(existCri != null){
				existCri = existCri.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
			}else{
				existCri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
			}
			query.setCriteria(existCri);
		}else{
			excludeDisposedLicenses(query);
		}
		
		return query;
		
		
	}
	
	//Added for export cols in listview
	@Override
	public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception{
		// This first SQL render is used only to detect the downgrade list by the parentLicenses
		// alias appearing in its text.
		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		
		boolean isDowngradeLicenseList = false;
		if(sqlQuery.indexOf("parentLicenses")>=0){
			isDowngradeLicenseList = true;
		}
		
		// Every current select column is removed, so the export holds exactly the view's non-key,
		// non-custom columns in the order of the columns list.
		List<Column> selectedColumns = query.getSelectColumns();
		if(selectedColumns!=null && selectedColumns.size()>0){
			for(Column selectColumn : selectedColumns){
				query.removeSelectColumn(selectColumn);
			}
		}
		
		// In the downgrade list, INSTALLATIONSCOUNT, ALLOCATED, PRODUCTID, DEPTID and
		// ISUPGRADELICENSE come from the parentLicenses alias rather than from each column's own
		// table.
		if(isDowngradeLicenseList){
		for(FlexColumn obj : columns){ 
			if(!obj.ispkcolumn && !"custom".equals(obj.type)){ //No I18N
				if("INSTALLATIONSCOUNT".equals(obj.name) || "ALLOCATED".equals(obj.name) || "PRODUCTID".equals(obj.name) || "DEPTID".equals(obj.name) || "ISUPGRADELICENSE".equals(obj.name)){ //No I18N 
					query.addSelectColumn(Column.getColumn("parentLicenses",obj.name,obj.display));
				}else{
					query.addSelectColumn(Column.getColumn(obj.tablename,obj.name,obj.display));
				}
			}
		}
		}else{
			for(FlexColumn obj : columns){ 
				if(!obj.ispkcolumn && !"custom".equals(obj.type)){ //No I18N
					query.addSelectColumn(Column.getColumn(obj.tablename,obj.name,obj.display));
				}
			}
		}
		sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		
		// Rewriting touches only the text before WHERE. The split is tried in upper case, then
		// lower case, and if it does not give exactly two parts (no WHERE, or a second WHERE
		// inside a subquery) the SQL is returned unchanged. Any exception here is printed, and the
		// unrewritten SQL rendered above is returned.
		try{
			SDResourceBundle bnd = new SDResourceBundle(getServletRequest());
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String [] queryPart = sqlQuery.split(" WHERE "); //No I18N
			if(queryPart.length==1){
				queryPart = sqlQuery.split(" where ");
			}
			if(queryPart.length == 2){
				if(isDowngradeLicenseList){
					// The PRODUCTID column is replaced by a CASE that gives the localized
					// unlimited label when INSTALLATIONSCOUNT is null, and otherwise
					// INSTALLATIONSCOUNT minus ALLOCATED as text; 10 installations with 4
					// allocated export as 6.
					queryPart[0] = queryPart[0].replaceAll("parentLicenses.PRODUCTID", "(SELECT CASE WHEN parentLicenses.INSTALLATIONSCOUNT IS NULL THEN '"+ bnd.getString("sdp.asset.software.listview.unlimited") +"' ELSE CAST((parentLicenses.INSTALLATIONSCOUNT-parentLicenses.ALLOCATED) AS CHAR(5)) END)");
				}else{
					queryPart[0] = queryPart[0].replaceAll("SoftwareLicenses.PRODUCTID", "(SELECT CASE WHEN SoftwareLicenses.INSTALLATIONSCOUNT IS NULL THEN '"+ bnd.getString("sdp.asset.software.listview.unlimited") +"' ELSE CAST((SoftwareLicenses.INSTALLATIONSCOUNT-SoftwareLicenses.ALLOCATED) AS CHAR(5)) END)");
				}
				// Each date column is passed through the inherited updateSQLDateColumn with the
				// user's id. After that, DEPTID is replaced by the days-to-expiry expression.
				queryPart[0] = updateSQLDateColumn(queryPart[0], "Resources", "EXPIRYDATE", userId); //No I18N
				queryPart[0] = updateSQLDateColumn(queryPart[0], "Resources", "ACQUISITIONDATE", userId); //No I18N
				queryPart[0] = updateSQLDateColumn(queryPart[0], "SoftwareLicense_Fields", "UDF_DATE1", userId); //No I18N
				queryPart[0] = updateSQLDateColumn(queryPart[0], "SoftwareLicense_Fields", "UDF_DATE2", userId); //No I18N
				queryPart[0] = updateSQLDateColumn(queryPart[0], "SoftwareLicense_Fields", "UDF_DATE3", userId); //No I18N
				queryPart[0] = updateSQLDateColumn(queryPart[0], "SoftwareLicense_Fields", "UDF_DATE4",userId); //No I18N
				queryPart[0] = updateExpiryDate(queryPart[0],isDowngradeLicenseList,bnd);
				sqlQuery = queryPart[0] + " WHERE " + queryPart[1]; //No I18N
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return sqlQuery;
	}
	
	/**
	 * Builds the SQL counterpart of the DEPTID cell in renderCellValue. The current day's midnight
	 * in milliseconds is inlined as a constant, and days = ceiling of (EXPIRYDATE − midnight) /
	 * 86400000. A null expiry gives the never-expires label, 0 gives the today label, a positive N
	 * gives N with the day label, and a negative value gives its absolute value with the days-ago
	 * label.
	 */
	private String updateExpiryDate(String query,boolean isDowngradeLicenseList,SDResourceBundle bnd) throws Exception{
		
		Calendar calObj = new GregorianCalendar(Locale.US);
		calObj.set(calObj.get(Calendar.YEAR),calObj.get(Calendar.MONTH),calObj.get(Calendar.DAY_OF_MONTH),0,0,0);
		Long currentTime = calObj.getTime().getTime();

		// Only mysql, mssql and postgres get a rewrite; for any other server value the text is
		// returned unchanged.
		String dbServer=ConnectionUtil.getActiveDBServer();
		String columnName="SoftwareLicenses.DEPTID"; //No I18N
		if(isDowngradeLicenseList){
			columnName = "parentLicenses.DEPTID"; //No I18N
		}
		// An EXPIRYDATE 2.5 days after midnight gives 216000000/86400000 = 2.5, whose ceiling is
		// 3, so 3 followed by the day label.
		if ("mysql".equals(dbServer)) { //No I18N
					query = query.replaceAll(columnName,
							   "(select CASE when Resources.EXPIRYDATE IS NULL THEN '"+bnd.getString("sdp.common.register.neverexpires")+"' WHEN CEIL((Resources.EXPIRYDATE - "+currentTime+")/86400000) = 0 THEN '"+bnd.getString("sdp.reports.today")+"' WHEN CEIL((Resources.EXPIRYDATE - "+currentTime+")/86400000) > 0 THEN CONCAT(CEIL((Resources.EXPIRYDATE - "+currentTime+")/86400000)##' "+bnd.getString("sdp.contract.printView.day")+"') ELSE CONCAT(CEIL((Resources.EXPIRYDATE - "+currentTime+")/86400000) * -1##' "+bnd.getString("sdp.software.licenseagreement.expires.ndaysago")+"') END)"); //No I18N
		} 
		else if ("mssql".equals(dbServer)) { //No I18N
					// The divisor is cast to FLOAT so the division is not an integer division
					// before CEILING. The result is cast back to BIGINT for comparison and to
					// CHAR(5) for joining with +.
					query = query.replaceAll(columnName,
								   "(select CASE when Resources.EXPIRYDATE IS NULL THEN '"+bnd.getString("sdp.common.register.neverexpires")+"' WHEN CAST(CEILING((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT) = 0 THEN '"+bnd.getString("sdp.reports.today")+"' WHEN CAST(CEILING((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT) > 0 THEN CAST(CEILING((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS CHAR(5)) + ' "+bnd.getString("sdp.contract.printView.day")+"' ELSE CAST(CEILING((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) * -1 AS CHAR(5)) + ' "+bnd.getString("sdp.software.licenseagreement.expires.ndaysago")+"' END)"); //No I18N
		} 
		else if ("postgres".equals(dbServer)) { //No I18N
					query = query.replaceAll(columnName,
							   "(select CASE when Resources.EXPIRYDATE IS NULL THEN '"+bnd.getString("sdp.common.register.neverexpires")+"' WHEN CAST(CEIL((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT) = 0 THEN '"+bnd.getString("sdp.reports.today")+"' WHEN CAST(CEIL((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT) > 0 THEN CONCAT(CAST(CEIL((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT)##' "+bnd.getString("sdp.contract.printView.day")+"') ELSE CONCAT(CAST(CEIL((Resources.EXPIRYDATE - "+currentTime+")/CAST(86400000 AS FLOAT)) AS BIGINT) * -1##' "+bnd.getString("sdp.software.licenseagreement.expires.ndaysago")+"') END)"); //No I18N
		}
		return query;
	}
	
	
	/**
	 * ANDs a STATUSID condition, with operator code 1, against the id getLicenseStatusId returns
	 * for Disposed, or makes it the whole criteria when none exists.
	 */
	private void excludeDisposedLicenses(SelectQuery query) throws Exception{
		Criteria existCri = query.getCriteria();
		Criteria statusCriteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"),CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),1);
		if(existCri != null){
			existCri = existCri.and(statusCriteria);
		}else{
			existCri = statusCriteria;
		}
		query.setCriteria(existCri);
	}
	
	/**
	 * A positive value N moves the calendar N days ahead and sets 23:59:59.999. The lenient
	 * Calendar rolls the day into the next month when needed, so day 25 plus 10 lands in the
	 * following month.
	 */
	private void updateLicenseExpiryFilter(SelectQuery query,Long licenseExpiryFilter) throws Exception{
		if(licenseExpiryFilter != null && licenseExpiryFilter.intValue() > 0){
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, cal.get(Calendar.DATE)+licenseExpiryFilter.intValue());
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND, 999);
			
			// Time in milliseconds represents future days
			long expirytime = cal.getTimeInMillis();			
			Long timeNow = System.currentTimeMillis();
			
			Criteria criteria = query.getCriteria();
			// EXPIRYDATE is bounded by that instant with operator code 7 and by the current time
			// with operator code 4. Both bounds are ANDed in as one group.
			Criteria criteria1 = new Criteria(Column.getColumn("Resources","EXPIRYDATE"),new Long(expirytime), 7);			
			criteria1 = criteria1.and(new Criteria(Column.getColumn("Resources","EXPIRYDATE"),timeNow, 4));
			if(criteria==null){
				criteria = criteria1;
			}
			else{
				criteria = criteria.and(criteria1);
			}
			query.setCriteria(criteria);
		}else if(licenseExpiryFilter != null && licenseExpiryFilter.intValue() == -1){
			Criteria criteria = query.getCriteria();
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),
						CommonAssetUtil.getInstance().getLicenseStatusId("Active"), 0);
			}else
			{
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"),
						CommonAssetUtil.getInstance().getLicenseStatusId("Active"), 0);
			}
			query.setCriteria(criteria);
		}else if(licenseExpiryFilter != null && licenseExpiryFilter.intValue() == -2){
			Criteria criteria = query.getCriteria();
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),
						CommonAssetUtil.getInstance().getLicenseStatusId("Expired"), 0);
			}else
			{
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"),
						CommonAssetUtil.getInstance().getLicenseStatusId("Expired"), 0);
			}
			query.setCriteria(criteria);
		}
	}
	
	/**
	 * Builds a new query rooted at SoftwareLicenses, joined to DowngradeLicenses on RESOURCEID =
	 * DOWNGRADEDLICENSEID and limited to rows whose DOWNGRADEDTO is softwareId. A second
	 * SoftwareLicenses instance, aliased SoftwareLicenses2, is joined through BASELICENSEID.
	 * Resources, license type, option, location and agreement are joined from that alias, so
	 * counts, department, expiry and site describe the base license. The view's personalized
	 * columns are applied last.
	 */
	private SelectQuery getAvailableDowngradeSQL(Long softwareId) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		
		String join1[] = { "RESOURCEID" };
		
		Join downgrade = new Join("SoftwareLicenses", "DowngradeLicenses", join1, new String[] { "DOWNGRADEDLICENSEID" },2); //No I18N
		query.addJoin(downgrade);
		
		join1 = new String[] { "STATUSID" };
		Join licenseStatus = new Join("SoftwareLicenses", "LicenseStatus", join1, join1,1); //No I18N
		query.addJoin(licenseStatus);
		
		String licenseTableAlias = "SoftwareLicenses2";
		// This join uses the constructor that takes table aliases, which lets the same table
		// appear twice; the joins after it name licenseTableAlias as their left side.
		Join downgradeLicense = new Join("DowngradeLicenses", "SoftwareLicenses", new String[] { "BASELICENSEID" }, new String[] { "RESOURCEID" }, "DowngradeLicenses", licenseTableAlias, 1); //No I18N
		query.addJoin(downgradeLicense);
		
		Join resources = new Join("SoftwareLicenses", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, licenseTableAlias, "Resources", 1); //No I18N
		query.addJoin(resources);
		
		Join softwareList = new Join("DowngradeLicenses", "SoftwareList", new String[] { "DOWNGRADEDTO" }, new String[] { "SOFTWAREID" }, 1); //No I18N
		query.addJoin(softwareList);
		
		join1 = new String[] { "LICENSETYPEID" };
		Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", join1, join1, licenseTableAlias, "SoftwareLicenseTypes", 1); //No I18N
		query.addJoin(licenseType);

		join1 = new String[] { "LICENSEOPTIONID" };
		Join licenseOption = new Join("SoftwareLicenses", "SoftwareLicenseOptions", join1, join1, licenseTableAlias, "SoftwareLicenseOptions", 1); //No I18N
		query.addJoin(licenseOption);
		
		Join resLocation = new Join("SoftwareLicenses", "ResourceLocation",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, licenseTableAlias, "ResourceLocation", 1); //No I18N
		query.addJoin(resLocation);
		
		// SDOrganization, LicenseAgreement and the purchase tables chain off tables joined above,
		// so these joins must come after those.
		Join site = new Join("ResourceLocation","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"}, 1); //No I18N
		query.addJoin(site);

		Join laassociation = new Join("SoftwareLicenses", "LAAssociation",new String[]{"RESOURCEID"},new String[]{"LICENSEID"},licenseTableAlias,"LAAssociation", 1); //No I18N
		query.addJoin(laassociation);
		
		join1 = new String[] { "AGREEMENTID" };
		Join agreement = new Join("LAAssociation", "LicenseAgreement",join1, join1,1); //No I18N
		query.addJoin(agreement);
		
		join1 = new String[] { "PURCHASELOTID" };
		Join purchaseLot = new Join("Resources", "PurchaseLot", join1,join1, 1);
		query.addJoin(purchaseLot);
		
		join1 = new String[] { "PURCHASEORDERITEMID" };
		Join purchaseOrderItem = new Join("PurchaseLot", "PurchaseOrderItem", join1,join1,1);
		query.addJoin(purchaseOrderItem);
		
		join1 = new String[] { "PURCHASEORDERID" };
		Join purchaseOrder = new Join("PurchaseOrderItem", "PurchaseOrder", join1,join1,1);
		query.addJoin(purchaseOrder);

		query.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		query.addSelectColumn(Column.getColumn(licenseTableAlias,"INSTALLATIONSCOUNT"));
		query.addSelectColumn(Column.getColumn(licenseTableAlias, "ALLOCATED"));
		query.addSelectColumn(Column.getColumn(licenseTableAlias, "PRODUCTID"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"));
		query.addSelectColumn(Column.getColumn("Resources","ACQUISITIONDATE"));
		query.addSelectColumn(Column.getColumn(licenseTableAlias, "DEPTID"));
		query.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		query.addSelectColumn(Column.getColumn(licenseTableAlias,"ISUPGRADELICENSE"));
		query.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("LicenseStatus","STATUSNAME"));
		// DOWNGRADEDFROM is selected because renderCellValue looks up from it the software name
		// shown in the -5 list.
		query.addSelectColumn(Column.getColumn("DowngradeLicenses","DOWNGRADEDFROM"));

		query.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDTO"), softwareId, 0));

		FlexiListUtil.getInstance().updatePersonalizedColumns(query,getViewId());

		return query;
	}
	
	/**
	 * Adds a LICENSETYPEID condition with operator code 8 over the given ids as an array, ANDed
	 * onto any existing criteria.
	 */
	private void updateOtherLicenseTypeCriteria(SelectQuery query, List licenseTypeIds) throws Exception {
		Criteria cri = query.getCriteria();
		if(cri == null){
			cri = new Criteria(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"), licenseTypeIds.toArray(), 8);
		}else{
			cri = cri.and(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"), licenseTypeIds.toArray(), 8);
		}
		query.setCriteria(cri);
	}
	
	/**
	 * -3 compares INSTALLATIONSCOUNT with the ALLOCATED column using operator code 5, or accepts a
	 * null INSTALLATIONSCOUNT, and groups these before ANDing them. Ids other than -1, -2, -4, -5
	 * and -6 filter LICENSETYPEID by the id itself. -4 adds software, no-site and TRACKBY
	 * conditions. -1, -2, -5 and -6 add nothing here.
	 */
	private void updateLicenseTypeCriteria(SelectQuery query,Long licenseTypeId,Long softwareId) throws Exception {
		if(licenseTypeId == -3){
			Criteria cri = query.getCriteria();
			if(cri == null){
				cri = new Criteria(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"), Column.getColumn("SoftwareLicenses", "ALLOCATED"), 5);
				cri = cri.or(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"),null,0 );
			}else{
				Criteria tempCri = new Criteria(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"), Column.getColumn("SoftwareLicenses", "ALLOCATED"), 5);
				tempCri = tempCri.or(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"),null,0 );
				cri = cri.and(tempCri);
			}
			query.setCriteria(cri);
		}else if(licenseTypeId != -1 && licenseTypeId != -2 && licenseTypeId != -4 && licenseTypeId != -5 && licenseTypeId != -6){
			Criteria cri = query.getCriteria();
			if(cri == null){
				cri = new Criteria(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"),licenseTypeId ,0);
			}else{
				cri = cri.and(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"),licenseTypeId , 0);
			}
			query.setCriteria(cri);
		}else if(licenseTypeId == -4){
			Criteria existCri = query.getCriteria();
			// The compliance join may already have been added earlier in getModifiedSQL or in
			// addNecessaryTables. Any exception from adding it is ignored, so the criteria below
			// are still applied.
			try{
				String trackById[]={"TRACKBYID"};
				Join compliance = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackById,trackById,1);
				query.addJoin(compliance);
			}catch(Exception e){
			}
			
			// Requires the page's software, a null ResourceLocation.SITEID, and TRACKBY compared
			// with CAL using operator code 1.
			Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareId,0);
			cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
			cri = cri.and(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL",1);
			
			if( existCri != null ){
				existCri = existCri.and(cri);
			}
			else{
				existCri = cri;
			}
			query.setCriteria(existCri);
		}
	}
	
	/**
	 * Looks up the Active or Expired status id for the category and requires that STATUSID
	 * together with ISDOWNGRADELICENSE false. With existing criteria, the pair is grouped before
	 * being ANDed. getModifiedSQL calls this only for activeLicenses or expiredLicenses, so
	 * statusId is set there.
	 */
	private void setStatusCriteria(SelectQuery query, String licenseCategory) throws Exception{
		Criteria criteria = query.getCriteria();
		Long statusId = null;
		if("activeLicenses".equals(licenseCategory)){
			statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
		}else if("expiredLicenses".equals(licenseCategory)){
			statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Expired");
		}
		if(criteria != null){
			Criteria tempCriteria = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),statusId,0);
			tempCriteria = tempCriteria.and(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"), false, 0);
			criteria = criteria.and(tempCriteria);
		}else{
			criteria = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"), statusId, 0);
			criteria = criteria.and(Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE"), false, 0);
		}
		query.setCriteria(criteria);	
	}	
	
	/**
	 * Compares SoftwareList.SOFTWAREID, with operator code 8, against a subquery selecting
	 * SUITESOFTWAREID from SuiteSoftwares, and ANDs that onto the criteria.
	 */
	private void setCriteriaToShowSuiteSoftwareLicenses(SelectQuery query) throws Exception {
		//Setting Criteria
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		subquery.addSelectColumn(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"));
		Column dc = new DerivedColumn("SUITESOFTWAREID", subquery);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),dc,8);
		
		Criteria queryCri = query.getCriteria();
		if( queryCri != null){
			queryCri = queryCri.and(criteria);
		}else{
			queryCri = criteria;
		}
		query.setCriteria(queryCri);
	}
	
	/**
	 * Chooses one site rule: a positive site id, the -2 value, or, when neither applies, the
	 * restricted-access rule if ServiceDeskUtil reports restricted access. Otherwise the query
	 * keeps no site condition. Each chosen path first calls addNecessaryTables because its
	 * criteria refer to tables joined there.
	 */
	private void updateSiteCriteria(SelectQuery query,Long softwareId,Long selectedSiteId, Long licenseTypeId)throws Exception{
		if(selectedSiteId != null && selectedSiteId > 0){
			addNecessaryTables(query,softwareId);
			updateCriteriaForSite(query,softwareId,selectedSiteId,licenseTypeId);
		}else if(selectedSiteId != null && selectedSiteId == -2){
			addNecessaryTables(query,softwareId);
			updateCriteriaForNotInAnySite(query,softwareId,selectedSiteId,licenseTypeId);
			
		}else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			addNecessaryTables(query,softwareId);
			updateCriteriaForRestrictedAccess(query,softwareId,selectedSiteId,licenseTypeId);
		}
	}
	
	/**
	 * With licenseTypeId -1 this requires SITEID -1. Otherwise it requires a null SITEID and,
	 * unless the id is -6, ORs in Unlimited installation-type licenses of the page's software, so
	 * those rows pass even when they have a site. Without a softwareId, a SOFTWAREID condition on
	 * the null softwareId is ANDed instead.
	 */
	private void updateCriteriaForNotInAnySite(SelectQuery query,Long softwareId,Long selectedSiteId,Long licenseTypeId) throws Exception{
		Criteria criteria = query.getCriteria();
		if(licenseTypeId != null && licenseTypeId == -1){	
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),-1l, 0);
			}else{
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),-1l, 0);
			}
		}else{		
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),null, 0);
			}else{
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null, 0);
			}
			if(licenseTypeId != -6){
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId != null){
					addCri = addCri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
					criteria = criteria.or(addCri);
				}else{
					if( criteria != null){
						criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
					}else{
						criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
					}
				}
			}	
		}
		query.setCriteria(criteria);
	}
	
	/**
	 * addSiteCriteria adds the site condition first, and the result is then read back. With a
	 * licenseTypeId other than -6, an alternative is ORed onto everything so far. That alternative
	 * is the Unlimited installation type, narrowed to the software when one is given. For -5 with
	 * a software it also takes that software's rows whose OrganizationLicenses.RESOURCEID compares
	 * with null under operator code 1. With no software it takes that OrganizationLicenses
	 * condition. With no licenseTypeId, or with -6, SOFTWAREID is ANDed instead.
	 */
	private void updateCriteriaForSite(SelectQuery query,Long softwareId,Long selectedSiteId,Long licenseTypeId) throws Exception{
		ServiceDeskUtil.getInstance().addSiteCriteria(query, selectedSiteId);
		
		Criteria cri = query.getCriteria();
		if( licenseTypeId != null && licenseTypeId != -6){
			Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
			if(softwareId != null){
				addCri = addCri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
			}
			if( softwareId != null){
				if( licenseTypeId != null && licenseTypeId == -5){
					Criteria cds = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),softwareId, 0);		
					cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"),null,1);
					addCri = addCri.or(cds);
				}	
			}else{
				addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"),null,1);
			}
			if( cri != null ){
				cri = cri.or(addCri);
			}else{
				cri = addCri;
			}
			query.setCriteria(cri);
		}else{
			if( cri != null){
				cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
			}else{
				cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
			}
			query.setCriteria(cri);
		}
	}
	
	/**
	 * Adds a site condition from the explicit site id, the -2 value, or the user's permitted
	 * sites. For a software page it then applies the same Unlimited-type alternative as
	 * updateCriteriaForSite. When called from updateSiteCriteria, selectedSiteId is null, zero or
	 * a negative other than -2, so the last branch is the one taken.
	 */
	private void updateCriteriaForRestrictedAccess(SelectQuery query,Long softwareId,Long selectedSiteId,Long licenseTypeId) throws Exception{
		
		if(selectedSiteId != null && selectedSiteId > 0){
			Criteria criteria = query.getCriteria();
			if(criteria != null){
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
			}else{
				criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), selectedSiteId, 0);
			}
			if(licenseTypeId != null && licenseTypeId != -5){
				criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"), softwareId, 0);
			}
			query.setCriteria(criteria);
		}else if(selectedSiteId != null && selectedSiteId == -2){
			Criteria criteria = query.getCriteria();
			if(criteria != null){
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), -1l, 0);
			}else{
				criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), -1l, 0);
			}
			query.setCriteria(criteria);	
		}else{	
			Criteria criteria = query.getCriteria();
			// The keys of the user's site map are collected as site ids. Without a software, null
			// is added to the list, so licenses with no site are listed too. For -5 on a software
			// page, that software's rows with a null site are ORed in.
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if( restrictedSites != null && restrictedSites.size() > 0 ){
				ArrayList<Long> sites = new ArrayList<Long>(restrictedSites.size());
				Iterator it = restrictedSites.keySet().iterator();
				while( it.hasNext()){
					sites.add((Long)it.next());
				}	
				if( softwareId == null) {
					sites.add(null);
				}			
				if(criteria != null){
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(), 8);
				}else{
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), sites.toArray(),8 );
				}
				if( softwareId != null && (licenseTypeId != null && licenseTypeId == -5 )){
					Criteria addCri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), softwareId, 0);
					addCri = addCri.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
					criteria = criteria.or(addCri);
				}
			}else if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && softwareId == null)
			{
				if(criteria == null){
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),null,0);
				}else{
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
				}
			}else{
				if( criteria != null){
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"),-1l, 0);
				}else{
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), -1l,0);
				}
			}
			query.setCriteria(criteria);
		}
		// For a software page with licenseTypeId set and not -6, Unlimited installation-type
		// licenses of that software are ORed onto the site condition. With no licenseTypeId, or
		// with -6, SOFTWAREID is ANDed on instead.
		Criteria cri = query.getCriteria();
		if(softwareId != null){
			if( licenseTypeId != null && licenseTypeId != -6){
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId != null){
					addCri = addCri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
				}else{
					addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"),null,1);
				}
				if( cri != null){
					cri = cri.or(addCri);
				}else{
					cri = addCri;
				}
			}else{
				if( cri != null ){	
					cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
				}else{
					cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
				}
			}
		}
		query.setCriteria(cri);
	}
	
	/**
	 * Joins SoftwareInstallationTypes by INSTALLATIONTYPEID and OrganizationLicenses by
	 * RESOURCEID, which the site criteria refer to, and adds the compliance table on software
	 * pages. getModifiedSQL also adds the compliance join at its start when softwareId is set, so
	 * exceptions from it are ignored here.
	 */
	private void addNecessaryTables(SelectQuery query,Long softwareId) throws Exception{
		if(softwareId != null){
			try{
				String trackById[]={"TRACKBYID"};
				Join compliance = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackById,trackById,1);
				query.addJoin(compliance);
			}catch(Exception e){
			}
		}
		String insTypeId[]={"INSTALLATIONTYPEID"};
		Join insType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", insTypeId, insTypeId, 1);
		query.addJoin(insType);
		
		String resId[]={"RESOURCEID"};
		Join orgLicense = new Join("Resources", "OrganizationLicenses", resId, resId, 1);
		query.addJoin(orgLicense);
	}
	
	/**
	 * Uses the same pattern as the suite filter. SoftwareLicenses.RESOURCEID is compared, with
	 * operator code 8, against a subquery of UPGRADEDLICENSEID from UpgradeLicenses, then ANDed
	 * onto the criteria.
	 */
	private void setCriteriaToShowUpgradeLicenses(SelectQuery query) throws Exception{
		//Setting Criteria
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		subquery.addSelectColumn(Column.getColumn("UpgradeLicenses","UPGRADEDLICENSEID"));
		Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),dc,8);
		
		Criteria queryCri = query.getCriteria();
		if( queryCri != null){
			queryCri = queryCri.and(criteria);
		}else{
			queryCri = criteria;
		}
		query.setCriteria(queryCri);
	}

	/**
	 * Renders one cell as text, chosen by column name; columns not matched below fall back to
	 * FlexiPreprocess. The result is value.toString() of whatever the branch produced, so numbers
	 * come out as their decimal text.
	 */
	@Override
	public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception{
		// The software name is HTML-encoded before being placed in markup. Upgrade licenses
		// outside the -5 list get an icon link that calls showUpgradeDowngradeLicenses with
		// RESOURCEID. The -5 list shows a tooltip icon and a link labelled with the software named
		// by DOWNGRADEDFROM. Every other row gets a plain ViewWSDetails.do link for RESOURCEID.
		if(columnObj.name.equals("SOFTWARENAME") && columnObj.tablename.equals("SoftwareList")){ //No I18N
			String softwareName = XSSEncoder.getInstance().encodeHTML(String.valueOf(value));
			if(ds.getString("ISUPGRADELICENSE").equals("true") && !"-5".equals(getServletRequest().getParameter("licenseTypeId"))) {//No I18N
				value = "<a title='" + ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("ae.software.license.clicktoview.upgradedetails") + "' href='javascript:showUpgradeDowngradeLicenses(" + ds.getLong("RESOURCEID") + ")'><img src='/images/software_upgrade.gif' style='width:16px; height:16px;'></a>&nbsp;<a href='ViewWSDetails.do?wsId="+ ds.getLong("RESOURCEID") + "'>" + softwareName + "</a>";//No I18N
			}else if("-5".equals(getServletRequest().getParameter("licenseTypeId"))){ //No I18N
				value = "<a id='link_" + ds.getLong("RESOURCEID") + "' href='javascript:showToolTipPopupMenu(document.getElementById(\"link_" + ds.getLong("RESOURCEID") + "\"),\"" + new SDResourceBundle(getServletRequest()).getString("ae.software.downgrade.rights.software.info",new Object[]{softwareName}) + "\")'><img src='/images/software_upgrade.gif' style='width:16px; height:16px;'></a>&nbsp;<a href='ViewWSDetails.do?wsId="+ ds.getLong("RESOURCEID") + "'>" + XSSEncoder.getInstance().encodeHTML(CommonAssetUtil.getInstance().getSoftwareName(((Long)ds.getLong("DOWNGRADEDFROM")))) + "</a>"; //No I18N
			}else{
				value = "<a href='ViewWSDetails.do?wsId="+ ds.getLong("RESOURCEID") + "'>" + softwareName + "</a>";//No I18N
			}
		}else if(columnObj.name.equals("DEPTID")){ //No I18N
			Long expiryDate = (Long)ds.getValue("EXPIRYDATE"); //No I18N
			if(expiryDate != null){
				Calendar calObj = new GregorianCalendar(Locale.US);
				calObj.set(calObj.get(Calendar.YEAR),calObj.get(Calendar.MONTH),calObj.get(Calendar.DAY_OF_MONTH),0,0,0);
				Long currentTime = calObj.getTime().getTime();
				Long days = new Long(new Double(Math.ceil((expiryDate-currentTime)/(24.0*60.0*60.0*1000.0))).longValue());
				if(days==0){
					value = new SDResourceBundle(getServletRequest()).getString("sdp.reports.today");
				}else if(days > 0){
					value = days+" "+new SDResourceBundle(getServletRequest()).getString("sdp.contract.printView.day");
				}else{
					value = "<span style='color: rgb(255, 0, 0);' >"+days*-1+" "+new SDResourceBundle(getServletRequest()).getString("sdp.software.licenseagreement.expires.ndaysago")+"</span>";
				}
			}else{
				value = new SDResourceBundle(getServletRequest()).getString("sdp.common.register.neverexpires");
			}
		}else if(columnObj.name.equals("PRODUCTID")){ //No I18N
			Boolean isPerpetual = (Boolean)ds.getValue("ISPERPETUAL"); //No I18N
			try{
				value = ((Long)ds.getLong("INSTALLATIONSCOUNT")).longValue();
				if( ((Long)value).longValue() > 0 ){
					value = ((Long)value).longValue() - ds.getLong("ALLOCATED");
					if(((Long)value).longValue() < 0){
						value = 0l;
					}
				}else{
					value = ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited");
				}
				
			}catch(Exception e){
				value = "-"; //No I18N
			}
			
		}else if(columnObj.name.equals("ISUPGRADELICENSE")){ //No I18N
			// ISUPGRADELICENSE is shown as yes when its text is true and as no otherwise.
			value = value.toString().equals("true") ? "yes":"no"; //No I18N
		}else if(columnObj.name.equals("INSTALLATIONSCOUNT")){ //No I18N
			// An empty INSTALLATIONSCOUNT text is shown as the localized unlimited label.
			value = (value.toString()).equals("")?ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited"):value;
		}else if(columnObj.tablename.equals("SDOrganization") && columnObj.name.equals("NAME")){
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense()){
				value = (value.toString()).equals("")?(new SDResourceBundle(getServletRequest()).getString("sdp.admin.leftpanel.helpdesk.organization.home1")):value; 
			}
			else{
				value = (value.toString()).equals("")?"Organization":value; 
			}
		}else{
			value = super.renderCellValue(columnObj, viewName, userId, value, ds);
		}
		return value.toString();
	}

}
