/*
 * Rewrites and renders the software and workstation list views of a flexible list framework.
 * getModifiedSQL first moves a software query from per-software compliance totals onto the
 * per-site compliance table when a site is chosen or access is restricted. It then adds filters
 * taken from request parameters: manufacturer, software type, compliance type, unused or rarely
 * used licenses, site and newly discovered software. For the per-site view it groups rows by
 * software and aggregates them. renderCellValue turns count and name cells into script links and
 * shows negative license counts as an "unlimited" label, and getExportSQLString rebuilds the
 * select list for export and patches the SQL text. Two pieces of state link these steps: the
 * modified-software map loaded at construction, and the isHavingEnterpriseLicense column that
 * getModifiedSQL adds for restricted users and renderCellValue reads.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Preprocessor hooked into the list framework: it alters the query before it runs, renders each
 * cell, and produces the SQL used for export.
 */
public class CommonListPreProcessor extends FlexiPreprocess{

	/**
	 * Map of software ids, loaded once per instance. renderCellValue checks a row's SOFTWAREID
	 * against it to decide the pending flag it passes to the page scripts. If loading fails it
	 * stays null.
	 */
	private Map modifiedSoftwareList = null;

	/**
	 * Loads the modified-software map at construction, so every cell rendered by this instance
	 * sees the same snapshot. A failure is only printed.
	 */
	public CommonListPreProcessor(){
		try{
			modifiedSoftwareList = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Entry point called before the list query runs. The site rewrite must come first, because
	 * every later step chooses its table names from the possibly changed viewName.
	 */
	public SelectQuery getModifiedSQL(SelectQuery query)  throws Exception{
		String viewName = getViewName();
		Long siteId = null;
		// siteId is read from this parameter map, while softwareId further down comes straight
		// from the servlet request. A non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		Map<String, String> params = CommonAssetUtil.getInstance().getParameterValues(getServletRequest());
		if( params.get("siteId")!=null) {
			siteId = Long.valueOf( params.get("siteId") );
		}
		// Site mode applies to every view except workstationList when siteId is positive, when it
		// is -2, or when the user has restricted access. A siteId of -1, 0 or none leaves an
		// unrestricted user on the totals table.
		if(!"workstationList".equals(viewName) && ((params.get("siteId")!=null && ((Long.valueOf( params.get("siteId"))>0L || (Long.valueOf( params.get("siteId"))).longValue()==-2L))) || (isRestrictedAccess())) ) {
			// Renaming the view here sends the rest of this method, and the helpers that receive
			// viewName, to SWComplianceBySite column names.
			viewName = "softwaresBySite"; 
			SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
			List<Join> joins = query.getJoins();
			String baseTable = null;
			String referenceTable = null;
			for(Join join : joins) {
				baseTable = join.getBaseTableName();
				if("SWComplianceDetails".equals(baseTable)) {
					baseTable = "SWComplianceBySite";
				}
				referenceTable = join.getReferencedTableName();
				if("SWComplianceDetails".equals(referenceTable)) {
					referenceTable = "SWComplianceBySite";
				}

				// Each join is rebuilt with SWComplianceDetails renamed to SWComplianceBySite on
				// either side. Only the first column pair of each join is carried over, and every
				// new join uses type 1.
				siteQuery.addJoin(new Join(baseTable, referenceTable, new String [] {join.getBaseTableColumn (0)} ,new String [] {join.getReferencedTableColumn (0)}, 1) );
			}
			List<Column> selectColumns = query.getSelectColumns();
			for(Column selectColumn : selectColumns) {
				if("PURCHASED".equals(selectColumn.getColumnName())) {
					// PURCHASED is read from TOTALSITELICENSES but keeps the alias PURCHASED, so
					// cell rendering and the columns looked up by name still find it.
					Column columnObj = new Column("SWComplianceBySite", "TOTALSITELICENSES","PURCHASED");
					siteQuery.addSelectColumn(columnObj);
				}
				else if(selectColumn.getTableAlias().equals("SWComplianceDetails")) {
					siteQuery.addSelectColumn((Column.getColumn("SWComplianceBySite", selectColumn.getColumnName())));
				}
				else {
					siteQuery.addSelectColumn(selectColumn);
				}

			}
			// Sort columns are remapped the same way as select columns, so the ORDER BY refers to
			// the same site-table columns as the SELECT.
			List<SortColumn> sortColumns = query.getSortColumns();
			for(SortColumn sortColumn : sortColumns) {
				Column columnObj = sortColumn.getColumn();
				if("PURCHASED".equals(columnObj.getColumnName())) {
					columnObj = new Column("SWComplianceBySite", "TOTALSITELICENSES","PURCHASED");
				}else if("SWComplianceDetails".equals(columnObj.getTableAlias())) {
					columnObj = Column.getColumn("SWComplianceBySite", columnObj.getColumnName());
				}
				siteQuery.addSortColumn(new SortColumn( columnObj,sortColumn.isAscending() ));
			}
			// Criteria and paging range are carried over to the new query. Any criteria that name
			// SWComplianceDetails columns are not renamed.
			siteQuery.setCriteria(query.getCriteria());
			siteQuery.setRange(query.getRange());
			query = siteQuery;
		}

		Long softwareId = null;
		if(getServletRequest().getParameter("softwareId")!=null) {
			softwareId = Long.valueOf( getServletRequest().getParameter("softwareId") );
		}
		// For workstationList the showSuiteComponentInstallation parameter chooses between two
		// filters. Its presence lists the workstations that have the software as part of a suite
		// install; its absence lists workstations that do not have the software, and then applies
		// the shared site filter.
		if("workstationList".equals(viewName))  {
			if(getServletRequest().getParameter("showSuiteComponentInstallation")!=null) {
				updateCriteria(query, siteId, softwareId);	
			}else {
				updateCriteria(query, softwareId);	
				CommonAssetUtil.getInstance().updateSiteCriteria(query, siteId);
			}
		}
		else if("softwareList".equals(viewName) || "softwaresBySite".equals(viewName)) {

			// The non-zero-count filter is skipped when swType is -2, since that type asks for
			// software with nothing installed. Otherwise it applies when showZeroCount is "false",
			// when access is restricted, or when a site is chosen (positive id or -2).
			if((params.get("swType")==null || (params.get("swType")!=null && Long.valueOf( params.get("swType")).longValue()!=-2L)) && 
					("false".equals(getServletRequest().getParameter("showZeroCount")) || isRestrictedAccess() || (siteId!=null && (siteId>0L || siteId.longValue()==-2L)) )  )
				updateAdditionalCriteria(query, viewName);
			// Always called for the software views. With no siteId and no restriction it adds
			// nothing.
			updateSiteCriteria(query, siteId, "SWComplianceBySite", "SITEID");
			if(params.get("softwareManufacturer")!=null) {
				updateManufacturerCriteria(query, Long.valueOf(params.get("softwareManufacturer")));
			}
			if(params.get("swType")!=null) {
				updateSoftwareTypeCriteria(query, viewName, Long.valueOf(params.get("swType")));
			}
			if(params.get("swComplianceType")!=null) {
				updateComplianceTypeCriteria(query, siteId, Long.valueOf(params.get("swComplianceType")), viewName);
			}
			if(getServletRequest().getParameter("unusedlicenses")!=null) {
				updateUnusedLicenseCriteria(query, viewName);
			}
			if(getServletRequest().getParameter("fromRarelyUsedLink")!=null) {
				updateRarelyUsedLicenseCriteria(query, siteId);
			}
			// Aggregation runs after every filter has been added, so the WHERE clause still sees
			// raw per-site rows while each software collapses to one output row.
			if("softwaresBySite".equals(viewName)) {
				updateAggregateFunction(query);
			}
			if(isRestrictedAccess()) {
				// MIN of TOTALSITELICENSES across the grouped sites, aliased
				// isHavingEnterpriseLicense. renderCellValue treats a value of -1 as unlimited.
				// For example, two sites holding 5 and -1 give -1, so the count shows the
				// unlimited label.
				Column column = new Column("SWComplianceBySite", "TOTALSITELICENSES").minimum();
				column.setColumnName("TOTALSITELICENSES");
				column.setColumnAlias("isHavingEnterpriseLicense");
				column.setTableAlias("SWComplianceBySite");
				query.addSelectColumn(column);
			}
		}

		String consoleFilter = getServletRequest().getParameter("consoleFilter");
		// A missing consoleFilter is also not equal to "NA", so this block is entered. Only the
		// newlyDiscoveredSoftware filter acts on it.
		if(!"NA".equals(consoleFilter)) {
			String dateFilter = getServletRequest().getParameter("dateFilter");
			String fromDate = getServletRequest().getParameter("fromDate");
			String toDate = getServletRequest().getParameter("toDate");

			if("newlyDiscoveredSoftware".equals(consoleFilter)) {
				updateNewlyDiscoveredCriteria(query, dateFilter, fromDate, toDate,viewName);
			}

		}
		RelationalAPI.getInstance().getSelectSQL(query);
		return query;

	}


	/**
	 * Turns a date filter into a list of software ids and narrows the query to them. Any filter
	 * other than "custom" is resolved by DateTime.determine_From_To_Times, which returns the
	 * bounds under the keys date1 and date2.
	 */
	private void updateNewlyDiscoveredCriteria(SelectQuery query, String dateFilter, String fromDate, String toDate,String viewName) throws Exception {

		List<Long> matchedSoftwareIds = null;
		if(!"custom".equals(dateFilter)) {
			Hashtable dateObj = DateTime.determine_From_To_Times(dateFilter);	
			matchedSoftwareIds = getNewlyAddedSoftwareList((Long)dateObj.get("date1"),(Long)dateObj.get("date2"));
		}else {
			if(!"NA".equals(fromDate) && !"NA".equals(toDate)) {
				long fromDateInMilli = DateTime.dateInLong(fromDate,"yyyy-MM-dd");
				// The end date is parsed with the time 23:59:59, so software added on any part of
				// the last chosen day falls inside the range.
				long toDateInMilli = DateTime.dateInLong(toDate+" 23:59:59","yyyy-MM-dd HH:mm:ss");
				matchedSoftwareIds = getNewlyAddedSoftwareList(fromDateInMilli,toDateInMilli);
			}else {
				// A custom filter with either bound set to "NA" falls back to the current week.
				Hashtable dateObj = DateTime.determine_From_To_Times("this_week");
				matchedSoftwareIds = getNewlyAddedSoftwareList((Long)dateObj.get("date1"),(Long)dateObj.get("date2"));
			}
		}
		// An empty IN list is avoided by adding -1. The filter then matches only a SOFTWAREID of
		// -1, so normally the list shows no rows.
		if(matchedSoftwareIds.size()==0) {
			matchedSoftwareIds.add(-1L);
		}

		// Per-site view rows carry SOFTWAREID in SWComplianceBySite, while the totals view uses
		// SWComplianceDetails.
		String tableName = "SWComplianceDetails";
		if("softwaresBySite".equals(viewName)) {
			tableName = "SWComplianceBySite";
		}
		Criteria cri = query.getCriteria();
		if(cri==null) {
			cri = new Criteria(Column.getColumn(tableName,"SOFTWAREID"),matchedSoftwareIds.toArray(),QueryConstants.IN);
		}else {
			cri = cri.and(Column.getColumn(tableName,"SOFTWAREID"),matchedSoftwareIds.toArray(),QueryConstants.IN);
		}
		query.setCriteria(cri);


	}

	/**
	 * Collects distinct SOFTWAREID values from audit rows with OPERATION 1 whose AUDITTIME lies
	 * within fromDate..toDate inclusive. Any exception is printed and the ids gathered so far are
	 * returned, possibly none.
	 */
	private List<Long> getNewlyAddedSoftwareList(Long fromDate,Long toDate) throws Exception{

		List newlyAddedSoftwares = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
			query.addSelectColumn(Column.getColumn("SwAuditHistory","SWAUDITID"));
			query.addSelectColumn(Column.getColumn("SwAuditHistory","SOFTWAREID"));
			String[] auditId = {"AUDITID"};
			Join auditHistory = new Join("SwAuditHistory","AuditHistory",auditId,auditId,1); 
			query.addJoin(auditHistory);
			Criteria criteria = new Criteria(Column.getColumn("SwAuditHistory","OPERATION"), Long.valueOf(1), QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("AuditHistory", "AUDITTIME"), fromDate, QueryConstants.GREATER_EQUAL);
			criteria = criteria.and(Column.getColumn("AuditHistory", "AUDITTIME"), toDate, QueryConstants.LESS_EQUAL);
			// skip software that was already added outside the given period
			criteria = criteria.and(Column.getColumn("SwAuditHistory","SOFTWAREID"),getSubQuery(fromDate,toDate),QueryConstants.NOT_IN);
			query.setCriteria(criteria);

			DataObject dObject = DataAccessUtil.getInstance().get(query);

			if(dObject.containsTable("SwAuditHistory")) {
				Long softwareId = null;
				Iterator it = dObject.getRows("SwAuditHistory");
				while(it.hasNext()) {
					softwareId = (Long)((Row)it.next()).get("SOFTWAREID");
					// A linear contains check removes duplicates, so software with several
					// matching audit rows appears once.
					if(!newlyAddedSoftwares.contains(softwareId)) {
						newlyAddedSoftwares.add(softwareId);
					}
				}
			}

		}catch(Exception exp) {
			exp.printStackTrace();
		}
		return newlyAddedSoftwares;
	}

	/**
	 * Builds the SOFTWAREID subquery for the NOT_IN filter above. It uses the same join and the
	 * same OPERATION value, with AUDITTIME compared as less than fromDate and greater than toDate.
	 */
	private DerivedColumn getSubQuery(Long fromDate,Long toDate) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
		query.addSelectColumn(Column.getColumn("SwAuditHistory","SOFTWAREID"));
		String[] auditId = {"AUDITID"};
		Join auditHistory = new Join("SwAuditHistory","AuditHistory",auditId,auditId,1); 
		query.addJoin(auditHistory);
		Criteria criteria = new Criteria(Column.getColumn("SwAuditHistory","OPERATION"), Long.valueOf(1), QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("AuditHistory", "AUDITTIME"), fromDate, QueryConstants.LESS_THAN);
		criteria = criteria.and(Column.getColumn("AuditHistory", "AUDITTIME"), toDate, QueryConstants.GREATER_THAN);

		query.setCriteria(criteria);

		return new DerivedColumn("SOFTWAREID", query);
	}

