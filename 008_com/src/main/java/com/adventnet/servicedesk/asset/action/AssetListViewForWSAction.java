/*
 * Serves a Struts request that shows the relationship details page for a workstation, asset or
 * component resource, or for another configuration item (CI) that has no resource behind it.
 * execute checks the inventory role and resolves a resource id from the ciId or wsId parameter. A
 * CI without a resource is sent to a CI relationship view. Otherwise the private query helpers
 * read the CIRelationships, ResourceAssociation and SoftwareInfo tables and put id-to-name
 * Hashtables on the request. getOtherRelatedCIList reads the tables placed by the assets, services
 * and components helpers, so it has to run after them. getRelationshipDO builds the grouped
 * relationship summary that both branches show.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetListViewForWSForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request fields; every value for the page is passed on through request attributes.
 */
public class AssetListViewForWSAction extends Action {

    private static Logger logger = Logger.getLogger(AssetListViewForWSAction.class.getName());

    /**
     * Returns AuthError when the role is missing, when no id is given, or when the CI branch
     * denies access. It returns a CI relationship view when the ciId has no resource, and
     * wsRelationshipDetails otherwise. A failure inside the try is logged and shown as a failure
     * message, and the page is still forwarded.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The role check runs before anything else, so a user without ViewInventoryWS gets
        // AuthError before any request data is read.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
            return mapping.findForward("AuthError");
        }
        // The tab label defaults to inventory and is replaced by the CMDB label when the user's
        // current tab map value is "CMDB".
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if ("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
        }
        AssetListViewForWSForm f = (AssetListViewForWSForm) form;
        boolean isWorkstationServer = false;
        try {

            String searchStr = null;
            // searchStr is set when the search field is present or the search text is non-blank.
            // When it stays null, getRelationshipDO applies no name filter.
            if (f.getSearch() != null || (f.getSearchText() != null && !f.getSearchText().trim().equals(""))) {
                searchStr = f.getSearchText();
                f.setSearchText(searchStr.trim());
                request.setAttribute("searchStr", searchStr.trim());
            }
            // The ciId request parameter wins over the form's ciId. The form value is used only
            // when the parameter is absent and the form value is non-blank.
            String ciIdstr = request.getParameter("ciId");
            String wsIdStr = request.getParameter("wsId");
            if (ciIdstr == null && f.getCiId() != null && !f.getCiId().trim().equals("")) {
                ciIdstr = f.getCiId();
            }
            Long resId = null;
            // A CI id is turned into its resource id. If the lookup gives null, the request is
            // handled below as a CI that is not a resource.
            if (ciIdstr != null) {
                resId = CMDBUtil.getInstance().getResourceID(new Long(ciIdstr));
            }
            // wsId becomes the resource id only when ciId produced none. For example, ciId=5
            // mapping to resource 12 together with wsId=9 gives resId 12, and wsId is ignored.
            if (wsIdStr != null && resId == null) {
                resId = new Long(wsIdStr);
            }

            // With neither id present, an invalid-URL message is set and AuthError is returned.
            if (wsIdStr == null && ciIdstr == null) {
                request.setAttribute("ErrorMsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.url.invalid"));
                return mapping.findForward("AuthError");
            }

            // A CI with no resource is shown only when the CMDB module is enabled and the user has
            // the EnableCMDB role; otherwise the result is AuthError.
            if (ciIdstr != null && resId == null) {
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")
                        && (ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))) {
                    // fromTab=Admin labels the page under the admin header instead of CMDB.
                    if ("Admin".equals(request.getParameter("fromTab"))) {
                        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                    }
                    // Under restricted access, the user has to be allowed for this CI. The
                    // technicianAllowed flag tells the error page why access was refused.
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdstr));
                        if (!isUserAllowedToViewAsset) {
                            request.setAttribute("technicianAllowed", "false");
                            return mapping.findForward("AuthError");
                        }
                    }
                    CMDBXmlUtil.getInstance().setInitialMapData(request, new Long(ciIdstr));
                    request.setAttribute("isConfigurationItem", true);
                    request.setAttribute("ciId", ciIdstr);
                    Long ciId = new Long(ciIdstr);
                    // searchStr narrows the relationship summary to related CIs whose name
                    // contains it.
                    request.setAttribute("relationshipDetails", getRelationshipDO(ciId, searchStr));
                    DataObject CIDetailsDO = CMDBUtil.getInstance().getCIDetailsDo(ciId);
                    request.setAttribute("CIDetailsDO", CIDetailsDO);
                    String forward = "ViewOtherCIRelationshipDetails";
                    // When the user is on the Admin tab but the CI type's OTHERMAPTO is not one of
                    // isAdminTab's values, the user's tab map entry is switched to CMDB and the
                    // plain view is returned. For example, OTHERMAPTO "groups" keeps the admin
                    // flow, while any other value, or null, switches to CMDB.
                    if (CIDetailsDO.containsTable("CIType")) {
                        Row ciTypeRow = CIDetailsDO.getFirstRow("CIType");
                        String otherMapTo = (String) ciTypeRow.get("OTHERMAPTO");
                        boolean maintainAdminTab = isAdminTab(otherMapTo);
                        if ("Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) && !maintainAdminTab) {
                            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb"));
                            ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "CMDB");
                            return mapping.findForward("ViewOtherCIRelationshipDetails");
                        }
                    }
                    // An SDAdmin on the Admin tab gets the admin view. Its path is extended with
                    // forwardTo and task from getForwardToParam. For a department CI type, the
                    // path becomes path?forwardTo=department&task=department. An empty list leaves
                    // the path as configured.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                            && "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {      //No I18N
                        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                        forward = "ViewOtherCIRelationshipDetailsInAdmin";
                        ActionForward af = mapping.findForward("ViewOtherCIRelationshipDetailsInAdmin");
                        String path = af.getPath();
                        ArrayList ar = getForwardToParam(ciId);
                        request.setAttribute("showWizard", "true");
                        if (!ar.isEmpty()) {
                            path = path + "?forwardTo=" + ar.get(0) + "&task=" + ar.get(1);
                        }
                        // A new ActionForward carries the extended path, so the forward held by
                        // the mapping keeps its configured path.
                        af = new ActionForward(path);
                        return af;
                    } else {
                        return mapping.findForward(forward);
                    }
                } else {
                    return mapping.findForward("AuthError");
                }

            }
            // From here resId names a resource, and ciId is the CI that stands for it; the helpers
            // below take whichever id their tables are keyed on.
            Long wsId = resId;
            Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resId);
            CMDBXmlUtil.getInstance().setInitialMapData(request, ciId);
            // A restricted-access denial here forwards to the normal list page with
            // technicianAllowed false, not to AuthError.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                if (!isUserAllowedToViewAsset) {
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("assetListViewForWS");
                }
            }
            boolean isWorkstation = false;
            boolean isAsset = false;
            boolean isComponent = false;
            // The resource is classified in order: workstation first, then asset, else component.
            // Exactly one of the three flags ends up true.
            isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
            isWorkstationServer = isWorkstation;
            if (!isWorkstation) {
                isAsset = AssetUtil.getInstance().isAsset(wsId);
                if (!isAsset) {
                    isComponent = true;
                }
            }
            request.setAttribute("isWorkstation", new Boolean(isWorkstation));
            request.setAttribute("isAsset", new Boolean(isAsset));
            request.setAttribute("isComponent", new Boolean(isComponent));

            request.setAttribute("searchModule", "Asset");
            String forwardedFrom = (String) request.getAttribute("forwardedFrom");
            logger.log(Level.INFO, "forwardedFrom attribute in AssetListViewForWSAction : {0}", forwardedFrom);      //No I18N
            // When no earlier handler has set forwardedFrom, the attached-asset list model is
            // built here and paged.
            if (forwardedFrom == null) {
                logger.log(Level.FINE, "IS_FIRST in AssetListViewForWSAction ------- {0}", request.getAttribute("IS_FIRST"));      //No I18N
                logger.log(Level.FINE, "FROM_INDEX in AssetListViewForWSAction ------- {0}", request.getAttribute("FROM_INDEX"));      //No I18N
                logger.log(Level.FINE, "TO_INDEX in AssetListViewForWSAction ------- {0}", request.getAttribute("TO_INDEX"));      //No I18N

                SelectQueryUtil cv = SelectQueryUtil.getInstance();
                CVTableModelImpl model = (CVTableModelImpl) cv.getAssetForWSCVModel(wsId);

                logger.log(Level.FINE, "modeeeeel : {0}", model);      //No I18N

                if (model != null) {
                    request.setAttribute("listAssetForWS", model);
                }

                // FROM_INDEX and TO_INDEX are strings parsed as Long, so TO_INDEX must be present
                // and numeric whenever FROM_INDEX is. Without them, the model's own start and end
                // indices are applied again.
                String startIndex = (String) request.getAttribute("FROM_INDEX");
                String endIndex = (String) request.getAttribute("TO_INDEX");

                if (startIndex != null) {
                    logger.log(Level.FINE, "Setting range {0} <-> {1}", new Object[]{startIndex, endIndex});      //No I18N
                    model.showRange(new Long(startIndex), new Long(endIndex));
                } else {
                    logger.log(Level.FINE, "startIndex - {0}", "" + model.getStartIndex());      //No I18N
                    logger.log(Level.FINE, "endIndex - {0}", "" + model.getEndIndex());      //No I18N
                    model.showRange(model.getStartIndex(), model.getEndIndex());
                }

            }

            // Order matters: assets, services and components each set a request attribute that
            // getOtherRelatedCIList reads to exclude those ids. Software is listed only for
            // workstations.
            getConnectedAssets(request, ciId);
            getConnectedServices(request, ciId);
            if (isWorkstation) {
                getSoftwareList(request, wsId);
            }
            this.getComponentsList(request, wsId);
            this.getOtherRelatedCIList(request, ciId);
            request.setAttribute("isConfigurationItem", true);
            CMDBUtil.getInstance().getCITypeId(ciId);
            request.setAttribute("relationshipDetails", getRelationshipDO(ciId, searchStr));
            request.setAttribute("ciId", ciId);
            request.setAttribute("wsId", wsId);
            // Fills the request with the details of the resource itself, alongside the related
            // lists set above.
            AssetUtil.getInstance().setWSDetails(wsId, request);
            request.setAttribute("pageName", "Attached Resources");//NO I18N
            request.setAttribute("viewType", "wsassetdetails");//NO I18N

        } catch (Exception e) {
            // Any failure in the steps above is logged and turned into a localized failure
            // message. Attributes already set stay on the request.
            logger.log(Level.SEVERE, "Problem while fetching asset list for workstation.", e);
            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListViewAction.problemMsg");
            ServiceDeskUtil.addFailureMessage(request, errMsg, true);
        }

        // optionsList is set whether or not the lookup succeeded.
        request.setAttribute("optionsList", ServiceDeskUtil.getArrayListForView());

        String forward = "assetListViewForWS";
        String refreshResource = request.getParameter("reloadWsDetails");
        if (refreshResource != null) {
            forward = "reloadWsDetails";
            String operation_success = request.getParameter("operation_success");
            // The echoed operation_success parameter is HTML-encoded before it is placed on the
            // request for the page.
            if (operation_success != null) {
                request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
            }
        }
        return mapping.findForward("wsRelationshipDetails");
    }

    /**
     * Merges two sources into one map keyed by resource id. The first is CIs this CI is "Connected
     * to" that have a resource row. The second is resources associated with this resource whose
     * type is "Asset". An id found by both queries appears once, and the later put wins. A
     * Hashtable keeps no order and throws on a null name.
     */
    private void getConnectedAssets(HttpServletRequest request, Long ciId) throws Exception {
        // ResourceAssociation is keyed by resource id, so the CI is mapped back to its resource
        // before the second query.
        Long wsId = CMDBUtil.getInstance().getResourceID(ciId);
        Hashtable connectedAssets = new Hashtable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationships"));
        String[] ciRelationships_ciid2 = {"CIID2"};
        String[] ci_ciid = {"CIID"};
        // CIID on CIRelationships is the source side (this CI), and CIID2 is the related CI that
        // is joined to CI and Resources.
        Join join_ci = new Join("CIRelationships", "CI", ciRelationships_ciid2, ci_ciid, Join.INNER_JOIN);
        sq.addJoin(join_ci);
        Join join_resource = new Join("CI", "Resources", ci_ciid, ci_ciid, Join.INNER_JOIN);
        sq.addJoin(join_resource);

        String[] relationshipTypeid = {"RELATIONSHIPTYPEID"};
        Join join_relType = new Join("CIRelationships", "RelationshipType", relationshipTypeid, relationshipTypeid, Join.INNER_JOIN);
        sq.addJoin(join_relType);
        // This is a left join, but the filter on its RELATIONSHIP column needs a matching row. So
        // only relationship types with an internal "Connected to" entry pass.
        Join internalRelTypeJoin = new Join("RelationshipType", "InternalRelationshipType", relationshipTypeid, relationshipTypeid, Join.LEFT_JOIN);
        sq.addJoin(internalRelTypeJoin);

        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Connected to",QueryConstants.EQUAL));

        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        sq.addSelectColumn(Column.getColumn("CI", "*"));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));

        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        Iterator resourceRows = dObject.getRows("Resources");
        while (resourceRows.hasNext()) {

            Row resourceRow = (Row) resourceRows.next();
            Long resourceId = (Long) resourceRow.get("RESOURCEID");
            String resourceName = (String) resourceRow.get("RESOURCENAME");
            connectedAssets.put(resourceId, resourceName);
        }

        //connected to asset in ResourceAssociation Table
        sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));

        String[] resource = {"RESOURCEID"};

        // The left-join chain Resources, ComponentDefinition, ComponentType, ResourceType reaches
        // the type name filtered on below. ResourceCategory is joined but neither filtered nor
        // selected.
        Join join_ResourceAssociation = new Join("ResourceAssociation", "Resources", resource, resource, Join.LEFT_JOIN);
        sq.addJoin(join_ResourceAssociation);

        String[] base = {"COMPONENTID"};
        String[] derived = {"COMPONENTID"};
        Join j1 = new Join("Resources", "ComponentDefinition", base, derived, Join.LEFT_JOIN);

        sq.addJoin(j1);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sq.addJoin(j3);

        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
        sq.addJoin(j4);

        // ASSTTORESOURCEID is the resource the association points to, here the workstation.
        // RESOURCEID is the associated resource that is listed.
        c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), wsId,QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",QueryConstants.EQUAL));

        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("Resources", "*"));

        sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));

        dObject = DataAccessUtil.getInstance().get(sq);

        resourceRows = dObject.getRows("Resources");

        while (resourceRows.hasNext()) {
            Row resourceRow = (Row) resourceRows.next();
            Long resourceId = (Long) resourceRow.get("RESOURCEID");
            String resourceName = (String) resourceRow.get("RESOURCENAME");
            connectedAssets.put(resourceId, resourceName);
        }


        request.setAttribute("ConnectedAssets", connectedAssets);
    }

    /**
     * Uses the same "Connected to" relation as the asset query, but the related CI needs a
     * ServiceDefinition row. The result is keyed by SERVICEID and named by the service NAME.
     */
    private void getConnectedServices(HttpServletRequest request, Long ciId) throws Exception {

        Hashtable connectedServices = new Hashtable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationships"));
        String[] ciId2 = {"CIID2"};
        
        String[] ci_ciId = {"CIID"};
        Join join_ci = new Join("CIRelationships","CI",ciId2,ci_ciId,Join.INNER_JOIN);
        sq.addJoin(join_ci);
        
        Join join_service = new Join("CI","ServiceDefinition",ci_ciId,ci_ciId,Join.INNER_JOIN);
        sq.addJoin(join_service);
        
        String[] relationshipTypeid = {"RELATIONSHIPTYPEID"};
        Join join_relType = new Join("CIRelationships", "RelationshipType", relationshipTypeid, relationshipTypeid, Join.INNER_JOIN);
        sq.addJoin(join_relType);
        Join internalRelTypeJoin = new Join("RelationshipType", "InternalRelationshipType", relationshipTypeid, relationshipTypeid, Join.LEFT_JOIN);
        sq.addJoin(internalRelTypeJoin);
        
        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"),ciId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"), "Connected to",QueryConstants.EQUAL));
        
        sq.setCriteria(c);
        
        sq.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        sq.addSelectColumn(Column.getColumn("CI", "*"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        Iterator serviceDefRows = dObject.getRows("ServiceDefinition");
        while (serviceDefRows.hasNext()) {

            Row serviceDefRow = (Row) serviceDefRows.next();
            Long servId= (Long) serviceDefRow.get("SERVICEID");
            String serviceName = (String) serviceDefRow.get("NAME");
            connectedServices.put(servId, serviceName);
        }
        request.setAttribute("ConnectedServices", connectedServices);

    }
    
    /**
     * Lists managed software installed on the workstation, excluding suite installations. Several
     * installs of the same software collapse into one SOFTWAREID entry.
     */
    private void getSoftwareList(HttpServletRequest request, Long wsId) throws Exception {

        Hashtable softwareList=new Hashtable();
         SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

        String[] softwareId = {"SOFTWAREID"};

        Join join_softwareList = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
        sq.addJoin(join_softwareList);

        String[] softwareTypeId = {"SOFTWARETYPEID"};
        Join join_softwareType = new Join("SoftwareList","SoftwareType", softwareTypeId, softwareTypeId, Join.LEFT_JOIN);
        sq.addJoin(join_softwareType);
        
       
        // Filtering on the left-joined SoftwareType drops installs whose software has no type row,
        // so these joins act as inner joins.
        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"),wsId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"),"Managed", QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE, QueryConstants.EQUAL));
        
        sq.setCriteria(c);

        
        sq.addSelectColumn(Column.getColumn("SoftwareList", "*"));

        sq.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        DataObject dObject = DataAccessUtil.getInstance().get(sq);

        Iterator softwareListRows = dObject.getRows("SoftwareList");

        while (softwareListRows.hasNext()) {
            Row softwareListRow = (Row) softwareListRows.next();
            Long softId = (Long) softwareListRow.get("SOFTWAREID");
            String softwareName = (String) softwareListRow.get("SOFTWARENAME");
            softwareList.put(softId, softwareName);
        }

        request.setAttribute("ContainedSoftware", softwareList);
    }


    /**
     * Builds the same join chain as the association half of getConnectedAssets, but keeps
     * resources of type "Component" associated with the workstation.
     */
    private void getComponentsList(HttpServletRequest request,Long wsId) throws Exception {

        Hashtable containedComponents = new Hashtable();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));

        String[] resource = {"RESOURCEID"};

        Join join_ResourceAssociation = new Join("ResourceAssociation", "Resources", resource, resource, Join.LEFT_JOIN);
        sq.addJoin(join_ResourceAssociation);

        String[] base = {"COMPONENTID"};
        String[] derived = {"COMPONENTID"};
        Join j1 = new Join("Resources", "ComponentDefinition", base, derived, Join.LEFT_JOIN);

        sq.addJoin(j1);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
        sq.addJoin(j3);

        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
        sq.addJoin(j4);

        Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), wsId,QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component",QueryConstants.EQUAL));

        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("Resources", "*"));

        sq.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));


        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        Iterator resourceRows = dObject.getRows("Resources");
        while (resourceRows.hasNext()) {

            Row resourceRow = (Row) resourceRows.next();
            Long resourceId = (Long) resourceRow.get("RESOURCEID");
            String resourceName = (String) resourceRow.get("RESOURCENAME");
            containedComponents.put(resourceId, resourceName);
        }

        request.setAttribute("ContainedComponents", containedComponents);


    }


    /**
     * Returns one row per pair of relationship type id and related CI type name for relations from
     * ciID. The relationship name is MAX-aggregated, and every other selected column is wrapped in
     * MAX below. A non-blank searchStr adds a case-insensitive wildcard match on CI name. For
     * example, " srv " becomes "*srv*".
     */
    private DataObject getRelationshipDO(Long ciID, String searchStr) throws Exception {
        Table table = Table.getTable("CIRelationships");
        SelectQuery sq = new SelectQueryImpl(table);

        String[] relationshipBase = {"RELATIONSHIPID"};
        String[] relationshipDerived = {"RELATIONSHIPID"};
        Join j = new Join("CIRelationships", "Relationship", relationshipBase, relationshipDerived, Join.LEFT_JOIN);
        sq.addJoin(j);
        String base[] = {"RELATIONSHIPTYPEID"};
        String derived[] = {"RELATIONSHIPTYPEID"};
        Join j1 = new Join("CIRelationships", "RelationshipType", base, derived, Join.LEFT_JOIN);
        sq.addJoin(j1);

        String ciBase[] = {"CIID2"};
        String ciDerived[] = {"CIID"};
        Join j2 = new Join("CIRelationships", "CI", ciBase, ciDerived, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String citypeBase[] = {"CITYPEID"};
        String citypeDerived[] = {"TYPEID"};
        Join j3 = new Join("CI", "CIType", citypeBase, citypeDerived, Join.LEFT_JOIN);
        sq.addJoin(j3);

        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, QueryConstants.EQUAL);        
        if (searchStr != null && !searchStr.trim().equals("")) {            
            c = c.and(new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchStr.trim() + "*", QueryConstants.LIKE,false));        
        }
        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("Relationship", "RELATIONSHIPID"));
        sq.addSelectColumn(Column.getColumn("Relationship", "CITYPEID2"));
        sq.addSelectColumn(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"));
        // MAX on the relationship name lets it sit beside the GROUP BY. Setting the alias and
        // names lets the sort and the later column check find it as RelationshipType.RELATIONSHIP.
        Column relCol = new Column("RelationshipType", "RELATIONSHIP", "RELATIONSHIP").maximum();
        relCol.setColumnAlias("RELATIONSHIP");
        relCol.setColumnName("RELATIONSHIP");
        relCol.setTableAlias("RelationshipType");
        sq.addSelectColumn(relCol);        
        sq.addSelectColumn(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"));
        sq.addSelectColumn(Column.getColumn("CIType", "TYPEID"));        
        sq.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));                    
        sq.addSelectColumn(Column.getColumn("CI", "CIID"));        
        sq.addSelectColumn(Column.getColumn("CI", "CITYPEID"));        
        sq.addSelectColumn(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"));        
        sq.addSelectColumn(Column.getColumn("CIRelationships", "CIID2"));           
        sq.addSelectColumn(Column.getColumn("CIRelationships", "RELATIONSHIPID"));           
        sq.addSelectColumn(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"));           
        // Rows are sorted by relationship name, then by CI type name, both ascending.
        List sortList = new ArrayList(3);
        SortColumn sc = new SortColumn(relCol,true);
        sortList.add(sc);
        sc = new SortColumn(Column.getColumn("CIType", "TYPENAME"),true);
        sortList.add(sc);        
        sq.addSortColumns(sortList);        
        // The group keys are the relationship type id and the CI type name, so related CIs of the
        // same type under one relationship fold into a single row.
        List list = new ArrayList(2);
        list.add(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"));
        list.add(Column.getColumn("CIType", "TYPENAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        
        ConnectionUtil.getActiveDBServer();
        // The query is replaced by the version adapted for the active database before its select
        // columns are rewritten.
        sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        
        // every select column outside the group by gets wrapped in MAX()
        List colsList = sq.getSelectColumns();
        Iterator itr = colsList.iterator();
        while(itr.hasNext()) {
            Column col = (Column) itr.next();
            // The two group keys and the already aggregated relationship name are kept as they
            // are. Each other column is removed and added again wrapped in MAX, which also moves
            // it to the end of the select list.
            if ( ("RELATIONSHIP".equals(col.getColumnName()) && "RelationshipType".equals(col.getTableAlias())) 
                    || ("RELATIONSHIPTYPEID".equals(col.getColumnName()) && "RelationshipType".equals(col.getTableAlias())) 
                    || ("TYPENAME".equals(col.getColumnName())  && "CIType".equals(col.getTableAlias()))
            ) {
                continue;
            }
            sq.removeSelectColumn(col);
            Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
            sq.addSelectColumn(cc1);
        }        
        
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO, "the daob==" + dObject);
        return dObject;
    }
    
    /**
     * Lists resources of CIs related to ciId by any relationship type. It excludes ciId itself and
     * every id already in the ContainedComponents, ConnectedServices and ConnectedAssets maps.
     * Under restricted access, a site filter for the current user is added. The result goes to
     * OtherAssetList.
     */
    private void getOtherRelatedCIList(HttpServletRequest request,Long ciId) throws Exception{
        
        //Getting the Components of a WorkStation
        Hashtable containedComps = (Hashtable)request.getAttribute("ContainedComponents");
        Set set1 = containedComps.keySet();
        //Getting the Connected Services of the WorkStation
        Hashtable connectedServices = (Hashtable)request.getAttribute("ConnectedServices");
        Set set2 = connectedServices.keySet();
        //Getting the Connected Assets of a WorkStation
        Hashtable connectedAssets = (Hashtable)request.getAttribute("ConnectedAssets");
        Set set3 = connectedAssets.keySet();
        
        //Storing the other CIs who are related to this WorkStation
        Hashtable containedAssetList = new Hashtable();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIRelationships"));
        //joining CI with CIRelationships
        String[] ci_ciId = {"CIID"};
        String[] ciRelationships_ciId = {"CIID2"};
        Join ciJoin = new Join("CIRelationships","CI",ciRelationships_ciId,ci_ciId,Join.INNER_JOIN);
        sql.addJoin(ciJoin);
        
        //joining CI with Resources
        String[] ci_ciId1 = {"CIID"};
        String[] resource_Ciid = {"CIID"};
        Join resJoin = new Join("CI","Resources",ci_ciId1,resource_Ciid,Join.INNER_JOIN);
        // The inner join to Resources keeps only related CIs that have a resource row, and that
        // resource supplies the listed id and name.
        sql.addJoin(resJoin);
        
        
        
        String[] componentDefId = {"COMPONENTID"};
        Join join_CompDef = new Join("Resources","ComponentDefinition",componentDefId,componentDefId,Join.LEFT_JOIN);
        sql.addJoin(join_CompDef);
        
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join_componentType = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.LEFT_JOIN);
        sql.addJoin(join_componentType );
        
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_resourceType = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
        sql.addJoin(join_resourceType);
        
        
        //joining ciRelationship with RelationshipType
        String[] cirelationships_relTypeId = {"RELATIONSHIPTYPEID"};
        String[] relationshipType_relTypeid = {"RELATIONSHIPTYPEID"};
        Join relTypeJoin = new Join("CIRelationships","RelationshipType",cirelationships_relTypeId,relationshipType_relTypeid,Join.INNER_JOIN);
        sql.addJoin(relTypeJoin);
        
        Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL);
        // Excludes a relationship that points from the CI back to itself.
        cr =  cr.and(new Criteria(Column.getColumn("CI", "CIID"), ciId,QueryConstants.NOT_EQUAL));
        cr = cr.and(new Criteria(Column.getColumn("Resources" , "RESOURCEID"), set1.toArray(), QueryConstants.NOT_IN));
        cr = cr.and(new Criteria(Column.getColumn("Resources" , "RESOURCEID"), set2.toArray(), QueryConstants.NOT_IN));
        cr = cr.and(new Criteria(Column.getColumn("Resources" , "RESOURCEID"), set3.toArray(), QueryConstants.NOT_IN));

        sql.setCriteria(cr);
        // Under restricted access, the site criteria for the current user are added on the CI
        // table to narrow the related CIs.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        sql.addSelectColumn(Column.getColumn("CIRelationships","*"));
        sql.addSelectColumn(Column.getColumn("RelationshipType","*"));
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));     
        sql.addSortColumn(new SortColumn(Column.getColumn("CI","CINAME"),true));
        DataObject dataobject = DataAccessUtil.getInstance().get(sql);
        // An empty result leaves OtherAssetList as an empty map.
        if(!dataobject.isEmpty()){
            Iterator iterator = dataobject.getRows("Resources");    
             while (iterator.hasNext()) 
             {
                Row row = (Row) iterator.next();
                 Long long2 = (Long) row.get("RESOURCEID");
                String resourceName = (String) row.get("RESOURCENAME");
                containedAssetList.put(long2, resourceName);
             } 
        }
        
        request.setAttribute("OtherAssetList", containedAssetList);
        
    }
    /**
     * Gives two equal entries naming the admin page for a CI type that matches a service, user,
     * department or support-group type, and an empty list otherwise. The help-desk setting decides
     * whether "IT Service" or "Services" is the service type compared. For example, a CI type
     * equal to the edited "Support Group" name gives ["queues","queues"].
     */
    protected ArrayList getForwardToParam(Long ciID) throws Exception {
        ArrayList ar = new ArrayList();

        String ciTypeName = (String) CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
        if (MDHSettings.getInstance().isITHelpdesk()) {
            if (CMDBUtil.getInstance().getEditedCIType("IT Service").equals(ciTypeName)) {
                ar.add("service");
                ar.add("service");
            }
        } else if (CMDBUtil.getInstance().getEditedCIType("Services").equals(ciTypeName)) {
            ar.add("service");
            ar.add("service");
        }
        if (CMDBUtil.getInstance().getEditedCIType("User").equals(ciTypeName)) {
            ar.add("requester");
            ar.add("requester");
        } else if (CMDBUtil.getInstance().getEditedCIType("Department").equals(ciTypeName)) {
            ar.add("department");  //NO I18N
            ar.add("department");  //NO I18N
        } else if (CMDBUtil.getInstance().getEditedCIType("Support Group").equals(ciTypeName)) {
            ar.add("queues");  //NO I18N
            ar.add("queues");  //NO I18N
        }

        return ar;
    }

    /**
     * Returns true only for the four OTHERMAPTO values listed. Null and any other value give
     * false, which sends an Admin-tab user to the CMDB view.
     */
    protected boolean isAdminTab(String otherMapTo) throws Exception {
        if ("IT Service".equals(otherMapTo) || "User".equals(otherMapTo) || "Department".equals(otherMapTo) || "groups".equals(otherMapTo)) {
            return true;
        }
        return false;
    }
}
