/*
 * Serves the CMDB relationship-map screens as a Struts action. execute reads the 'action' request
 * parameter and either writes a JSON string straight to the response, returning null so that no
 * view is rendered, or returns a forward to a page. Before any branch runs, it sends the user to
 * AuthError when the CMDB check fails. Under restricted access it also does so when the current
 * user may not view the requested CI. The JSON lookups share one shape: index-aligned 'title',
 * 'suggestions' and 'data' vectors, plus a 'startIndx' for the next page, all built from
 * DataObject query results. handleQuickRelationship settles the first end, the relationship type
 * and the second end in that order, stopping with SUBSTATUS AMBIGUOUS and a suggestion list
 * whenever a name does not pick out one record, and only then adds the relationship.
 */
package com.adventnet.servicedesk.cmdb.action;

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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts shares one Action instance across requests, so every method here keeps its working data
 * in locals, the request and the JSONObject passed along, and the logger is the only field.
 */
public final class RelationshipMapAction extends Action {

    private Logger logger = Logger.getLogger(RelationshipMapAction.class.getName());

    /**
     * Dispatches on the 'action' parameter. JSON branches write to the response writer and return
     * null, which tells Struts the response is already complete, while page branches return a
     * forward. Branches that parse ciId with new Long need a numeric ciId. A missing or
     * non-numeric value throws NumberFormatException, which leaves execute unless that branch has
     * its own catch.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Set first, so the attribute is also present when the request ends at the AuthError
        // forward.
        request.setAttribute("tabName", "CMDB");

        String actionStr = request.getParameter("action");
        String ciIdStr = request.getParameter("ciId");
        
        String ciId =  request.getParameter("ciId");
        
        // This check comes before the per-CI check and every action branch, so when the CMDB is
        // off, JSON and page requests alike go to AuthError with technicianAllowed set to false.
        if(!CMDBUtil.getInstance().isCMDBEnabled(request))
        {
            request.setAttribute("technicianAllowed", "false");
            return mapping.findForward("AuthError");
        }
        // The per-CI check runs only under restricted access, and only when ciId is present,
        // non-empty and not the literal text 'null'. Requests that name no CI skip it.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (ciIdStr != null && !"null".equals(ciIdStr) && !"".equals(ciIdStr))) {
            // getUserId maps the CI to a user. When that user is a portal technician, viewing is
            // allowed if the current user and that user share at least one site. Example: current
            // sites [1,2] and target sites [2,3] leave [2] after retainAll, so access is granted
            // without the per-CI test.
            Object uID = CMDBUtil.getInstance().getUserId(new Long(ciIdStr));
            Boolean isUserAllowedToView = false;
            if(uID != null){
                if(MDHUsers.getInstance().isPortalTechnician(new Long(uID.toString()))){
                    Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
                    Vector<Long> userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(new Long(uID.toString()));
                    siteIDs.retainAll(userSites);
                    if(siteIDs.isEmpty()){
                        isUserAllowedToView = false;
                    }
                    else{
                        isUserAllowedToView = true;
                    }    
                    // When no site is shared, the decision falls back to
                    // CMDBUtil.isUserAllowedForCI. The same test decides when the CI has no user
                    // or its user is not a portal technician.
                    if(!isUserAllowedToView)
                        isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
                }
                else{
                    isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));    
                }
            }
            else{
                isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
            }
            if (!isUserAllowedToView) {
                return mapping.findForward("AuthError");
            }
        }
        // Returns the map graph of ciId as JSON. mappedCIIDS is a comma-separated list that
        // StringUtil.makeVector splits into a Vector for getCIChartJSON. An absent or empty list
        // passes an empty Vector.
        if (actionStr != null && actionStr.equals("getChartData")) {
            logger.log(Level.INFO, " Inside the action : {0} ", actionStr);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            String alreadyConnectedCIS = request.getParameter("mappedCIIDS");
            Vector alreadyMappedCIs = new Vector();
            if (alreadyConnectedCIS != null && !alreadyConnectedCIS.equals("")) {
                StringUtil strUtil = new StringUtil();
                alreadyMappedCIs = strUtil.makeVector(alreadyConnectedCIS, ",");
            }
            JSONObject jsonObjMain = new JSONObject();
            try {

                jsonObjMain = CMDBXmlUtil.getInstance().getCIChartJSON(jsonObjMain, new Long(ciIdStr), alreadyMappedCIs);
                jsonObjMain.put("STATUS", "success");
                pout.print(jsonObjMain.toString());

                pout.close();
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                jsonObjMain.put("STATUS", "Falied");
                pout.print(jsonObjMain.toString());
                pout.close();

                return null;
            }
        }
        	
	    // Lists the CI's CIInfo_OtherApps rows as JSON objects keyed by position. Example: two
	    // rows give keys '0' and '1', each holding MODULE and COUNT, plus TOTALCOUNT 2, STATUS
	    // success and CIID. No rows give only the last three keys, with TOTALCOUNT 0.
	    if (actionStr != null && actionStr.equals("showCIInfo_OtherApps")) {
	        logger.log(Level.INFO, " Inside the action : {0} ", actionStr);
	        response.setContentType("text/plain");
	        response.setCharacterEncoding("UTF-8");
	        PrintWriter pout = response.getWriter();

	        String status = null;

	        try {
	            
	        	// ciIdStr is parsed here inside the try, so a missing or non-numeric ciId ends in
	        	// the 'Falied' reply below rather than an exception out of execute.
	        	Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), new Long(ciIdStr), 0);
		        DataObject OtherAppDetails = DataAccessUtil.getInstance().get("CIInfo_OtherApps", cr);
		        int totalCount = 0;
		        JSONObject jsonObjMain = new JSONObject();
		        if (!OtherAppDetails.isEmpty()) {
		        	
		        	Iterator iterator = OtherAppDetails.getRows("CIInfo_OtherApps");
		    		while(iterator.hasNext())
		    		{
		    			Row row = (Row) iterator.next();
		    			String module = (String)row.get("MODULE");
		    			Long count = (Long)row.get("COUNT");
		    			JSONObject jsonData = new JSONObject();
		                jsonData.put("MODULE", module);
		                jsonData.put("COUNT", count);
		                // totalCount is both the next key and, after the loop, the number of rows
		                // written, so keys run from '0' to TOTALCOUNT-1 with no gaps.
		                jsonObjMain.put(totalCount+"", jsonData);
		    			totalCount++;
		    		}
		        }
		        
	        	 jsonObjMain.put("STATUS","success");
	        	 jsonObjMain.put("TOTALCOUNT",totalCount);
	        	 jsonObjMain.put("CIID",ciIdStr);
	            pout.print(jsonObjMain.toString());

	            pout.close();
	            return null;

	        } catch (Exception e) {
	            e.printStackTrace();
	            JSONObject jsonObj = new JSONObject();
	            jsonObj.put("STATUS", "Falied");
	            jsonObj.put("CIID",ciIdStr);
	            pout.print(jsonObj.toString());
	            pout.close();

	            return null;
	        }
	    } 
        else if (actionStr != null && actionStr.equals("getCIInfoForChart")) {
            ActionForward af = mapping.findForward("CIInfo");
            String path = af.getPath();
            path = path + "?ciId="+ciId + "&hideForMapView=true";
            af = new ActionForward(path);
            return af;
        } else if (actionStr != null && actionStr.equals("addQuickRelationship")) {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            JSONObject jsonObj = new JSONObject();

            try {

                jsonObj = handleQuickRelationship(request, jsonObj);

            } catch (Exception e) {
                String errorMSG = e.getMessage();
                logger.log(Level.FINE, " errorMSG" + errorMSG);
                if (errorMSG != null && errorMSG.indexOf("[Resources]") >= 0) {
                    jsonObj.put("UNIQUE_KEY_ERRORMSG", "Unique vilation while creating new Asset");
                }
                e.printStackTrace();
                jsonObj.put("MESSAGE", errorMSG);
                jsonObj.put("STATUS", "FAIL");
            }

            pout.print(jsonObj.toString());
            pout.close();

            return null;

        } else if (actionStr != null && actionStr.equals("getCIsForCIType")) {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            JSONObject jsonObj = new JSONObject();
            String ciType = request.getParameter("ciTypeId");
            String startIndx = request.getParameter("startIndx");
            if (startIndx == null || startIndx.equals("")) {
                startIndx = "0";
            }
            try {

                Long ciTypeId = null;
                if (ciType != null && !ciType.equals("")) {
                    ciTypeId = new Long(ciType);
                }
                int startIndex = new Integer(startIndx).intValue();
                jsonObj = getCIsForCIType(ciTypeId, startIndex, jsonObj);

            } catch (Exception e) {
                String errorMSG = e.getMessage();
                logger.log(Level.FINE, " errorMSG" + errorMSG);
                e.printStackTrace();
                jsonObj.put("STATUS", "FAIL");
            }

            pout.print(jsonObj.toString());
            pout.close();

            return null;

        } else if (actionStr != null && actionStr.equals("getRelationshipTypes")) {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            JSONObject jsonObj = new JSONObject();

            String startIndx = request.getParameter("startIndx");
            if (startIndx == null || startIndx.equals("")) {
                startIndx = "0";
            }
            try {
                int startIndex = new Integer(startIndx).intValue();
                jsonObj = getRelationshipTypes(startIndex, jsonObj);

            } catch (Exception e) {
                String errorMSG = e.getMessage();
                logger.log(Level.FINE, " errorMSG" + errorMSG);
                e.printStackTrace();
                jsonObj.put("STATUS", "FAIL");
            }

            pout.print(jsonObj.toString());
            pout.close();

            return null;

        } else if (actionStr != null && actionStr.equals("getSoftwareList")) {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            JSONObject jsonObj = new JSONObject();
            String swType = request.getParameter("swTypeId");
            String startIndx = request.getParameter("startIndx");
            String wsName = request.getParameter("wsName");

            if (startIndx == null || startIndx.equals("")) {
                startIndx = "0";
            }
            try {

                Long swTypeId = null;
                if (swType != null && !swType.equals("") && !swType.equals("null")) {
                    swTypeId = new Long(swType);
                }
                int startIndex = new Integer(startIndx).intValue();
                jsonObj = getSoftwareForSWType(swTypeId, startIndex, jsonObj, wsName);

            } catch (Exception e) {
                String errorMSG = e.getMessage();
                logger.log(Level.FINE, " errorMSG" + errorMSG);
                e.printStackTrace();
                jsonObj.put("STATUS", "FAIL");
            }

            pout.print(jsonObj.toString());
            pout.close();

            return null;

        } else if (actionStr != null && actionStr.equals("getWSCIList")) {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();

            JSONObject jsonObj = new JSONObject();
            String ciType = request.getParameter("ciTypeId");
            String swIdStr = request.getParameter("swId");
            String startIndx = request.getParameter("startIndx");
            request.getParameter("wsName");
            if (startIndx == null || startIndx.equals("")) {
                startIndx = "0";
            }
            try {

                Long ciTypeId = null;
                Long swId = null;
                if (ciType != null && !ciType.equals("") && !ciType.equals("null")) {
                    ciTypeId = new Long(ciType);
                }
                if (swIdStr != null && !swIdStr.equals("") && !swIdStr.equals("null")) {
                    swId = new Long(swIdStr);
                }
                int startIndex = new Integer(startIndx).intValue();
                jsonObj = getWorkstationCISForSW(ciTypeId, startIndex, jsonObj, swId);

            } catch (Exception e) {
                String errorMSG = e.getMessage();
                logger.log(Level.FINE, " errorMSG" + errorMSG);
                e.printStackTrace();
                jsonObj.put("STATUS", "FAIL");
            }

            pout.print(jsonObj.toString());
            pout.close();

            return null;

        } else if (actionStr != null && actionStr.equals("showQuickRelationshipForm")) {
            SoftwareUtil swUtil = new SoftwareUtil();
            request.setAttribute("SWCatList", swUtil.getAllSWCategory());
            request.setAttribute("SWTypeList", swUtil.getAllSWType());
            return mapping.findForward("showQuickRelationshipForm");
        } else if (actionStr != null && actionStr.equals("showInstanceRelForm")) {
            return mapping.findForward("showInstanceRelForm");
        } else {

            logger.log(Level.INFO, "Form passed is : {0} ", form);
            SelectQuery sq = new SelectQueryImpl(new Table("CI"));
          
            String[] base_ciType = new String[]{"CITYPEID"};
            String[] ref_ciType = new String[]{"TYPEID"};
            Join ciType_Join1 = new Join("CI", "CIType", base_ciType, ref_ciType, 1);
            sq.addJoin(ciType_Join1);
            String[] swId = new String[]{"SOFTWAREID"};
            String[] ci_Id = new String[]{"CIID"};
            Join swInfo_Join = new Join("CI", "SoftwareInfo", ci_Id, ci_Id, 1);
            sq.addJoin(swInfo_Join);
            Join swList_Join = new Join("SoftwareInfo", "SoftwareList", swId, swId, 1);
            sq.addJoin(swList_Join);
            sq.addSelectColumn(new Column("CI", "*"));
            sq.addSelectColumn(new Column("CIType", "*"));
            sq.addSelectColumn(new Column("SoftwareList", "*"));
            sq.addSelectColumn(new Column("SoftwareInfo", "*"));
            Criteria cr = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
            sq.setCriteria(cr);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            Iterator iterator = dObject.getRows("CI");
            String ciName = "";
            // The CI's own name is the default. When a SoftwareInfo row links the CI to a
            // SOFTWAREID, the SoftwareList name replaces it. Example: a CI linked to software 12
            // is shown under the SOFTWARENAME of software 12.
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                ciName = (String) row.get("CINAME");
            
                Criteria criteria_swName = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0);
                Long softwareId = (Long) dObject.getValue("SoftwareInfo", "SOFTWAREID", criteria_swName);
                if(softwareId != null) {
                    criteria_swName = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
                    ciName = (String) dObject.getValue("SoftwareList", "SOFTWARENAME", criteria_swName);
                }
            }
            

            // Empty strings are the values used when no CI or CIType row comes back.
            iterator = dObject.getRows("CIType");
            String ciTypeName = "";
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                ciTypeName = (String) row.get("TYPENAME");
            }

            request.setAttribute("ciName", ciName);
            request.setAttribute("typeName", ciTypeName);
            request.setAttribute("ciId", ciId);
            
            String showCIInfoInDialog = request.getParameter("showCIInfoInDialog"); 
            
            // The mere presence of showCIInfoInDialog, whatever its value, selects dialog mode.
            // This branch loads the CI details and other-app counts, and for software-typed CIs
            // also the license details and software name. It returns the dialog view before any of
            // the flags below are looked at.
            if(showCIInfoInDialog != null && ciId != null)
            {
            	
            	DataObject CIDetailsDO =  CMDBUtil.getInstance().getCIDetailsDo(new Long(ciId));
                CMDBUtil.getInstance().setCIInfoDetails(new Long(ciId),request);
            	request.setAttribute("CIDetailsDO", CIDetailsDO);
            	cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), new Long(ciId), 0);
    			DataObject OtherAppDetails = DataAccessUtil.getInstance().get("CIInfo_OtherApps", cr);
    			request.setAttribute("OtherAppsDetails", OtherAppDetails);
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(new Long(ciId));
                boolean isSWType = CMDBUtil.checkIfCITypeIsSoftware(ciTypeId);
                if(isSWType)
                {
                    Hashtable swLicenseDetails = CMDBUtil.getInstance().getCISWLicenseDetails(new Long(ciId),request);
                    request.setAttribute("swLicenseDetails",swLicenseDetails);
                   
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

                    String[] sw_Id = {"SOFTWAREID"};
                    Join swListJoin = new Join("SoftwareInfo", "SoftwareList", sw_Id, sw_Id, 2);
                    sql.addJoin(swListJoin);
                    sql.addSelectColumn(new Column("SoftwareInfo", "*"));
                    sql.addSelectColumn(new Column("SoftwareList", "*"));
                    cr = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), new Long(ciIdStr), 0);
                    sql.setCriteria(cr);

                    DataObject swDetails = DataAccessUtil.getInstance().get(sql);
                    // getFirstValue takes the name from the first joined SoftwareList row. swName
                    // is left unset when the CI has no SoftwareInfo row.
                    if(!swDetails.isEmpty())
                    {
                       String softwareName = (String) swDetails.getFirstValue("SoftwareList","SOFTWARENAME");
                       request.setAttribute("swName", softwareName);
                    }
                }
            return mapping.findForward("showCIInfoInDialog");
            }
            
            // Each show branch from here on maps the CI to its resource and classifies it: a
            // workstation, otherwise an asset if AssetUtil.isAsset says so, otherwise a component.
            // Exactly one of the three flags ends up true. When getResourceID returns null, the
            // branch is skipped and checking moves on to the next flag, ending at the map view.
            if (request.getParameter("showWSHWDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }

                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");
                    ActionForward af = mapping.findForward("showWSHWDetails");
                    String path = af.getPath();
                    // The target page receives the resource ID, not the CI ID, as wsId. Example:
                    // CI 7 with resource 301 forwards to the configured path plus
                    // '?wsId=301&opmanager=false&hideForMapView=true'.
                    path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Unlike the neighbouring branches, this one sets neither ciId nor isPrintPreview and
            // does not append hideForMapView. Instead it loads the resource's VM rows and converts
            // them with getVMDataForView into the VMs list for the page.
            if (request.getParameter("showWSVMDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }
                    
                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    DataObject vmsData = AssetSelectQueryUtil.getInstance().getVMsData(resId);                    
                    List vms = AssetUtil.getInstance().getVMDataForView(vmsData);
                    request.setAttribute("VMs", vms);
                    ActionForward af = mapping.findForward("showWSVMDetails");
                    String path = af.getPath();
                    path = path + "?wsId="+resId + "&opmanager=false";
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Same classification and request attributes as the hardware branch, forwarding to the
            // contract view with the resource as wsId.
            if (request.getParameter("showContractDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }

                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");
                    ActionForward af = mapping.findForward("showContractDetails");
                    String path = af.getPath();
                    path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Adds the resource's owner history to the request as State_history. The separator
            // check keeps the URL well formed when the configured path already has a query:
            // '/h.do?m=1' gets '&wsId=...' appended, while '/h.do' gets '?wsId=...'.
            if (request.getParameter("showResourceHistoryDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }

                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");

                    DataObject stateDO = AssetUtil.getInstance().getResourceOwnerHistory(resId);
                    request.setAttribute("State_history", stateDO);
                    ActionForward af = mapping.findForward("showResourceHistoryDetails");
                    String path = af.getPath();
                    
                    if(path.contains("?")) {
                        path = path + "&wsId="+resId + "&opmanager=false&hideForMapView=true";
                    } else {
                        path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                    }
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Follows the history branch's pattern, including the separator check, but attaches
            // the resource's component costs as Component_Costs.
            if (request.getParameter("showResourceCostDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }

                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");

                    DataObject compDO = AssetUtil.getInstance().getResourceComponentCosts(resId);
                    request.setAttribute("Component_Costs", compDO);
                    ActionForward af = mapping.findForward("showResourceCostDetails");
                    String path = af.getPath();
                    
                    if(path.contains("?")) {
                        path = path + "&wsId="+resId + "&opmanager=false&hideForMapView=true";
                    } else {
                        path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                    }
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Only a workstation gets the software view. For an asset or a component this branch
            // sets its attributes but returns nothing, so control goes on to the showVMDetails
            // check and then to the map view.
            if (request.getParameter("ViewWorkstationSWDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }

                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");
                    if (isWorkstation) {
                        // wsId and wsIdStr carry the same string form of the resource ID.
                        request.setAttribute("wsId", resId.toString());
                        request.setAttribute("wsIdStr", resId.toString());
                        ActionForward af = mapping.findForward("ViewWorkstationSWDetails");
                        String path = af.getPath();
                        path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                        af = new ActionForward(path);
                        return af;
                    }
                }
            }
            // Same classification, attributes and URL form as the hardware branch, forwarding to
            // the VM details view.
            if (request.getParameter("showVMDetails") != null && ciId != null) {
                Long resId = CMDBUtil.getInstance().getResourceID(new Long(ciId));
                if (resId != null) {
                    boolean isWorkstation = Boolean.FALSE;
                    boolean isAsset = Boolean.FALSE;
                    boolean isComponent = Boolean.FALSE;
                    if (AssetUtil.getInstance().isWorkstation(resId)) {
                        isWorkstation = Boolean.TRUE;
                    }
                    if (!isWorkstation) {
                        isAsset = AssetUtil.getInstance().isAsset(resId);
                        if (!isAsset) {
                            isComponent = Boolean.TRUE;
                        } else {
                            isAsset = Boolean.TRUE;
                        }
                    }
                    
                    request.setAttribute("isWorkstation", isWorkstation);
                    request.setAttribute("isAsset", isAsset);
                    request.setAttribute("isComponent", isComponent);
                    request.setAttribute("ciId", new Long(ciId));
                    request.setAttribute("isPrintPreview", "true");
                    ActionForward af = mapping.findForward("showVMDetails");
                    String path = af.getPath();
                    path = path + "?wsId="+resId + "&opmanager=false&hideForMapView=true";
                    af = new ActionForward(path);
                    return af;
                }
            }
            // Reached by every request that hit no earlier return. setInitialMapData fills the
            // request for the map page centred on ciId, so ciId must be numeric here.
            CMDBXmlUtil.getInstance().setInitialMapData(request, new Long(ciId));
            return mapping.findForward("showMap");

        }
    }

    /**
     * Builds one page of software suggestions. The three vectors stay index-aligned: entry i is
     * 'name ( type )' in title, the bare name in suggestions and the SOFTWAREID in data. startIndx
     * is written only when rows came back, as the old index plus the row count. Example: startIndx
     * 51 with 51 rows returns 102, while an empty page leaves startIndx out.
     */
    private JSONObject getSoftwareForSWType(Long swTypeId, int startIndx, JSONObject jsonObj, String wsName) throws Exception {
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        DataObject swDO = getSWDOForQuickRelationship(null, swTypeId, startIndx, wsName);

        Iterator iterator = swDO.getRows("SoftwareList");
        while (iterator.hasNext()) {
            Row swRow = (Row) iterator.next();
            String swName = (String) swRow.get("SOFTWARENAME");
            Long swtype = (Long) swRow.get("SOFTWARETYPEID");
            Long swId = (Long) swRow.get("SOFTWAREID");

            // The type name is read from the SoftwareType rows already held in swDO, so there is
            // no extra query per row.
            Criteria cr = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtype, 0);
            String swTypeName = (String) swDO.getValue("SoftwareType", "SOFTWARETYPE", cr);
            String swNameTitle = swName + " ( " + swTypeName + " )";
            title.add(swNameTitle);
            suggestions.add(swName);
            data.add(swId);
        }
        if (!swDO.isEmpty()) {
            jsonObj.put("startIndx", startIndx + swDO.size("SoftwareList"));
        }