	/**
	 * Rewrites every select column as an aggregate, which grouping by SOFTWAREID requires. BIGINT
	 * columns other than SOFTWAREID are summed, and all other columns take MAX. For example,
	 * INSTALLED values of 3 and 5 at two sites give 8, while the name column yields its single
	 * shared value. Name, alias and table alias are copied back so the aggregated columns are
	 * still found under their original names.
	 */
	private void addAggregateToSelect(SelectQuery query)  throws Exception{
		List<Column> selectColumns = query.getSelectColumns();
		for(Column columnObj : selectColumns) {
			query.removeSelectColumn(columnObj);
		}
		for(Column columnObj : selectColumns) {
			if("BIGINT".equals(getDataType(columnObj)) && !columnObj.getColumnName().equals("SOFTWAREID")) {
				Column tmpColumn = columnObj.summation();
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSelectColumn(tmpColumn);
			}else {
				Column tmpColumn = columnObj.maximum();		
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSelectColumn(tmpColumn);
			}
		}		
	}

	/**
	 * Used only in the per-site view. Sort columns are wrapped in MAX because a grouped query
	 * cannot order by a column that is not aggregated. All rows of one SOFTWAREID are then folded
	 * into a single row.
	 */
	private void updateAggregateFunction(SelectQuery query) throws Exception {
		addAggregateToSelect(query);
		List<SortColumn> sortColumns = query.getSortColumns();
		if(sortColumns != null) {
			for(SortColumn sortColumn : sortColumns) {
				query.removeSortColumn(sortColumn);
			}
			for(SortColumn sortColumn : sortColumns) {
				Column columnObj = sortColumn.getColumn();
				Column tmpColumn = columnObj.maximum();	
				tmpColumn.setColumnName(columnObj.getColumnName());
				tmpColumn.setColumnAlias(columnObj.getColumnAlias());
				tmpColumn.setTableAlias(columnObj.getTableAlias());
				query.addSortColumn(new SortColumn(tmpColumn,sortColumn.isAscending() ));
			}
		}
		ArrayList group = new ArrayList(2);		
		group.add(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(group);		
		query.setGroupByClause(gbc);
	}


	/**
	 * Looks up the column type from table metadata by table alias. This only works while aliases
	 * equal the real table names, as they do for the columns built in this class.
	 */
	private String getDataType(Column columnObj) throws Exception {
		return MetaDataUtil.getTableDefinitionByName(columnObj.getTableAlias()).getColumnDefinitionByName(columnObj.getColumnName()).getDataType();
	}


	/**
	 * Limits the list to software that appears in this subquery. It follows components through
	 * resources, licenses, license types, tracking and install records to usage data, so a
	 * software qualifies through its license records rather than directly.
	 */
	private void updateRarelyUsedLicenseCriteria(SelectQuery query, Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
		String[] compId = {"COMPONENTID"};
		Join j1 = new Join("ComponentDefinitionSoftware","Resources",compId,compId,1); 
		sql.addJoin(j1);
		String[] resId = {"RESOURCEID"};
		Join join1 = new Join("Resources","SoftwareLicenses",resId,resId,1);     
		sql.addJoin(join1);
		Join resLoc = new Join("Resources","ResourceLocation",resId,resId,1); 
		sql.addJoin(resLoc);
		String[] typeId = {"LICENSETYPEID"};
		Join join2 = new Join("SoftwareLicenses","SoftwareLicenseTypes",typeId,typeId,1);
		sql.addJoin(join2);
		String[] trackId = {"TRACKBYID"};
		Join trackj = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackId,trackId,1); 
		sql.addJoin(trackj);
		String[] licId = {"LICENSEID"};
		// SoftwareLicenses.RESOURCEID is joined to SoftwareInfo.LICENSEID, so a license matches
		// the install records that point to its resource.
		Join join3 = new Join("SoftwareLicenses","SoftwareInfo",resId,licId,1);
		sql.addJoin(join3);
		String[] swInfo = {"SOFTWAREINFOID"};
		Join j2 = new Join("SoftwareInfo","WmiSWUsageInfo",swInfo,swInfo,1); 
		sql.addJoin(j2);
		// Filters applied in the subquery: non-free licenses, INSTALLATIONTYPEID other than 3,
		// tracking other than "CAL", and usage equal to "Rarely". The trailing false is passed
		// through to the Criteria constructor.
		Criteria subcri = new Criteria(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),Boolean.FALSE,QueryConstants.EQUAL);
		subcri =  subcri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),3L,QueryConstants.NOT_EQUAL);
		subcri =  subcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),"CAL",QueryConstants.NOT_EQUAL);
		subcri =  subcri.and(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"),"Rarely",QueryConstants.EQUAL,false);
		sql.setCriteria(subcri);
		// The same site rules as the main list are applied to the subquery through
		// ResourceLocation.SITEID, so a chosen site limits which installs count.
		updateSiteCriteria(sql, siteId, "ResourceLocation", "SITEID");
		Column dc = new DerivedColumn("SOFTWAREID",sql);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),dc,QueryConstants.IN);
		Criteria cri = query.getCriteria();
		if(cri!= null){
			cri = cri.and(criteria);
		}else{
			cri = criteria; 
		}
		query.setCriteria(cri);

	}



	/**
	 * Keeps software with more licenses than installs and a positive available count. For example,
	 * PURCHASED 10, INSTALLED 7 and AVAILABLE 3 matches, while 10, 10 and 0 does not. In the
	 * per-site view, TOTALSITELICENSES takes the place of PURCHASED.
	 */
	private void updateUnusedLicenseCriteria(SelectQuery query, String viewName) throws Exception {
		String tableName = "SWComplianceDetails";
		String columnName = "PURCHASED";
		if("softwaresBySite".equals(viewName)) {
			tableName = "SWComplianceBySite";
			columnName = "TOTALSITELICENSES";
		}


		Criteria tmpCri = new Criteria(Column.getColumn(tableName,columnName),Column.getColumn(tableName, "INSTALLED"),QueryConstants.GREATER_THAN);
		tmpCri = tmpCri.and(Column.getColumn(tableName, "AVAILABLE"),0L,QueryConstants.GREATER_THAN);
		Criteria cri = query.getCriteria();
		if(cri != null) {
			cri = cri.and(tmpCri);
		}else {
			cri = tmpCri;
		}
		query.setCriteria(cri);
	}



	private void updateComplianceTypeCriteria(SelectQuery query, Long siteId, Long complianceTypeId, String viewName) throws Exception {

		String tableName = "SWComplianceDetails";
		String columnName = "SWCOMPLIANCETYPEID";
		if("softwaresBySite".equals(viewName)) {
			tableName = "SWComplianceBySite";
			columnName = "SWCOMPLIANCETYPEID";
		}
		// Zero or negative ids add no filter, so a "show all" choice leaves the query unchanged.
		if(complianceTypeId>0L) {
			Criteria cri = query.getCriteria();
			if(cri == null) {
				cri = new Criteria(Column.getColumn(tableName,columnName),complianceTypeId,QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn(tableName,columnName),complianceTypeId,QueryConstants.EQUAL);
			}

			// Applies only when no single site is chosen (siteId null or -1), access is
			// restricted, and the requested type is Over Licensed or Compliant. A software's
			// overall status must not hide a worse status at one of its sites.
			if((siteId==null || siteId==-1L) && ServiceDeskUtil.getInstance().isRestrictedAccess() && (CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed").longValue() == complianceTypeId.longValue() || CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant").longValue() == complianceTypeId.longValue() )) {
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
				subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
				Criteria tmpCri =null;
				if(CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed").longValue() == complianceTypeId.longValue()) {
					// Over Licensed excludes any software that is Under Licensed at some site.
					// Compliant excludes any software that is Under or Over Licensed at some site.
					tmpCri = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"),QueryConstants.EQUAL);
				}else if(CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant").longValue() == complianceTypeId.longValue()){
					tmpCri = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"),new Long[] {CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"),CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed")},QueryConstants.IN);
				}
				subquery.setCriteria(tmpCri);
				Column dc = new DerivedColumn("SOFTWAREID",subquery);
				cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"),dc,QueryConstants.NOT_IN);
			}
			query.setCriteria(cri);
		}
	}



	/**
	 * swTypeId chooses the filter. A positive value matches SOFTWARETYPEID exactly, -2 keeps rows
	 * with INSTALLED equal to 0, and -1 keeps software listed in SuiteSoftwares. Other values add
	 * no type filter.
	 */
	private void updateSoftwareTypeCriteria(SelectQuery query, String viewName, Long swTypeId) throws Exception {
		if(swTypeId>0L) {
			Criteria cri = query.getCriteria();
			if(cri == null) {
				cri = new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"),swTypeId,QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn("SoftwareList","SOFTWARETYPEID"),swTypeId,QueryConstants.EQUAL);
			}
			query.setCriteria(cri);
		}else if(swTypeId.longValue()==-2L) { //Not Installed
			String tableName = "SWComplianceDetails";	
			if("softwaresBySite".equals(viewName)) {
				tableName = "SWComplianceBySite";
			}
			Criteria cri = query.getCriteria();
			if(cri == null) {
				cri = new Criteria(Column.getColumn(tableName,"INSTALLED"),Long.valueOf(0),QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn(tableName,"INSTALLED"),Long.valueOf(0),QueryConstants.EQUAL);
			}
			query.setCriteria(cri);
		}else if(swTypeId.longValue()==-1L) { //Suite Software
			Criteria cri = query.getCriteria();

			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
			Column dc = new DerivedColumn("SUITESOFTWAREID",subquery);

			if(cri == null) {
				cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),dc,QueryConstants.IN);
			}else {
				cri = cri.and(Column.getColumn("SoftwareList","SOFTWAREID"),dc,QueryConstants.IN);
			}
			query.setCriteria(cri);
		}

		// In the totals view, every type except -2 also hides rows where installed, purchased and
		// CAL counts are all zero.
		if("softwareList".equals(viewName) && swTypeId.longValue()!=-2L) {  
			Criteria cri = query.getCriteria();
			Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails","INSTALLED"),Long.valueOf(0),QueryConstants.NOT_EQUAL);
			criteria = criteria.or(Column.getColumn("SWComplianceDetails","PURCHASED"),Long.valueOf(0),QueryConstants.NOT_EQUAL);
			criteria = criteria.or(Column.getColumn("SWComplianceDetails","CALCOUNT"),Long.valueOf(0),QueryConstants.NOT_EQUAL);
			if(cri == null) {
				cri = criteria;
			}else {
				cri = cri.and(criteria);
			}
			query.setCriteria(cri);
		}
	}




	/**
	 * Manufacturer ids of zero or below add no filter.
	 */
	private void updateManufacturerCriteria(SelectQuery query, Long manufacturerId)  throws Exception{
		if(manufacturerId>0L) {
			Criteria cri = query.getCriteria();
			if(cri == null) {
				cri = new Criteria(Column.getColumn("SoftwareList","SWMANUFACTURERID"),manufacturerId,QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),manufacturerId,QueryConstants.EQUAL);
			}
			query.setCriteria(cri);
		}
	}



	/**
	 * Lists workstations that have the software as part of a suite install, excluding resources in
	 * states 4 and 5. If softwareId is null, nothing is added, including no site filter.
	 */
	private void updateCriteria(SelectQuery query, Long siteId, Long softwareId) throws Exception{


		if(softwareId!=null) {
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
			tmpCri = tmpCri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.TRUE,QueryConstants.EQUAL);
			subquery.setCriteria(tmpCri);
			Column dc = new DerivedColumn("WORKSTATIONID",subquery);
			Criteria cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),dc,QueryConstants.IN);
			Criteria criteria = query.getCriteria();
			if(criteria == null) {
				criteria = cri;
			}else {
				criteria = criteria.and(cri);
			}
			criteria = criteria.and(Column.getColumn("Resources","RESOURCESTATEID"),new Long[] {Long.valueOf(4),Long.valueOf(5)},QueryConstants.NOT_IN);
			query.setCriteria(criteria);
			CommonAssetUtil.getInstance().updateSiteCriteria(query, siteId);

		}
	} 


	/**
	 * Lists workstations that do not have the software installed, using NOT_IN over a
	 * single-element list, and excludes resource states 4 and 5. The caller adds the site filter
	 * separately.
	 */
	private void updateCriteria(SelectQuery query, Long softwareId) throws Exception{

		if(softwareId!=null) {
			List ignoreSoftwareList = new ArrayList();
			ignoreSoftwareList.add(softwareId);
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),ignoreSoftwareList.toArray(),QueryConstants.IN);
			subquery.setCriteria(tmpCri);
			Column dc = new DerivedColumn("WORKSTATIONID",subquery);
			Criteria cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),dc,QueryConstants.NOT_IN);
			Criteria criteria = query.getCriteria();
			if(criteria == null) {
				criteria = cri;
			}else {
				criteria = criteria.and(cri);
			}
			criteria = criteria.and(Column.getColumn("Resources","RESOURCESTATEID"),new Long[] {Long.valueOf(4),Long.valueOf(5)},QueryConstants.NOT_IN);
			query.setCriteria(criteria);
		}

	}


	/**
	 * Keeps rows with any positive count or with -1 licenses. renderCellValue shows -1 as
	 * unlimited, so software with unlimited licenses stays visible even when its other counts are
	 * zero.
	 */
	private void updateAdditionalCriteria(SelectQuery query, String viewName) throws Exception {
		Criteria existingCriteria = query.getCriteria();
		Criteria criteria = null;
		if("softwareList".equals(viewName)) {
			criteria = new Criteria(Column.getColumn("SWComplianceDetails","INSTALLED"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceDetails","PURCHASED"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceDetails","CALCOUNT"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceDetails","PURCHASED"),Long.valueOf(-1),QueryConstants.EQUAL);
		}else {
			criteria = new Criteria(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceBySite","INSTALLED"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceBySite","CALCOUNT"),0L,QueryConstants.GREATER_THAN);
			criteria = criteria.or(Column.getColumn("SWComplianceBySite","TOTALSITELICENSES"),-1L,QueryConstants.EQUAL);
		}
		if(existingCriteria!=null) {
			existingCriteria = existingCriteria.and(criteria);
		}else {
			existingCriteria = criteria ;
		}
		query.setCriteria(existingCriteria);
	}


	/**
	 * Adds the site filter. A positive siteId matches that site, -2 matches rows whose site column
	 * is null, and any other value applies the user's permitted sites only under restricted
	 * access. An unrestricted user with no siteId gets no filter.
	 */
	private void updateSiteCriteria(SelectQuery query, Long siteId, String tableName, String columnName) throws Exception {

		Criteria cri = query.getCriteria();
		if(siteId!=null && siteId>0L) {
			if(cri == null) {
				cri = new Criteria(Column.getColumn(tableName,columnName),siteId,QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn(tableName,columnName),siteId,QueryConstants.EQUAL);
			}
		}else if(siteId!=null && siteId == -2L) {
			if(cri == null) {
				cri = new Criteria(Column.getColumn(tableName,columnName),null,QueryConstants.EQUAL);
			}else {
				cri = cri.and(Column.getColumn(tableName,columnName),null,QueryConstants.EQUAL);
			}
		}else if(isRestrictedAccess()) {
			Map restrictedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());

			// A restricted user with no assigned sites and without the "Resources not in any site"
			// role gets no site filter here.
			if(restrictedSites!=null && restrictedSites.size()>0 || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				ArrayList<Long> sites = null;
				if(restrictedSites!=null && restrictedSites.size()>0) {
					sites = new ArrayList<Long>(restrictedSites.size());
					Iterator it = restrictedSites.keySet().iterator();
					while(it.hasNext()) {
						sites.add((Long) it.next());
					}
				}else {
					sites = new ArrayList<Long>(1);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					// Holders of the role may also see rows outside any site, so null is added to
					// the IN list. When no siteId was given, an explicit IS NULL branch is added
					// as well.
					sites.add(null);
				}

				if(cri!=null ) {
					// The existing criteria are placed inside the left side of the OR and then
					// ANDed once more. The IS NULL branch therefore cannot bypass earlier filters:
					// in effect the result is cri AND (site IN list OR site IS NULL).
					Criteria tempCriteria = cri.and(Column.getColumn(tableName,columnName),sites.toArray(),QueryConstants.IN);
					if(siteId==null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
						tempCriteria = tempCriteria.or(Column.getColumn(tableName,columnName),null,QueryConstants.EQUAL);
					}	
					cri = cri.and(tempCriteria); 
				}else {
					cri = new Criteria(Column.getColumn(tableName,columnName),sites.toArray(),QueryConstants.IN);
					if(siteId==null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
						cri = cri.or(Column.getColumn(tableName,columnName),null,QueryConstants.EQUAL);
					}
				}
			}
		}
		query.setCriteria(cri);
	}


	/**
	 * Turns a raw value into the HTML for one cell. Every link passes the pending flag, which is
	 * true when the software is in modifiedSoftwareList and no scheduled compliance run is in
	 * progress. Columns not handled here go to the framework's renderer.
	 */
	@Override
	public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception{

		// Empty usage and downgrade counts are shown as 0 rather than blank.
		if((value==null || "".equals(value)) && (columnObj.name.equals("ALLOCATEDTODOWNGRADESW") || columnObj.name.equals("FREQUENTLYUSED") || columnObj.name.equals("RARELYUSED") || columnObj.name.equals("OCCASIONALLYUSED") )) {
			value = 0;
		}
		if(columnObj.name.equals("COMPLIANCETYPE")) {
			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			if(value==null || "".equals(value)) {
				value = "NA";
			}
			// The compliance text picks the flag icon: red for Under Licensed, green for
			// Compliant, and blue for any other value, including "NA".
			if("Under Licensed".equals(value.toString())) {
				value = "<a href='javascript:showSoftwareDetailsPage("+ds.getLong("SOFTWAREID")+", "+isCompliancePendingSW+")'><img src='images/spacer.gif' class='redflag' border='0'/>&nbsp;&nbsp;"+value+"</a>";
			}else if("Compliant".equals(value.toString())) {
				value = "<a href='javascript:showSoftwareDetailsPage("+ds.getLong("SOFTWAREID")+", "+isCompliancePendingSW+")'><img src='images/spacer.gif' style='width:10px;' class='greenflag' border='0'/>&nbsp;&nbsp;"+value+"</a>";
			}else {
				value = "<a href='javascript:showSoftwareDetailsPage("+ds.getLong("SOFTWAREID")+", "+isCompliancePendingSW+")'><img border='0' style='width:10px' src='images/spacer.gif' class='blueflag'>&nbsp;&nbsp;"+value+"</a>";
			}
		}else if(columnObj.name.equals("PURCHASED") || columnObj.name.equals("TOTALSITELICENSES") || columnObj.name.equals("CALCOUNT")){

			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			if(value==null || "".equals(value)) {
				value = 0;
			}
			// Restricted users see per-site sums, so the unlimited label depends on the MIN column
			// added in getModifiedSQL rather than on the summed value. Outside restricted access,
			// any negative count shows as unlimited. For example, PURCHASED -1 becomes the label.
			if(isRestrictedAccess() && !columnObj.name.equals("CALCOUNT")){
				value = ds.getLong("isHavingEnterpriseLicense") == -1 ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value ;
			}
			else{
				value = Long.valueOf(value.toString()) < 0L ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value;
			}	
			// Only non-zero values become links. An unlimited label also differs from "0", so it
			// is linked too.
			if(!value.toString().equals("0")) {
				if(columnObj.name.equals("CALCOUNT")) {
					value = "<a href='javascript:showSoftwareCountDetails("+ds.getValue("SOFTWAREID")+",\"calpurchased\", "+isCompliancePendingSW+")'>"+value+"</a>";
				}else {
					value = "<a href='javascript:showSoftwareCountDetails("+ds.getValue("SOFTWAREID")+",\"purchased\", "+isCompliancePendingSW+")'>"+value+"</a>";
				}
			}
		}else if(columnObj.name.equals("SOFTWARENAME")){
			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			// The name is HTML-encoded before it is placed in the link. Suite software also gets
			// an icon link in front that opens its installed components.
			value = "<a href='javascript:showSoftwareDetailsPage("+ds.getLong("SOFTWAREID")+", "+isCompliancePendingSW+")'>"+encodeHtml(String.valueOf(value))+"</a>";
			if(CommonAssetUtil.getInstance().isSuiteSoftware(ds.getLong("SOFTWAREID")) ){
				value =	"<a title='"+ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("ae.software.listview.suite.info")+"' href='javascript:showInstalledSoftwares(["+ds.getLong("SOFTWAREID")+"], -1)'><img src='/images/suite_software.gif' style='width:16px; height:16px;'></a>&nbsp;"+value;
			}
		}else if(columnObj.name.equals("AVAILABLE")){
			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			if(value==null || "".equals(value)) {
				value = 0;
			}
			Long purchased =null;
			// PURCHASED is read inside a try because the row may not contain that column. If it is
			// missing, purchased stays null and the -1 check is skipped.
			try {
				purchased = ds.getLong("PURCHASED");
			}catch(Exception e) {

			}
			if(purchased!= null && purchased==-1L ) {
				value = ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited");
			}
			if(isRestrictedAccess()) {
				value = ds.getLong("isHavingEnterpriseLicense") == -1 ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value ;
			}
			if(!value.toString().equals("0")) {
				value = "<a href='javascript:showSoftwareCountDetails("+ds.getValue("SOFTWAREID")+", \"available\", "+isCompliancePendingSW+")'>"+value+"</a>";
			}
		}else if(columnObj.name.equals("ALLOCATED")){
			if(value==null || "".equals(value)) {
				value = 0;
			}
			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			value = "<a href='javascript:showSoftwareCountDetails("+ds.getValue("SOFTWAREID")+", \"allocated\", "+isCompliancePendingSW+")'>"+value+"</a>";
		}else if(columnObj.name.equals("INSTALLED")){
			if(value==null || "".equals(value)) {
				value = 0;
			}
			boolean isCompliancePendingSW = modifiedSoftwareList.containsKey( ds.getLong("SOFTWAREID") ) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() ;
			value = "<a href='javascript:showSoftwareCountDetails("+ds.getValue("SOFTWAREID")+", \"installed\", "+isCompliancePendingSW+")'>"+value+"</a>";
		}else{
			value = super.renderCellValue(columnObj, viewName, userId, value, ds);
		}
		return value.toString();
	}



	/**
	 * Builds the export SQL from the chosen FlexColumns instead of the list's current select
	 * columns. The query counts as site-based if any column it held before used
	 * SWComplianceBySite, and the new columns are then mapped to that table the same way
	 * getModifiedSQL maps them.
	 */
	@Override
	public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception{
		new SDResourceBundle(getServletRequest());
		String viewName = getViewName();

		List<Column> selectedColumns = query.getSelectColumns();
		boolean isSiteBasedTable = false;
		String siteBasedTable = "SWComplianceBySite";
		if(selectedColumns!=null && selectedColumns.size()>0) {
			for(Column selectColumn:selectedColumns) {
				query.removeSelectColumn(selectColumn);
				if(selectColumn.getTableAlias().equals(siteBasedTable)) {
					isSiteBasedTable = true;
				}
			}

		}


		for(FlexColumn obj:columns){
			// Primary-key and custom columns are left out of the export.
			if(!obj.ispkcolumn && !"custom".equals(obj.type)){
				if(!isSiteBasedTable) {
					query.addSelectColumn(Column.getColumn(obj.tablename, obj.name,obj.display));
				}else {
					if(obj.name.equals("PURCHASED")) {
						query.addSelectColumn(Column.getColumn(siteBasedTable, "TOTALSITELICENSES",obj.display));
					}else if(obj.tablename.equals("SWComplianceDetails")){
						query.addSelectColumn(Column.getColumn(siteBasedTable, obj.name,obj.display));
					}else {
						query.addSelectColumn(Column.getColumn(obj.tablename, obj.name,obj.display));
					}
				}
			}
		}


		if(isSiteBasedTable) {
			addAggregateToSelect(query);
		}

		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		// The SQL is split at WHERE so the text replacements below touch only the SELECT and FROM
		// part. An upper-case split is tried first, then lower case. When there is no WHERE, the
		// whole string stays in queryPart[0].
		String[] queryPart = sqlQuery.split(" WHERE ");
		if(queryPart.length==1) {
			queryPart = sqlQuery.split(" where ");
		}

		if("softwareList".equals(viewName) && !isSiteBasedTable) { 
			// In the totals export, AVAILABLE is written as -1 whenever PURCHASED is -1, matching
			// the unlimited rule used on screen.
			queryPart[0] = queryPart[0].replaceAll("SWComplianceDetails.AVAILABLE \"", "(SELECT CASE WHEN SWComplianceDetails.PURCHASED = -1 THEN -1 ELSE SWComplianceDetails.AVAILABLE END) \"");
		} else if("softwareList".equals(viewName) && isSiteBasedTable) {

			String dbServer = ConnectionUtil.getActiveDBServer();

			
			// Sums are cast to an integer type so exports do not get a wider numeric type. MySQL
			// casts use SIGNED, and other databases use BIGINT.
			String castType = "BIGINT";
			if("mysql".equals(dbServer)) {
				castType = "SIGNED";
			}


			// Each pattern ends with a space and a quote, so it matches only the aggregate
			// followed by its quoted alias. Any site at -1 makes the whole total -1: sites with 5
			// and -1 export -1, not 4.
			queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.TOTALSITELICENSES\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.TOTALSITELICENSES) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.TOTALSITELICENSES) AS "+castType+") END) \"");
			queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.AVAILABLE\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.TOTALSITELICENSES) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.AVAILABLE) AS "+castType+") END) \"");
			queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.CALCOUNT\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.CALCOUNT) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.CALCOUNT) AS "+castType+") END) \"");
			
			
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", dbServer);
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "INSTALLED", dbServer);
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "ALLOCATED", dbServer);
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "FREQUENTLYUSED", dbServer);
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "RARELYUSED", dbServer);
			queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "OCCASIONALLYUSED", dbServer);
		}

		// The parts are joined again with an upper-case WHERE between them. A lower-case split is
		// also rejoined this way, which leaves the query's meaning unchanged.
		if(queryPart.length>1) {	

			sqlQuery = "";	
			for(int i=1;i<queryPart.length;i++) {
				sqlQuery= sqlQuery + " WHERE " + queryPart[i];
			}
			sqlQuery = queryPart[0] + sqlQuery;
		}else {
			sqlQuery = queryPart[0];	
		}
		return sqlQuery;
	}

	
	/**
	 * Works one character at a time, so an existing "&amp;" becomes "&amp;amp;".
	 */
	private String encodeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps every SUM of the given column in a cast for the active database. For example,
	 * SUM(SWComplianceBySite.INSTALLED) becomes CAST(SUM(SWComplianceBySite.INSTALLED) AS SIGNED)
	 * on MySQL and AS BIGINT elsewhere.
	 */
	private String updateSQLQuery(String query, String tableName, String columnName, String dbServer) throws Exception{
		String dot = ".";
		if("mysql".equals(dbServer)) {
			query = query.replaceAll("SUM\\("+tableName+dot+columnName+"\\)", "CAST(SUM("+tableName+dot+columnName+") AS SIGNED)");
		}else {
			query = query.replaceAll("SUM\\("+tableName+dot+columnName+"\\)", "CAST(SUM("+tableName+dot+columnName+") AS BIGINT)");
		}
		return query;
	}


}
