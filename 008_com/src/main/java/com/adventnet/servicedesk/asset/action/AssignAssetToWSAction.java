/*
 * Shows the form for assigning a single asset, or confirms a submitted assignment or removal. When
 * neither the setOwner nor the disassociateOwner form property is set, it reads assetId and swId
 * from the request and loads that asset's Resources row. It then puts the asset name and a
 * workstation list on the request, with a placeholder entry first. When either property is set, it
 * only posts a localized success or failure message. Every path forwards to "showAssignForm", and
 * load failures appear on that page as localized failure messages.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.AssignAssetToWSForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssignAssetToWSAction extends Action {

    private Logger logger = Logger.getLogger(AssignAssetToWSAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
    	logger.log(Level.INFO, "Form passed is {0}", form);
    	AssignAssetToWSForm f = (AssignAssetToWSForm) form;
        // Both submit properties being null means the page is being opened, not submitted, so the
        // data for the form has to be loaded.
        if (  f.getSetOwner() == null && f.getDisassociateOwner() == null) //no i18n
        {
            String assetIdArg = request.getParameter("assetId");//No I18N
            String swId = request.getParameter("swId"); //No I18N
            f.setSwId(swId);
            logger.log(Level.INFO, "Parameter in request assetId : {0}", assetIdArg); ///No I18N
            // Parsing happens outside the try below, so a missing or non-numeric assetId throws
            // NumberFormatException out of execute instead of producing the fetch-problem message.
            Long assetId = new Long(assetIdArg);
            Long wsId = null;
            try{
            	Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, 0);
                DataObject editAssetDO = ResourcesUtil.getInstance().getForPersonality("Resources", c);
                logger.log(Level.INFO, "Current details of asset : {0}", editAssetDO); //No I18N
                // An empty DataObject means no Resources row has this id; the form is still shown,
                // with a failure message and without the workstation list or asset name.
                if(editAssetDO.isEmpty()){
                	String errorStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.noSwMsg");						
										
					logger.log(Level.SEVERE, errorStr);		
					ServiceDeskUtil.addFailureMessage(request, errorStr, false); //No I18N
					return mapping.findForward("showAssignForm");// NO I18N
                }
					
                String assetName = (String) editAssetDO.getFirstRow("Resources").get("RESOURCENAME");
                logger.log(Level.INFO, "Asset name : {0}", assetName); 
                logger.log(Level.INFO, "Asset id : {0}", assetIdArg); //No I81N
                if( assetIdArg != null) {
                    f.setAssetId(assetIdArg);
                    String wsName = null;
                    logger.log(Level.INFO, "Ws Id : {0}", wsId); //No I18N
                    // When a workstation id is present, the owner becomes that id if its name
                    // resolves, or "0" (the placeholder's id) if the lookup returns null.
                    if( wsId != null) {
                        wsName = AssetUtil.getInstance().getWorkstationName( wsId);
                        logger.log(Level.INFO, "Workstation name for workstation : {0}", wsName);
                        if( wsName == null) {
                            String message = "The details of workstation with id : " + wsId + " is not available.  Could be deleted."; // NO I18N
                            logger.log(Level.SEVERE, message);
                            f.setOwner("0");//no i18n
                        } else {
                            f.setOwner(wsId.toString());
                        }
                    }

                    // The Hashtable maps workstation ids to names; getAsArrayList turns each entry
                    // into a CommonListForm with the key as id and the value as display name.
                    Hashtable hash = AssetUtil.getInstance().getAllWorkstation();
                    ArrayList arrayList = getAsArrayList( hash);
                    CommonListForm clf = new CommonListForm();
                    clf.setName("-- Choose Allocate To --"); //no i18n
                    clf.setId( "0");//No I18N
                    // The placeholder is inserted at index 0 so it comes first whatever order the
                    // Hashtable gives the workstations.
                    arrayList.add( 0, clf );
                    request.setAttribute("UserArrayList",arrayList); //No I18N						
                    request.setAttribute( "AssetName", assetName);//No I18N
                    return mapping.findForward("showAssignForm");// NO I18N
                }

            }catch (Exception e ) {
                logger.log(Level.SEVERE, "Problem while fetching data.", e);
			    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.fetchProblemMsg");								    	
								    				    
				ServiceDeskUtil.addFailureMessage(request, msg, true);// no i 18 n
            }			    
            return mapping.findForward("showAssignForm");// NO I18N

        }
        //The setOwner/disassociate button was clicked: report the outcome.
        try {
                // The submit branch does not provide the workstation list, so any such attribute
                // is removed from the request.
                request.removeAttribute("UserArrayList");							
                // A non-null setOwner selects the reassigned message; otherwise the request came
                // from the disassociate button and the removed message is used.
                if( f.getSetOwner() != null) {
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.licReassignedMsg");											  
					AssetUtil.addSuccessMessage(request, msg);						                    	
                } else {
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.licRemovedMsg");											  
					AssetUtil.addSuccessMessage(request, msg);						                    	
                }
                return mapping.findForward("showAssignForm");// NO I18N
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while assigning owner. ", e);
                if( f.getSetOwner() != null ) {
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.licSettingFailMsg");											  
	                AssetUtil.addFailureMessage(request, msg);						                    											
                } else {					
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assignAssetAction.licRemoveFailMsg");											  
	                AssetUtil.addFailureMessage(request, msg);						                    																	                
                }
                return mapping.findForward("showAssignForm");// NO I18N
            }

    }

    /**
     * Builds one CommonListForm per Hashtable entry, with the key's toString as id and the value
     * as name. The list order follows the Hashtable's key enumeration, which is unspecified. An
     * empty table gives an empty list, and a non-String value throws ClassCastException.
     */
    private ArrayList getAsArrayList(Hashtable hash) {
        Enumeration keys = hash.keys();
        ArrayList arrayList = new ArrayList();
        while( keys.hasMoreElements() ) {
            Object temp = keys.nextElement();
            String str = (String)hash.get(temp);
            CommonListForm f = new CommonListForm();
            f.setName(str);
            f.setId( temp.toString());
            arrayList.add( f );
        }
        return arrayList;
    }
}
