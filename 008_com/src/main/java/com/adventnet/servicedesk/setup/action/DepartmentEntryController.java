/*
 * Builds the department list query. It first resolves a CI type id from the ciTypeId parameter, or
 * else from the edited Department CI type. An org admin in an MDH setup gets a query on
 * DepartmentDefinition joined to user, site, region and organization tables. Otherwise, when a CI
 * type is known, a CMDB CI-details query is joined through PortalDepartments to
 * DepartmentDefinition. A site filter is then applied and saved as the user's site preference, the
 * rows are sorted by name, and CI-type and restricted-access criteria are added outside the MDH
 * org-admin case.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DepartmentEntryController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(DepartmentEntryController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
	    Long ciTypeId = null;
	    logger.log(Level.INFO,"typeId : {0}",viewCtx.getRequest().getParameter("ciTypeId"));
	    if (viewCtx.getRequest().getParameter("ciTypeId") != null) {
	    		// new Long throws NumberFormatException for a non-numeric parameter; the id is
	    		// also put on the request for the page.
	    		ciTypeId = new Long(viewCtx.getRequest().getParameter("ciTypeId"));
	        viewCtx.getRequest().setAttribute("ciTypeId", ciTypeId.toString());
	    }

		if (ciTypeId == null) {
			// Fallback when the request names no type; a resolved id is stored among the view's
			// state parameters.
			ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
			if (ciTypeId != null) {
				viewCtx.setStateParameter("ciTypeId", ciTypeId.toString());
			}
		}
		
		
		
		SelectQuery query = null;
		// Org admins in an MDH setup list departments straight from DepartmentDefinition
		
		if ( ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")  &&  MDHSettings.getInstance().isMDHSetup()){
			query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			String[] userId = {"USER_ID"};
			String[] siteColumns = {"SITEID"};
			String[] orgColumns = {"ORG_ID"};
			String[] regionColumns = {"REGIONID"};
			String[] deptHeadColumns = {"DEPTHEADID"};
			// DEPTHEADID is matched to AaaUser.USER_ID so the head's first name can be selected as
			// DEPTHEAD.
			Join userjoin = new Join("DepartmentDefinition", "AaaUser", deptHeadColumns, userId,1);
			query.addJoin(userjoin);
			Join sitejoin = new Join("DepartmentDefinition", "SiteDefinition", siteColumns, siteColumns,1);
			query.addJoin(sitejoin);
			Join regionJoin = new Join("SiteDefinition", "RegionDefinition", regionColumns, regionColumns, 1);
			query.addJoin(regionJoin);
			// SiteDefinition.SITEID is matched to SDOrganization.ORG_ID to bring in the
			// organization.
			Join sdorgJoin = new Join("SiteDefinition", "SDOrganization", siteColumns, orgColumns, 1);
			query.addJoin(sdorgJoin);

			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
			// Columns are repeated under aliases (CINAME, CheckBox, CI_CIID, Edit) so the view's
			// column names find values in this table-only shape.
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME","CINAME"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTDESC"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID","CheckBox"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID","CI_CIID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID","Edit"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "DEPTHEAD"));
			query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			query.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));

			
		} else if (ciTypeId != null) {

			ArrayList basicCIParams = new ArrayList();
			// The CMDB utility builds the base CI query for the type; basicCIParams is passed
			// empty.
			query = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeId, basicCIParams);
						
			String[] baseTableColumns = {"CIID"};
			// CI.CIID links to PortalDepartments, which links to DepartmentDefinition on DEPTID.
			Join cijoin = new Join("CI", "PortalDepartments", baseTableColumns, baseTableColumns, 1);
			query.addJoin(cijoin);
			Join deptJoin = new Join("PortalDepartments", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1);
			query.addJoin(deptJoin);
			String[] deptHeadColumns = {"DEPTHEADID"};
			String[] referencedTableColumns = {"USER_ID"};
			String[] userId = {"USERID"};
			Join userjoin = new Join("DepartmentDefinition", "AaaUser", deptHeadColumns, referencedTableColumns,1);
			query.addJoin(userjoin);

			
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "DEPTHEAD"));
			Column column = new Column("DepartmentDefinition", "DEPTNAME");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "DEPTHEADID");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "PHONENO");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "FAX");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "FAX");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "DEPTDESC");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "SITEID");
			query.addSelectColumn(column);
			column = new Column("PortalDepartments", "CIID");
			// In this shape the checkbox carries the CI id, whereas the MDH shape puts DEPTID
			// under CheckBox.
			column.setColumnAlias("CheckBox");
			query.addSelectColumn(column);
			query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));
			column = new Column("DepartmentDefinition", "DEPTID");
			query.addSelectColumn(column);
			column = new Column("DepartmentDefinition", "DEPTID");
			column.setColumnAlias("Edit");
			query.addSelectColumn(column);
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
			column = new Column("SDOrganization", "ORG_ID");
			// The alias is set equal to the column name, so the view reads ORG_ID and NAME under
			// the same keys in both shapes.
			column.setColumnAlias("ORG_ID");
			column.setColumnName("ORG_ID");
			column.setTableAlias("SDOrganization");
			query.addSelectColumn(column);
			column = new Column("SDOrganization", "NAME");
			column.setColumnAlias("NAME");
			column.setColumnName("NAME");
			column.setTableAlias("SDOrganization");
			query.addSelectColumn(column);
		}
		
		if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
			String siteIDStr = viewCtx.getRequest().getParameter("SITEID");
			// "-1" means no specific site and is treated as absent.
			if("-1".equals(siteIDStr)){
				siteIDStr = null;
			}
			if (siteIDStr == null) {
				// With no site in the request, the user's saved ADMIN_USERSITEPREFERENCE is used.
				siteIDStr = PersonalizationUtil.getInstance().getUserPersonalization("ADMIN_USERSITEPREFERENCE_"+ServiceDeskUtil.getInstance().getUserId(), "id");
			}
			// The saved preference can itself be "-1", so it is normalized again; for example,
			// SITEID=-1 with a saved "-1" ends as null.
			if("-1".equals(siteIDStr))
				 siteIDStr = null;
			Long siteID = null;
			// A literal "null" string also counts as absent, and the SiteId request attribute is
			// then the last fallback.
			if (siteIDStr != null && !siteIDStr.equals("null")) {
				siteID = new Long(siteIDStr);
			}
			else  if(viewCtx.getRequest().getAttribute("SiteId") != null) {
				siteID = new Long((String)viewCtx.getRequest().getAttribute("SiteId"));
			}
			// Saves the chosen site, or "-1" when none is chosen, as the user's portal-specific
			// preference, so a later request without SITEID reuses it.
			JSONObject inputData = new JSONObject();
			JSONObject data = new JSONObject();
			
			if (siteID != null) {
				data.put("id", siteID.toString());
			} else {
				data.put("id", "-1");
			}
			
			inputData.put("data", data.toString());
			inputData.put("key", "ADMIN_USERSITEPREFERENCE");
			inputData.put("is_userbased", "true");
			inputData.put("is_portalspecific", "true");
			SDPAPIUtil.invokeAddAPI("personalization", null, inputData, null, false, false, false, false, null, false);
			// Replaces any criteria on the query with the site filter on
			// DepartmentDefinition.SITEID.
			query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0));
		}
		SortColumn sc = new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true);
		query.addSortColumn(sc);
		
		Criteria cr = query.getCriteria();
		// CI-type and restricted-access criteria are added only outside the MDH org-admin case.
		if (!MDHSettings.getInstance().isMDHSetup()  || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
			if (cr != null) {
				
				if (ciTypeId != null) {
					if (MDHSettings.getInstance().isMDHSetup()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
						ciTypeId = CMDBUtil.getInstance().getInternalCITypeId("Department");
					}
					// Child type ids are included so departments of subtypes also match the type
					// filter.
					Vector childIds =  CMDBUtil.getChildCITypeIds(ciTypeId, null);
					// When a site criterion exists, the type filter is ANDed with it; otherwise,
					// at 441, it becomes the only criterion.
					cr = cr.and(new Criteria(Column.getColumn("CI", "CITYPEID"), childIds.toArray(), 8));
					query.setCriteria(cr);
				}
			} else {
			
				if (ciTypeId != null) {
					Vector childIds =  CMDBUtil.getChildCITypeIds(ciTypeId, null);
					cr = new Criteria(Column.getColumn("CI", "CITYPEID"), childIds.toArray(), 8);
					query.setCriteria(cr);
				}
			}
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				// Restricted users also get the site criteria for their user id, applied to the CI
				// table.
				ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
			}
		}
		
		// The rewritten query is used only to log its SQL; the caller receives the unmodified
		// query.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
		String sql = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.INFO,"debug:jar Query : {0}",RelationalAPI.getInstance().getSelectSQL(qry));
		return query;
	}
	public String getTitle(ViewContext vc){
		 return SDDataManager.getInstance().getProductName();
	   }  
}
