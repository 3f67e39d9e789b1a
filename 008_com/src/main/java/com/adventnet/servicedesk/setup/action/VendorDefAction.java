/*
 * Serves the vendor admin page as a Struts action: it checks that the Assets module is on, puts
 * currency data on the request, then takes exactly one branch chosen from the mode parameter and
 * whichever button field the form carries. The branches load a vendor for editing, delete one,
 * update one, add one, cancel, or open the popup form. Every branch that does not return early
 * ends by setting divToShow on the form, loading the vendor list view and forwarding to
 * vendorPage. getVendorDetails is the shared loader: setVendorInfoInForm copies its result into
 * the form, and saveVendorInfo changes it and writes it back. The update path wraps the load and
 * the save in one user transaction, and setFormValueNull clears the form after each add or update
 * so the next view starts empty.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts shares one Action instance across requests, so all per-request data lives in locals, the
 * form and request attributes; the only field is the static logger.
 */
public class VendorDefAction extends Action {
	
  private static Logger logger = Logger.getLogger(VendorDefAction.class.getName());
	/**
	 * Returns AuthError when the module is disabled, when a delete, update or add comes without
	 * POST, or when vendor_view is asked for without the SDAdmin role or while AssetUtil.isRemote
	 * is set. The popup flows return vendorPopUpPage, and every other path falls through to
	 * vendorPage.
	 */
	public ActionForward execute(ActionMapping mapping,
           ActionForm form,
           HttpServletRequest request,
           HttpServletResponse response)
           throws Exception {

	  // Checked before anything else, so a request for a disabled module gets no attributes set
	  // and no data read.
	  if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
      return mapping.findForward("AuthError");
    }
    
		logger.log(Level.INFO, "Inside VendorDefAction ......... ");
		
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		VendorDefForm f = (VendorDefForm) form;
		
		// The id parameter is used only by the edit and delete branches; the update branch takes
		// its vendor id from the form's itemID instead.
		String mode = request.getParameter("mode");
		String orgID = request.getParameter("id");
		
		// Set on every request, before any branch, so the currency choices are present whatever
		// outcome the page shows.
		request.setAttribute("currencyItr", new CurrencyUtil().getAllFrequentCurrency());
		try {
			String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
			request.setAttribute("currency",currency );
		}catch (Exception e) {
			request.setAttribute("currency", "$");
			String msg = "Exception while trying to get default currency. Hence using \"$\" as default currency.";
			logger.log(Level.SEVERE, msg, e);
		}
		
		// itemID is the vendor being updated; new Long(vendorID) further down throws
		// NumberFormatException if it is null or not numeric, and the update branch's generic
		// catch handles that.
		String vendorID = f.getItemID();
		logger.log(Level.FINEST, "vendorID : {0}", vendorID);
		// A non-null value in any of these button fields marks that button as the action taken;
		// each branch sets its own buttons back to null afterwards so the same values are not
		// acted on again if the form instance is reused.
		String updateButton = f.getUpdateButton();
		logger.log(Level.FINEST, "updateButton : {0}", updateButton);
		String updateAndAddNew = f.getUpdateAndAddNew();
		logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
		String cancel = f.getCancel();
		logger.log(Level.FINEST, "cancel : {0}", cancel);
		String addButton = f.getAddButton();
		logger.log(Level.FINEST, "addButton : {0}", addButton);
		String addAndAddNew = f.getAddAndAddNew();
		logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
		String addNew = f.getAddNew();
		logger.log(Level.FINEST, " addNew : {0}", addNew);
	    
		// Starts at the list view; only toShowView=addForm or a branch that handles a vendor
		// switches it to the detail view.
		String divToShow="listView";
		
		
		String toShowView = request.getParameter("toShowView");
		logger.log(Level.FINEST, "toShowView : {0}", toShowView);
		if(toShowView!=null && toShowView.equals("addForm")){
			divToShow="detView";
		}
		
		logger.log(Level.FINEST, "divToShow : {0}", divToShow);
		String popup = request.getParameter("popup");
		logger.log(Level.FINEST, "popup : {0}", popup);
        
