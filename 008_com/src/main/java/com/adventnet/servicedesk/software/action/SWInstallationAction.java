/*
 * Handles the page for editing one software installation's product ID and license key. execute
 * first checks the ModifyInventoryWS permission. With mode=edit it fills the form from the row
 * loaded by getQueryForSoftwareInstallation, through setFormData. When the form's save field is
 * set, saveForm reruns the same query, records CI history for changed values through
 * handleSoftwareChangesInCIhis, and writes the key row. Both loading and saving reject a
 * restricted-access user whose workstation is not allowed by throwing an exception with the
 * message SITE_CHECK_FAILED, which execute turns into the AuthError forward.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.form.SWInstallationForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SWInstallationAction extends Action {

    private static Logger logger = Logger.getLogger(SWInstallationAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        // The permission check runs before the form is read, so a user without ModifyInventoryWS
        // reaches AuthError with the form untouched.
        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
        	return mapping.findForward("AuthError");
        }
    	
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
        SWInstallationForm swInsForm = (SWInstallationForm)form;

        logger.log(Level.FINE, "Form passed is {0}", form);

        // The default forward shows the edit page again; it becomes EditSWInstallationDone only
        // after a save or after an error.
        String resultFwd = "EditSWInstallation";
        try{
            String mode = request.getParameter("mode");
            String swInsIDStr = request.getParameter("swInstallationId");
            // mode=edit only fills the form. swInstallationId must be a numeric string, or new
            // Long throws NumberFormatException, which the catch below reports as a generic
            // failure.
            if(mode != null && mode.equals("edit")){
                Long swInsId = new Long(swInsIDStr);
                swInsForm.setSwInstallationId( (swInsId) + "");
                setFormData(swInsId, swInsForm);
            }
            // The save check does not depend on mode, so one request can both load and save. The
            // ID is parsed again from the same request parameter, so a missing value fails here as
            // well.
            String save = swInsForm.getSaveSwIns();
            if(save != null){
                Long swInsId = new Long(swInsIDStr);
                saveForm(swInsId, swInsForm);
                String message = "Software installation details saved successfully.";
                ServiceDeskUtil.addSuccessMessage(request, message);
                resultFwd = "EditSWInstallationDone";
            }
        }catch(Exception e){
            e.printStackTrace();
			// setFormData and saveForm signal a denial only through this exact message text.
			// Changing the string in either place sends denials to the generic failure path
			// instead of AuthError. technicianAllowed=false is set for the error page.
			if("SITE_CHECK_FAILED".equals(e.getMessage())) 
			{
				request.setAttribute("technicianAllowed", "false");
				return mapping.findForward("AuthError");
			}
            String message = "Exception occured while performing the operation.";
            ServiceDeskUtil.addFailureMessage(request, message, true);
            resultFwd = "EditSWInstallationDone";
        }
        return mapping.findForward(resultFwd);
    }

    /**
     * Builds the single query used by both setFormData and saveForm: SoftwareInfo filtered on
     * SOFTWAREINFOID with the given ID, joined to SoftwareList, SoftwareType, SoftwareCategory,
     * WmiSWUsageInfo and SWInstallationKeyInfo. Any column those methods read must stay selected
     * here.
     */
    private SelectQuery getQueryForSoftwareInstallation(Long swInsId){
        String tableName = "SoftwareInfo";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SOFTWAREINFOID") );
        sqImpl.addSelectColumn(Column.getColumn(tableName, "LOCATION") );
        sqImpl.addSelectColumn(Column.getColumn(tableName, "CIID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "CURRENTLYMETERED") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID") );
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY") );

        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID") );
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE") );

        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID") );
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID") );
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY") );

        // The same array is passed as both source and target columns, so each join links columns
        // of the same name. The array is reassigned before each group of joins.
        String[] baseTableColumns = new String[]{"SOFTWAREID"};
        Join join1 = new Join(tableName, "SoftwareList", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join1);

        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        Join join2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join2);

        baseTableColumns = new String[]{"SOFTWAREINFOID"};
        Join join3 = new Join("SoftwareInfo", "WmiSWUsageInfo", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join3);

        // Reuses the SOFTWAREINFOID array set for join3.
        Join join4 = new Join("SoftwareInfo", "SWInstallationKeyInfo", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join4);

        baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
        Join join5 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join5);

        Criteria c = new Criteria(Column.getColumn(tableName, "SOFTWAREINFOID"), swInsId, 0);
        sqImpl.setCriteria(c);

        return sqImpl;
    }

    /**
     * Maps null to an empty string so form setters never receive null; any non-null value passes
     * through unchanged.
     */
    private String getDataValue(String input){
        if(input != null){
            return input;
        }
        return "";
    }

    private void setFormData(Long swInsId, SWInstallationForm swInsForm)throws Exception {
        SelectQuery sq = getQueryForSoftwareInstallation(swInsId);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        // When no row matches the ID, the form is left as it was and no error is raised.
        if(!dObject.isEmpty())
        {
        	ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
           	Row swInfoRow = dObject.getRow("SoftwareInfo");
        	// Under restricted access the user must be allowed on the installation's workstation.
        	// The cast expects WORKSTATIONID to hold a Long.
        	if(sdutil.isRestrictedAccess()&& !AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),(Long) swInfoRow.get("WORKSTATIONID"))){ 
        		throw new Exception("SITE_CHECK_FAILED");
        	}
        	Row swRow = dObject.getRow("SoftwareList");
            String swName = (String)swRow.get("SOFTWARENAME");
            swName = getDataValue(swName);
            swInsForm.setSwName(swName);

            String prodId = null;
            String prodKey = null;
            // The key row may be absent; then getDataValue turns both the product ID and the key
            // into empty strings.
            Row swKeyRow = dObject.getRow("SWInstallationKeyInfo");
            if(swKeyRow != null){
                prodId = (String) swKeyRow.get("PRODUCTID");
                prodKey = (String) swKeyRow.get("PRODUCTKEY");
            }

            prodKey = getDataValue(prodKey);
            swInsForm.setProductKey(prodKey);

            prodId = getDataValue(prodId);
            swInsForm.setProductId(prodId);
        }
    }
    
     private void saveForm(Long swInsId, SWInstallationForm swInsForm)throws Exception {
        SelectQuery sq = getQueryForSoftwareInstallation(swInsId);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
	// History runs on the freshly read DataObject before the key row is changed, so it compares
	// the stored values with the form's new ones.
	handleSoftwareChangesInCIhis(dObject,swInsForm);             
        if(!dObject.isEmpty()){
			 // CMDB Security Check 
        	ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
           	Row swInfoRow = dObject.getRow("SoftwareInfo");
        	if(sdutil.isRestrictedAccess()&& !AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),(Long) swInfoRow.get("WORKSTATIONID")))
        		{
        		throw new Exception("SITE_CHECK_FAILED");
        		}
            String productId = swInsForm.getProductId();
            String productKey = swInsForm.getProductKey();

            // Updates the existing key row, or adds a new one tied to the installation by
            // SOFTWAREINFOID. The form values are stored as given, including null.
            if(dObject.containsTable("SWInstallationKeyInfo")){
                Row swKeyRow = dObject.getRow("SWInstallationKeyInfo");
                swKeyRow.set("PRODUCTID",productId);
                swKeyRow.set("PRODUCTKEY",productKey);
                dObject.updateRow(swKeyRow);
            }else{
                Row swKeyRow = new Row("SWInstallationKeyInfo");
                swKeyRow.set("SOFTWAREINFOID",swInsId);
                swKeyRow.set("PRODUCTID",productId);
                swKeyRow.set("PRODUCTKEY",productKey);
                dObject.addRow(swKeyRow);
            }
            // Nothing is persisted until this update call; the returned object is not used
            // afterwards.
            dObject = ResourcesUtil.getInstance().update(dObject);
        }
    }
	
	   /**
	    * Writes CI history rows when the product ID or license key changes. A field is logged when
	    * its old value is non-null, the CI ID is known and the new value differs, or when there
	    * was no old value and the new one is non-empty. Example: old ID "A" and new "B" give
	    * detail values ["B", "A", "Product ID"]. No old key and new key "K1" give ["K1", "-",
	    * "License Key"].
	    */
	   private void handleSoftwareChangesInCIhis(DataObject dObj, SWInstallationForm swInsForm) throws Exception {
           if( (!dObj.isEmpty()) && ( ( dObj.containsTable("SoftwareInfo" ) ) ) ) { 			
			
                String oldProductId = null;
                String oldProductKey = null;
                Row softInfo = dObj.getRow("SoftwareInfo");
                Long ciId = (Long) softInfo.get("CIID");
                if(dObj.containsTable("SWInstallationKeyInfo")){
                    Row swkeyRow = dObj.getRow("SWInstallationKeyInfo");
                    oldProductId = (String) swkeyRow.get("PRODUCTID");
                    oldProductKey = (String) swkeyRow.get("PRODUCTKEY");
                }
                
                // The history header is built before it is known whether anything changed; it is
                // stored only if at least one detail is merged into it.
                DataObject dObject = CMDBUtil.getInstance().constructDOForCIHistory(ciId,"sdp.history.manual",null);
                Object ciHistoryId = CMDBUtil.getInstance().getCIHistoryId(dObject);
                DataObject ciHisDetailsDO = null;
                if(  (ciId != null && oldProductId!=null && swInsForm.getProductId()!=null && !oldProductId.equals(swInsForm.getProductId())) ||
                        (oldProductId==null && swInsForm.getProductId()!=null && !"".equals(swInsForm.getProductId()))
                        )
                {
                    ArrayList array = new ArrayList();
                    array.add(swInsForm.getProductId());
                    array.add(oldProductId==null? "-":oldProductId );
                    array.add("Product ID");
                    
                    ciHisDetailsDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"SWInstallationKeyInfo",2,null,array,ciHistoryId);
                }
                if (dObject != null && ciHisDetailsDO != null && dObject.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) {
                        dObject.merge(ciHisDetailsDO);
                }
                // Cleared so the license-key check below cannot merge the product-ID details a
                // second time.
                ciHisDetailsDO=null;
                if(  (ciId != null && oldProductKey!=null && swInsForm.getProductKey()!=null && !oldProductKey.equals(swInsForm.getProductKey())) ||
                    (oldProductKey==null && swInsForm.getProductKey()!=null && !"".equals(swInsForm.getProductKey()))
                  )
                {
                    ArrayList array = new ArrayList();
                    array.add(swInsForm.getProductKey());
                    array.add(oldProductKey==null? "-":oldProductKey );
                    array.add("License Key");
                    ciHisDetailsDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"SWInstallationKeyInfo",2,null,array,ciHistoryId);
                }
                if (dObject != null && ciHisDetailsDO != null && dObject.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) {
                        dObject.merge(ciHisDetailsDO);
                } 
				    
				// History is added only when a CIHistoryDetails table was merged in, so a save
				// that changes neither field writes no history.
				if (dObject != null && dObject.containsTable("CIHistory") && dObject.containsTable("CIHistoryDetails")) {
					ResourcesUtil.getInstance().add(dObject);
				 } 
		
	   	   }
	   } 
}
