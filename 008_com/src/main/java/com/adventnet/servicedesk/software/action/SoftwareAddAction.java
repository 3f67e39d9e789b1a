/*
 * Handles the New Software page of the IT help desk. Callers outside help desk mode or without the
 * CreateInventoryWS permission are sent to AuthError; everyone else gets one of three outcomes: a
 * submitted entry is saved, a cancel returns to the software list, or the empty form is prepared.
 * On save, handleAdd inserts a SoftwareList row plus optional suite rows and records a success or
 * failure message. execute then marks the chosen or rule-derived workstations as suite
 * installations and redirects. For the empty form, execute presets type and manufacturer and fills
 * request attributes with software types, categories, manufacturers and child CI types for the
 * form's drop-downs.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.SoftwareAddForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SoftwareAddAction extends Action {
    private static Logger logger = Logger.getLogger (SoftwareAddAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

	// Both checks run before any form handling, so a caller who fails either one is forwarded to
	// AuthError without any database work.
	if(!MDHSettings.getInstance ().isITHelpdesk ()) {
	    return mapping.findForward ("AuthError");
	}
        if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"CreateInventoryWS") == false){
                return mapping.findForward("AuthError");
        }

        // These attributes are set for every request that passes the checks, including save and
        // cancel.
        request.setAttribute ( "tabName", ResourcesUtil.getInstance ( ).getResourceBundle( request ).getString( "sdp.header.software") );
        request.setAttribute ( "leftPanelView", "New Software" );

		logger.log(Level.INFO, "Form passed is : {0}", form);
		SoftwareAddForm userForm = (SoftwareAddForm)form;
		// A non-null swAdd means the save button was submitted. Cancel is checked only when swAdd
		// is null, so save wins if both are present.
		if(userForm.getSwAdd() != null){
	  	  	logger.log(Level.INFO, "Software add invoked*.");
			Long ruleId=userForm.getSuiteRuleId();
	  	  	// In a remote setup, a positive suite rule id is refused before anything is saved.
	  	  	if (com.adventnet.servicedesk.asset.util.AssetUtil.isRemote && ruleId>0)
	  	  		return mapping.findForward("AuthError");
			Long softwareId = handleAdd(userForm, request);
			Long [] workstationIds = userForm.getWorkstationIds ();
			// With a positive rule id, the workstation ids from the form are discarded and
			// replaced by those computed from the suite member ids and the rule. Otherwise the
			// form's ids are used as given.
			if(ruleId>0)
				workstationIds=new SoftwareUtil().getSuiteInstallationIds(userForm.getSuitesoftwares(), null, ruleId);
			// A null or empty array skips the update, so software with no workstation ids only
			// gets the insert.
			if (workstationIds != null && workstationIds.length > 0 ){
				new SoftwareUtil().updateAsSuiteInstallation (softwareId, workstationIds);
			}

			// handleAdd returns null on a database error, and softwareId can also be null after a
			// failure before the id was read; in those cases the plain software list is shown. On
			// success the new id picks the view: for example, id 42 gives
			// /SWWorkstationListView.do?criteria=42.
			if(softwareId != null){
				return new ActionForward ("/SWWorkstationListView.do?criteria="+softwareId);
			}
			else{
				return mapping.findForward("show_software_list");
			}
		}
		else if(userForm.getCancel() != null){
			return mapping.findForward("show_software_list");
		}
		
		// Reached only when neither button was pressed. It preselects the type named Managed and a
		// fixed manufacturer, both looked up by name, before the lists are loaded.
		userForm.setType(new SoftwareRepository().getSoftwareTypeId("Managed").toString());//NO I18N
		userForm.setSoftwareManufacturer(new SoftwareRepository().getSoftwareManufacturerId("Microsoft Corporation"));//NO I18N
		getSoftwareType(request);
		getSWCategorys(request);
		request.setAttribute("softwareManufacturer",new SoftwareRepository().getSoftwareManufacturerList().getRows("SoftwareManufacturer"));//NO I18N
		setCIType(request);
		
    	return mapping.findForward("software_add_form");		
    }
	/**
	 * Puts software types, sorted ascending by name, into "software_type" as id/name pairs. An
	 * empty table yields an empty list, but if the query throws, the attribute is never set
	 * because setAttribute sits inside the try.
	 */
	private void getSoftwareType(HttpServletRequest request){
		ArrayList list = new ArrayList();
		try{
				SelectQuery sql = new SelectQueryImpl (Table.getTable ("SoftwareType"));//NO I18N
				sql.addSelectColumn (Column.getColumn ("SoftwareType", "*"));//NO I18N
				Column col = Column.getColumn("SoftwareType","SOFTWARETYPE");//NO I18N
				SortColumn sortCol = new SortColumn(col,true);
				sql.addSortColumn(sortCol);
				DataObject dObject = DataAccessUtil.getInstance ().get(sql);
				if(!dObject.isEmpty ()){
					Iterator iterator = dObject.getRows("SoftwareType");//NO I18N
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						CommonListForm clf = new CommonListForm();
						clf.setId(((Long)row.get("SOFTWARETYPEID")).toString());//NO I18N
						clf.setName((String)row.get("SOFTWARETYPE"));//NO I18N
						list.add(clf);
					}
				}
				request.setAttribute("software_type",list);//NO I18N
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching software type.", e);//NO I18N
			}
	}

	/**
	 * Works like getSoftwareType for categories, with a leading placeholder of id "0" and a
	 * localized label. The attribute is set after the try, so a failed query still leaves a list
	 * holding just the placeholder.
	 */
	private void getSWCategorys(HttpServletRequest request) throws Exception{
		ArrayList list = new ArrayList();
		CommonListForm clf = new CommonListForm();
		clf.setId("0");//NO I18N
		clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addSWAction.selcat"));
		list.add(clf);
		try{
			SelectQueryImpl sql = new SelectQueryImpl (Table.getTable ("SoftwareCategory"));//NO I18N
			sql.addSelectColumn (Column.getColumn ("SoftwareCategory", "*"));//NO I18N
			Column col = Column.getColumn("SoftwareCategory","SOFTWARECATEGORY");//NO I18N
			SortColumn sortCol = new SortColumn(col,true);
			sql.addSortColumn(sortCol);
			DataObject swCategoryDO = DataAccessUtil.getInstance ().get(sql);
			if(swCategoryDO.containsTable("SoftwareCategory")){//NO I18N
				Iterator it = swCategoryDO.getRows("SoftwareCategory");//NO I18N
				while(it.hasNext()){
					Row swCategoryRow = (Row)it.next();
					Long swCategoryId = (Long)swCategoryRow.get("SOFTWARECATEGORYID");//NO I18N
					String swCategory = (String)swCategoryRow.get("SOFTWARECATEGORY");//NO I18N
					clf = new CommonListForm();
					clf.setId(swCategoryId.toString());
					clf.setName(swCategory);
					list.add(clf);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while fetching software category.", e);//NO I18N
		}
		request.setAttribute("software_category",list);//NO I18N
	}

	/**
	 * Inserts one SoftwareList row from the form and returns its generated SOFTWAREID, or null on
	 * a database error. Success and failure are reported through request messages rather than
	 * thrown to execute.
	 */
	private Long handleAdd(SoftwareAddForm form, HttpServletRequest request) throws Exception {
		String swName = form.getSoftwareName();
		String version = form.getVersion();
		String type = form.getType ();
		String desc = form.getDesc();
		String category = form.getCategory();
		Long swmfg = form.getSoftwareManufacturer();
		Long softwareId = null;
		Double cost = form.getCost();
		String [] imagesArr = form.getImages();
		// An empty image array is treated the same as none, so the image helpers receive null.
		if(imagesArr==null || imagesArr.length==0) {
			imagesArr = null;
		}
		String images = null;
		try {
			DataObject dObject = ResourcesUtil.getInstance ().constructDataObject ();
			Row row = new Row ("SoftwareList");//NO I18N
			row.set ("SOFTWARENAME", swName);//NO I18N
			row.set ("PRODUCTVERSION", version);//NO I18N
			// Type and category must be numeric strings. A non-numeric value throws
			// NumberFormatException, which the generic catch turns into the failure message while
			// softwareId is still null.
			row.set ("SOFTWARETYPEID", new Long (type));//NO I18N
			row.set ("SWMANUFACTURERID", swmfg);//NO I18N
			row.set ("DESCRIPTION", desc);//NO I18N
			row.set ("SOFTWARECATEGORYID", new Long (category));//NO I18N
			// Cost and images are stored only when the ServiceCatalog module is on. Otherwise
			// images stays null for the upload handling after the insert.
			if(ServiceDeskUtil.getInstance ().isModuleEnabled ("ServiceCatalog")){//NO I18N
				row.set ("COST", ServiceDeskUtil.getDouble2Dec(cost));//NO I18N
				images = ImageUtil.getInstance ().getImageNamesFromImgPath (imagesArr);
				row.set ("IMAGES", images);//NO I18N
			}
			String ciTypeId = request.getParameter("swCIType");
			Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"),"Managed",0);
			Long swTypeId = (Long)DBUtilities.getInstance().getResultObject("SoftwareType",criteria,"SOFTWARETYPEID");
			// An explicit swCIType other than "-1" wins. Otherwise, if the chosen type is the
			// Managed type, the Software CI type id is used, and any other type gets no CITYPEID.
			// For example, swCIType "-1" with type equal to the Managed id takes the Software CI
			// type.
			if(ciTypeId !=null && !"-1".equals(ciTypeId)){
				row.set("CITYPEID",new Long(ciTypeId));
			}else if(swTypeId.equals(new Long(type))){
				Long swCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
				row.set("CITYPEID",swCITypeId);
			}
			
			dObject.addRow (row);
			// The generated id is read from the object returned by add, so dObject must be
			// replaced by that result before the lookup below.
			dObject = ResourcesUtil.getInstance ().add (dObject);
			if(dObject.containsTable("SoftwareList")){//NO I18N
				softwareId = (Long)dObject.getFirstRow("SoftwareList").get("SOFTWAREID");//NO I18N
				ImageUtil.getInstance().handleUploadedImages(softwareId, ImageUtil.UploadEntity.software_software_image, null, images);
			}
			// Suite members are written in a second add after the software exists, because each
			// SuiteSoftwares row needs the new id as SUITESOFTWAREID. slistRow must be read before
			// dObject is replaced by the fresh object.
			Long [] suiteSoftwareIds = form.getSuitesoftwares();
			if( suiteSoftwareIds  != null && suiteSoftwareIds.length>0)
			{
				Row slistRow=dObject.getFirstRow("SoftwareList");
				dObject=ResourcesUtil.getInstance().constructDataObject();
				for(Long swId:suiteSoftwareIds)
				{
					row=new Row("SuiteSoftwares");
					row.set("SUITESOFTWAREID", slistRow.get("SOFTWAREID"));
					row.set("SOFTWAREID", swId);
					dObject.addRow(row);
				}
				// A SuiteScanRule row is written only together with suite members; a rule id with
				// no members is not stored here.
				if(form.getSuiteRuleId()!=null)
				{
					row=new Row("SuiteScanRule");
					row.set("SOFTWAREID", slistRow.get("SOFTWAREID"));
					row.set("RULEVALUE", form.getSuiteRuleId());
					dObject.addRow(row);
				}
				ResourcesUtil.getInstance().add(dObject);
			}
			String message = ResourcesUtil.getInstance().getResourceBundle ( request ).getString ( "sdp.inventory.addSWAction.successMsg" );
			ServiceDeskUtil.addSuccessMessage(request,message);
		}
		catch(com.adventnet.persistence.DataAccessException dae) {
			logger.log(Level.SEVERE, "Exception occurred.", dae);//NO I18N
			Hashtable ht = new Hashtable ();
			ht.put ("ER_NO_REFERENCED_ROW","Software is referening Software Type.  It seems that the corresponding SoftwareType is deleted.  Hence cannot add this software entry");//NO I18N
			ht.put ("ER_DUP_ENTRY","Software with same software name already exists.  Hence cannot add this software entry.");//NO I18N
			ht.put ("Default_Message","Database exception while adding software.");//NO I18N
			AssetUtil.handleException((int)dae.getErrorCode (),request,ht);
			return null;
		}	
		catch(Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle ( request ).getString ( "sdp.inventory.addSWAction.exceptionMsg" );
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage ( request, message, true);
		}
		return softwareId;
	}

	/**
	 * Lists the child CI types of the Software CI type in "ciTypeList". Names are indented by
	 * hierarchy level: with CHILDLEVEL 2, "X" becomes "&nbsp;&nbsp;&nbsp;&nbsp;-X".
	 */
	private void setCIType(HttpServletRequest request) throws Exception{
		// If no CI type matches the name from getEditedCIType("Software"), swInstID is null and
		// ciTypeList is not set at all.
		Long swInstID = (Long)DBUtilities.getInstance().getResultObject("CIType",new Criteria(Column.getColumn("CIType","TYPENAME"),CMDBUtil.getInstance().getEditedCIType("Software"), 2),"TYPEID");//No I18N
		logger.log(Level.INFO, "==swInstID" + swInstID);
		if(swInstID != null){
			Vector childVec = CMDBUtil.getInstance().getChildCITypeIds(swInstID,null);
			logger.log(Level.INFO, "===childVec=" + childVec);
			ArrayList list = new ArrayList();
			CommonListForm clf = new CommonListForm();
			for(int i=0;i<childVec.size();i++){
				Long childCITypeID = (Long)childVec.get(i);
				clf = new CommonListForm();
				clf.setId(childCITypeID.toString());
				// A child with no CHILDLEVEL keeps its plain name, with neither dash nor
				// indentation.
				Long sibLevel = (Long)DBUtilities.getInstance().getResultObject("CITypeHierarchy",new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"),childCITypeID, 2),"CHILDLEVEL");//No I18N
				String displayName = CMDBUtil.getInstance().getCIType(childCITypeID);
				if(sibLevel != null){
					displayName = "-"+displayName;
					for(int j=0; j< sibLevel.intValue(); j++){
						displayName = "&nbsp;&nbsp;"+displayName;
					}
				}
				clf.setName(displayName);
				list.add(clf);
			}
			logger.log(Level.INFO, "===list=" + list);
			request.setAttribute("ciTypeList",list);
			
		}
	}
}