        jsonObj.put("suggestions", suggestions);
        jsonObj.put("title", title);
        jsonObj.put("data", data);
        return jsonObj;
    }

    /**
     * Same paging shape as getSoftwareForSWType, but over getAllWorkstationCI's result. swId is
     * passed on so getAllWorkstationCI can add its criterion built from the workstations recorded
     * with that software.
     */
    private JSONObject getWorkstationCISForSW(Long ciTypeId, int startIndx, JSONObject jsonObj, Long swId) throws Exception {
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        DataObject ciDO = getAllWorkstationCI(null, ciTypeId, swId, startIndx);

        Iterator iterator = ciDO.getRows("CI");
        while (iterator.hasNext()) {
            Row ciRow = (Row) iterator.next();
            String ciName = (String) ciRow.get("CINAME");
            Long citype = (Long) ciRow.get("CITYPEID");
            Long ciId = (Long) ciRow.get("CIID");

            Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
            String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
            String ciNameTitle = ciName;
            // The type is appended only when listing every type. With a type filter all rows share
            // one type, so the bare name serves as the title.
            if (ciTypeId == null) {
                ciNameTitle = ciNameTitle + " ( " + ciTypeName + " )";
            }
            title.add(ciNameTitle);
            suggestions.add(ciName);
            data.add(ciId);
        }
        if (!ciDO.isEmpty()) {
            jsonObj.put("startIndx", startIndx + ciDO.size("CI"));
        }

        jsonObj.put("suggestions", suggestions);
        jsonObj.put("title", title);
        jsonObj.put("data", data);
        return jsonObj;
    }

    /**
     * Pages through relationship types and pairs each with its counterpart from
     * RelationshipTypeHierarchy. Titles read 'A - B', where A is the listed type and B the other
     * side of its pair, and data holds A's RELATIONSHIPTYPEID.
     */
    private JSONObject getRelationshipTypes(int startIndx, JSONObject jsonObj) throws Exception {
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        DataObject relationshipTypesDO = getRelTypeDOForQuickRelationship(null, startIndx);

        Iterator it = relationshipTypesDO.getRows("RelationshipType");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long parentID = (Long) row.get("RELATIONSHIPTYPEID");
            String parentName = (String) row.get("RELATIONSHIP");

            //Looks up the paired relationship type in the hierarchy, first as parent.
            Criteria criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), parentID, 0);
            Long childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "CHILDRTID", criteria);

            //Checking as child relationship also.
            if (childID == null) {
                criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), parentID, 0);
                childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "PARENTRTID", criteria);
            }

            criteria = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, 0);
            String childName = (String) relationshipTypesDO.getValue("RelationshipType", "RELATIONSHIP", criteria);
            if (parentID != null) {
                suggestions.add(parentName);
                String ciNameTitle = parentName + " - " + childName;
                title.add(ciNameTitle);
                data.add(parentID);
            }
        }
        // Same next-page rule as the other pagers: the old startIndx plus the number of
        // RelationshipType rows returned. It is omitted when nothing came back.
        if (!relationshipTypesDO.isEmpty()) {
            jsonObj.put("startIndx", startIndx + relationshipTypesDO.size("RelationshipType"));
        }

        jsonObj.put("suggestions", suggestions);
        jsonObj.put("title", title);
        jsonObj.put("data", data);
        return jsonObj;
    }

    /**
     * Pages through CIs of one type, or of every type when ciTypeId is null. It calls
     * getCIDOForQuickRelationship with no name pattern and no ignoreCIIdList, so only that
     * method's state, user and site criteria still apply.
     */
    private JSONObject getCIsForCIType(Long ciTypeId, int startIndx, JSONObject jsonObj) throws Exception {
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        DataObject ciDO = getCIDOForQuickRelationship(null, ciTypeId, startIndx, null);

        Iterator iterator = ciDO.getRows("CI");
        while (iterator.hasNext()) {
            Row ciRow = (Row) iterator.next();
            String ciName = (String) ciRow.get("CINAME");
            Long citype = (Long) ciRow.get("CITYPEID");
            Long ciId = (Long) ciRow.get("CIID");

            Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
            String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
            String ciNameTitle = ciName;
            if (ciTypeId == null) {
                ciNameTitle = ciNameTitle + " ( " + ciTypeName + " )";
            }
            title.add(ciNameTitle);
            suggestions.add(ciName);
            data.add(ciId);
        }
        if (!ciDO.isEmpty()) {
            jsonObj.put("startIndx", startIndx + ciDO.size("CI"));
        }
        jsonObj.put("suggestions", suggestions);
        jsonObj.put("title", title);
        jsonObj.put("data", data);
        return jsonObj;
    }

    /**
     * Adds relationships of the given type from ciId to each ID in ciIdArr through
     * CMDBUtil.addRelationshipForCI. It reports the first CIRELATIONSHIPID in the result.
     * handleQuickRelationship always passes a one-element array, so that ID belongs to the single
     * new link.
     */
    private JSONObject addRelationships(String ciId, String[] ciIdArr, String relTypeId, JSONObject jsonObj) throws Exception {
        AddRelationshipForWSForm form = new AddRelationshipForWSForm();
        form.setCheckbox(ciIdArr);
        form.setciId(ciId);
        form.setRelationshipTypeId(relTypeId);

        DataObject addedDO = CMDBUtil.getInstance().addRelationshipForCI(form);
        Long ciRelId = (Long) addedDO.getFirstValue("CIRelationships", "CIRELATIONSHIPID");
        jsonObj.put("CIRELATIONSHIPID", ciRelId.toString());
        return jsonObj;
    }

    /**
     * Settles three parts in order: the first end, the relationship type and the second end. Each
     * end arrives as an ID, is created from a name and type ID, or is searched by name. A search
     * without one clear match sets SUBSTATUS AMBIGUOUS, leaves its suggestions in jsonObj and
     * makes the later steps skip. All steps share jsonObj, so later lookups overwrite keys such as
     * suggestions, title, data and startIndx that earlier ones wrote.
     */
    private JSONObject handleQuickRelationship(HttpServletRequest request, JSONObject jsonObj) throws Exception {

        SoftwareUtil swUtil = new SoftwareUtil();
        request.getParameter("quickRelationship");
        String ciName1 = request.getParameter("ciName1");
        String relationship = request.getParameter("relationship");
        String ciName2 = request.getParameter("ciName2");
        logger.log(Level.INFO,"ciName11::{0}--->relationship::{1}--->ciName2::{2}",new Object[]{ciName1,relationship,ciName2});
        Long ciId1 = null;
        Long relTypeId = null;
        Long ciId2 = null;
        Long ciTypeId1 = null;
        Long ciTypeId2 = null;

        // Each optional ID parameter stays null when absent or empty. A non-numeric value throws
        // NumberFormatException, which execute reports as STATUS FAIL.
        String ciId1Str = request.getParameter("ciId1");
        if (ciId1Str != null && !ciId1Str.equals("")) {
            ciId1 = new Long(ciId1Str);
        }

        String ciId2Str = request.getParameter("ciId2");
        if (ciId2Str != null && !ciId2Str.equals("")) {
            ciId2 = new Long(ciId2Str);
        }

        String relTypeIdStr = request.getParameter("relationshipId");
        if (relTypeIdStr != null && !relTypeIdStr.equals("")) {
            relTypeId = new Long(relTypeIdStr);
        }

        String ciTypeId1Str = request.getParameter("ciTypeId1");
        if (ciTypeId1Str != null && !ciTypeId1Str.equals("")) {
            ciTypeId1 = new Long(ciTypeId1Str);
        }

        String ciTypeId2Str = request.getParameter("ciTypeId2");
        if (ciTypeId2Str != null && !ciTypeId2Str.equals("")) {
            ciTypeId2 = new Long(ciTypeId2Str);
        }

        // When no type ID is known, a non-empty inverRelationship makes the flow create a new
        // type: it is passed with the relationship text to CMDBUtil.addRelationshipType instead of
        // searching by name.
        String relTypeStr = request.getParameter("inverRelationship");
        boolean isCI2sw = false;
        boolean isCI1sw = false;
        Long swId = null;

        String swIdStr = request.getParameter("swId");

        if (swIdStr != null && !swIdStr.equals("")) {
            swId = new Long(swIdStr);
        }

        Long wsId = null;
        String wsIdStr = request.getParameter("wsId");
        if (wsIdStr != null && !wsIdStr.equals("")) {
            wsId = new Long(wsIdStr);
        }
        // Software links are recognised by the displayed names of the built-in 'Runs' and 'Runs
        // On' types, compared without regard to case. The matching internal type ID then replaces
        // whatever relationshipId supplied. 'Runs' marks the second end as software (isCI2sw), and
        // 'Runs On' marks the first (isCI1sw).
        if (relationship.equalsIgnoreCase(CMDBUtil.getInstance().getEditedRelationshipType("Runs"))) {
            isCI2sw = true;
            relTypeId = CMDBUtil.getInstance().getInternalRelTypeId("Runs");
        } else if (relationship.equalsIgnoreCase(CMDBUtil.getInstance().getEditedRelationshipType("Runs On"))) {
            isCI1sw = true;
            relTypeId = CMDBUtil.getInstance().getInternalRelTypeId("Runs On");
        }

        String status = "SUCCESS";
        // The first end needs settling only when neither ciId1 nor swId arrived. Otherwise both
        // are echoed back as sent, and status stays SUCCESS.
        if (ciId1 == null && swId == null) {
            if (ciTypeId1 == null) {
                // A software first end is searched by ciName1, with ciName2 passed as the
                // workstation name so that getSWDOForQuickRelationship can build its criterion
                // from that workstation's software.
                if (isCI1sw) {
                    jsonObj = getQuickSearchObjForSW(jsonObj, ciName1.trim(), null, 0, ciName2.trim());
                    jsonObj.put("isCI2sw", isCI2sw);
                    jsonObj.put("isCI1sw", isCI1sw);
                } else if (isCI2sw) {
                    swId = swUtil.getSoftwareId(ciName2.trim());
                    jsonObj = getAllWSCIS(jsonObj, null, swId, ciName1.trim(), 0);
                    jsonObj.put("isCI2sw", isCI2sw);
                    jsonObj.put("isCI1sw", isCI1sw);
                    if (!jsonObj.get("SUBSTATUS").equals("AMBIGUOUS")) {
                        ciId1 = (Long) jsonObj.get("CIID2");
                        jsonObj.remove("CIID2");
                        jsonObj.put("CIID1", ciId1);
                    }
                    if (swId != null) {
                        jsonObj.put("SWID", swId);
                    }
                } else {
                    jsonObj = getQuickSearchObjForCI1(jsonObj, ciName1.trim(), null, 0);
                }
                // Every search helper writes SUBSTATUS, so it can be read here without a guard. On
                // a clear match, the settled ID is taken from SWID or CIID1.
                status = (String) jsonObj.get("SUBSTATUS");
                if (!status.equals("AMBIGUOUS")) {
                    if (isCI1sw) {
                        swId = (Long) jsonObj.get("SWID");
                    } else {
                        ciId1 = (Long) jsonObj.get("CIID1");
                    }
                }
            } else {
                // With a type ID for the first end, the record is created rather than searched.
                // addSoftwareForQuickRelationship changes jsonObj in place, which is why its
                // return value is not needed. If the insert failed, SWID is absent and org.json's
                // get throws, which surfaces as STATUS FAIL.
                if (isCI1sw) {
                    addSoftwareForQuickRelationship(request, ciTypeId1, ciName1.trim(), jsonObj);
                    swId = (Long) jsonObj.get("SWID");
                    jsonObj.put("SWID", swId);
                } else {
                    // The CIID written by addCIForQuickRelationships is copied to CIID1, so the
                    // CIID key and the first-end key both hold the new CI.
                    jsonObj = addCIForQuickRelationships(request, ciTypeId1, ciName1, jsonObj);
                    ciId1 = (Long) jsonObj.get("CIID");
                    jsonObj.put("CIID1", ciId1);
                }
            }
        } else {
            jsonObj.put("CIID1", ciId1);
            jsonObj.put("SWID", swId);
        }
        // Goes on when the first end is settled: status is still SUCCESS unless a search above
        // returned AMBIGUOUS.
        if ((ciId1 != null && swId != null) || !status.equals("AMBIGUOUS")) {

            jsonObj.put("CIID1", ciId1);
            jsonObj.put("SWID", swId);
            // Without an ID from the request or from the Runs/Runs On match, the type is either
            // created from relationship and inverRelationship, or searched by the trimmed
            // relationship text.
            if (relTypeId == null) {
                if (relTypeStr != null && !relTypeStr.equals("")) {
                    jsonObj = addRelationshipForQuickRelationships(request, relationship, relTypeStr, jsonObj);
                    // RELATIONSHIPTYPEID is present only when addRelationshipType returned a
                    // RelationshipType row. Otherwise this get throws and the request ends as
                    // STATUS FAIL.
                    relTypeId = new Long(jsonObj.get("RELATIONSHIPTYPEID").toString());
                } else {
                    jsonObj = getQuickSearchObjForRelType(jsonObj, relationship.trim(), 0);
                    status = (String) jsonObj.get("SUBSTATUS");
                    if (!status.equals("AMBIGUOUS")) {
                        relTypeId = new Long(jsonObj.get("RELATIONSHIPTYPEID").toString());
                    }
                }
            } else {
                jsonObj.put("RELATIONSHIPTYPEID", relTypeId);
            }
            // Goes on only with a known type ID or a non-ambiguous status from the type search.
            if (relTypeId != null || !status.equals("AMBIGUOUS")) {

                if (ciId2 == null) {

                    if (ciTypeId2 == null) {
                        // For 'Runs On' the second end is a workstation, searched by ciName2 using
                        // the swId settled above. For 'Runs' the software is searched by ciName2
                        // with ciName1 as the workstation name. Otherwise getQuickSearchObjForCI2
                        // searches CIs, passing ciId1 and its current partners as the ignore list.
                        if (isCI1sw) {
                            jsonObj = getAllWSCIS(jsonObj, null, swId, ciName2.trim(), 0);
                            jsonObj.put("isCI2sw", isCI2sw);
                            jsonObj.put("isCI1sw", isCI1sw);
                        } else if (isCI2sw) {
                            jsonObj = getQuickSearchObjForSW(jsonObj, ciName2.trim(), null, 0, ciName1.trim());
                            jsonObj.put("isCI2sw", isCI2sw);
                            jsonObj.put("isCI1sw", isCI1sw);
                        } else {
                            jsonObj = getQuickSearchObjForCI2(jsonObj, null, ciId1, ciName2.trim(), 0);
                        }
                        status = (String) jsonObj.get("SUBSTATUS");
                        if (!status.equals("AMBIGUOUS")) {
                            if (isCI2sw) {
                                swId = (Long) jsonObj.get("SWID");
                            } else {
                                ciId2 = (Long) jsonObj.get("CIID2");
                            }
                        }
                    } else {
                        // Mirrors the first-end creation: the software or CI is created from
                        // ciName2 and ciTypeId2. The new CI's ID is written as CIID2.
                        if (isCI2sw) {
                            addSoftwareForQuickRelationship(request, ciTypeId2, ciName2.trim(), jsonObj);
                            swId = (Long) jsonObj.get("SWID");
                            jsonObj.put("SWID", swId);
                        } else {
                            jsonObj = addCIForQuickRelationships(request, ciTypeId2, ciName2, jsonObj);
                            ciId2 = (Long) jsonObj.get("CIID");
                            jsonObj.put("CIID2", ciId2);
                        }
                    }

                } else {
                    jsonObj.put("CIID2", ciId2);
                }
                // The insert step is reached only when the second end is known or its search was
                // clear.
                if (ciId2 != null || !status.equals("AMBIGUOUS")) {

                    // These nested checks skip the insert while an ID is still missing. STATUS
                    // SUCCESS is written below in that case too.
                    if (ciId1 != null || swId != null) {
                        if (relTypeId != null) {
                            if (ciId2 != null || swId != null) {
                                // Plain CI-to-CI link: one relationship from ciId1 to ciId2 with
                                // the settled type. Both IDs are echoed back as strings.
                                if (!isCI2sw && !isCI1sw) {
                                    String[] ciIdArr = {ciId2.toString()};
                                    jsonObj = addRelationships(ciId1.toString(), ciIdArr, relTypeId.toString(), jsonObj);
                                    jsonObj.put("CIID1", ciId1.toString());
                                    jsonObj.put("CIID2", ciId2.toString());
                                } else {
                                    AddRelationshipForWSForm form =new AddRelationshipForWSForm();
                                    Long relType4SW = CMDBUtil.getInstance().getInternalRelTypeId("Runs");
                                    HashMap swInsMap = new HashMap();
                                    swInsMap.put("isSWIns", "true");
                                    if (isCI2sw) {
                                        String[] ciIdArr = {swId.toString()};
                                        form.setCheckbox(ciIdArr);
                                        String ciIdStr = ciId1.toString();
                                        form.setciId(ciIdStr);

                                          // The Relationship definition is looked up by CI types.
                                          // So the workstation's own type is normalised to the
                                          // Server CI type when isServerForCIType holds, or to the
                                          // Workstation CI type otherwise, and paired with the
                                          // Software CI type. If no definition matches,
                                          // getRelationshipIdForSW returns null and toString
                                          // throws, ending as STATUS FAIL.
                                          Long ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(new Long(ciIdStr));
                                          
                                          Long ciTypeIdSW = CMDBUtil.getInstance().getCITypeId(AssetUtil.getInstance().getEditedProductType("Software"));
                                          if (CMDBUtil.getInstance().isServerForCIType(ciTypeIdWS)) {
                                                  ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(AssetUtil.getInstance().getEditedProductType("Server"));
                                              } else {
                                                  ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
                                              }
                                          Long relationshipId = getRelationshipIdForSW(ciTypeIdWS, ciTypeIdSW,relType4SW);
                                          
                                          form.setRelationshipId(relationshipId.toString());
                                    } else {
                                        // Same as the branch above with the roles swapped: for
                                        // 'Runs On' the workstation is the second end, ciId2.
                                        String[] ciIdArr = {swId.toString()};
                                        form.setCheckbox(ciIdArr);
                                        String ciIdStr = ciId2.toString();
                                        form.setciId(ciIdStr);

                                          Long ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(new Long(ciIdStr));
                                          
                                          Long ciTypeIdSW = CMDBUtil.getInstance().getCITypeId(AssetUtil.getInstance().getEditedProductType("Software"));
                                          if (CMDBUtil.getInstance().isServerForCIType(ciTypeIdWS)) {
                                                  ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(AssetUtil.getInstance().getEditedProductType("Server"));
                                              } else {
                                                  ciTypeIdWS = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
                                              }
                                          Long relationshipId = getRelationshipIdForSW(ciTypeIdWS, ciTypeIdSW,relType4SW);
                                          
                                          form.setRelationshipId(relationshipId.toString());
                                    }
                                    form.setRelationshipTypeId(relType4SW.toString());
                                    form.setAllAttrDataHash(swInsMap);
                                    DataObject addedDO = CMDBUtil.getInstance().addRelationshipForCI(form);
                                    Long ciRelId = (Long) addedDO.getFirstValue("CIRelationships", "CIRELATIONSHIPID");
                                    jsonObj.put("CIRELATIONSHIPID", ciRelId.toString());
                                }
                            }
                        }
                    }

                    jsonObj.put("STATUS", "SUCCESS");
                }
            }

        }

        // jsonObj is returned even when a step stopped early. execute prints it as is.
        return jsonObj;
    }

    /**
     * Creates a relationship type from the typed name and the inverRelationship text, with an
     * empty third argument. It writes the new RELATIONSHIPTYPEID into jsonObj only when the result
     * contains a RelationshipType row. The request argument is not read.
     */
    private JSONObject addRelationshipForQuickRelationships(HttpServletRequest request, String relationship, String relTypeStr, JSONObject jsonObj) throws Exception {

        DataObject relTypeDo = CMDBUtil.addRelationshipType(relationship, relTypeStr, "");
        if (relTypeDo.containsTable("RelationshipType")) {

            Row relTypeRow = relTypeDo.getRow("RelationshipType");
            Long relTypeId = (Long) relTypeRow.get("RELATIONSHIPTYPEID");
            jsonObj.put("RELATIONSHIPTYPEID", relTypeId);

        }

        return jsonObj;
    }

    /**
     * Inserts a SoftwareList row for new software with the 'Others' manufacturer, the 'Managed'
     * software type, the category from the swCatageroy parameter and the given CI type. It writes
     * the resulting SOFTWAREID as SWID. A missing or non-numeric swCatageroy throws inside the try
     * and is handled by the general catch.
     */
    private JSONObject addSoftwareForQuickRelationship(HttpServletRequest request, Long ciTypeId, String swName, JSONObject jsonObj) throws Exception {

        String category = request.getParameter("swCatageroy");
        SoftwareUtil swUtil = new SoftwareUtil();
        Long swmfg = swUtil.getSoftwareManufacturerId("Others");
        Long type = new SoftwareRepository().getSoftwareTypeId("Managed");
        try {
            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("SoftwareList");
            row.set("SOFTWARENAME", swName);
            row.set("SOFTWARETYPEID", type);
            row.set("SWMANUFACTURERID", swmfg);
            row.set("SOFTWARECATEGORYID", new Long(category));
            row.set("CITYPEID", ciTypeId);

            dObject.addRow(row);

            // The ID is read from the DataObject returned by add, not from the one built above.
            dObject = ResourcesUtil.getInstance().add(dObject);

            Long swId = (Long) dObject.getFirstValue("SoftwareList", "SOFTWAREID");
            jsonObj.put("SWID", swId);
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addSWAction.successMsg");
            ServiceDeskUtil.addSuccessMessage(request, message);
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "Exception occurred.", dae);
            Hashtable ht = new Hashtable();
            ht.put("ER_NO_REFERENCED_ROW", "Software is referening Software Type.  It seems that the corresponding "
                    + "SoftwareType is deleted.  Hence cannot add this software entry");
            ht.put("ER_DUP_ENTRY", "Software with same software name already exists.  Hence cannot add this software entry.");
            ht.put("Default_Message", "Database exception while adding software.");
            AssetUtil.handleException(dae.getErrorCode(), request, ht);

            return jsonObj.put("STATUS", "FAIL");
        } catch (Exception e) {
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addSWAction.exceptionMsg");
            logger.log(Level.SEVERE, message, e);
          ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return jsonObj;
    }

    /**
     * Creates a CI named ciName of type ciType, choosing the creation form from what the type maps
     * to: a component type through MAPTO, or one of the OTHERMAPTO kinds. The new CIID goes into
     * jsonObj when the result has a CI row, and STATUS becomes SUCCESS at the end. Only the
     * non-admin case without a component definition returns early, with STATUS FAIL.
     */
    private JSONObject addCIForQuickRelationships(HttpServletRequest request, Long ciType, String ciName, JSONObject jsonObj) throws Exception {

        DataObject daob = null;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
        String[] mapto = new String[]{"MAPTO"};
        String[] comptypeId = new String[]{"COMPONENTTYPEID"};
        Join comptype_join = new Join("CIType", "ComponentType", mapto, comptypeId, 1);
        sq.addJoin(comptype_join);

        String[] compDefId = new String[]{"COMPONENTTYPEID"};
        Join compDef_join = new Join("ComponentType", "ComponentDefinition", compDefId, compDefId, 1);
        sq.addJoin(compDef_join);

        Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciType, 0);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("CIType", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        DataObject ciTypeDo = DataAccessUtil.getInstance().get(sq);
        // A ComponentType row means the CI type is backed by a product type. New records of that
        // kind start in the 'In Store' state.
        if (ciTypeDo.containsTable("ComponentType")) {
            Long compDefIdL = null;
            String model = null;
            Long resState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
            Row compRow = ciTypeDo.getFirstRow("ComponentType");
            String comptype = (String) compRow.get("COMPONENTTYPENAME");
            Long comptypeIdL = (Long) compRow.get("COMPONENTTYPEID");
            // An existing ComponentDefinition supplies the product ID and model name. Otherwise
            // only users permitted for SDAdmin get a definition named 'Unknown ' plus the
            // component type from getComponentDefIdForDiscovery. Example: component type 'Printer'
            // with no definitions uses 'Unknown Printer'.
            if (ciTypeDo.containsTable("ComponentDefinition")) {
                Row comDefRow = ciTypeDo.getRow("ComponentDefinition");
                compDefIdL = (Long) comDefRow.get("COMPONENTID");
                model = (String) comDefRow.get("COMPONENTNAME");
            } else {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                    logger.log(Level.FINE, "Going to create Product of ::===" + "Unknown " + comptype);
                    jsonObj.put("STATUS", "FAIL");
                    return jsonObj;
                }

                logger.log(Level.FINE, "Going to create Product of ::===" + "Unknown " + comptype);
                compDefIdL = AssetUtil.getInstance().getComponentDefIdForDiscovery("Unknown " + comptype, null, comptypeIdL);
            }
            // Server and Workstation product types go through AddWorkstationForm, with isServer
            // set for servers. Every other product type becomes an asset through AssetDefForm.
            // model is null on the 'Unknown' path.
            if (comptype != null && (comptype.equals(AssetUtil.getInstance().getEditedProductType("Server"))
                    || comptype.equals(AssetUtil.getInstance().getEditedProductType("Workstation")))) {
                AddWorkstationForm form = new AddWorkstationForm();
                if (comptype.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                    form.setIsServer("true");
                }
                form.setWsName(ciName);
                form.setComponentID(compDefIdL + "");
                form.setCiTypeId(ciType.toString());
                form.setCiName(ciName);
                form.setWsModel(model);

                form.setResourceState(resState.toString());
                daob = CMDBUtil.getInstance().handleAddCI(form);
            } else {
                AssetDefForm form = new AssetDefForm();
                form.setAssetName(ciName);
                form.setComponentID(compDefIdL + "");
                form.setCiTypeId(ciType.toString());
                form.setCiName(ciName);
                form.setResourceState(resState.toString());
                daob = CMDBUtil.getInstance().handleAddCI(form);
            }
        } else {
            // Types without a component mapping are dispatched on the OTHERMAPTO text, and the
            // branches are tested in the order written.
            String otherMapTo = (String) ciTypeDo.getFirstValue("CIType", "OTHERMAPTO");
            logger.log(Level.FINE, "The otherMapTo===" + otherMapTo);
            // Users are created through SDPAPIUtil.invokeAPICall rather than a form, and under an
            // MDH setup this is refused. A failed call is only logged, leaving userID null, and a
            // 'user' object without 'ciid' gives 0 from optLong. Either way a CI row holding that
            // value is built, so the shared code below can read CIID.
            if(otherMapTo != null && "User".equals(otherMapTo)) {
                if (MDHSettings.getInstance().isMDHSetup()) {
                    throw new Exception("Only 'Org Admin' can create user.");
                }
                JSONObject userInputData = new JSONObject();
                userInputData.put("name" , ciName);
                Long userID = null;
                try {
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, false, null);
                    JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                    if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                        throw new Exception("User : " + userInputData.getString("name")+" not created in quick create relationships.");
                    }
                    JSONObject userResponseJSON = status.optJSONObject("user");
                    if(userResponseJSON != null) {
                        userID = userResponseJSON.optLong("ciid");
                    }
                } catch (Exception ettn) {
                    logger.log(Level.INFO, "Error in Adding User from quick create relationships - " + ciName + ". ");
                    ettn.printStackTrace();
                }
                daob = DataAccessUtil.getInstance().constructDataObject();
                Row ciRow = new Row("CI");
                ciRow.set("CIID", userID);
                daob.addRow(ciRow);
            } else if (otherMapTo != null && "Department".equals(otherMapTo) && MDHSettings.getInstance().isMDHSetup()) {
                throw new Exception("Only 'Org Admin' can create Department.");
            } else if (otherMapTo != null && "groups".equals(otherMapTo)) {
                QueueDefForm form = new QueueDefForm();
                form.setQueueName(ciName);
                form.setCiTypeId(ciType.toString());
                form.setCiName(ciName);
                daob = CMDBUtil.getInstance().handleAddCI(form);
            } else if (otherMapTo != null && "IT Service".equals(otherMapTo)) {
                ServiceDefForm form = new ServiceDefForm();
                form.setServiceName(ciName);
                form.setCiTypeId(ciType.toString());
                form.setCiName(ciName);
                daob = CMDBUtil.getInstance().handleAddCI(form);
            } else if (otherMapTo != null && "Department".equals(otherMapTo)) {
                DepartmentDefForm form = new DepartmentDefForm();
                form.setDepartmentName(ciName);
                form.setCiTypeId(ciType.toString());
                form.setCiName(ciName);
                daob = CMDBUtil.getInstance().handleAddCI(form);
            } else {

                // Any other OTHERMAPTO value, null included, creates a bare CI through AddCIForm.
                AddCIForm form = new AddCIForm();
                form.setCiName(ciName);
                form.setCiTypeId(ciType.toString());
                daob = CMDBUtil.getInstance().handleAddCI(form);
            }
        }
        // CIID is copied only when the created object contains a CI row. STATUS is set to SUCCESS
        // either way.
        if (daob != null && daob.containsTable("CI")) {
            Row ciRow = daob.getRow("CI");
            Long ciId = (Long) ciRow.get("CIID");
            jsonObj.put("CIID", ciId);
        }
        jsonObj.put("STATUS", "SUCCESS");
        return jsonObj;
    }

    /**
     * Builds the shared CI lookup, sorted by CINAME ascending. With queryStr, CINAME is matched
     * against queryStr followed by '*' and no Range is set, so every match comes back. Without it,
     * the optional type filter applies and results are limited by Range(startIndex, 51). The
     * ignore-list, resource-state, user and site criteria are ANDed on top.
     */
    private DataObject getCIDOForQuickRelationship(String queryStr, Long ciTypeId, int startIndex, Vector ignoreCIIdList) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));

        String[] citypeId = new String[]{"CITYPEID"};
        String[] typeId = new String[]{"TYPEID"};
        Join citype_join = new Join("CI", "CIType", citypeId, typeId, 2);
        sq.addJoin(citype_join);
        String[] ciId = new String[]{"CIID"};
        Join res_join = new Join("CI", "Resources", ciId, ciId, 1);
        sq.addJoin(res_join);
        // PortalUsers and SDUser are joined so the user criterion below can test SDUser.USERID.
        Join portUserJoin = new Join("CI", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, 1);
        sq.addJoin(portUserJoin);
        Join sd_join =  new Join("PortalUsers", "SDUser",
             new String[]{"USERID"}, new String[]{"USERID"}, 1);
        sq.addJoin(sd_join);

        sq.addSelectColumn(Column.getColumn("CI", "*"));
        sq.addSelectColumn(Column.getColumn("CIType", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), Boolean.TRUE));
        if (queryStr != null) {
            Criteria cr = new Criteria(Column.getColumn("CI", "CINAME"), queryStr + "*", 2, false);
            sq.setCriteria(cr);
        } else {
            if (ciTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
                sq.setCriteria(cr);
            }
            sq.setRange(new Range(startIndex, 51));
        }

        // ignoreCIIdList becomes a criterion on CIID, ANDed with whatever criterion is already
        // set. A null list skips this step.
        if (ignoreCIIdList != null) {
            Criteria cr = new Criteria(Column.getColumn("CI", "CIID"), ignoreCIIdList.toArray(), 9);
            Criteria mainCr = sq.getCriteria();
            if (mainCr != null) {
                mainCr = mainCr.and(cr);
            } else {
                mainCr = cr;
            }
            sq.setCriteria(mainCr);
        }
        // Resource-state criterion: a test against the state list from
        // getDisposedAndExpiredStates, ORed with a null-state test, so CIs whose Resources join
        // yields no state are matched by the second half.
        ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), 9);
        cr = cr.or(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), null, 0));
        Criteria mainCr = sq.getCriteria();
        if (mainCr != null) {
            mainCr = mainCr.and(cr);
        } else {
            mainCr = cr;
        }
        // User criterion: rows whose SDUser.USERID is null, which includes CIs with no joined
        // user, or rows matching MDHSettings.getUserCriteria for SDUser. It is always ANDed, so it
        // applies to searches and listings alike.
        Criteria new_cri = new Criteria(Column.getColumn("SDUser", "USERID"), null, 0);
        new_cri = new_cri.or(MDHSettings.getInstance().getUserCriteria("SDUser"));
        mainCr = mainCr.and(new_cri);
        sq.setCriteria(mainCr);
        // Under restricted access, addSiteCriteria adds the current user's site criteria on CI to
        // the finished query.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        return DataAccessUtil.getInstance().get(sq);

    }

    /**
     * Builds the software lookup: SoftwareList joined to SoftwareType and sorted by name. With
     * queryStr, SOFTWARENAME is compared to queryStr as given, with no '*' appended as in the CI
     * lookup, and no Range applies. Without it, the optional type filter and Range(startIndex, 51)
     * apply.
     */
    private DataObject getSWDOForQuickRelationship(String queryStr, Long swTypeId, int startIndex, String wsName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareList"));

        String[] swtypeId = new String[]{"SOFTWARETYPEID"};
        Join swtype_join = new Join("SoftwareList", "SoftwareType", swtypeId, swtypeId, 1);
        sq.addJoin(swtype_join);

        sq.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        sq.addSelectColumn(Column.getColumn("SoftwareType", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), Boolean.TRUE));
        if (queryStr != null) {
            Criteria cr = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), queryStr, 2, false);
            sq.setCriteria(cr);
        } else {
            if (swTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, 0);
                sq.setCriteria(cr);
            }
            sq.setRange(new Range(startIndex, 51));
        }
        // wsName is resolved first by getWSId and then by getWorkstationId. If neither finds it,
        // no workstation criterion is added.
        Long wsId = AssetUtil.getInstance().getWSId(wsName);
        if (wsId == null) {
            wsId = AssetUtil.getInstance().getWorkstationId(wsName);
        }
        logger.log(Level.FINE, "wsId 123 {0}", new Object[]{wsId});
        if (wsId != null) {
            Criteria wsCr = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
            DataObject swDO = DataAccessUtil.getInstance().get("SoftwareInfo", wsCr);
            Long[] ignoreswIdList = null;
            // Collects the SOFTWAREID of each SoftwareInfo row for that workstation into an array
            // sized to the row count. The criterion is added only when at least one row exists.
            if (!swDO.isEmpty() && swDO.containsTable("SoftwareInfo")) {
                ignoreswIdList = new Long[swDO.size("SoftwareInfo")];
                Iterator swIdItr = swDO.get("SoftwareInfo", "SOFTWAREID");
                int index = 0;
                while (swIdItr.hasNext()) {
                    Long swId = (Long) swIdItr.next();
                    ignoreswIdList[index++] = swId;
                }
            }
            if (ignoreswIdList != null) {
                Criteria cr = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), ignoreswIdList, 9);
                Criteria mainCr = sq.getCriteria();
                if (mainCr != null) {
                    mainCr = mainCr.and(cr);
                } else {
                    mainCr = cr;
                }
                sq.setCriteria(mainCr);
            }
        }
        // A criterion comparing SoftwareList.CITYPEID with null is ANDed on every call, whatever
        // else was set before.
        Criteria ciTypeCR = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1);
        Criteria mainCr = sq.getCriteria();
        if (mainCr != null) {
            mainCr = mainCr.and(ciTypeCR);
        } else {
            mainCr = ciTypeCR;
        }
        sq.setCriteria(mainCr);
        return DataAccessUtil.getInstance().get(sq);

    }

    /**
     * Resolves a software name. Exactly one row gives SUBSTATUS SUCCESS with SWID. None or several
     * give AMBIGUOUS, with the first page of the software list as suggestions: the name is
     * dropped, but the type filter and workstation criterion are kept. Unlike the CI searches, a
     * single match gets no host-name check.
     */
    private JSONObject getQuickSearchObjForSW(JSONObject jsonObjMain, String swName, Long swTypeId, int startIndex, String wsName) throws Exception {

        DataObject swDO = getSWDOForQuickRelationship(swName, swTypeId, 0, wsName);
        logger.log(Level.FINE, "swDO: " + swDO);
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();

        if (!swDO.isEmpty()) {

            if (swDO.size("SoftwareList") > 1) {
                jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
                swDO = getSWDOForQuickRelationship(null, swTypeId, 0, wsName);

                Iterator iterator = swDO.getRows("SoftwareList");
                while (iterator.hasNext()) {
                    Row swRow = (Row) iterator.next();
                    String swName1 = (String) swRow.get("SOFTWARENAME");
                    Long swtype = (Long) swRow.get("SOFTWARETYPEID");
                    Long swId = (Long) swRow.get("SOFTWAREID");

                    Criteria cr = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtype, 0);
                    String swTypeName = (String) swDO.getValue("SoftwareType", "SOFTWARETYPE", cr);
                    String swNameTitle = swName1 + " ( " + swTypeName + " )";
                    title.add(swNameTitle);
                    suggestions.add(swName1);
                    data.add(swId);
                }
                if (!swDO.isEmpty()) {
                    // The suggestion page always starts at 0, so the next index is just its row
                    // count. Example: 51 rows give startIndx 51.
                    jsonObjMain.put("startIndx", swDO.size("SoftwareList"));
                }

            } else {
                jsonObjMain.put("SUBSTATUS", "SUCCESS");
                Long swId = (Long) swDO.getFirstValue("SoftwareList", "SOFTWAREID");
                jsonObjMain.put("SWID", swId);
            }

        } else {
            jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
            swDO = getSWDOForQuickRelationship(null, swTypeId, 0, wsName);

            Iterator iterator = swDO.getRows("SoftwareList");
            while (iterator.hasNext()) {
                Row swRow = (Row) iterator.next();
                String swName1 = (String) swRow.get("SOFTWARENAME");
                Long swtype = (Long) swRow.get("SOFTWARETYPEID");
                Long swId = (Long) swRow.get("SOFTWAREID");

                Criteria cr = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtype, 0);
                String swTypeName = (String) swDO.getValue("SoftwareType", "SOFTWARETYPE", cr);
                String swNameTitle = swName1 + " ( " + swTypeName + " )";
                title.add(swNameTitle);
                suggestions.add(swName1);
                data.add(swId);
            }
            if (!swDO.isEmpty()) {
                jsonObjMain.put("startIndx", swDO.size("SoftwareList"));
            }
        }
        jsonObjMain.put("suggestions", suggestions);
        jsonObjMain.put("title", title);
        jsonObjMain.put("data", data);
        return jsonObjMain;
    }

    /**
     * Resolves the first CI by name, and several matches are ambiguous. A single match is accepted
     * when AssetUtil.isValidIp accepts queryStr, when it equals the name ignoring case, or when it
     * equals the part before the first dot. Examples: 'web1' accepts 'web1.example.org' or 'WEB1',
     * while 'web' against 'web1.example.org' or 'webserver' is ambiguous. Success writes CIID1.
     */
    private JSONObject getQuickSearchObjForCI1(JSONObject jsonObjMain, String queryStr, Long ciTypeId, int startIndex) throws Exception {

        DataObject ciDO = getCIDOForQuickRelationship(queryStr, ciTypeId, startIndex, null);
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        if (!ciDO.isEmpty()) {

            boolean ambiguty = false;
            if (ciDO.size("CI") > 1) {
                ambiguty = true;
            } else {
                String ciNamefqdn = (String) ciDO.getFirstValue("CI", "CINAME");

                // indexOf('.') > 0 treats only a dot after the first character as a host/domain
                // split. Other names fall to the exact-match test below.
                if (ciNamefqdn.indexOf(".") > 0 && !AssetUtil.getInstance().isValidIp(queryStr)) {
                    if (!(ciNamefqdn.equalsIgnoreCase(queryStr) || ciNamefqdn.substring(0, ciNamefqdn.indexOf(".")).equalsIgnoreCase(queryStr))) {
                        ambiguty = true;
                    }
                } else if (!AssetUtil.getInstance().isValidIp(queryStr) && !ciNamefqdn.equalsIgnoreCase(queryStr) && ciNamefqdn.indexOf(queryStr + ".") == -1) {
                    ambiguty = true;
                }
            }

            if (ambiguty) {
                jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
                // The suggestions are fetched again without the name pattern and from index 0, so
                // the user sees the first page of all CIs of the type rather than only the partial
                // matches.
                ciDO = getCIDOForQuickRelationship(null, ciTypeId, 0, null);

                Iterator iterator = ciDO.getRows("CI");
                while (iterator.hasNext()) {
                    Row ciRow = (Row) iterator.next();
                    String ciName = (String) ciRow.get("CINAME");
                    Long citype = (Long) ciRow.get("CITYPEID");
                    Long ciId = (Long) ciRow.get("CIID");

                    Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                    String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                    String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                    title.add(ciNameTitle);
                    suggestions.add(ciName);
                    data.add(ciId);
                }

                if (!ciDO.isEmpty()) {
                    jsonObjMain.put("startIndx", ciDO.size("CI"));
                }
            } else {
                jsonObjMain.put("SUBSTATUS", "SUCCESS");
                Long ciId = (Long) ciDO.getFirstValue("CI", "CIID");
                jsonObjMain.put("CIID1", ciId);
            }
        } else {
            jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
            ciDO = getCIDOForQuickRelationship(null, ciTypeId, 0, null);

            Iterator iterator = ciDO.getRows("CI");
            while (iterator.hasNext()) {
                Row ciRow = (Row) iterator.next();
                String ciName = (String) ciRow.get("CINAME");
                Long citype = (Long) ciRow.get("CITYPEID");
                Long ciId = (Long) ciRow.get("CIID");

                Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                title.add(ciNameTitle);
                suggestions.add(ciName);
                data.add(ciId);
            }
            if (!ciDO.isEmpty()) {
                jsonObjMain.put("startIndx", ciDO.size("CI"));
            }
        }
        jsonObjMain.put("suggestions", suggestions);
        jsonObjMain.put("title", title);
        jsonObjMain.put("data", data);
        return jsonObjMain;
    }

    /**
     * Workstation CI lookup: CI joined to CIType, to Resources, and through Resources to
     * SystemInfo by matching RESOURCEID to WORKSTATIONID. Name search and paging follow
     * getCIDOForQuickRelationship, with the same resource-state and site criteria but no user
     * criterion.
     */
    private DataObject getAllWorkstationCI(String queryStr, Long ciTypeId, Long swId, int startIndex) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
        String[] citypeId = new String[]{"CITYPEID"};
        String[] typeId = new String[]{"TYPEID"};
        Join citype_join = new Join("CI", "CIType", citypeId, typeId, 2);
        sq.addJoin(citype_join);
        String[] ciId = new String[]{"CIID"};
        Join res_join = new Join("CI", "Resources", ciId, ciId, 2);
        sq.addJoin(res_join);
        String[] resId = new String[]{"RESOURCEID"};
        String[] wsId = new String[]{"WORKSTATIONID"};
        Join ws_join = new Join("Resources", "SystemInfo", resId, wsId, 2);
        sq.addJoin(ws_join);

        sq.addSelectColumn(Column.getColumn("CI", "*"));
        sq.addSelectColumn(Column.getColumn("CIType", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), Boolean.TRUE));
        if (queryStr != null) {
            Criteria cr = new Criteria(Column.getColumn("CI", "CINAME"), queryStr + "*", 2, false);
            sq.setCriteria(cr);
        } else {
            if (ciTypeId != null) {
                Criteria cr = new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
                sq.setCriteria(cr);
            }
            sq.setRange(new Range(startIndex, 51));
        }

        // With swId, the workstations recorded with that software in SoftwareInfo give a criterion
        // on SystemInfo.WORKSTATIONID. An empty list adds nothing.
        if (swId != null) {
            Vector ignoreWSIdList = getWSListForSW(swId);
            if (ignoreWSIdList.size() > 0) {
                Criteria cr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), ignoreWSIdList.toArray(), 9);
                Criteria mainCr = sq.getCriteria();
                if (mainCr != null) {
                    mainCr = mainCr.and(cr);
                } else {
                    mainCr = cr;
                }
                sq.setCriteria(mainCr);
            }
        }
        ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), 9);
        cr = cr.or(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), null, 0));
        Criteria mainCr = sq.getCriteria();
        if (mainCr != null) {
            mainCr = mainCr.and(cr);
        } else {
            mainCr = cr;
        }
        sq.setCriteria(mainCr);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        // The SQL text is rendered for the FINE log before the logger checks its level, so
        // getSelectSQL runs on every call.
        logger.log(Level.FINE,"getAllWorkstationCI SQL: "+RelationalAPI.getInstance().getSelectSQL(sq));
        return DataAccessUtil.getInstance().get(sq);

    }

    /**
     * Resolves a workstation by name, always searching from index 0. Several matches are
     * ambiguous. A single match is ambiguous only when its name has a dot after the first
     * character, queryStr is not an IP, and queryStr differs from the part before that dot.
     * Examples: 'db' accepts 'db.corp' or 'dbhost', but is ambiguous against 'db2.corp'. The match
     * is written as CIID2.
     */
    private JSONObject getAllWSCIS(JSONObject jsonObjMain, Long ciTypeId, Long swId, String queryStr, int startIndex) throws Exception {

        DataObject ciDO = getAllWorkstationCI(queryStr, ciTypeId, swId, 0);
        logger.log(Level.FINE, "getAllWSCIS: " + ciDO);
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        if (!ciDO.isEmpty()) {

            boolean ambiguty = false;
            if (ciDO.size("CI") > 1) {
                ambiguty = true;
            } else {
                String ciNamefqdn = (String) ciDO.getFirstValue("CI", "CINAME");
                if (ciNamefqdn.indexOf(".") > 0 && !AssetUtil.getInstance().isValidIp(queryStr)
                        && !ciNamefqdn.substring(0, ciNamefqdn.indexOf(".")).equalsIgnoreCase(queryStr)) {
                    ambiguty = true;
                }
            }

            if (ambiguty) {
                jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
                // The fallback list keeps swId, so the workstation criterion from
                // getAllWorkstationCI still shapes the suggestions.
                ciDO = getAllWorkstationCI(null, ciTypeId, swId, 0);
                Iterator iterator = ciDO.getRows("CI");
                while (iterator.hasNext()) {
                    Row ciRow = (Row) iterator.next();
                    String ciName = (String) ciRow.get("CINAME");
                    Long citype = (Long) ciRow.get("CITYPEID");
                    Long ciId = (Long) ciRow.get("CIID");

                    Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                    String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                    String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                    title.add(ciNameTitle);
                    suggestions.add(ciName);
                    data.add(ciId);
                }
                if (!ciDO.isEmpty()) {
                    jsonObjMain.put("startIndx", ciDO.size("CI"));
                }
            } else {
                jsonObjMain.put("SUBSTATUS", "SUCCESS");
                Long ciId = (Long) ciDO.getFirstValue("CI", "CIID");
                jsonObjMain.put("CIID2", ciId);
            }
        } else {
            jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
            ciDO = getAllWorkstationCI(null, ciTypeId, swId, 0);
            Iterator iterator = ciDO.getRows("CI");
            while (iterator.hasNext()) {
                Row ciRow = (Row) iterator.next();
                String ciName = (String) ciRow.get("CINAME");
                Long citype = (Long) ciRow.get("CITYPEID");
                Long ciId = (Long) ciRow.get("CIID");

                Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                title.add(ciNameTitle);
                suggestions.add(ciName);
                data.add(ciId);
            }
            if (!ciDO.isEmpty()) {
                jsonObjMain.put("startIndx", ciDO.size("CI"));
            }
        }
        jsonObjMain.put("suggestions", suggestions);
        jsonObjMain.put("title", title);
        jsonObjMain.put("data", data);
        return jsonObjMain;
    }

    /**
     * Same matching rules as getQuickSearchObjForCI1. The difference is that both the search and
     * the suggestion list get ciId1 plus the CIs it already links to as ignoreCIIdList, and a
     * match is written as CIID2.
     */
    private JSONObject getQuickSearchObjForCI2(JSONObject jsonObjMain, Long ciTypeId, Long ciId1, String queryStr, int startIndex) throws Exception {
        // getAllreadyConnectedCIs builds a new Vector on each call, so adding ciId1 changes only
        // this call's list.
        Vector ciIdList = getAllreadyConnectedCIs(ciId1);
        ciIdList.add(ciId1);
        DataObject ciDO = getCIDOForQuickRelationship(queryStr, ciTypeId, 0, ciIdList);
        logger.log(Level.FINE, "DataObject CI2: " + ciDO);
        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        if (!ciDO.isEmpty()) {
            boolean ambiguty = false;
            if (ciDO.size("CI") > 1) {
                ambiguty = true;
            } else {
                String ciNamefqdn = (String) ciDO.getFirstValue("CI", "CINAME");

                if (ciNamefqdn.indexOf(".") > 0 && !AssetUtil.getInstance().isValidIp(queryStr)) {
                    if (!(ciNamefqdn.equalsIgnoreCase(queryStr) || ciNamefqdn.substring(0, ciNamefqdn.indexOf(".")).equalsIgnoreCase(queryStr))) {
                        ambiguty = true;
                    }
                } else if (!AssetUtil.getInstance().isValidIp(queryStr) && !ciNamefqdn.equalsIgnoreCase(queryStr) && ciNamefqdn.indexOf(queryStr + ".") == -1) {
                    ambiguty = true;
                }

            }

            if (ambiguty) {
                jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
                ciDO = getCIDOForQuickRelationship(null, ciTypeId, 0, ciIdList);

                Iterator iterator = ciDO.getRows("CI");
                while (iterator.hasNext()) {
                    Row ciRow = (Row) iterator.next();
                    String ciName = (String) ciRow.get("CINAME");
                    Long citype = (Long) ciRow.get("CITYPEID");
                    Long ciId = (Long) ciRow.get("CIID");

                    Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                    String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                    String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                    title.add(ciNameTitle);
                    suggestions.add(ciName);
                    data.add(ciId);
                }
                if (!ciDO.isEmpty()) {
                    jsonObjMain.put("startIndx", ciDO.size("CI"));
                }
            } else {
                jsonObjMain.put("SUBSTATUS", "SUCCESS");
                Long ciId = (Long) ciDO.getFirstValue("CI", "CIID");
                jsonObjMain.put("CIID2", ciId);
            }
        } else {
            jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
            ciDO = getCIDOForQuickRelationship(null, ciTypeId, 0, ciIdList);

            Iterator iterator = ciDO.getRows("CI");
            while (iterator.hasNext()) {
                Row ciRow = (Row) iterator.next();
                String ciName = (String) ciRow.get("CINAME");
                Long citype = (Long) ciRow.get("CITYPEID");
                Long ciId = (Long) ciRow.get("CIID");

                Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), citype, 0);
                String ciTypeName = (String) ciDO.getValue("CIType", "TYPENAME", cr);
                String ciNameTitle = ciName + " ( " + ciTypeName + " )";
                title.add(ciNameTitle);
                suggestions.add(ciName);
                data.add(ciId);
            }
            if (!ciDO.isEmpty()) {
                jsonObjMain.put("startIndx", ciDO.size("CI"));
            }
        }
        jsonObjMain.put("suggestions", suggestions);
        jsonObjMain.put("title", title);
        jsonObjMain.put("data", data);
        return jsonObjMain;
    }

    /**
     * Relationship types joined to RelationshipTypeHierarchy on PARENTRTID and sorted by name. A
     * search ANDs the name test on queryStr with criteria on the displayed names of 'Runs' and
     * 'Runs On', and sets no Range. A listing sets Range(startIndex, 51) and no name criteria.
     * handleQuickRelationship reaches the search only when the text matched neither Runs name.
     */
    private DataObject getRelTypeDOForQuickRelationship(String queryStr, int startIndex) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("RelationshipType"));
        String[] baseCol = {"RELATIONSHIPTYPEID"};
        String[] refCol = {"PARENTRTID"};
        Join join = new Join("RelationshipType", "RelationshipTypeHierarchy", baseCol, refCol, 1);
        sql.addJoin(join);

        sql.addSelectColumn(Column.getColumn("RelationshipType", "*"));
        sql.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("RelationshipType", "RELATIONSHIP"), Boolean.TRUE));
        if (queryStr != null) {
            Criteria searchcr = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), queryStr, 2, false);

            Criteria cr = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), CMDBUtil.getInstance().getEditedRelationshipType("Runs"), 1);
            cr = cr.and(new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), CMDBUtil.getInstance().getEditedRelationshipType("Runs On"), 1));
            cr = cr.and(new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), CMDBUtil.getInstance().getEditedRelationshipType("Runs On"), 1));
            cr = cr.and(new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), CMDBUtil.getInstance().getEditedRelationshipType("Runs"), 1));
            cr = cr.and(searchcr);
            sql.setCriteria(cr);
        } else {
            sql.setRange(new Range(startIndex, 51));
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Resolves a relationship type by name. One row gives SUCCESS and RELATIONSHIPTYPEID. None or
     * several give AMBIGUOUS, with the first page of all types as suggestions, each titled with
     * its hierarchy pair as in getRelationshipTypes.
     */
    private JSONObject getQuickSearchObjForRelType(JSONObject jsonObjMain, String queryStr, int startIndex) throws Exception {

        Vector data = new Vector();
        Vector suggestions = new Vector();
        Vector title = new Vector();
        DataObject relationshipTypesDO = getRelTypeDOForQuickRelationship(queryStr, startIndex);

        if (!relationshipTypesDO.isEmpty()) {
            if (relationshipTypesDO.size("RelationshipType") > 1) {
                jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
                relationshipTypesDO = getRelTypeDOForQuickRelationship(null, 0);
                Iterator it = relationshipTypesDO.getRows("RelationshipType");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long parentID = (Long) row.get("RELATIONSHIPTYPEID");
                    String parentName = (String) row.get("RELATIONSHIP");

                    //Looks up the paired relationship type in the hierarchy, first as parent.
                    Criteria criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), parentID, 0);
                    Long childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "CHILDRTID", criteria);

                    //Checking as child relationship also.
                    if (childID == null) {
                        criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), parentID, 0);
                        childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "PARENTRTID", criteria);
                    }

                    criteria = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, 0);
                    String childName = (String) relationshipTypesDO.getValue("RelationshipType", "RELATIONSHIP", criteria);
                    if (parentID != null) {
                        suggestions.add(parentName);
                        String ciNameTitle = parentName + " - " + childName;
                        title.add(ciNameTitle);
                        data.add(parentID);
                    }
                }
                if (!relationshipTypesDO.isEmpty()) {
                    jsonObjMain.put("startIndx", relationshipTypesDO.size("RelationshipType"));
                }

            } else {
                jsonObjMain.put("SUBSTATUS", "SUCCESS");
                Long relTypeId = (Long) relationshipTypesDO.getFirstValue("RelationshipType", "RELATIONSHIPTYPEID");
                jsonObjMain.put("RELATIONSHIPTYPEID", relTypeId);
            }
        } else {
            jsonObjMain.put("SUBSTATUS", "AMBIGUOUS");
            relationshipTypesDO = getRelTypeDOForQuickRelationship(null, 0);
            Iterator it = relationshipTypesDO.getRows("RelationshipType");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long parentID = (Long) row.get("RELATIONSHIPTYPEID");
                String parentName = (String) row.get("RELATIONSHIP");

                //Looks up the paired relationship type in the hierarchy, first as parent.
                Criteria criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), parentID, 0);
                Long childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "CHILDRTID", criteria);

                //Checking as child relationship also.
                if (childID == null) {
                    criteria = new Criteria(Column.getColumn("RelationshipTypeHierarchy", "CHILDRTID"), parentID, 0);
                    childID = (Long) relationshipTypesDO.getValue("RelationshipTypeHierarchy", "PARENTRTID", criteria);
                }

                criteria = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, 0);
                String childName = (String) relationshipTypesDO.getValue("RelationshipType", "RELATIONSHIP", criteria);
                if (parentID != null) {
                    suggestions.add(parentName);
                    String ciNameTitle = parentName + " - " + childName;
                    title.add(ciNameTitle);
                    data.add(parentID);
                }
            }
            if (!relationshipTypesDO.isEmpty()) {
                jsonObjMain.put("startIndx", relationshipTypesDO.size("RelationshipType"));
            }

        }
        jsonObjMain.put("suggestions", suggestions);
        jsonObjMain.put("title", title);
        jsonObjMain.put("data", data);
        return jsonObjMain;
    }

    /**
     * Collects CIID2 from each CIRelationships row whose CIID is ciId, so only links where ciId is
     * the first end are gathered. Returns an empty Vector when there are none.
     */
    private Vector getAllreadyConnectedCIs(Long ciId) throws Exception {
        Vector v = new Vector();

        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, 0);
        DataObject dO = DataAccessUtil.getInstance().get("CIRelationships", c);
        if (!dO.isEmpty() && dO.containsTable("CIRelationships")) {
            Iterator itr = dO.getRows("CIRelationships");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                v.add((Long) r.get("CIID2"));
            }
        }

        logger.log(Level.FINE, " the alreadyConnected cis vector : {0}", v);
        return v;
    }

    /**
     * Collects WORKSTATIONID from each SoftwareInfo row whose SOFTWAREID is swId, fetched by
     * DataAccessUtil.get with criterion c. The result feeds getAllWorkstationCI's workstation
     * criterion.
     */
    private Vector getWSListForSW(Long swId) throws Exception {
        Vector v = new Vector();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swId, 0);
        sql.setCriteria(c);

        List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        DataObject dO = DataAccessUtil.getInstance().get("SoftwareInfo", c);
        if (!dO.isEmpty() && dO.containsTable("SoftwareInfo")) {
            Iterator itr = dO.getRows("SoftwareInfo");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                v.add((Long) r.get("WORKSTATIONID"));
            }
        }

        logger.log(Level.FINE, " the alreadyConnected ws vector : {0}", v);
        return v;
    }

    /**
     * Finds the Relationship definition among all rows loaded by CMDBUtil.getAllRelationships,
     * matching CITYPEID1, CITYPEID2 and RELATIONSHIPTYPEID together. Argument order matters:
     * ciType1 must be the first CI type. Returns null when no row matches.
     */
    private Long getRelationshipIdForSW(Long ciType1, Long ciType2, Long relType) throws Exception {
        DataObject relationshipDo = CMDBUtil.getAllRelationships();
        Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), ciType1, 0);
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), ciType2, 0));
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relType, 0));
        Long relationshipId = null;

        Row relationshipRow = relationshipDo.getRow("Relationship", cr);
        if (relationshipRow != null) {
            relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
        }

        return relationshipId;
    }
}
