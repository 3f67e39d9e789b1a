/*
 * A Struts DispatchAction that drives the inventory barcode screens: generating new assets from
 * barcodes, attaching barcodes to existing assets, printing, history and label layouts. Most
 * dispatch methods first check the CreateInventoryWS and ModifyInventoryWS permissions. They then
 * either forward to a named view or, when a "mode" parameter matches, write a UTF-8 plain-text
 * reply (usually JSON) and return null so Struts performs no forward. Asset and barcode work is
 * delegated to the AssetUtil and BarcodeUtil singletons, and the action keeps no state of its own
 * besides a logger. Ids are read with Long.parseLong and payloads with new JSONObject on the
 * "data" parameter, so a missing or malformed value throws out of the method.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class BarcodeScanAction
extends DispatchAction
{
  private Logger logger = Logger.getLogger(BarcodeScanAction.class.getName());
    
  /**
   * Entry page: a user holding either permission gets the panel and tab attributes set and is
   * forwarded to "showHome".
   */
  public ActionForward showHome(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
	// Both checks must fail for AuthError, so either permission alone is enough to enter.
	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
		return mapping.findForward("AuthError");
	}	  
    request.setAttribute("leftPanelView", "Barcode Generation");
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    logger.log(Level.INFO," Action is Scan New Asset(s)");
    
    return mapping.findForward("showHome");
  }
  
  /**
   * Serves the AJAX lookups for the generation screens, with no permission check of its own. A
   * null mode builds the initial payload; "productTypeChange", "productChange" and
   * "loadLabelProperty" answer narrower queries. Any other mode writes an empty body, and the
   * method always returns null.
   */
  public ActionForward loadBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    response.setContentType("text/plain");
    response.setCharacterEncoding("UTF-8");
    // The writer is taken only after the content type and encoding are set, because the Servlet
    // API ignores a character encoding set after getWriter.
    PrintWriter pout = response.getWriter();
    String mode = request.getParameter("mode");
    // Boolean.valueOf(String) is true only for "true" in any case, so a missing parameter counts
    // as false.
    Boolean isAssoBarcode = Boolean.valueOf(request.getParameter("isAssoBarcode"));
    Boolean isOnlySiteList = Boolean.valueOf(request.getParameter("isOnlySiteList"));
    
    if (mode == null)
    {
      Map userSiteList = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
      // The "-1" organization-default entry is offered to admins, to users without site
      // restriction, and to users holding the "Resources not in any site" role.
      if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) || (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")))
      {
        userSiteList.put("-1", bnd.getString("sdp.admin.org.technician.organizationdefault"));
      }
      
      // The all-sites entry with an empty key appears only when just the site list is requested
      // and more than one entry exists. For example, one real site plus the "-1" entry gives size
      // 2, so it is added.
      if ((isOnlySiteList.booleanValue()) && (userSiteList.size() > 1))
      {
        userSiteList.put("", bnd.getString("sdp.reports.globalview.allsites"));
      }
      
      JSONObject userSiteJson = new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(userSiteList));
      JSONObject jsonObj = new JSONObject();
      // When only the site list is asked for, the reply holds just allowedBarcodesCount and sites.
      if (!isOnlySiteList.booleanValue())
      {
        Hashtable productTypes = AssetUtil.getInstance().getAllComponentTypesForBarcodes();
        JSONObject productTypesJson = new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productTypes));
        // For association barcodes the client receives the mapping fields of every product type
        // (null filter) instead of the product list.
        if (!isAssoBarcode.booleanValue())
        {
          Map productsMap = AssetUtil.getInstance().getAllComponentsForBarcodes();
          JSONObject productsJson = new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productsMap));
          jsonObj.put("products", productsJson);
        }
        else
        {
          jsonObj.put("mappingFields", BarcodeUtil.getInstance().getAllMappingFields(null));
        }
        jsonObj.put("productTypes", productTypesJson);
      }
      jsonObj.put("allowedBarcodesCount", BarcodeUtil.getInstance().getAllowedCountForBarcodes());
      jsonObj.put("sites", userSiteJson);
      pout.print(jsonObj.toString());
      pout.close();
    }
    else if ("productTypeChange".equals(mode))
    {
      Long productTypeId = null;
      String productTypeString = request.getParameter("productType");
      // An empty, missing or "-1" product type leaves the id null, and that null is passed
      // unchanged to both AssetUtil lookups.
      if ((productTypeString != null) && (!"".equals(productTypeString)) && (!"-1".equals(productTypeString))) {
        productTypeId = Long.valueOf(productTypeString);
      }
      Map productsMap = AssetUtil.getInstance().getAllComponentsWithoutSoftware(productTypeId);
      String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
      Boolean isWorkstation = Boolean.valueOf(false);
      // isWorkstation is true only in IT helpdesk mode, when the type name matches the edited name
      // of Workstation or Server.
      if ((MDHSettings.getInstance().isITHelpdesk()) && ((AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)))) {
        isWorkstation = Boolean.valueOf(true);
      }
      JSONObject productsJson = new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productsMap));
      JSONObject productTypeChange = new JSONObject();
      productTypeChange.put("productsJson", productsJson);
      productTypeChange.put("isWorkstation", isWorkstation);
      pout.print(productTypeChange.toString());
      pout.close();
    }
    else if ("productChange".equals(mode))
    {
      // The product type is derived from the chosen product id; a missing or non-numeric "product"
      // parameter throws NumberFormatException.
      Long productTypeId = AssetUtil.getInstance().getComponentTypeId(Long.valueOf(Long.parseLong(request.getParameter("product"))));
      String componentTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
      Boolean isWorkstation = Boolean.valueOf(false);
      if ((MDHSettings.getInstance().isITHelpdesk()) && ((AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName)) || (AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)))) {
        isWorkstation = Boolean.valueOf(true);
      }
      JSONObject productChange = new JSONObject();
      productChange.put("productTypeId", productTypeId);
      productChange.put("isWorkstation", isWorkstation);
      pout.print(productChange.toString());
      pout.close();
    }
    else if ("loadLabelProperty".equals(mode))
    {
      pout.print(BarcodeUtil.getInstance().loadLabelProperty().toString());
      pout.close();
    }
    
    return null;
  }
  
  /**
   * Requires CreateInventoryWS. With a "data" parameter it creates assets from manually entered
   * vendor barcodes and writes the result; without one it forwards to the "vendorBarcode" page.
   */
  public ActionForward vendorBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
	if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){  
    request.setAttribute("leftPanelView", "Barcode Generation");
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    response.setContentType("text/plain");
    response.setCharacterEncoding("UTF-8");
    PrintWriter pout = response.getWriter();
    logger.log(Level.INFO," Action is adding assets through vendor barcode");
    
    if (request.getParameter("data") != null)
    {

      JSONObject addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(new JSONObject(request.getParameter("data")));
      pout.print(addeddata);
      pout.close();
      return null;
    }
    
    return mapping.findForward("vendorBarcode");
	} else {
		return mapping.findForward("AuthError");
	}
  }
  
  /**
   * Either permission admits the user to the sequence, print-later and print modes. Generating
   * barcodes and viewing the page additionally need CreateInventoryWS.
   */
  public ActionForward ownBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
		return mapping.findForward("AuthError");
	}
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    response.setContentType("text/plain");
    response.setCharacterEncoding("UTF-8");
    PrintWriter pout = response.getWriter();
    String mode = request.getParameter("mode");
    
    if ("getSequence".equals(mode))
    {
      // Needs numeric "productType" and "site" parameters; the reply is the next sequence for that
      // type and site.
      pout.print(BarcodeUtil.getInstance().getBarcodeSequence(Long.valueOf(Long.parseLong(request.getParameter("productType"))), Boolean.valueOf(request.getParameter("isAssoBarcode")), Long.valueOf(Long.parseLong(request.getParameter("site")))));
      pout.close();
      return null;
    }
    if ("setPrintLater".equals(mode))
    {
      BarcodeUtil.getInstance().setPrintLater(Long.valueOf(Long.parseLong(request.getParameter("historyId"))));
      pout.print("success");
      pout.close();
      return null;
    }
    if ("printBarcodes".equals(mode))
    {
      JSONObject data = new JSONObject(request.getParameter("data"));
      JSONObject barcodes = new JSONObject();
      // An empty historyId means barcodes not yet saved to history, so they are built from the
      // submitted data. Otherwise they are rebuilt from the stored history entry. data.get throws
      // JSONException when the key is absent.
      if ("".equals(data.get("historyId").toString())) {
        barcodes = BarcodeUtil.getInstance().getBarcodesWithPropertyToPrint(data);
      } else {
        barcodes = BarcodeUtil.getInstance().getBarcodesWithProperty(data);
      }
      // The requesting user's id is added to the payload before printing.
      barcodes.put("userId", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
      JSONObject addeddata = BarcodeUtil.getInstance().printBarcodes(barcodes);
      pout.print(addeddata);
      pout.close();
      return null;
    }
    
    if ("generateBarcodes".equals(mode))
    {
    	
    	// Generation creates assets, so a user holding only ModifyInventoryWS is refused here even
    	// though they passed the entry check.
    	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){
    		return mapping.findForward("AuthError");	
    	}    	
      JSONObject data = new JSONObject(request.getParameter("data"));
      // getBoolean throws if "isSequence" is missing or is not a boolean or a "true"/"false"
      // string.
      Boolean isSequence = Boolean.valueOf(data.getBoolean("isSequence"));
      JSONObject addeddata = new JSONObject();
      
      if (!isSequence.booleanValue()) {
        addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(data);
      } else {
        addeddata = BarcodeUtil.getInstance().addAssetsBySequentialBarcodes(data);
      }
      pout.print(addeddata);
      pout.close();
      return null;
    }
    // Reached only when no mode matched; the page itself also needs CreateInventoryWS.
    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")){
		return mapping.findForward("AuthError");
	}	
    request.setAttribute("leftPanelView", "Barcode Generation");
    return mapping.findForward("ownBarcode");
  }
  
  /**
   * Requires ModifyInventoryWS and works on assets that already exist. It attaches barcodes to
   * them, reports how many can receive barcodes, and builds the mapping document; otherwise it
   * forwards to the "existingAssets" page.
   */
  public ActionForward existingAssets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
    	SDResourceBundle bnd = new SDResourceBundle(request);
	    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
	    response.setContentType("text/plain");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter pout = response.getWriter();
	    String mode = request.getParameter("mode");
	    
	    if ("generateBarcodes".equals(mode))
	    {
	      JSONObject data = new JSONObject(request.getParameter("data"));
	      Boolean isSequence = Boolean.valueOf(data.getBoolean("isSequence"));
	      JSONObject addeddata = new JSONObject();
	      
	      // A false isSequence matches barcodes to assets through mapping fields; a true one
	      // assigns them in sequence.
	      if (!isSequence.booleanValue()) {
	        addeddata = BarcodeUtil.getInstance().assoBarcodesByMappingFields(data);
	      } else {
	        addeddata = BarcodeUtil.getInstance().associateBarcodesBySequential(data);
	      }
	      pout.print(addeddata);
	      pout.close();
	      return null;
	    }
	    if ("loadMappingFields".equals(mode)) {
	      JSONObject mappingField = new JSONObject();
	      Long productTypeId = null;
	      // "-1" means all product types (null filter). A missing parameter is not "-1", so it
	      // reaches parseLong and throws NumberFormatException.
	      if (!"-1".equals(request.getParameter("productType"))) {
	        productTypeId = Long.valueOf(Long.parseLong(request.getParameter("productType")));
	      }
	      JSONObject mappingFields = BarcodeUtil.getInstance().getAllMappingFields(productTypeId);
	      DataObject assetDO = BarcodeUtil.getInstance().getAssetsToAssoBarcodes(productTypeId, Long.valueOf(Long.parseLong(request.getParameter("site"))), null);
	      // count is the number of Resources rows returned for the type and site, that is, the
	      // assets available for association.
	      mappingField.put("count", Integer.valueOf(assetDO.size("Resources")));
	      mappingField.put("mappingFields", mappingFields);
	      pout.print(mappingField);
	      pout.close();
	      return null;
	    }
	    if ("generateMappingDoc".equals(mode)) {
	      Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	      // The reply body is the logged-in user's id; the value returned by getMappingHTMLContent
	      // is not written out.
	      BarcodeUtil.getInstance().getMappingHTMLContent(Long.valueOf(Long.parseLong(request.getParameter("historyId"))), loggedUser);
	      pout.print(loggedUser);
	      pout.close();
	      return null;
	    }
	    
	    request.setAttribute("leftPanelView", "Barcode Generation");
	    return mapping.findForward("existingAssets");  	
    } else {
    	return mapping.findForward("AuthError");
    }
    
  }
  
  /**
   * Either permission admits the user. "loadHistory" returns history filtered by the posted data
   * plus the current user; "updateHistory" passes the raw data string on unparsed; any other mode
   * forwards to the "print" page.
   */
  public ActionForward print(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
		return mapping.findForward("AuthError");  
	}	  
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    request.setAttribute("leftPanelView", "Barcode Print");
    response.setContentType("text/plain");
    response.setCharacterEncoding("UTF-8");
    PrintWriter pout = response.getWriter();
    String mode = request.getParameter("mode");
    logger.log(Level.INFO," Action is Barcode label generation");
    
    if ("loadHistory".equals(mode))
    {
      JSONObject data = new JSONObject(request.getParameter("data"));
      // The current user id is put into the filter before the lookup.
      data.put("loggedUser", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
      pout.print(BarcodeUtil.getInstance().getBarcodeHistory(data));
      pout.close();
      return null;
    }
    
    if ("updateHistory".equals(mode))
    {
      pout.print(BarcodeUtil.getInstance().updateBarcodeHistory(request.getParameter("data")));
      pout.close();
      return null;
    }
    
    return mapping.findForward("print");
  }
  
  /**
   * Sets the tab and panel attributes and forwards to the history page for a user holding either
   * permission.
   */
  public ActionForward history(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){
		return mapping.findForward("AuthError");
	}	
    SDResourceBundle bnd = new SDResourceBundle(request);
    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
    request.setAttribute("leftPanelView", "Barcode History");
    logger.log(Level.INFO," Action is History");
    
    return mapping.findForward("history");
  }
  
  /**
   * Unlike the other methods, this one requires both permissions (&&). It handles add, edit (fetch
   * one property by id), update and delete of label properties.
   */
  public ActionForward labelProperty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
    if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")){ 
    
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));
	    response.setContentType("text/plain");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter pout = response.getWriter();
	    String mode = request.getParameter("mode");
	    
	    if ("add".equals(mode))
	    {
	      JSONObject data = new JSONObject(request.getParameter("data"));
	      JSONObject addeddata = BarcodeUtil.getInstance().addLabelProperty(data);
	      pout.print(addeddata.toString());
	      pout.close();
	      return null;
	    }
	    
	    if ("edit".equals(mode))
	    {
	      Long propertyId = Long.valueOf(Long.parseLong(request.getParameter("propertyId")));
	      JSONObject propertyDetails = BarcodeUtil.getInstance().getLabelProperty(propertyId);
	      
	      pout.print(propertyDetails.toString());
	      pout.close();
	      return null;
	    }
	    
	    if ("update".equals(mode))
	    {
	      JSONObject data = new JSONObject(request.getParameter("data"));
	      JSONObject updateddata = BarcodeUtil.getInstance().updateLabelProperty(data);
	      
	      pout.print(updateddata.toString());
	      pout.close();
	      return null;
	    }
	    
	    // Delete does not return inside the branch; it falls through to the final return null, the
	    // same path an unknown mode takes with an empty body.
	    if ("delete".equals(mode))
	    {
	      Long propertyId = Long.valueOf(Long.parseLong(request.getParameter("propertyId")));
	      String deleteMesage = BarcodeUtil.getInstance().deleteLabelProperty(propertyId);
	      pout.print(deleteMesage);
	      pout.close();
	    }
	    
    } else {
		return mapping.findForward("AuthError");
	}
    
    return null;
  }
}