		// Cleared before dispatch so a value left in the form does not carry over; only the edit
		// branch sets it again from the request.
		f.setToShow(null);
		// The else-if chain runs only one action per request, and the order of the tests matters.
		// For example, mode=edit&id=5 loads vendor 5 here, while mode=vendor_view with an id skips
		// this branch and reaches the role check at the end.
		if( orgID!=null && mode!=null && !"vendor_view".equals(mode))
		{
			if(mode.equals("edit")) {
				try{
					// A non-numeric id throws NumberFormatException, which falls to the generic
					// catch below; a missing vendor throws the ServiceDeskException from
					// getVendorDetails.
					setVendorInfoInForm(new Long(orgID),form,request);
					String toShow=request.getParameter("toShow");
					// An empty string and the literal text "null" count as no value, because the
					// JSP can send either for an unset field.
					if(toShow!=null && !toShow.equals("") && !toShow.equals("null")){
						f.setToShow(toShow);
					}else{
						f.setToShow(null);
					}
          divToShow="detView";
          request.setAttribute("showWizard","true");
        }
        catch(ServiceDeskException sde){
          // Maps error-code names to localized messages with the vendor label filled in, and is
          // passed to handleException with the exception's error code; Default_Message is the
          // entry that holds the general failure text.
          Hashtable ht= new Hashtable();
          ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
          ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
          ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
          logger.log(Level.SEVERE, "Exception while fetching the vendor details ", sde);
          
        }
        catch(DataAccessException dae){
          Hashtable ht= new Hashtable();
          ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
          ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
          logger.log(Level.SEVERE, "Exception while fetching the vendor details ", dae);
          
        }
        catch(Exception e){
          ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")),true);
          ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor","Error while editing the request id: "+orgID,"",1,2);
          logger.log(Level.SEVERE, " Exception while trying to get the vendor details : ", e);
          
        }
			}
			else if(mode.equals("delete")) {
				// Deletion changes data, so a GET is refused before anything is removed.
				if(!"POST".equals(request.getMethod())) {
          logger.log(Level.INFO, "Error Thrown for Get Request");
          return mapping.findForward("AuthError");
        }
				try {
					// Removes the SDOrganization rows whose ORG_ID matches the id; the
					// ER_ROW_IS_REFERENCED entry below covers a vendor that other rows still point
					// to.
					ResourcesUtil.getInstance()
					.delete(new Criteria(Column.getColumn("SDOrganization","ORG_ID"),new Long(orgID),0));
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor","Id: "+orgID+" deleted.","",2,3);
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
				}
				catch (DataAccessException dae) {
					logger.log(Level.SEVERE, "Exception occurred while deleting vendor.", dae);
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
	        		ht.put("ER_ROW_IS_REFERENCED",  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
	        		ht.put("Default_Message",  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				} catch(Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while deleting vendor.", e);
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")),true);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor","Error while deleting vendor id: "+orgID,e.toString(),1,3);
				}
			}
		}
		else if((updateButton != null || updateAndAddNew != null) && "saveInAdmin".equals(mode)) {
			// Updates are accepted only through POST, like deletes.
			if(!"POST".equals(request.getMethod())) {
        logger.log(Level.INFO, "Error Thrown for Get Request");
        return mapping.findForward("AuthError");
      }
			try{
        // The transaction begins before the vendor is read, so the read and all the separate
        // writes in saveVendorInfo commit or roll back together; each catch below calls
        // ServiceDeskUtil.rollback.
        ResourcesUtil.getInstance().getUserTransaction().begin();
				DataObject vendorDO = getVendorDetails(new Long(vendorID));
				if(vendorDO.containsTable("SDOrganization")){
                	// The stored name is read before saveVendorInfo overwrites it. On the plain
                	// update path, setCompVendorDetails later replaces this attribute with the
                	// saved name.
                	String vendorName = (String)vendorDO.getFirstValue("SDOrganization","NAME");
                	request.setAttribute("vendorName",vendorName);
                }
				// Returns the DataObject written by the final update; the success message is added
				// only when that is non-null.
				DataObject vendor_saved = saveVendorInfo(new Long(vendorID), form);
        ResourcesUtil.getInstance().getUserTransaction().commit();
        if( vendor_saved!= null ) {
          // Update-and-add-new gets the generic saved message, and a plain update gets the
          // sdp.admin.vendor.savevendor.success.addproduct message instead.
          if(updateAndAddNew != null && !updateAndAddNew.equals("")){
            ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
          }
          else{
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.vendor.savevendor.success.addproduct"));//savevendor.success.addproduct
          }
        }
        // The form is cleared after commit. Update-and-add-new leaves it blank for the next
        // vendor, while a plain update reloads the saved values from the database so the page
        // shows what was stored.
        setFormValueNull((VendorDefForm) form);
        if(updateAndAddNew != null) {
          divToShow="detView";
        }
        else{
          setVendorInfoInForm(new Long(vendorID), form, request);
          f.setToShow(null);
          divToShow="detView";
        }
        
        request.setAttribute("showWizard","true");
      }
      catch(ServiceDeskException sde){
        // A ServiceDeskException here is most often the not-found code thrown by getVendorDetails,
        // which the ER_NO_DATA_EXISTS entry below turns into a message.
        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Vendor : " + vendorID);
        Hashtable ht= new Hashtable();
        ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
        logger.log(Level.SEVERE, "Exception while saving the vendor.", sde);
        
        divToShow="detView";
      }
      catch(DataAccessException dae){
        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Vendor : " + vendorID);
        Hashtable ht= new Hashtable();
        ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
        logger.log(Level.SEVERE, "Exception while saving the vendor details ", dae);
        
        // The vendor id is kept on the request so the detail view still knows which vendor failed
        // to save.
        request.setAttribute("vendorID", vendorID);
        divToShow="detView";
      }
      catch(Exception e){
        ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Vendor : " + orgID);
        ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")),true);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor","Exception while updation of Vendor Id: "+orgID,e.toString(),1,2);
        logger.log(Level.SEVERE, " Exception while saving the vendor details : ", e);
        
        request.setAttribute("vendorID", orgID);
        divToShow="detView";
      }
      
      // Both update buttons are reset whatever the outcome, so a reused form does not submit the
      // update again.
      f.setUpdateButton(null);
      f.setUpdateAndAddNew(null);
			
		}
		else if((addButton != null || addAndAddNew != null) && ("saveInAdmin".equals(mode)||"addInPopUp".equals(mode))) {
      // Adding is also refused for GET, in both the admin page and the popup modes.
      if(!"POST".equals(request.getMethod())) {
        logger.log(Level.INFO, "Error Thrown for Get Request");
        return mapping.findForward("AuthError");
      }
      // Stays null when the add fails, which keeps the success message further down from being
      // added.
      DataObject addedCatg = null;
      try{
        // addVendorInfo reads the form, so the form must be cleared only after this call; clearing
        // it first would add an empty vendor.
        addedCatg = VendorUtil.getInstance().addVendorInfo(form);
        setFormValueNull((VendorDefForm) form);
        // The new vendor's generated ORG_ID is read back from the returned DataObject and used
        // both to reload the form and for the popup.
        Long venID = (Long)addedCatg.getFirstValue("SDOrganization","ORG_ID");
        if(addAndAddNew != null){
          divToShow="detView"; 
        }
        else{
          // A plain add reloads the new vendor into the form, so the detail view shows the stored
          // record rather than the raw input.
          setVendorInfoInForm(venID, form, request);
          f.setToShow(null);
          divToShow="detView";
        }
        request.setAttribute("showWizard","true");
        // In the popup flow the new id is put on the form and closeWindow is set, then the method
        // returns before the success-message block, so a popup add gets no success message.
        if(addNew!=null && addNew.equals("true")){
          f.setOrganizationID(venID.toString());
          request.setAttribute("closeWindow","true");
          return mapping.findForward("vendorPopUpPage");
        }
        
      }
      catch(DataAccessException dae){
        // Duplicate names, missing references and missing required values each map to their own
        // add-failure message through the table below.
        ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Vendor.");
        Hashtable ht= new Hashtable();
        ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
        logger.log(Level.SEVERE, "Exception while adding the vendor details ", dae);
        
        divToShow="detView";
        // After a failed popup add, the addNew flag is restored and the popup is shown again, so
        // the user stays in the popup and sees the error.
        if(addNew!=null && addNew.equals("true")) {
          f.setAddNew("true");
          return mapping.findForward("vendorPopUpPage");
        }
      }
      catch(Exception e){
        // Any other add failure is reported on the page and written to the system log.
        ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Vendor.");
        ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")),true);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor","Error while adding the vendor details",e.toString(),1,1);
        logger.log(Level.SEVERE, " Exception while adding the vendor details : ", e);
        
        divToShow="detView";
        if(addNew!=null && addNew.equals("true")) {
          f.setAddNew("true");
          return mapping.findForward("vendorPopUpPage");
        }
      }
      // Add-and-add-new gets the generic added message, and a plain add gets the
      // sdp.admin.vendor.addvendor.success.addproduct message.
      if(addedCatg!=null){
        if(addAndAddNew != null && !addAndAddNew.equals("")){
          ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.vendor")));
        }
        else{
          ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.vendor.addvendor.success.addproduct")); //addvendor.success.addproduct
        }
      }
      // Both add buttons are reset after every outcome that does not return early.
      f.setAddButton(null);
      f.setAddAndAddNew(null);
    }
    else if(cancel != null ){
    	// Cancel only clears the form; divToShow stays at the list view unless toShowView asked
    	// for the add form.
    	f.setCancel(null);
    	setFormValueNull((VendorDefForm) form);
    	
    }

    else if(popup!=null && popup.equals("true")){
      // Opens a blank popup form; addNew=true tells the later add branch to answer with the popup
      // page.
      f.setAddNew("true");
      request.setAttribute("showWizard","true");
      return mapping.findForward("vendorPopUpPage");
    }
    else if("vendor_view".equals(mode) && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||AssetUtil.isRemote) ) {
    	return mapping.findForward("AuthError");
    }
    // The JSP reads divToShow from the form to decide whether the list or the detail view is
    // shown.
    f.setDivToShow(divToShow);
    
    try{
      // Loads the vendor list view onto the request; if this fails, only a message is added and
      // the page is still rendered.
      AdminUtil.getInstance().setCVToRequest("vendor",request);
    }
    catch(Exception dae){
      ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.vendor.listview.failure"), true);
      logger.log(Level.SEVERE, " Exception while trying to get the vendors List.", dae);
    }
    // Set again here so every forward to vendorPage carries it, including the cancel path and the
    // default path.
    request.setAttribute("showWizard","true");
    return mapping.findForward("vendorPage");
  }
	
	/**
	 * Loads the vendor with getVendorDetails, which throws if it does not exist, and copies the
	 * organization name, description, currency and contact person into the form. Phone, email, fax
	 * and URL come from a second lookup in AaaContactInfo, and the address from one in
	 * AaaPostalAddress. Exceptions go up to execute, which handles them in the branch that called
	 * it.
	 */
	private void setVendorInfoInForm(Long vendorID, ActionForm form, HttpServletRequest request) throws Exception { 
      
      logger.entering("VendorDefAction","setVendorInfoInForm",new Object[]{vendorID,form,request});
      VendorDefForm f = (VendorDefForm) form;
			DataObject vendorDO = getVendorDetails(vendorID);
        	logger.log(Level.FINEST, "The vendor details : {0}", vendorDO);
        
        	if(vendorDO.containsTable("SDOrganization")){
        		 // itemID is set only when the organization row exists; the update branch later
        		 // reads it back as the vendor to save.
        		 f.setItemID(vendorID.toString());
        		String vendorName = (String)vendorDO.getFirstValue("SDOrganization","NAME");
                f.setOrganizationName(vendorName);
                f.setOrganizationDesc((String)vendorDO.getFirstValue("SDOrganization","DESCRIPTION"));
                setCompVendorDetails(request,vendorID,vendorName);
        	}
        	if(vendorDO.containsTable("VendorDefinition")){
        		// Both values go through toString(), so they must be non-null when
        		// VendorDefinition is present; a null value throws, and the exception goes up to
        		// the caller.
        		f.setVendorCurrency(vendorDO.getFirstValue("VendorDefinition","CURRENCYID").toString());
        		f.setContactPerson(vendorDO.getFirstValue("VendorDefinition","CONTACTPERSON").toString());
        		
        	}
        	if(vendorDO.containsTable("SDOrgContactInfo")){
                // The link table holds only the contact id. The contact row itself is fetched by a
                // lookup keyed on CONTACTINFO_ID alone, and a null id leaves the contact fields in
                // the form unchanged.
                Long contID =(Long)vendorDO.getFirstValue("SDOrgContactInfo","CONTACTINFO_ID");
                if(contID!=null){
                  Row contRow = new Row("AaaContactInfo");
                  contRow.set("CONTACTINFO_ID",contID);
                  DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo",contRow);
                  logger.log(Level.FINEST, "The contact information for the organization is {0}",contactDO);
                  Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                  f.setOrganizationEmail((String)contactInfoRow.get("EMAILID"));
                  f.setOrganizationPhone((String)contactInfoRow.get("LANDLINE"));
                  f.setOrganizationFax((String)contactInfoRow.get("FAX"));
                  f.setOrganizationUrl((String)contactInfoRow.get("WEB_URL"));
                }
              }
        	if(vendorDO.containsTable("SDOrgPostalAddr")){
              // The address is fetched the same way through the POSTALADDR_ID held in the link
              // table; the form's address fields are filled only when that id is present.
              Long addID =(Long)vendorDO.getFirstValue("SDOrgPostalAddr","POSTALADDR_ID");
              if(addID!=null){
                Row adrRow = new Row("AaaPostalAddress");
                adrRow.set("POSTALADDR_ID",addID);
                DataObject adrDO = DataAccessUtil.getInstance().get("AaaPostalAddress",adrRow);
                logger.log(Level.FINEST, "The address DO for the organization is {0}",adrDO);
                Row addressRow = adrDO.getFirstRow("AaaPostalAddress");
                f.setDoorNumber((String)addressRow.get("DOOR_NO"));
                f.setStreet((String)addressRow.get("STREET"));
                f.setLandmark((String)addressRow.get("LANDMARK"));
                f.setCity((String)addressRow.get("CITY"));
                f.setPostalCode((String)addressRow.get("POSTALCODE"));
                f.setState((String)addressRow.get("STATE"));
                f.setCountry((String)addressRow.get("COUNTRY"));
              }
            }
            logger.exiting("VendorDefAction","setVendorInfoInForm");
        }
    
    /**
     * Puts the vendor name, the id (as a Long) and module=vendor on the request for the detail
     * view. In the catch, the name is HTML-encoded before it is placed in the failure message that
     * is shown on the page.
     */
    private void setCompVendorDetails(HttpServletRequest request, Long id, String vendorName) throws Exception{
      try{
       request.setAttribute("vendorName",vendorName);
       request.setAttribute("vendorID",id);
       request.setAttribute("module","vendor");
      }
      catch (Exception e) {
        String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.vendor.showproducts.failure"), XSSEncoder.getInstance().encodeHTML(vendorName));//showproducts.failure
        logger.log(Level.SEVERE, msg, e);
        ServiceDeskUtil.addFailureMessage(request,msg,true);
      }
    }
    
    /**
     * Runs inside the caller's transaction. It reads the form, reloads the current vendor, and
     * changes the name and description in that DataObject. Currency and contact person are changed
     * by direct UpdateQuery calls. Existing address and contact rows are updated in their own
     * DataObjects, and rows that do not exist yet are added to the vendor DataObject. A final
     * update writes the vendor DataObject, and the collected audit text goes to the system log.
     */
    private DataObject saveVendorInfo(Long vendorID, ActionForm form) throws Exception {
        logger.entering("VendorDefAction","saveVendorInfo",new Object[]{vendorID,form});
        VendorDefForm f = (VendorDefForm) form;
    	// Collects "Field: value" pieces for the audit log. For example, name V1 with description
    	// d gives "\nName: V1, \nDescription: d, ". The contact pieces are added without a leading
    	// newline.
    	StringBuffer vendorBuf = new StringBuffer();
        String organizationName = f.getOrganizationName();
        logger.log(Level.FINEST, "organizationName .. {0}",organizationName);
        String vendorCurrency = f.getVendorCurrency();
        logger.log(Level.FINEST, "vendorCurrency .. {0}",vendorCurrency);
        String organizationDesc = f.getOrganizationDesc();
        logger.log(Level.FINEST, "organizationDesc .. {0}",organizationDesc);
        String doorNumber = f.getDoorNumber();
        logger.log(Level.FINEST, "doorNumber .. {0}",doorNumber);
        String street = f.getStreet();
        logger.log(Level.FINEST, "street .. {0}",street);
        String landmark = f.getLandmark();
        logger.log(Level.FINEST, "landmark .. {0}",landmark);
        String city = f.getCity();
        logger.log(Level.FINEST, "city .. {0}",city);
        String postalCode = f.getPostalCode();
        logger.log(Level.FINEST, "postalCode .. {0}",postalCode);
        String state = f.getState();
        logger.log(Level.FINEST, "state .. {0}",state);
        String country = f.getCountry();
        logger.log(Level.FINEST, "country .. {0}",country);
        String organizationEmail = f.getOrganizationEmail();
        logger.log(Level.FINEST, "organizationEmail .. {0}",organizationEmail);
        String organizationPhone = f.getOrganizationPhone();
        logger.log(Level.FINEST, "organizationPhone .. {0}",organizationPhone);
        String organizationFax = f.getOrganizationFax();
        logger.log(Level.FINEST, "organizationFax .. {0}",organizationFax);
        String organizationUrl = f.getOrganizationUrl();
        logger.log(Level.FINEST, "organizationUrl .. {0}",organizationUrl);
        String jobTitle = f.getJobTitle();
        logger.log(Level.FINEST, "jobTitle .. {0}",jobTitle);
        String contactPerson = f.getContactPerson();
        logger.log(Level.FINEST, "contactPerson .. {0}",contactPerson);
        // getVendorDetails is loaded again here rather than reusing the caller's copy, so the
        // changes are applied to a fresh DataObject inside the same transaction.
        DataObject vendorDO_before = getVendorDetails(vendorID);
        logger.log(Level.FINEST, "The vendor details before updation is {0}", vendorDO_before);
        if(vendorDO_before.containsTable("SDOrganization")){
          vendorDO_before.set("SDOrganization","NAME", organizationName);
          vendorDO_before.set("SDOrganization","DESCRIPTION", organizationDesc);
          vendorBuf.append("\nName: "+organizationName+", ");
          vendorBuf.append("\nDescription: "+organizationDesc+", ");
        }
        if(vendorDO_before.containsTable("VendorDefinition")){
         
          // The currency is rewritten only when the stored CURRENCYID is non-null; new
          // Long(vendorCurrency) throws NumberFormatException for non-numeric form input, which
          // rolls back the whole update.
          Long vendorCurrencyId = (Long)vendorDO_before.getFirstValue("VendorDefinition","CURRENCYID");
          if(vendorCurrencyId != null){
            UpdateQuery uquery = new UpdateQueryImpl("VendorDefinition");
            Criteria cri = new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorID, 0);
            uquery.setCriteria(cri);
            uquery.setUpdateColumn("CURRENCYID", new Long(vendorCurrency));
            ResourcesUtil.getInstance().update(uquery);
            vendorBuf.append("\nCurrency: "+vendorCurrency+", ");
          }
          // An empty contact person in the form leaves the stored value as it is, so this path
          // cannot clear it.
          if(contactPerson != null && !contactPerson.equals("")){
            UpdateQuery uquery = new UpdateQueryImpl("VendorDefinition");
            Criteria cri = new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorID, 0);
            uquery.setCriteria(cri);
            uquery.setUpdateColumn("CONTACTPERSON", contactPerson);
            ResourcesUtil.getInstance().update(uquery);
            vendorBuf.append("\nCONTACTPERSON: "+contactPerson+", ");
          }
        }
        if(vendorDO_before.containsTable("SDOrgPostalAddr")){
          Long editAdrID =(Long)vendorDO_before.getFirstValue("SDOrgPostalAddr","POSTALADDR_ID");
          // An existing address has all seven fields overwritten with the form values, including
          // empty or null ones; that address is updated in its own DataObject, apart from the
          // vendor DataObject.
          if(editAdrID!=null){
            Row editAdrRow = new Row("AaaPostalAddress");
            editAdrRow.set("POSTALADDR_ID",editAdrID);
            DataObject editAdrDO = DataAccessUtil.getInstance().get("AaaPostalAddress",editAdrRow);
            logger.log(Level.FINEST, "The existing postal address DO is {0}",editAdrDO);
            Row editAddressRow = editAdrDO.getFirstRow("AaaPostalAddress");
            editAddressRow.set("DOOR_NO",doorNumber);
            editAddressRow.set("STREET",street);
            editAddressRow.set("LANDMARK",landmark);
            editAddressRow.set("CITY",city);
            editAddressRow.set("POSTALCODE",postalCode);
            editAddressRow.set("STATE",state);
            editAddressRow.set("COUNTRY",country);
            vendorBuf.append("\nAddress: "+doorNumber+", "+street+", "+landmark+", ");
            vendorBuf.append("\nCity: "+city+", ");
            vendorBuf.append("\nState: "+state+", ");
            vendorBuf.append("\nPostal Code: "+postalCode+", ");
            vendorBuf.append("\nCountry: "+country+", ");
            editAdrDO.updateRow(editAddressRow);
            DataObject updatedAddress = ResourcesUtil.getInstance().update(editAdrDO);
            logger.log(Level.FINEST, "The updated postal address is {0}",updatedAddress);
          }
        }//add
        else if(doorNumber != null && !doorNumber.equals("")){
          Row r_ed_contact = new Row("AaaPostalAddress");
          r_ed_contact.set("DOOR_NO",doorNumber);
          r_ed_contact.set("STREET",street);
          r_ed_contact.set("LANDMARK",landmark);
          r_ed_contact.set("CITY",city);
          r_ed_contact.set("POSTALCODE",postalCode);
          r_ed_contact.set("STATE",state);
          r_ed_contact.set("COUNTRY",country);
          vendorDO_before.addRow(r_ed_contact);
          vendorBuf.append("\nAddress: "+doorNumber+", "+street+", "+landmark+", ");
          vendorBuf.append("\nCity: "+city+", ");
          vendorBuf.append("\nState: "+state+", ");
          vendorBuf.append("\nPostal Code: "+postalCode+", ");
          vendorBuf.append("\nCountry: "+country+", ");
          Row r_ed_user_contact = new Row("SDOrgPostalAddr");
          r_ed_user_contact.set("ORG_ID", vendorID);
          // The link row copies POSTALADDR_ID from the new address row as it is held in the
          // DataObject, so both rows are written by the single update at the end of the method.
          r_ed_user_contact.set("POSTALADDR_ID", r_ed_contact.get("POSTALADDR_ID"));
          vendorDO_before.addRow(r_ed_user_contact);
        }
        if(vendorDO_before.containsTable("SDOrgContactInfo")){
          Long editContID =(Long)vendorDO_before.getFirstValue("SDOrgContactInfo","CONTACTINFO_ID");
          // An existing contact row has all four fields overwritten, so blank form fields blank
          // the stored values.
          if(editContID!=null){
            Row editContRow = new Row("AaaContactInfo");
            editContRow.set("CONTACTINFO_ID",editContID);
            DataObject editContactDO = DataAccessUtil.getInstance().get("AaaContactInfo",editContRow);
            logger.log(Level.FINEST, "The existing contact information for the organization is {0}",editContactDO);
            Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
            editContactInfoRow.set("EMAILID",organizationEmail);
            editContactInfoRow.set("LANDLINE",organizationPhone);
            editContactInfoRow.set("FAX",organizationFax);
            editContactInfoRow.set("WEB_URL",organizationUrl);
            vendorBuf.append("E-mail: "+organizationEmail+", ");
            vendorBuf.append("Phone: "+organizationPhone+", ");
            vendorBuf.append("Fax: "+organizationFax+", ");
            vendorBuf.append("Web URL: "+organizationUrl);
            editContactDO.updateRow(editContactInfoRow);
            DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
            logger.log(Level.FINEST, "The updated contact info is {0}",updatedContactInfo);
          }
        }//add
        else
        {
          Row r_ed_contact = new Row("AaaContactInfo");
          // A new contact row gets only the non-empty fields, and it and its SDOrgContactInfo link
          // are added only if at least one of the four fields had a value.
          boolean isDataAvailable = false;
          if(organizationEmail != null && !organizationEmail.equals("")){
            r_ed_contact.set("EMAILID",organizationEmail);
            vendorBuf.append("E-mail: "+organizationEmail+", ");
            isDataAvailable = true;
          }
          if(organizationPhone != null && !organizationPhone.equals("")){
            r_ed_contact.set("LANDLINE",organizationPhone);
            vendorBuf.append("Phone: "+organizationPhone+", ");
            isDataAvailable = true;
          }
          if(organizationFax != null && !organizationFax.equals("")){
            r_ed_contact.set("FAX",organizationFax);
            vendorBuf.append("Fax: "+organizationFax+", ");
            isDataAvailable = true;
          }
          if(organizationUrl != null && !organizationUrl.equals("")){
            r_ed_contact.set("WEB_URL",organizationUrl);
            vendorBuf.append("Web URL: "+organizationUrl);
            isDataAvailable = true;
          }
          if(isDataAvailable){
            vendorDO_before.addRow(r_ed_contact);
            Row r_ed_user_contact = new Row("SDOrgContactInfo");
            r_ed_user_contact.set("ORG_ID", vendorID);
            r_ed_user_contact.set("CONTACTINFO_ID",r_ed_contact.get("CONTACTINFO_ID"));
            vendorDO_before.addRow(r_ed_user_contact);
          }
        }
        logger.log(Level.FINEST, "Organization DataObject being updated is {0}",vendorDO_before);
        // One update writes the name and description changes together with any new address or
        // contact rows and their links.
        DataObject vendorDO_after = ResourcesUtil.getInstance().update(vendorDO_before);
        
        // The audit text is logged only after the update succeeds; a failure above throws first,
        // so no log entry is made.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Vendor",vendorBuf.toString(),"",2,2);
        logger.exiting("VendorDefAction","saveVendorInfo",vendorDO_after);
        return vendorDO_after;
        
    }
    
    /**
     * Fetches the OrganizationInfo personality for the ORG_ID, which carries the organization row
     * with its vendor, contact-link and address-link rows. If the result is empty and has no
     * SDOrganization table, it throws a ServiceDeskException coded ER_NO_DATA_EXISTS, which
     * execute's catch blocks map to the not-found message.
     */
    private DataObject getVendorDetails(Long vendorID) throws Exception {
        logger.entering("VendorDefAction","getVendorDetails",vendorID);
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorID, 0);
        DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo", criteria);
        if (vendorDO.isEmpty() && !vendorDO.containsTable("SDOrganization")) {
        
            ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("VendorDefAction","getVendorDetails",vendorDO);
        return vendorDO;
    }
    
    /**
     * Resets the vendor fields after an add, an update or a cancel. The currency is set to "-1"
     * rather than null. The button fields, toShow, divToShow and addNew are left for the caller to
     * handle.
     */
    private void setFormValueNull(VendorDefForm f){
      f.setOrganizationName(null);
      f.setVendorCurrency("-1");
      f.setItemID(null);
      f.setOrganizationDesc(null);
      f.setOrganizationName(null);
      f.setOrganizationDesc(null);
      f.setDoorNumber(null);
      f.setStreet(null);
      f.setLandmark(null);
      f.setCity(null);
      f.setPostalCode(null);
      f.setState(null);
      f.setCountry(null);
      f.setOrganizationEmail(null);
      f.setOrganizationPhone(null);
      f.setOrganizationFax(null);
      f.setOrganizationUrl(null);
      f.setJobTitle(null);
      f.setContactPerson(null);
    }
  }
