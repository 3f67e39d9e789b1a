/*
 * Handles the admin screen's product type requests in a Struts action, choosing the work by the
 * mode request parameter. The edit, add, update, delete and visibleProductTypes modes answer with
 * a small XML document built by sendResponseAsXML, whose status element is 200 on success and -1
 * otherwise. The deleteProductTypePopup mode answers with plain text. Add and update wrap their
 * database writes in a user transaction, which their catch blocks roll back. Category and resource
 * type lists are placed on the request before any mode is checked, so requests with no mode, or
 * with hiddenProductTypes, reach the productTypePage forward with those lists ready.
 * getProductTypeInfo builds the edit mode's XML fragment, and setProductTypeInfoInForm copies the
 * same stored fields into a form.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ProductTypeDefAction extends Action {

    /**
     * One logger shared by all instances; it records failures at SEVERE and the form-filling trace
     * at FINEST.
     */
    private static Logger logger = Logger.getLogger(ProductTypeDefAction.class.getName());

    public ProductTypeDefAction() {
    }

    /**
     * Each mode that writes its own response returns null so Struts does not render a view; a null
     * mode skips every branch and goes straight to the productTypePage forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This check runs before anything else, so no data is read or written when the Assets
        // module is off.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside ProductTypeDefAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        SetUpCommonForm commonForm = (SetUpCommonForm) form;
        // The form's item ID is read once here and used only by the update branch, which turns it
        // into the key of the row to save.
        String productTypeID = commonForm.getItemID();
        // A failure while loading these lists is only logged, so the page still opens, just
        // without the lists whose loading failed.
        try {
            Hashtable categoryHash = AssetUtil.getInstance().getCategoryDetails();
            Hashtable resourceTypeHash = AssetUtil.getInstance().getResourceTypeDetails();
            ServiceDeskUtil.getAsArrayList(categoryHash, request, "categoryList");
            ServiceDeskUtil.getAsArrayList(resourceTypeHash, request, "resourceTypeList");
        } catch (Exception ce) {
            logger.log(Level.SEVERE, "Exception while fetching the Asset categories ", ce);
        }
        HashMap hiddenComponentTypes = AssetUtil.getInstance().getHiddenComponentTypes();
        // The flag is set only when at least one hidden component type exists; otherwise the
        // attribute is left unset rather than set to false.
        if(!hiddenComponentTypes.isEmpty())
        {
            request.setAttribute("isProductTypeHidden", true);
        }
        String mode = request.getParameter("mode");
        // Add, update and delete accept only POST and send any other method to AuthError, while
        // edit and the popup also answer GET.
        if (mode != null) {
            if ("edit".equals(mode)) {
                String message = "fetched";
                String fetchedTagData = "";
                boolean isDataFetched = false;
                // isDataFetched turns true only after getProductTypeInfo returns, so any exception
                // leaves the status at -1 and the fragment as the empty string.
                try {
                    // A missing or non-numeric productTypeId makes the Long constructor throw
                    // NumberFormatException, which falls to the generic catch below.
                    fetchedTagData = getProductTypeInfo(new Long(request.getParameter("productTypeId")));
                    isDataFetched = true;
                } catch (ServiceDeskException sde) {
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.editproducttype.failure.nodata"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.editproducttype.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the product type details ", sde);
                    // The message is read from the operation_failed request attribute only after
                    // handleException has been given the error-code table, so this order must be
                    // kept.
                    message = (String) request.getAttribute("operation_failed");
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.editproducttype.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the product type details ", dae);
                    message = (String) request.getAttribute("operation_failed");
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.editproducttype.failure.defaulterror"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the product type details : ", e);
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.vendors.failure.listview");
                }
                int status = -1;
                if (isDataFetched) {
                    status = 200;
                }
                sendResponseAsXML(response, status, message, fetchedTagData);
                return null;
            }
            else if ("add".equals(mode)) {
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                // The success text is the default; each rejection or catch below overwrites it,
                // and the status is decided separately by whether addedMod is still set.
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.success");
                DataObject addedMod = null;
                try {
                    String name = commonForm.getName();
                    List hiddenCITypeNames = CMDBUtil.getInstance().getHiddenCITypeNames();
                    String user = CMDBUtil.getInstance().getEditedCIType("User");
                    String deparment = CMDBUtil.getInstance().getEditedCIType("Department");
                    // A name equal to the edited CI type name for User or for Department is
                    // rejected as a duplicate before any transaction begins. For example, if the
                    // User type is named Employee, adding Employee returns the duplicate text with
                    // {0} replaced by Employee and status -1.
                    if (name != null && (name.equals(user) || name.equals(deparment))) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate").replace("{0}", name);
                    } else if (name != null && hiddenCITypeNames != null && hiddenCITypeNames.contains(name)) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.asset.productType.productTypeInHiddenList").replace("{0}", name);
                    } else {
                        // The product type insert and the optional CI type creation share this one
                        // transaction, so a failure in either rolls back both.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        addedMod = CommonAssetUtil.getInstance().addProductTypeInfo(form);
                        SetUpCommonForm setupForm = (SetUpCommonForm) form;
                        String resourceType = setupForm.getResourceType();
                        // A null or non-numeric resource type throws NumberFormatException after
                        // the insert has returned; the generic catch rolls back and clears
                        // addedMod, so no id is sent.
                        Long resourceTypeId = new Long(resourceType);
                        // A CI type is created from the new row only when creatableCIType accepts
                        // the chosen resource type; otherwise only the product type row is
                        // committed.
                        if (CommonAssetUtil.getInstance().creatableCIType(resourceTypeId)) {
                            CMDBUtil.getInstance().createCITypeFormProductType(addedMod);
                        }
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    }
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.nullvalue"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"));
                    // addedMod being set here means the product type insert itself returned and a
                    // later step failed, so a duplicate-key error is reported with the CI type
                    // duplicate text instead. addedMod is then cleared so the response carries no
                    // id.
                    if (addedMod != null) {
                        ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproductcitype.failure.duplicate"));
                        addedMod = null;
                    }
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while adding the product type details ", dae);
                    // The form name is appended in brackets, for example "<failure text> [ Printer
                    // ]", so the user sees which entry failed.
                    message = (String) request.getAttribute("operation_failed") + " [ " + commonForm.getName() + " ]";
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror"), true);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type ", "Error while adding product type details.", e.toString(), 1, 1);
                    logger.log(Level.SEVERE, " Exception while adding the product type details : ", e);
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.defaulterror");
                    // Clearing addedMod after rollback keeps the response at status -1 even when
                    // the insert had already returned a DataObject.
                    addedMod = null;
                }
                int status = -1;
                String appendData = null;
                // Only a committed add reaches here with addedMod set. Its ComponentType row
                // supplies the new id, sent as an id element beside the message.
                if (addedMod != null) {
                    status = 200;
                    Row row = addedMod.getFirstRow("ComponentType");
                    appendData = "<id>" + row.get("COMPONENTTYPEID") + "</id>";
                }
                sendResponseAsXML(response, status, message, appendData);
                return null;

            } else if ("update".equals(mode)) {
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.success");
                // isUpdated is set only after commit, so a rejected name or any exception leaves
                // the status at -1.
                boolean isUpdated = false;
                try {
                    String name = commonForm.getName();
                    List hiddenCITypeNames = CMDBUtil.getInstance().getHiddenCITypeNames();
                    String user = CMDBUtil.getInstance().getEditedCIType("User");
                    String deparment = CMDBUtil.getInstance().getEditedCIType("Department");
                    if (name != null && (name.equals(user) || name.equals(deparment))) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.addproducttype.failure.duplicate").replace("{0}", name);
                    } else if (name != null && hiddenCITypeNames != null && hiddenCITypeNames.contains(name)) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.asset.productType.productTypeInHiddenList").replace("{0}", name);
                    } else {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        // The product type key comes from the form's item ID, not from a request
                        // parameter. The logged-in user's ID is passed along with the form.
                        DataObject prodType_saved = CMDBUtil.getInstance().saveProductTypeInfo(new Long(productTypeID), (SetUpCommonForm) form, userID);
                        SetUpCommonForm setupForm = (SetUpCommonForm) form;
                        String resourceType = setupForm.getResourceType();
                        Long resourceTypeId = new Long(resourceType);
                        // As with add, the CI type details follow the saved product type only for
                        // resource types that creatableCIType accepts, inside the same
                        // transaction.
                        if (CommonAssetUtil.getInstance().creatableCIType(resourceTypeId)) {
                            CMDBUtil.getInstance().updateCITypeDetails(prodType_saved);
                        }
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        isUpdated = true;
                    }
                } catch (ServiceDeskException sde) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : " + productTypeID);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.nodata"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    message = (String) request.getAttribute("operation_failed") + " [ " + commonForm.getName() + " ]";
                    logger.log(Level.SEVERE, "Exception while saving the product type.", sde);
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : " + productTypeID);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.nullvalue"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the product type details ", dae);
                    message = (String) request.getAttribute("operation_failed") + " [ " + commonForm.getName() + " ]";
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of ProductType : " + productTypeID);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.saveproducttype.failure.defaulterror"), true);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type", "Error while updating product type", e.toString(), 1, 2);
                    logger.log(Level.SEVERE, " Exception while saving the product type details : ", e);
                    // The generic failure text shown to the user comes from a different bundle key
                    // than the one given to addFailureMessage just above.
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.producttype.update.errmsg");
                }
                int status = -1;
                if (isUpdated) {
                    status = 200;
                }
                sendResponseAsXML(response, status, message, null);
                return null;

            } else if ("deleteProductTypePopup".equals(mode)) {
                // The id is stored on the request as well as passed to the popup builder; a
                // non-numeric value throws out of execute uncaught.
                Long productTypeId = new Long(request.getParameter("productTypeId"));
                request.setAttribute("productTypeId", productTypeId);
                String message = CMDBUtil.getInstance().getDeleteCITypePopUpContent(productTypeId, false);
                // When the builder returns null nothing is written and execution continues past
                // the mode checks to the productTypePage forward.
                if(message != null){
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    java.io.PrintWriter out = response.getWriter();
                    out.println(message);
                    out.close();
                    return null;
                }
            } else if ("delete".equals(mode)) {
                // As with add and update, deletion is refused unless the request is a POST.
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                Long productTypeId = new Long(request.getParameter("productTypeId"));
                // Deletion writes a response only when the result object is not null. The status
                // is taken from its isSuccess flag.
                JSONObject resultObj = AssetUtil.getInstance().deleteProductType(productTypeId);
                if (resultObj != null) {
                    int status = -1;
                    // The unknown-error text is the default and is replaced by the success text
                    // when isSuccess is true. A message key in the result then overrides either
                    // one.
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.delete.unknownerror");
                    if (resultObj.getBoolean("isSuccess")) {
                        status = 200;
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.producttype.deleteproducttype.success");
                    }
                    String append = "";
                    if (resultObj.has("message")) {
                        message = resultObj.get("message").toString();
                        // has returns whether the key exists, so the appended element, when
                        // written, always reads true.
                        Boolean isProductTypeHidden = resultObj.has("isProductTypeHidden");
                        if(isProductTypeHidden){
                            append = "<isProductTypeHidden>" + isProductTypeHidden +"</isProductTypeHidden>";
                        }
                    }
                    sendResponseAsXML(response, status, message, append);
                }
            }
            // This mode only sets a request flag and then falls through to the page forward.
            if("hiddenProductTypes".equals(mode)) {
                request.setAttribute("show_hidden_productTypes", "true");
            }
            if("visibleProductTypes".equals(mode)) {
                String productType = request.getParameter("productTypeIds");
                // A null or empty id list writes no response and goes to the page forward.
                if(productType != null && !"".equals(productType)) {
                    // split drops trailing empty strings, so an input of "," yields a zero-length
                    // array, and the length check below then skips the call. An empty middle
                    // entry, as in "12,,7", makes parseLong throw out of execute.
                    String[] productTypeStr = productType.split(",");
                    Long[] productTypeIds = new Long[productTypeStr.length];
                    // For example, "12,7" becomes the ids 12 and 7 in the same order.
                    for(int i=0;i<productTypeStr.length;i++){
                        productTypeIds[i] = Long.parseLong(productTypeStr[i]);
                    }
                    if(productTypeIds.length > 0){
                        JSONObject resultObj = AssetUtil.getInstance().visibleProductTypes(productTypeIds);
                        if(resultObj != null){
                            // The status is fixed at 200 here. A response is written only when the
                            // result carries a message.
                            int status = 200;
                            if (resultObj != null && resultObj.has("message")) {
                                String message = resultObj.get("message").toString();
                                sendResponseAsXML(response, status, message, null);
                            }
                        }
                    }
                }
            }
        }
        return mapping.findForward("productTypePage");
    }

    /**
     * Builds the XML fragment sent by the edit mode. If the returned DataObject has no
     * ComponentType table, the result is the empty string and the response has no product fields.
     */
    private String getProductTypeInfo(Long productTypeID) throws Exception {
        DataObject prodTypeDO = CMDBUtil.getInstance().getProductTypeDetails(productTypeID);
        String fetchedData = "";
        Boolean isSoftware = false;
        if (prodTypeDO.containsTable("ComponentType")) {
            String productName = (String) prodTypeDO.getFirstValue("ComponentType", "COMPONENTTYPENAME");
            // A null description is sent as "-" so the DESCRIPTION element is never empty.
            String productDesc = "-";
            if (prodTypeDO.getFirstValue("ComponentType", "DESCRIPTION") != null) {
                productDesc = (String) prodTypeDO.getFirstValue("ComponentType", "DESCRIPTION");
            }
            fetchedData = fetchedData + "<ID>" + productTypeID + "</ID>";
            // Only the free-text name and description pass through encodeXML. The id, category and
            // resource type values are numbers and are written as they are.
            fetchedData = fetchedData + "<NAME>" + XSSEncoder.getInstance().encodeXML(productName) + "</NAME>";
            fetchedData = fetchedData + "<DESCRIPTION>" + XSSEncoder.getInstance().encodeXML(productDesc) + "</DESCRIPTION>";
            fetchedData = fetchedData + "<CATEGORY>" + prodTypeDO.getFirstValue("ComponentType", "RESOURCECATEGORYID") + "</CATEGORY>";
            Long resourceTypeId = (Long) prodTypeDO.getFirstValue("ComponentType", "RESOURCETYPEID");
            fetchedData = fetchedData + "<RESOURCETYPE>" + resourceTypeId + "</RESOURCETYPE>";
            Long rAssetTypeId = AssetUtil.getInstance().getResourceTypeId("Asset");
            Long rcomponentTypeId = AssetUtil.getInstance().getResourceTypeId("Component");
            // The ids are compared through intValue, so they match when their low 32 bits agree.
            // PREVIOUSTYPE is written only for the Asset and Component resource types.
            if (resourceTypeId.intValue() == rAssetTypeId.intValue() || resourceTypeId.intValue() == rcomponentTypeId.intValue()) {
                fetchedData = fetchedData + "<PREVIOUSTYPE>" + resourceTypeId + "</PREVIOUSTYPE>";
            }
            fetchedData = fetchedData + "<DEFAULT>" + AssetUtil.getInstance().isDefaultProductType(productTypeID) + "</DEFAULT>";
            // ISSOFTWARE is true only when the name equals the current edited name of the Software
            // product type; any other name keeps it false.
            if (productName.equals(AssetUtil.getInstance().getEditedProductType("Software"))) {
                isSoftware = true;
            }
            fetchedData = fetchedData + "<ISSOFTWARE>" + isSoftware + "</ISSOFTWARE>";
        }
        return fetchedData;
    }

    /**
     * Writes the reply as a root start element holding status and message, then any extra XML.
     * Only the message is encoded, so appendData must already be well-formed and escaped.
     */
    private void sendResponseAsXML(HttpServletResponse response, int status, String message, String appendData) throws Exception {
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        java.io.PrintWriter out = response.getWriter();
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<start>");
        out.println("<status>" + status + "</status>");
        out.println("<message>" + XSSEncoder.getInstance().encodeXML(message) + "</message>");
        // Callers pass null or "" when they have no extra elements; null skips the line, while ""
        // prints an empty line.
        if (appendData != null) {
            out.println(appendData);
        }
        out.println("</start>");
        // The writer is closed here, so nothing more can be written to the response after this
        // call.
        out.close();
    }

    /**
     * Copies the stored name, description, category and resource type of one product type into the
     * given SetUpCommonForm, which must be of that type or the cast fails. It also sets the page's
     * productTypeName and categoryExists attributes. If the ComponentType table is absent, the
     * form and request are left untouched.
     */
    public void setProductTypeInfoInForm(Long productTypeID, ActionForm form, HttpServletRequest request) throws Exception {
        logger.entering("ProductTypeDefAction", "setProductTypeInfoInForm", new Object[]{productTypeID, form, request});
        SetUpCommonForm commonForm = (SetUpCommonForm) form;
        DataObject prodTypeDO = CMDBUtil.getInstance().getProductTypeDetails(productTypeID);
        logger.log(Level.FINEST, "The product type details : {0}", prodTypeDO);
        if (prodTypeDO.containsTable("ComponentType")) {
            commonForm.setItemID(productTypeID.toString());
            commonForm.setName((String) prodTypeDO.getFirstValue("ComponentType", "COMPONENTTYPENAME"));
            // A null description is copied as null here, unlike getProductTypeInfo, which
            // substitutes "-".
            commonForm.setDescription((String) prodTypeDO.getFirstValue("ComponentType", "DESCRIPTION"));
            Long categoryId = (Long) prodTypeDO.getFirstValue("ComponentType", "RESOURCECATEGORYID");
            Long resourceTypeId = (Long) prodTypeDO.getFirstValue("ComponentType", "RESOURCETYPEID");
            Long rAssetTypeId = AssetUtil.getInstance().getResourceTypeId("Asset");
            // The asset field is filled only when the resource type is Asset, using the same
            // intValue comparison as getProductTypeInfo; for other types it keeps whatever value
            // the form already held.
            if(resourceTypeId.intValue() == rAssetTypeId.intValue()){
                commonForm.setAsset(rAssetTypeId.toString());
            }
            commonForm.setCategory(categoryId.toString());
            commonForm.setResourceType(resourceTypeId.toString());
            request.setAttribute("productTypeName", (String) prodTypeDO.getFirstValue("ComponentType", "COMPONENTTYPENAME"));
            request.setAttribute("categoryExists", "true");
        }
        logger.exiting("ProductTypeDefAction", "setProductTypeInfoInForm");
    }
}
