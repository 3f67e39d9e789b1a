/*
 * Serves the admin pages for CI types. It checks that the CMDB module and CMDB are enabled, puts
 * the product types, the CI type tree and the base element id on the request, and then branches on
 * the "mode" parameter or the form's save flag. Modes can load a type into the form, write a
 * delete popup or a delete result straight to the response, toggle hidden types, or forward to a
 * mapping named after the mode. Saving calls CMDBUtil.saveCIType and, when that gives an id, sends
 * the user back to the add page for that type, with updateForm refilling the form from the CIType
 * row joined to its hierarchy row.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public final class CITypesAction extends Action 
{
    private Logger logger = Logger.getLogger(CITypesAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form,
				 HttpServletRequest request,
				 HttpServletResponse response) throws Exception
    {
	// Without the CMDB module, no request attribute or form value is touched and the user gets the
	// auth error page.
	if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
	    return mapping.findForward("AuthError");
	}
		
	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
	
	CITypesForm ciTypeForm    = (CITypesForm)form;
	String      save          = ciTypeForm.getSave();
	
	String from = (String)request.getParameter("from");
        System.out.println("===from=="+from);
		
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			// Under an MSP license the ids of the Department, User and Support Group types are
			// joined between "#--#" markers. For example, ids 5, 7 and 9 give
			// "#--#5#--#7#--#9#--#", so a page can test a type id by searching for "#--#id#--#".
			request.setAttribute("siteMandatoryFields", "#--#"+CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"))+"#--#"+CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+"#--#"+CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"))+"#--#");
		}
		request.getParameter("action");
		// When CMDB is off, the request ends here on the list view, before the hidden-type check
		// and the main try block.
		if(!CMDBUtil.getInstance().isCMDBEnabled(request)){
			 request.setAttribute("technicianAllowed", "false");
	        return mapping.findForward("displayListView");
	    }
	
	List hiddenCITypes = CMDBUtil.getInstance().getHiddenCITypesListView();
	if(hiddenCITypes!=null && !hiddenCITypes.isEmpty())
	{	
		request.setAttribute("isCITypeHidden", true);
	}
	    
	try {	
	      
	    String mode = request.getParameter("mode");
	    // "addNewCIType" is folded into null, so it is handled like a request with no mode: the
	    // save branch or the default list view.
	    if (mode!=null && "addNewCIType".equals(mode)) {
            mode = null;
        }
	    System.out.println("===mode=="+mode);
	    // These attributes are set before every mode and save branch, so any forward target can
	    // render the product types, the parent type tree and the base element id.
	    setProductTypes(request);
		setParentCITypes(request);
	    request.setAttribute("baseElementId", CMDBUtil.getInstance().getCITypeId("Base Element"));
	    // Encoding and text/plain are set up front because several modes print straight to the
	    // writer and return null; the delete mode switches the type to text/json.
	    response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
	    if (mode != null) {
		if ("addNew".equals(mode) || "edit".equals(mode)) {
		    // The id must be present and numeric; a bad value throws NumberFormatException, which
		    // the outer catch rethrows.
		    Long ciTypeID = new Long(request.getParameter("ciTypeID"));
		    updateForm(ciTypeForm,ciTypeID,request);
		   
		}
		if ("deleteCITypePopup".equals(mode)) {
		    Long ciTypeId = new Long(request.getParameter("ciTypeId"));
		    String message = CMDBUtil.getInstance().getDeleteCITypePopUpContent(ciTypeId, true);
		    // A null message falls through, and since no later check matches this mode, the
		    // request forwards to a mapping named "deleteCITypePopup".
		    if(message != null) {
			PrintWriter out = response.getWriter();
			out.println(message);
			out.close();
			return null;
		    }
		}
		if ("delete".equals(mode)) {
		    Long ciTypeId = new Long(request.getParameter("ciTypeId"));
		    JSONObject resultObj = CMDBUtil.getInstance().deleteCIType(ciTypeId);
		    if(resultObj != null) {
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.println(resultObj);
			out.close();
			return null;
		    }
		    // A null result from deleteCIType means nothing is written to the response, so the
		    // list view is shown instead.
		    mode = "displayListView";
		}
        if ("visibleCITypes".equals(mode)) {
		    String ciType = request.getParameter("ciTypeIds");
			    if(ciType!=null && !"".equals(ciType)) {
			// Ids arrive as a comma list, for example "3,8", which becomes {3L, 8L}; any
			// non-numeric entry throws NumberFormatException.
			String[] ciTypeStr = ciType.split(",");
				Long[] ciTypeIds = new Long[ciTypeStr.length];
				for(int i =0; i< ciTypeStr.length; i++)
				{
					ciTypeIds[i] = Long.parseLong(ciTypeStr[i]);
				}
			
			 // When visibleCITypes returns no message, the code falls through and forwards to a
			 // mapping named "visibleCITypes".
			 if(ciTypeIds.length>0) {
				JSONObject jsonObj = CMDBUtil.getInstance().visibleCITypes(ciTypeIds, true);
				if(jsonObj != null && jsonObj.has("message")) {
				PrintWriter out = response.getWriter();
				String message = jsonObj.getString("message");
				out.println(message);
				out.close();
				return null;
		          }
		    }
		   }
		}
		
		if ("hiddenCITypes".equals(mode)) {
			request.setAttribute("show_hidden_citypes", "true");
		    mode = "displayListView";
		}
		// The mode string itself names the forward, so every mode reaching this line needs a
		// matching forward in the mapping.
		return mapping.findForward(mode);
	    }
	    else if (save != null) {
		String mess = "Sucess";
		try {
		    Long ciTypeId = CMDBUtil.getInstance().saveCIType(ciTypeForm,request);
		    if(ciTypeId != null) {
			// The forward's path gets "?ciTypeID=" plus the new id (id 42 appends "?ciTypeID=42"),
			// and a new ActionForward is built from it rather than editing the mapping's own
			// forward.
			ActionForward af = mapping.findForward("addNew");
			String path = af.getPath();
			path = path+"?ciTypeID="+ciTypeId;
			af = new ActionForward(path);
			updateForm(ciTypeForm,ciTypeId,request);
			return af;
		    }
		    return mapping.findForward("displayListView");
		}
		catch(DataAccessException dae) {
		    dae.printStackTrace();
		    request.removeAttribute("operation_success");

		    request.setAttribute("operation_failed","FAILURE :CI Type with the same name already exists. Please provide a different name. ");
		    mess = "warning";
		}
		catch(Exception e) {
		    e.printStackTrace();
		    mess = "failure";
		}
	    }
		else if (mode != null && mode.equals("editBaseElement")) {
			return mapping.findForward("editBaseElement");
		}
	}
	catch(NumberFormatException e) {
	    throw e;
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	
	return mapping.findForward("displayListView");
    }
	/**
	 * Copies one CI type's name, description, parent and mapping into the form, and exposes its id
	 * as a request attribute; a null id leaves both untouched.
	 */
	private void updateForm(CITypesForm ciTypeForm, Long ciTypeID, HttpServletRequest request) throws Exception{
	
	if(ciTypeID != null) {
		SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
		sq.addSelectColumn(new Column("CIType", "*"));
		sq.addSelectColumn(new Column("CITypeHierarchy", "*"));
		String[] col1 = new String[]{"TYPEID"};
		String[] col2 = new String[]{"TYPEID"};
		Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", col1, col2, 1);
		sq.addJoin(ciTypeJoin);
		Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeID, 0);
		// Only a visible type matches, so the CIType row read below must exist for a visible type.
		cr = cr.and(new Criteria(Column.getColumn("CIType", "ISVISIBLE"), true, 0));
		sq.setCriteria(cr);
		DataObject daob = DataAccessUtil.getInstance().get(sq);
		Row ctTypeRow = daob.getRow("CIType");

		ciTypeForm.setCiType((String)ctTypeRow.get("TYPENAME"));

		if(ctTypeRow.get("DESCRIPTION") != null) {
			ciTypeForm.setDescription((String)ctTypeRow.get("DESCRIPTION"));
		}

		// Pre-select the parent CI type when a hierarchy entry exists
		Criteria citypeHierarchyCri = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0);
		// The hierarchy row stores the parent's id, which the form keeps as its decimal string.
		if(daob.getRow("CITypeHierarchy", citypeHierarchyCri)!=null){
			Long parentTypeId=(Long)daob.getRow("CITypeHierarchy", citypeHierarchyCri).get("PARENTTYPEID");
			ciTypeForm.setParentCIType(parentTypeId.toString());
		}
		
		// The numeric MAPTO wins; when it is empty, the OTHERMAPTO text fills the same form field,
		// so the form holds one string either way.
		if(ctTypeRow.get("MAPTO") != null) {
			ciTypeForm.setMapTo(((Long)ctTypeRow.get("MAPTO")).toString());
		}
		else{
			ciTypeForm.setMapTo((String)ctTypeRow.get("OTHERMAPTO"));
		}

		request.setAttribute("ciTypeID",ciTypeID);
		}
    }
	private void setProductTypes(HttpServletRequest request) throws Exception {

		// User and SupportGroup entries, named through CMDBUtil.getEditedCIType, are added to the
		// IT asset product types before the map is published on the request as "ProductTypes".
		Map productTypes = AssetUtil.getInstance().getProductTypesForCMDB("IT","Asset");
		String Userstr = CMDBUtil.getInstance().getEditedCIType("User");
		productTypes.put("User",Userstr);
		String SupportGroup = CMDBUtil.getInstance().getEditedCIType("Support Group");
		productTypes.put("SupportGroup",SupportGroup);
		System.out.println("===productTypes=="+productTypes);
		ServiceDeskUtil.getInstance().getAsArrayList(productTypes,request,"ProductTypes");
	}
	private void setParentCITypes(HttpServletRequest request) throws Exception {
		// The whole CI type tree is exposed as "CITypes" for choosing a parent type.
		ArrayList ciTypes = CMDBUtil.getInstance().getAllCITypeAsTree();
		request.setAttribute("CITypes",ciTypes);
	}

}
