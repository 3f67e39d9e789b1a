/*
 * Serves the admin screens that define asset products: ComponentDefinition rows, their vendor
 * links in ComponentVendor, optional computer-group and software links, and depreciation settings.
 * execute dispatches on the "mode" request parameter. The page modes fill request attributes and
 * forward to a Struts view. The edit, add, update, delete and vendor modes write an XML reply
 * through sendResponseAsXML and return null, so no view is rendered. Writes go through
 * addProductInfo and saveProductInfo, which the caller wraps between begin and commit on the user
 * transaction from ResourcesUtil; failures call ServiceDeskUtil.rollback and turn
 * DataAccessException error codes into bundle messages. getProductInfo builds the XML fragment
 * that the edit form reads.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.ProductDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Apart from the static logger the action keeps no fields, so all per-request data lives in
 * locals, the form and the request.
 */
public class ProductDefAction extends Action {
	private static Logger logger = Logger.getLogger(ProductDefAction.class.getName());

	/**
	 * Modes are tested in a fixed order. The page-building modes come first, and every later
	 * branch either writes XML and returns null or forwards. Any mode that matches no branch falls
	 * through to the productPage forward at the end.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		// This gate runs before anything else, so every mode, including the XML ones, gets the
		// AuthError forward while the "Assets" module is disabled.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			return mapping.findForward("AuthError");
		}
		ProductDefForm f = (ProductDefForm)form;
		String mode = request.getParameter("mode");
		SDResourceBundle bnd = new SDResourceBundle(request);
		// A missing mode, "add_new" and "addInPopUp" share this branch. It fills the drop-down
		// lists and ends at productPage unless a popup forward or an AuthError returns earlier.
		if(mode == null || "add_new".equals(mode) || "addInPopUp".equals(mode)) {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			try {
				try {
					// When the configured currency cannot be read, "$" is shown instead, so the
					// page still renders.
					request.setAttribute("currency", ServiceDeskUtil.getInstance().getDefaultCurrency());
				} catch (Exception ex) {
					request.setAttribute("currency", "$");
				}
				String isNewAssetPage = request.getParameter("isNewAssetPage");
				// Only the exact string "true" selects the reduced component-type list. That path
				// also leaves "wsType" unset, so the computer-group list is only available on the
				// regular page.
				if(null != isNewAssetPage && isNewAssetPage.equals("true")) {
					ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllComponentTypeWithoutWorkstationAndSW ( )  ,request,"componentTypeArrayList");	
				} else {
					ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllComponentType(),request,"componentTypeArrayList");
					ServiceDeskUtil.getAsArrayList(ComputerGroupAssigner.getComputerGroups(),request,"wsType", false);
				}
				new DepreciationUtil().setDepreciationMethodName(request);
				String popup = request.getParameter("popup");
				String popupSW = request.getParameter("popupSW");
				String addButton = f.getAddButton();
				String addNew =  f.getAddNew();
				// A popup submission saves the product in its own transaction and commits it
				// before the vendor link is attempted. The vendor link uses a second transaction,
				// so a failure there cannot undo the committed product.
				if(addButton != null && "addInPopUp".equals(mode)) { 
					DataObject addedCatg =  null;
					String isPopUpSW = f.getIsPopUpSW();
					try {
						ResourcesUtil.getInstance().getUserTransaction().begin();
						addedCatg = addProductInfo(form,request);						
						ResourcesUtil.getInstance().getUserTransaction().commit();			
						// The form is cleared right after the commit. addNew was read earlier, and
						// vendorID, price and isPopUpSW are not touched by setFormValuesNull, so
						// the steps below still see them.
						setFormValuesNull(f);
						// COMPONENTID is read from the DataObject that addProductInfo returns,
						// because the form does not carry the new key.
						Long itID = (Long)addedCatg.getFirstValue("ComponentDefinition","COMPONENTID");
						if(addNew != null && addNew.equals("true")) {
							String vendorStr = f.getVendorID();
							if(vendorStr != null && !vendorStr.equals("")) {
								DataObject compVendorDO = ResourcesUtil.getInstance().constructDataObject();
								Row compVendorRow =  new Row("ComponentVendor");
								compVendorRow.set("COMPONENTID",itID);
								// A non-numeric vendor id makes new Long throw a
								// NumberFormatException, which lands in the generic catch below.
								compVendorRow.set("VENDORID",new Long(vendorStr));
								String price = f.getPrice();
								if(price != null && !price.equals("")) {
									// The price is only stored when one was entered. It is passed
									// through getDouble2Dec before it goes into the row.
									compVendorRow.set("COMPONENTPRICE",ServiceDeskUtil.getDouble2Dec(new Double(price)));
								}
								compVendorDO.addRow(compVendorRow);
								ResourcesUtil.getInstance().getUserTransaction().begin();
								ResourcesUtil.getInstance().add(compVendorDO);
								ResourcesUtil.getInstance().getUserTransaction().commit();

							}
							// The popup form is refilled from the stored row, so the opener
							// receives the saved id, name and manufacturer rather than the raw
							// input.
							f.setItemID(itID.toString());
							f.setName((String)addedCatg.getFirstValue("ComponentDefinition","COMPONENTNAME"));
							f.setManufacturer((String)addedCatg.getFirstValue("ComponentDefinition","MANUFACTURERNAME"));
							// closeWindow is set only on this success path; the failure paths
							// below forward to the same popups without it.
							request.setAttribute("closeWindow","true");
							if(isPopUpSW != null && isPopUpSW.equals("true")) {
								return mapping.findForward("productPopUpPageSW");
							}
							return mapping.findForward("productPopUpPage");
						}
					} catch (DataAccessException dae) {
						ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
						Hashtable ht = new Hashtable();
						// The table is keyed by database error-code names and is passed to
						// handleException together with dae.getErrorCode(). Default_Message
						// carries the raw exception text.
						ht.put("ER_DUP_ENTRY",bnd.getString("sdp.admin.product.addproduct.samename")); 
						ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.admin.product.mandatory.added.error"));
						ht.put("ER_BAD_NULL_ERROR",bnd.getString("sdp.admin.product.mandatory.added.error.setnull"));
						ht.put("Default_Message",dae.getMessage());
						ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);	
						logger.log(Level.SEVERE,"Exception while adding the product details ",dae);
						// addNew is set back on the form because setFormValuesNull may not have
						// run before the failure, and the popup view needs the flag to render
						// again.
						if(addNew != null && addNew.equals("true")) {
							f.setAddNew("true");
							if(isPopUpSW != null && isPopUpSW.equals("true")) {
								return mapping.findForward("productPopUpPageSW");
							}
							return mapping.findForward("productPopUpPage");
						}
					} catch(Exception e) {
						ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
						ServiceDeskUtil.addFailureMessage(request,"Error : [ "+e.getMessage()+" ]",true);
						logger.log(Level.SEVERE," Exception while adding the product details : ",e);
						if(addNew != null && addNew.equals("true")) {
							f.setAddNew("true");
							if(isPopUpSW != null && isPopUpSW.equals("true")) {
								return mapping.findForward("productPopUpPageSW");
							}
							return mapping.findForward("productPopUpPage");
						}
					}
				} else if(popup != null && popup.equals("true")) {
					f.setAddNew("true");
					ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllManagedSWExceptSWProduct(),request,"softwareList");
					String productID = request.getParameter("typeId");
					if(productID != null) {
						f.setComponentType(productID);
					}
					return mapping.findForward("productPopUpPage");
				} else if(popupSW != null && popupSW.equals("true")) { 
					f.setAddNew("true");
					f.setIsPopUpSW("true");
					try {
						Long swCompTypeId = AssetUtil.getInstance().getSWComponentTypeId();
						f.setComponentType(swCompTypeId.toString());
					}catch(Exception e) {
						e.printStackTrace();
						logger.log(Level.SEVERE, e.getMessage(), e);
						ServiceDeskUtil.addFailureMessage(request,e.getMessage(),true);
					}
					ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllManagedSWExceptSWProduct(),request,"softwareList");
					return mapping.findForward("productPopUpPageSW");
				} else if("add_new".equals(mode)) {
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !AssetUtil.isRemote){
					//Allow the users who are having the role SDAdmin only
					}
					else {
					return mapping.findForward("AuthError");
					}
				}
			} catch (Exception e) {
				String message = bnd.getString("sdp.admin.product.getproducttype.error");
				logger.log(Level.SEVERE,message,e);
				ServiceDeskUtil.addFailureMessage(request,message,true);
			}
			// softwareList is set on every path that reaches productPage, including the failure
			// path above.
			ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllManagedSWExceptSWProduct(),request,"softwareList"); 
			return mapping.findForward("productPage");
		}
		
		// The form's itemID supplies the product id for edit, update and the rollback and image
		// steps of addvendor. The other modes read their ids from request parameters.
		String productID = f.getItemID();
		// "edit" answers an asynchronous fetch. The product's fields go in the XML body, and the
		// status element is 200 only when getProductInfo returned without throwing.
		if("edit".equals(mode)) {
			String message = "fetched";
			String fetchedTagData = "";
			boolean isDataFetched = false;
			try {
				// A missing or non-numeric itemID makes new Long throw a NumberFormatException,
				// which is reported through the generic catch.
				fetchedTagData = getProductInfo(new Long(productID));
				isDataFetched = true;
			} catch (ServiceDeskException sde) { 
				sde.printStackTrace();
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",bnd.getString("sdp.admin.product.editproduct.notexists"));
				ht.put("Default_Message", sde.getMessage());
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
				// Each failure path takes the message for the XML from the "operation_failed"
				// request attribute after the failure helpers have run.
				message = (String)request.getAttribute("operation_failed");
			} catch(DataAccessException dae) {
				dae.printStackTrace();
				Hashtable ht=new Hashtable(); 
				ht.put("Default_Message",dae.getMessage());
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				message = (String)request.getAttribute("operation_failed");
			} catch(Exception e) {
				e.printStackTrace();
				ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.product.fetch.error"),true);
				message = (String)request.getAttribute("operation_failed");
			}
			// -1 marks a failure to the client. The value is written only inside the XML, and the
			// HTTP status of the response itself is never set here.
			int status = -1;
			if(isDataFetched) {
				status = HttpServletResponse.SC_OK;
			}
			sendResponseAsXML(response, status, message, fetchedTagData);
			return null;
		} else if("editProductVendor".equals(mode)) {
			boolean isDataFetched =false;
			String message = "";
			String fetchedTagData = ""; 
			try {
				fetchedTagData = AssetUtil.getInstance().getProductVendorDetails(new Long(request.getParameter("productVendorId")));
				isDataFetched = true;
			} catch (Exception e) {
				e.printStackTrace();
				ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.purchase.newpo.vendor.errmsg"),true);
				message = (String)request.getAttribute("operation_failed");
			}
			int status = -1;
			if(isDataFetched) {
				status = HttpServletResponse.SC_OK;
			}
			sendResponseAsXML(response, status, message, fetchedTagData);
			return null;

		} else if("delete".equals(mode)) {
			if(!"POST".equals(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			String message = null;
			boolean isDeleted = false;
			String deletedId = null;
			String[] prodid = request.getParameterValues("productId");
			// The branches run from all three links down to single ones, so the most specific
			// message wins. For example, a product used in assets and requests but not orders
			// fails the first two tests and gets the asset-and-request message from the third.
			// Products are deleted only when all three checks return false.
			if(POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPO(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.assetpoprassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPO(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.assetpoassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.assetprassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInPO(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.poprassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInAsset(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.assetassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInPO(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.poassociation.errormessage");
			}else if(POUtil.getInstance().isProductUsedInPR(prodid)) {
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.product.prassociation.errormessage");
			}else {			
				// The success text is set before the delete is attempted; each catch below
				// replaces it with the failure text.
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.deleteproduct.success");
				try {
					// The loop builds the audit text and the Long ids used for image cleanup. For
					// ids {"5","9"} the text is "5 ,9". Long.valueOf throws on a non-numeric id
					// before the transaction begins.
					Long[] productIds = new Long[prodid.length];
					isDeleted = true;
					for(int i=0;i<prodid.length;i++) {
						if(i == 0) {
							deletedId=prodid[i];
						}
						else {
							deletedId=deletedId +" ,"+ prodid[i];
						}
						productIds[i] = Long.valueOf(prodid[i]);
					}
					// Vendor links for the products are removed before the product rows, and both
					// deletes share one transaction.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),prodid,QueryConstants.IN));
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),prodid,QueryConstants.IN));
					ResourcesUtil.getInstance().getUserTransaction().commit();
					// Image directories are removed only after the commit, so a rolled-back delete
					// keeps the product's images.
					ImageUtil.getInstance().removeImageDirectory(productIds, ImageUtil.UploadEntity.PRODUCT);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Product Id(s): "+deletedId +" has deleted.","",2,3);	
					ServiceDeskUtil.addSuccessMessage(request,bnd.getString("sdp.admin.product.deleteproduct.success"));
					isDeleted = true;
				} catch(DataAccessException dae) { 
					isDeleted = false;
					// The rollback note names the form's itemID, which is separate from the
					// productId values that were being deleted.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting product : "+productID);
					logger.log(Level.SEVERE,"Exception occurred while deleting product.",dae);
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",bnd.getString("sdp.admin.product.doesnotexists"));
					ht.put("ER_ROW_IS_REFERENCED",bnd.getString("sdp.admin.product.deleteproduct.beingused"));
					ht.put("Default_Message", dae.getMessage());
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					message = (String)request.getAttribute("operation_failed");
				} catch(Exception e) {
					isDeleted = false;
					ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting product : "+productID);
					logger.log(Level.SEVERE,"Exception occurred while deleting product.",e);
					ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.product.deleteproduct.failure.defaulterror"),true);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Error while deleting product.",e.toString(),1,3);
					message = (String)request.getAttribute("operation_failed");
					e.printStackTrace();
				}
			}
			int status = -1;
			if(isDeleted) {
				status = HttpServletResponse.SC_OK;
			}
			// With no fragment to append, the reply carries only the status and the message.
			sendResponseAsXML(response, status, message, null);
			return null;
		} else if("confirmPOPRAssociation".equals(mode)) { 
			// These parsers are outside any try, so a missing or non-numeric parameter throws out
			// of execute.
			Long productId = new Long(request.getParameter("productId"));
			Long productTypeId = new Long(request.getParameter("componentTypeId"));
			String productName = request.getParameter("productName");
			String message = getEditProductPopUpContent(productId,productName,productTypeId);
			if(message != null) {                                                
				response.setContentType("text/plain");                   
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();                  
				out.println(message);                                                 
				out.close();                                             
				return null;
			}							 
		} else if("update".equals(mode)) {
			if(!"POST".equals(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.updateproduct.msg.updated");
			boolean isUpdated = false;
			try {
				ProductDefForm f1 = (ProductDefForm)form;
				// The current row is loaded here only to name the product in the audit entry
				// below.
				DataObject product = DataAccessUtil.getInstance().get("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productID,QueryConstants.EQUAL));
				Row productRow = product.getFirstRow("ComponentDefinition");
				String componentName = (String)productRow.get("COMPONENTNAME");
				Long newProductTypeId = new Long(f1.getComponentType());
				String resType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(newProductTypeId);
				if(resType != null && "Consumable".equalsIgnoreCase(resType)) { 
					HashMap resList = AssetUtil.getInstance().getResourceList(new Long(productID));
					Iterator resIterator = resList.keySet().iterator();
					while(resIterator.hasNext()){ 
						Long resId = (Long) resIterator.next();
						Long ciid = CMDBUtil.getInstance().getCIIDForResourceId(resId);
						// A one-element list is built per resource, and it is final so the
						// anonymous transaction body can capture it. Each CI is deleted in a
						// separate transaction.
						final ArrayList<Long> ciids = new ArrayList<Long>();
						ciids.add(ciid);
						SDTxHandler.runInTransaction ( new SDTxHandler.Transaction() {
						public void execute() throws Exception {
							AssetUtil.getInstance().deleteAssets(ciids);
						}});
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product",componentName+" is going to be updated as consumable,so the corresponding assets will be removed from DB.","",2,2);
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// saveProductInfo performs the type-change cleanup, the depreciation changes and
				// the row update inside this one transaction, so a throw from any of them rolls
				// back all of them.
				saveProductInfo(bnd,new Long(productID),form,request);								
				ResourcesUtil.getInstance().getUserTransaction().commit();
				isUpdated = true;
			} catch (ServiceDeskException sde) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID);
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",bnd.getString("sdp.admin.product.updateproduct.notexists"));
				ht.put("Default_Message","Error while saving the Product Details.");
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while saving the product.",sde);
				message = (String)request.getAttribute("operation_failed");
			} catch (DataAccessException dae) { 
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID); 
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",bnd.getString("sdp.admin.product.addproduct.samename"));
				ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.admin.product.mandatory.error"));
				ht.put("ER_BAD_NULL_ERROR",bnd.getString("sdp.admin.product.mandatory.error.setnull"));
				ht.put("Default_Message",bnd.getString("sdp.admin.product.saveproduct.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while saving the product details ",dae);
				// The product id is exposed to the request on the failure paths, although the
				// response is still written as XML.
				request.setAttribute("productID",productID);
				message = (String)request.getAttribute("operation_failed");
			} catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID);
				ServiceDeskUtil.addFailureMessage(request,"Error [ "+e.getMessage()+" ]",true);
				logger.log(Level.SEVERE," Exception while saving the product details : ",e);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Error while updating product details.",e.toString(),1,2);
				request.setAttribute("productID",productID);
				// The generic path returns the exception text itself, which is how the bundle
				// message thrown by saveProductInfo for a software type change reaches the client.
				message = e.getMessage();
				e.printStackTrace();
			}
			int status = -1;
			if(isUpdated) {
				status = HttpServletResponse.SC_OK;
			}
			sendResponseAsXML(response, status, message, null);
			return null;
		} else if("add".equals(mode)) {
			if(!"POST".equals(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			boolean isProductAdded = false;
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.details.added.success");
			DataObject addedCatg = null;
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				addedCatg =  addProductInfo(form,request);
				ResourcesUtil.getInstance().getUserTransaction().commit();	
				isProductAdded = true;
				Long itID = (Long)addedCatg.getFirstValue("ComponentDefinition","COMPONENTID");
				// changeImageDesc runs with the committed id, outside the product transaction.
				addedCatg = AssetUtil.getInstance().changeImageDesc(itID, request);
				String vendorStr = request.getParameter("vendorId");
				try {
					if(vendorStr != null && !vendorStr.equals("")) {
						DataObject compVendorDO = ResourcesUtil.getInstance().constructDataObject();
						Row compVendorRow =  new Row("ComponentVendor");
						compVendorRow.set("COMPONENTID",itID);
						compVendorRow.set("VENDORID",new Long(vendorStr));
						String price = f.getPrice();
						if(price != null && !price.equals("")) {
						compVendorRow.set("COMPONENTPRICE",ServiceDeskUtil.getDouble2Dec(new Double(price)));
						}
						// Here the warranty years and months are stored as the raw request
						// strings, whereas "addvendor" converts them to Long.
						compVendorRow.set("WARRANTYPERIODYRS",request.getParameter("years"));
						compVendorRow.set("WARRANTYPERIODMTHS",request.getParameter("months"));
						// A blank or absent maintenance vendor leaves MAINTVENDORID unset rather
						// than failing to parse.
						if(request.getParameter("maintanenceVendor")!=null && !request.getParameter("maintanenceVendor").trim().equals("")) {
						compVendorRow.set("MAINTVENDORID",new Long(request.getParameter("maintanenceVendor")));
						}
						compVendorRow.set("COMMENTS", request.getParameter("comments"));
						compVendorDO.addRow(compVendorRow);
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().add(compVendorDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}
				} catch (Exception e) {
					// This inner catch covers only the vendor link, so the committed product is
					// not affected by the rollback call.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product vendor association.");
					ServiceDeskUtil.addFailureMessage(request,"Error : [ "+e.getMessage()+" ]",true);
					message = (String)request.getAttribute("operation_failed");
					e.printStackTrace();
				}
			} catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",bnd.getString("sdp.admin.product.addproduct.samename")); 
				ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.admin.product.mandatory.added.error"));
				ht.put("ER_BAD_NULL_ERROR",bnd.getString("sdp.admin.product.mandatory.added.error.setnull"));
				ht.put("Default_Message",dae.getMessage());
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Exception while adding the product details ",dae);
				message = (String)request.getAttribute("operation_failed");
			} catch(Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
				ServiceDeskUtil.addFailureMessage(request,"Error : [ "+e.getMessage()+" ]",true); 
				logger.log(Level.SEVERE," Exception while adding the product details : ",e);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Error while adding product details.",e.toString(),1,1);
				message = (String)request.getAttribute("operation_failed");
			}
			int status = -1;
			if(isProductAdded) {
				status = HttpServletResponse.SC_OK;
			}
			sendResponseAsXML(response, status, message, null);
			return null;
		} else if("deleteVendor".equals(mode)) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.deletion.success");
			boolean isVendorDeleted = false;
			String[] prodVendor= request.getParameterValues("componentVendorId");
			String deletedId = null;
			// The status stays -1 on refusal and on failure; only a completed delete sets 200.
			int status = -1;
			if(!AssetUtil.getInstance().isVendorProductAssociationInUse(prodVendor)){
				try {
					Criteria criteria =  new Criteria(Column.getColumn("ComponentVendor","COMPONENTVENDORID"),request.getParameterValues("componentVendorId"),QueryConstants.IN);
					ResourcesUtil.getInstance().delete(criteria);
					ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.deletion.success"));
					// The id list is built for the audit entry only after the delete succeeded.
					// For example, {"3","7","8"} becomes "3 ,7 ,8".
					for(int i=0;i<prodVendor.length;i++){
						if(i == 0) {
							deletedId=prodVendor[i];
						}
						else {deletedId=deletedId +" ,"+ prodVendor[i];
						}
					}
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Product-Vendor association Id(s): "+deletedId +" has deleted.","",2,3);
					isVendorDeleted = true;
				} catch(DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Product-Vendor details.");
					logger.log(Level.SEVERE," Exception while trying to delete Product-Vendor details.",dae);
					Hashtable ht = new Hashtable();
					ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.deletion.failure.noreference"));
					ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.deletion.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					message = (String)request.getAttribute("operation_failed");
				} catch(Exception dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Product-Vendor details.");
					logger.log(Level.SEVERE,message,dae);
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.deletion.failure.defaulterror"),true);
					message = (String)request.getAttribute("operation_failed");
				}
				if(isVendorDeleted) {
					status = HttpServletResponse.SC_OK;
				}
			} else {
				message= ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.vendorproductassociation.deletepoerror");
			}
			sendResponseAsXML(response, status, message, null);
			return null;
		} else if("addvendor".equals(mode)) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.success");
			StringBuffer vendorBuf = new StringBuffer();
			String updateData = null;
			boolean isVendorAdded = false;
			try {
				DataObject compVendorDO = null;
				Row compVendorRow = null;
				if(request.getParameter("productVendorId") ==null) {
					compVendorRow = new Row("ComponentVendor");
					compVendorDO = ResourcesUtil.getInstance().constructDataObject();
				} else {
					// The loaded row is changed in place, and updateRow below marks it for the
					// update call.
					compVendorDO = DataAccessUtil.getInstance().get("ComponentVendor",new Criteria(Column.getColumn("ComponentVendor","COMPONENTVENDORID"),request.getParameter("productVendorId"),QueryConstants.EQUAL));
					compVendorRow = compVendorDO.getFirstRow("ComponentVendor");
				}
				compVendorRow.set("COMPONENTID",new Long(request.getParameter("itemID")));
				compVendorRow.set("VENDORID",new Long(request.getParameter("vendorId")));	
				ServiceDeskUtil.getInstance();
				compVendorRow.set("COMPONENTPRICE",ServiceDeskUtil.getDouble2Dec(new Double(request.getParameter("price"))));   
				compVendorRow.set("WARRANTYPERIODYRS",new Long(request.getParameter("years")));
				compVendorRow.set("WARRANTYPERIODMTHS",new Long(request.getParameter("months")));
				// The audit text records the raw parameters and always prefixes the price with
				// "$", whatever currency is configured.
				vendorBuf.append("Product-Vendor association details -");
				vendorBuf.append("Product Id: "+request.getParameter("itemID"));
				vendorBuf.append(", Vendor Id: "+request.getParameter("vendorId"));
				vendorBuf.append(", Componenet Price: $"+request.getParameter("price")); 
				vendorBuf.append(", Warranty Period: "+request.getParameter("years")+" years and "+request.getParameter("months")+" months.");
				String maintVendor = request.getParameter("maintanenceVendor");
				// Besides blank input, the literal text "null" is treated as no maintenance
				// vendor, so MAINTVENDORID is left as it was.
				if(maintVendor != null && !maintVendor.equals("") && !maintVendor.equals("null")) {
					compVendorRow.set("MAINTVENDORID",new Long(maintVendor));
				}
				compVendorRow.set("COMMENTS", request.getParameter("comments"));
				compVendorRow.set("TAXRATE", new Double (request.getParameter("taxrate")) );
				ResourcesUtil.getInstance().getUserTransaction().begin();
				if(request.getParameter("productVendorId") == null){
					compVendorDO.addRow(compVendorRow);			
					ResourcesUtil.getInstance().add(compVendorDO);  
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product",vendorBuf.toString(),"",2,1);
				} else {	       					
					compVendorDO.updateRow(compVendorRow);
					ResourcesUtil.getInstance().update(compVendorDO);                           
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product",vendorBuf.toString(),"",2,2); 
					// updateData makes the reply carry <updatedata>update</updatedata>, which lets
					// the client tell an edit from an insert.
					updateData = "update";  
				}
				
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// This runs after the commit and uses the form's itemID, not the itemID request
				// parameter written into the row.
				AssetUtil.getInstance().changeImageDesc(new Long(productID) , request);
				isVendorAdded = true;
			}catch(DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product-Vendor details.");
				logger.log(Level.SEVERE," Exception while trying to add new Product-Vendor details.",dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.failure.nullvalue"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);	
				message = (String)request.getAttribute("operation_failed");
			}catch(Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product-Vendor details.");
				// The generic path sends the exception text as the XML message, while the request
				// gets the bundle's default failure text.
				message = "Exception while trying to add new Product-Vendor details. [ "+e.getMessage()+"]";
				logger.log(Level.SEVERE,message,e);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product","Error while trying to add new Product-Vendor details.",e.toString(),1,1);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.addition.failure.defaulterror"),true);
			}
			int status = -1;
			if(isVendorAdded) {
				status = HttpServletResponse.SC_OK;
			}
			sendResponseAsXML(response, status, message, null, updateData);
			return null; 
		} else if("showprodutvendor".equals(mode)) {
			ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllVendor(), request, "vendorArrayList");
			getAsArrayList(11,request,"yearsArrayList");
			getAsArrayList(12,request,"monthsArrayList");
			// -1 stands for "no product" when itemID is absent or blank; a non-blank, non-numeric
			// value throws out of execute.
			Long itemId = new Long(-1);
			if(request.getParameter("itemID") != null && !(request.getParameter("itemID")).trim().equals("")) {
				itemId = new Long(request.getParameter("itemID"));
			}
			request.setAttribute("selectedProduct", request.getParameter("product"));
			try
			{
			request.setAttribute("itemID",itemId);
			// The catch covers only the currency lookup, and it falls back to "$" as the page
			// modes do.
			request.setAttribute("currency", ServiceDeskUtil.getInstance().getDefaultCurrency());
			}catch(Exception e)
			{
				request.setAttribute("currency", "$");
				String msg= bnd.getString("sdp.admin.product.currenyerror");
				logger.log(Level.SEVERE, msg, e);
			}
			return mapping.findForward("showprodutvendor");
		}
		// Reached by unknown modes and by the confirmation mode whenever its message is null. None
		// of the drop-down lists are filled on this path.
		return mapping.findForward("productPage");
	}

	/**
	 * Builds one DataObject from the form: the ComponentDefinition row, plus a computer-group link
	 * for workstation or server types on IT help desks, plus a software link when software was
	 * selected. It stores them, saves depreciation and images for the new id, and writes an audit
	 * entry. The caller owns the transaction.
	 */
	private DataObject addProductInfo(ActionForm form, HttpServletRequest request) throws Exception {
		ProductDefForm f = (ProductDefForm)form;
		StringBuffer productBuf = new StringBuffer();
		String componentName = f.getName();
		logger.log(Level.FINEST, "componentName : {0}", componentName);
		String description = request.getParameter("description");
		logger.log(Level.FINEST, "description : {0}", description);
		String manufacturer = f.getManufacturer();
		String componentType = f.getComponentType();
		String computerGroupId = f.getWsType();
		String partNo = f.getPartNo();
		Double cost = f.getCost();
		String isSoftwareSelected = f.getIsSoftwareSelected();
		String imagesArr[] = f.getImages();
		// An empty image array is treated as none, so IMAGES is left unset instead of being stored
		// from an empty list.
		if(imagesArr == null || imagesArr.length == 0){
			imagesArr = null;
		}
		String images = null;
		DataObject addProdDO = null;
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		// The "ServiceCatalog" module decides whether COST and IMAGES are stored and written to
		// the audit text.
		boolean isServiceCatalogEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
		Row componentRow = new Row("ComponentDefinition");
		// The name is trimmed before it is stored, but the audit text below uses the untrimmed
		// value.
		componentRow.set("COMPONENTNAME",componentName.trim());
		componentRow.set("MANUFACTURERNAME",manufacturer);
		componentRow.set("COMPONENTTYPEID", new Long(componentType));
		componentRow.set("PARTNO",partNo);
		if(isServiceCatalogEnabled) {
			componentRow.set("COST",cost);
			if(imagesArr != null) {
				 images = ImageUtil.getInstance().getImageNamesFromImgPath(imagesArr);
				componentRow.set("IMAGES", images);
			}
		}
		componentRow.set("COMMENTS",description);
		productBuf.append("Product added - \n");
		productBuf.append("ProductTypeId: "+componentType);
		productBuf.append(", Name: "+componentName);
		productBuf.append(", Manufacturer: "+manufacturer);
		productBuf.append(", Part No.: "+partNo);
		if(isServiceCatalogEnabled) {
			productBuf.append(", Cost: "+cost.toString());
			productBuf.append(", Images: "+images);
		}
		productBuf.append(", Description: "+description);

		// Computer-group links apply only on IT help desks. The workstation and server type ids
		// are resolved through the edited type names and compared as strings with the form's
		// componentType.
		if(MDHSettings.getInstance().isITHelpdesk()) {
			String wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")).toString();
			String serverComponentId =  AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")).toString();
			if(componentType != null && (componentType.equals(wsComponentId) || componentType.equals(serverComponentId))){

				// A group of -1 is the form's "choose" value; it is treated like a missing group
				// and falls into the "Desktop" branch below.
				if(computerGroupId != null && (!computerGroupId.equals("-1"))){
					
					Row componentDefComputerRow =  new Row("ComponentDefinitionComputer");
					// The link row copies the COMPONENTID value of the new component row, so both
					// rows name the same product.
					componentDefComputerRow.set("COMPONENTID",componentRow.get("COMPONENTID"));
					componentDefComputerRow.set("COMPUTERGROUPID",Long.valueOf(computerGroupId));
					dObject.addRow(componentDefComputerRow);
				} else {
					//it is not necessary that the computer groupid is sent from ui due to the fact that we are displying -choose-
					//so if end-user fails to choose, this should also be marked as 'Desktop'
					Row componentDefComputerRow =  new Row("ComponentDefinitionComputer");
					componentDefComputerRow.set("COMPONENTID",componentRow.get("COMPONENTID"));
					componentDefComputerRow.set("COMPUTERGROUPID",ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));	
					dObject.addRow(componentDefComputerRow);
				}
			}
		}
		dObject.addRow(componentRow);
		// Only the first entry of the associated software list is linked. An empty list throws an
		// ArrayIndexOutOfBoundsException, which the caller reports as a generic failure.
		if(isSoftwareSelected != null && isSoftwareSelected.equals("true")){
			Row componentSoftwareRow =  new Row("ComponentDefinitionSoftware");

			componentSoftwareRow.set("COMPONENTID",componentRow.get("COMPONENTID"));
			Long softwareList[] = f.getAssociatedSoftwareList();
			componentSoftwareRow.set("SOFTWAREID",softwareList[0]);
			dObject.addRow(componentSoftwareRow);

		}
		// The DataObject returned by update, not by add, is the one the caller later reads
		// COMPONENTID from.
		ResourcesUtil.getInstance().add(dObject);
		addProdDO = ResourcesUtil.getInstance().update(dObject);
		// Depreciation settings and uploaded images need the stored COMPONENTID, so they are saved
		// only after the rows exist. No old image list is passed because the product is new.
		if(addProdDO.containsTable("ComponentDefinition")){
			Row depRow = addProdDO.getFirstRow("ComponentDefinition");
			Long componentId = (Long)depRow.get("COMPONENTID");
			TreeMap tm = new TreeMap();
			tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
			new DepreciationUtil().saveProductDepreciationInfo(componentId,tm);
			ImageUtil.getInstance().handleUploadedImages(componentId, ImageUtil.UploadEntity.PRODUCT, null, images);
		}
		// The audit entry is written only after every store above has returned without throwing.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product",productBuf.toString(),"",2,1);
		logger.exiting("ProductDefAction", "addProductInfo",addProdDO);
		return addProdDO;
	}

	/**
	 * Returns the product as a string of XML elements that sendResponseAsXML places inside
	 * <start>, or "" when no ComponentDefinition row exists. Free text passes through encodeXML,
	 * and a blank manufacturer, part number or comment is sent as "-".
	 */
	private String getProductInfo(Long productID) throws Exception {
		DataObject componentDO = AssetUtil.getInstance().getProductDetails(productID);
		String fetchedData = "";
		if(!componentDO.isEmpty() && componentDO.containsTable("ComponentDefinition")) {
			Row componentRow = componentDO.getFirstRow("ComponentDefinition");
			String productName = (String)componentRow.get("COMPONENTNAME");
			fetchedData = fetchedData + "<ID>"+productID+"</ID>";
			fetchedData = fetchedData + "<COMPONENTNAME>"+XSSEncoder.getInstance().encodeXML(productName)+"</COMPONENTNAME>";
			String mfg = (String)componentRow.get("MANUFACTURERNAME");
			if(mfg == null || mfg.trim().equals("")) {
				mfg = "-";
			}
			fetchedData = fetchedData + "<MANUFACTURERNAME>"+XSSEncoder.getInstance().encodeXML(mfg)+"</MANUFACTURERNAME>";
			fetchedData = fetchedData + "<COMPONENTTYPEID>"+componentRow.get("COMPONENTTYPEID")+"</COMPONENTTYPEID>";
			String partNo = (String)componentRow.get("PARTNO");
			if(partNo == null || partNo.trim().equals("")) {
				partNo = "-";
			}
			fetchedData = fetchedData + "<PARTNO>"+XSSEncoder.getInstance().encodeXML(partNo)+"</PARTNO>";
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				Double cost = (Double)componentRow.get("COST");
				// Cost and image URIs are included only while the "ServiceCatalog" module is
				// enabled, which matches what addProductInfo stores.
				fetchedData = fetchedData + "<COST>"+CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost)+"</COST>";
				String images = (String)componentRow.get("IMAGES");
				fetchedData = fetchedData + "<IMAGES>"+ImageUtil.getInstance().getImagesURIFromName(ImageUtil.UploadEntity.PRODUCT, images,productID )+"</IMAGES>";
			}
			//the below code is to retrieve depreciation info
			DataObject productDepDo = new DepreciationUtil().getProductDepreciationInfo(productID);
			// Depreciation tags are added only when a DEPRECIATIONTYPEID exists and a type name
			// can be read; otherwise the form receives no depreciation elements.
			if(!productDepDo.isEmpty() && productDepDo.containsTable("DepreciationDetails")){
				Row compDepRow = productDepDo.getFirstRow("DepreciationDetails");
				Long depreciationTypeId = (Long)compDepRow.get("DEPRECIATIONTYPEID");
				if(depreciationTypeId != null){
					fetchedData = fetchedData + "<DEPRECIATIONTYPEID>"+depreciationTypeId+"</DEPRECIATIONTYPEID>";	
					if(componentDO.containsTable("DepreciationType")){
						Row depRow = productDepDo.getFirstRow("DepreciationType");
						String depreciationType = (String)depRow.get("DEPRECIATIONTYPE");

						if(depreciationType != null && !depreciationType.trim().equals("")){

							Double SalvageValue = (Double)compDepRow.get("SALVAGEVALUE");
							if(SalvageValue != null){
								String salvageValue = SalvageValue.toString();
								// The salvage value is formatted to two decimals. Its ampersands
								// are escaped by hand because encodeXML is not applied to this
								// value.
								fetchedData = fetchedData + "<SALVAGEVALUE>"+new POUtil().format (new Double(salvageValue),2,2).replaceAll("&", "&amp;")+"</SALVAGEVALUE>";
							}
						// The radio value tells the form which input to show. For "Declining
						// Balance" a stored percent sends DEPRECIATIONPERCENT with radio
						// "DeclinePercent"; without a percent but with a useful life of 5, the
						// reply carries <USEFULLIFE>5</USEFULLIFE> and radio "UsefulLife".
						String depreciationTypeRadio = "UsefulLife";
							Long UsefulLife = (Long)compDepRow.get("USEFULLIFE");
							if(depreciationType.equals("Declining Balance")){
								Double DeclinePercent = (Double)compDepRow.get("DEPRECIATIONPERCENT");
								if(DeclinePercent!= null){
									String declinePercent = AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
									depreciationTypeRadio = "DeclinePercent";
									fetchedData = fetchedData + "<DEPRECIATIONPERCENT>"+XSSEncoder.getInstance().encodeXML(declinePercent)+"</DEPRECIATIONPERCENT>";	
								}else if(UsefulLife != null){
									String usefulLife = UsefulLife.toString();
									fetchedData = fetchedData + "<USEFULLIFE>"+XSSEncoder.getInstance().encodeXML(usefulLife)+"</USEFULLIFE>";
								}
								fetchedData = fetchedData + "<DEPRECIATIONTYPERADIO>"+depreciationTypeRadio+"</DEPRECIATIONTYPERADIO>";	
								// if the percent exists.. include the percent in the xml..else get useful life and include that in the xml
							}else if(depreciationType.equals("Straight Line")){
								Double DepreciationPercent = (Double)compDepRow.get("DEPRECIATIONPERCENT");	
								if(DepreciationPercent!= null){
									String depreciationPercent = AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
									depreciationTypeRadio = "DepreciationPercent";
									fetchedData = fetchedData + "<DEPRECIATIONPERCENT>"+XSSEncoder.getInstance().encodeXML(depreciationPercent)+"</DEPRECIATIONPERCENT>";
								}else if(UsefulLife != null){
									String usefulLife = UsefulLife.toString();
									fetchedData = fetchedData + "<USEFULLIFE>"+XSSEncoder.getInstance().encodeXML(usefulLife)+"</USEFULLIFE>";
								}
								fetchedData = fetchedData + "<DEPRECIATIONTYPERADIO>"+depreciationTypeRadio+"</DEPRECIATIONTYPERADIO>";	
							}else if(UsefulLife != null){
								String usefulLife = UsefulLife.toString();
								fetchedData = fetchedData + "<DEPRECIATIONTYPERADIO>"+depreciationTypeRadio+"</DEPRECIATIONTYPERADIO>";
								fetchedData = fetchedData + "<USEFULLIFE>"+XSSEncoder.getInstance().encodeXML(usefulLife)+"</USEFULLIFE>";	
							}
						}else{
							depreciationType = ""; // no depreciation type set
						}

					}
				}
			}
			String comments = (String)componentRow.get("COMMENTS");
			if(comments == null || comments.trim().equals("")) {
				comments = "-";
			}
			fetchedData = fetchedData + "<COMMENTS>"+XSSEncoder.getInstance().encodeXML(comments)+"</COMMENTS>";
			// -1 is sent when the product has no computer-group link, matching the form's "choose"
			// value.
			Long computerGroupId = Long.valueOf(-1);
			if(componentDO.containsTable("ComponentDefinitionComputer")){
				Row computerGroupRow = componentDO.getFirstRow("ComponentDefinitionComputer");
				computerGroupId = (Long)computerGroupRow.get("COMPUTERGROUPID");
			}
			fetchedData = fetchedData + "<WSTYPE>"+computerGroupId+"</WSTYPE>";
			// The license type element always carries "Individual".
			fetchedData = fetchedData + "<LICENSETYPE>"+"Individual"+"</LICENSETYPE>";
			// The linked software is emitted first with its id, followed by every other
			// SoftwareList row in the same DataObject, each as a SOFTWARE element with an id
			// attribute.
			if(componentDO.containsTable("ComponentDefinitionSoftware")){
				Row compDefSWRow = componentDO.getFirstRow("ComponentDefinitionSoftware");
				Long swId = (Long)compDefSWRow.get("SOFTWAREID");
				Criteria cri =  new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swId,QueryConstants.EQUAL);
				Row swRow = componentDO.getRow("SoftwareList", cri);
				String swName = (String)swRow.get("SOFTWARENAME");
				fetchedData = fetchedData + "<SOFTWARE id='"+swId+"'>"+XSSEncoder.getInstance().encodeXML(swName)+"</SOFTWARE>";
				Iterator swRows = componentDO.getRows("SoftwareList");
				while(swRows.hasNext()){
					swRow = (Row)swRows.next();
					Long newSwId = (Long)swRow.get("SOFTWAREID");
					if(!newSwId.equals(swId)){
						swName = (String)swRow.get("SOFTWARENAME");
						fetchedData = fetchedData + "<SOFTWARE id='"+newSwId+"'>"+XSSEncoder.getInstance().encodeXML(swName)+"</SOFTWARE>";
					}
				}
			}
			fetchedData = fetchedData + "<isAssetBuild>"+ServiceDeskUtil.getInstance().isAssetBuild()+"</isAssetBuild>";
		}
		return fetchedData;
	}

	/**
	 * Applies an edit to an existing product inside the caller's transaction. It rejects type
	 * changes to or from software, adjusts assets, computer links and CI types when the type
	 * changes, updates the computer group or software link when it does not, updates depreciation,
	 * then rewrites the product row and propagates the name, type and part number to linked
	 * purchase records and workstations.
	 */
	private void saveProductInfo(SDResourceBundle bnd,Long productID,ActionForm form,HttpServletRequest request) throws Exception {
		ProductDefForm f = (ProductDefForm)form;
		String componentName = f.getName();
		String description = f.getDescription();
		String manufacturer = f.getManufacturer();
		String partNo = f.getPartNo();
		Double cost = f.getCost();
		String imagesArr[] = f.getImages();
		if(imagesArr == null || imagesArr.length == 0){
			imagesArr = null;
		}
		String images = null;
		String oldImages = null;
		StringBuffer productBuf = new StringBuffer();
		// The stored row supplies the old type id, so the type change is detected against the
		// database rather than the form.
		DataObject product = DataAccessUtil.getInstance().get("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productID,QueryConstants.EQUAL));
		Row productRow = product.getFirstRow("ComponentDefinition");
		Long newProductTypeId = new Long(f.getComponentType());
		Long oldProductTypeId =  (Long)productRow.get("COMPONENTTYPEID");
		String newProductType = AssetUtil.getInstance().getComponentTypeByName(newProductTypeId);
		String oldProductType = AssetUtil.getInstance().getComponentTypeByName(oldProductTypeId);
		String resType=AssetUtil.getInstance().getResourceTypeForComponentTypeId(newProductTypeId);
		boolean workstationServerChange = false;
		if(MDHSettings.getInstance().isITHelpdesk()) {
			//A product may not be changed to or from Software.
			if(((AssetUtil.getInstance().getEditedProductType("Software")).equals(newProductType)) && (!(AssetUtil.getInstance().getEditedProductType("Software")).equals(oldProductType)) || ((AssetUtil.getInstance().getEditedProductType("Software")).equals(oldProductType)) && (!(AssetUtil.getInstance().getEditedProductType("Software")).equals(newProductType))) {
				Object[] params = new Object[2];
				params[0] = oldProductType;
				params[1] = newProductType;
				throw new Exception(bnd.getString("sdp.admin.product.change.producttype.swerror",params));
			}
			// A swap between workstation and server keeps the existing SystemInfo rows and only
			// flips their server flag further down.
			if((oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Server")))) || (oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))) && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation")))) ) {
				workstationServerChange = true;
			}
		}
		// The map's keys are the product's resource ids and its values are written as
		// WORKSTATIONNAME, so the same map drives both deletion and re-creation.
		HashMap resList = AssetUtil.getInstance().getResourceList(productID);
		boolean isConsumable = false;
		// A consumable target skips all type-change handling and the depreciation block below,
		// since the caller has already deleted the product's assets.
		if(resType != null && ("Consumable".equalsIgnoreCase(resType))) {
			isConsumable = true;
		}
		else if(!newProductType.equals(oldProductType)) {
			// Asset-level changes happen only when the type changed and the product has assets; a
			// type change with no assets only swaps the computer link in the else branch further
			// down.
			if(resList.size() > 0) {
			if(oldProductType != null && (oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) || oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))))) {
				if(!workstationServerChange) {
					// Leaving workstation or server for any other type removes the assets'
					// SystemInfo and NetworkInfo rows and the product's computer link.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),resList.keySet().toArray(),QueryConstants.IN));
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),resList.keySet().toArray(),QueryConstants.IN));
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinitionComputer","COMPONENTID"),productID,QueryConstants.EQUAL));
				}
				else if(oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Server")))) {
					 UpdateQuery uquery = new UpdateQueryImpl("SystemInfo");
					 Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),resList.keySet().toArray(),QueryConstants.IN);
					 uquery.setCriteria(criteria);
					 // Workstation to server sets ISSERVER on every asset's SystemInfo row in one
					 // update query. ISMANUALLYUPDATED marks the change as made by hand, and the
					 // reverse case below clears ISSERVER the same way.
					 uquery.setUpdateColumn("ISSERVER",Boolean.TRUE);
					 uquery.setUpdateColumn("ISMANUALLYUPDATED",Boolean.TRUE);
					 ResourcesUtil.getInstance().update(uquery);
				}
				else if(oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))) && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation")))) {
					 UpdateQuery uquery = new UpdateQueryImpl("SystemInfo");
					 Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),resList.keySet().toArray(),QueryConstants.IN);
					 uquery.setCriteria(criteria);
					 uquery.setUpdateColumn("ISSERVER",Boolean.FALSE);
					 uquery.setUpdateColumn("ISMANUALLYUPDATED",Boolean.TRUE);
					 ResourcesUtil.getInstance().update(uquery);
				}
			}				 
			
			//Begin CMDB
			DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();
			if(newProductType != null && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation")))) {
				if(!workstationServerChange) {
					// Moving into workstation or server from another type creates one SystemInfo
					// row per asset plus a computer link using the form's group id. Server rows
					// also set ISSERVER.
					Long computerGroupId = Long.valueOf(f.getWsType());
					Row wsRow =null;
					Long resId = null;
					for (Iterator it = resList.keySet().iterator(); it.hasNext();) {
						resId = (Long) it.next();
						wsRow = new Row("SystemInfo");
						wsRow.set("WORKSTATIONID", resId);
						wsRow.set("WORKSTATIONNAME", resList.get(resId));
						assetDO.addRow(wsRow);             
					}	     
					Row compLap =  new Row("ComponentDefinitionComputer");
					compLap.set("COMPONENTID",productID);
					compLap.set("COMPUTERGROUPID",computerGroupId);
					assetDO.addRow(compLap);
				}
			} else if(newProductType != null && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Server")))) {
				if(!workstationServerChange) {
					Long computerGroupId = Long.valueOf(f.getWsType());
					Row wsRow =null;
					Long resId = null; 
					for (Iterator it = resList.keySet().iterator(); it.hasNext();) {
						resId = (Long) it.next();
						wsRow = new Row("SystemInfo");
						wsRow.set("WORKSTATIONID", resId);
						wsRow.set("WORKSTATIONNAME", resList.get(resId));
						wsRow.set("ISSERVER", Boolean.TRUE);
						assetDO.addRow(wsRow);              
					}	       
					Row compLap =  new Row("ComponentDefinitionComputer");
					compLap.set("COMPONENTID",productID);
					compLap.set("COMPUTERGROUPID",computerGroupId);
					assetDO.addRow(compLap);
				}            
			}
			Iterator resourceIds = resList.keySet().iterator();
			Long ciid;
			DataObject dObject ;
			Long resId;
			DataObject wsDO;
			Row resRow;
			CMDBUtil.getInstance();
			// The CI type is resolved once for the new component type. Each asset's CIID is then
			// moved to it, its relationship details are refreshed, and assets with no Resources
			// row are skipped.
			Long ciTypeId = CMDBUtil.getCITypeIdForComponentTypeID(newProductTypeId);
			while(resourceIds.hasNext()) {
				resId = (Long) resourceIds.next();
				Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resId,QueryConstants.EQUAL);
				wsDO = DataAccessUtil.getInstance().get("Resources",criteria);
				if(!wsDO.isEmpty()) {
					resRow=wsDO.getFirstRow("Resources");
					ciid = (Long)resRow.get("CIID");
					dObject = CMDBUtil.getInstance().getCIDetailsDo(ciid);
					DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciid, ciTypeId, dObject);
					assetDO.merge(ciDo);
					//Update entries in CmdbCiRelationshipDetails
                    CMDBUtil.getInstance().updateCIRelationshipDetails(ciid);
				}
			}
			ResourcesUtil.getInstance().update(assetDO);
			}
			//end CMDB
			else {
			if(oldProductType != null && (oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) || oldProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))))) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinitionComputer","COMPONENTID"),productID,QueryConstants.EQUAL));
			}
			if(newProductType != null && (newProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) || newProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))))) {
				DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();
				Long computerGroupId = Long.valueOf(f.getWsType());	
				Row compLap =  new Row("ComponentDefinitionComputer");
				compLap.set("COMPONENTID",productID);
				compLap.set("COMPUTERGROUPID",computerGroupId);
				assetDO.addRow(compLap);
				ResourcesUtil.getInstance().add(assetDO);
			}
			}	
		}else {
		// When the type is unchanged, the computer-group link is rewritten only when the form's
		// group differs from the stored one, which avoids a needless update.
		if(newProductType != null && (newProductType.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) || newProductType.equals((AssetUtil.getInstance().getEditedProductType("Server"))))) {
			Long computerGroupId = Long.valueOf(f.getWsType());		 
			DataObject assetDO = ResourcesUtil.getInstance().get("ComponentDefinitionComputer",new Criteria(Column.getColumn("ComponentDefinitionComputer","COMPONENTID"),productID,QueryConstants.EQUAL));
			Row compLap = assetDO.getRow("ComponentDefinitionComputer");
			if(!computerGroupId.equals((Long)compLap.get("COMPUTERGROUPID"))) {
				compLap.set("COMPONENTID",productID);
				compLap.set("COMPUTERGROUPID",computerGroupId);
				assetDO.updateRow(compLap);
				ResourcesUtil.getInstance().update(assetDO);
			}
		}
		// A software product that has no software link yet gets one here, using the first entry of
		// the form's list.
		if((newProductType != null && newProductType.equals(oldProductType)) && newProductType.equals((AssetUtil.getInstance().getEditedProductType("Software")))) {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
			sqImpl.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),productID,QueryConstants.EQUAL));
			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
			DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
			if(!compDO.containsTable("ComponentDefinitionSoftware")) {
				DataObject comSoftDO = ResourcesUtil.getInstance().constructDataObject();
				Row componentSoftwareRow =  new Row("ComponentDefinitionSoftware");
				componentSoftwareRow.set("COMPONENTID",productID);
				Long softwareList[] = f.getAssociatedSoftwareList();
				componentSoftwareRow.set("SOFTWAREID",softwareList[0]);
				comSoftDO.addRow(componentSoftwareRow);
				ResourcesUtil.getInstance().add(comSoftDO);
				}
			}
		}
		// Depreciation changes only when the client sends isDepreciationUpdated=true. A chosen
		// type saves the settings and recalculates each resource returned by
		// getDepreciationResourceIdForGlobal; an empty type removes the settings.
		if(!isConsumable){
			Long globalResourceId = null;
			String isDepreciationUpdated = request.getParameter("isDepreciationUpdated");
			if(isDepreciationUpdated != null && isDepreciationUpdated.equals("true")) {
				String depreciationTypeId = f.getDepreciationTypeId();
				if(depreciationTypeId != null && !depreciationTypeId.equals("")){
					TreeMap tm = new TreeMap();
					tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
					new DepreciationUtil().saveProductDepreciationInfo(productID,tm);
					DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(productID);
					if(resDO.containsTable("Resources")){
						Iterator it = resDO.getRows("Resources");
						while(it.hasNext()){
							Row row = (Row)it.next();
							globalResourceId = (Long)row.get("RESOURCEID");
							//"true" denotes that the depreciation has to be added
							new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId,true);
							new DepreciationUtil().depreciationCalculation(globalResourceId,tm);
						}
					}
				}else {//Delete the depreciation information
					// Removing depreciation deletes the detail and product rows, then for each
					// resource clears its flag, drops its ResourceDepreciationValue rows and
					// recomputes its asset costs.
					DataObject comDO = new DepreciationUtil().getProductDepreciationInfo(productID);
					if(comDO.containsTable("ComponentDepreciation")) {
						Row depRow = comDO.getFirstRow("ComponentDepreciation");
						Long depreciationId = (Long)depRow.get("DEPRECIATIONID");
						Criteria criteria = new Criteria(Column.getColumn("DepreciationDetails","DEPRECIATIONID"),depreciationId,QueryConstants.EQUAL);
						DataAccessUtil.getInstance().delete(criteria);
						Criteria criteria1 = new Criteria(Column.getColumn("ComponentDepreciation","DEPRECIATIONID"),productID,QueryConstants.EQUAL);
						DataAccessUtil.getInstance().delete(criteria1);
						DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(productID);
						if(resDO.containsTable("Resources")){
							Iterator it = resDO.getRows("Resources");
							while(it.hasNext()){
								Row row = (Row)it.next();
								globalResourceId = (Long)row.get("RESOURCEID");
								new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId,false);
								Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue","RESOURCEID"),globalResourceId,QueryConstants.EQUAL);
								DataAccessUtil.getInstance().delete(cr);
								AssetCostUtil.getInstance().updateAssetCosts(globalResourceId, true); // to update cost for each asset
							}
						}
					}
				}
			}
		}
		// The product row is rewritten after the asset changes, so a throw above leaves the row
		// untouched in the rolled-back transaction.
		productRow.set("COMPONENTTYPEID", newProductTypeId);
		productRow.set("COMPONENTNAME",componentName.trim());
		productRow.set("MANUFACTURERNAME",manufacturer);
		productRow.set("PARTNO",partNo);
		productRow.set("COMMENTS",description);
		boolean isServiceCatalogEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
		if(isServiceCatalogEnabled) {
			productRow.set("COST",cost);
			// oldImages is taken before IMAGES is overwritten, so handleUploadedImages below can
			// compare the old and new lists; it stays null when "ServiceCatalog" is disabled.
			oldImages = (String) productRow.get("IMAGES");
			images = ImageUtil.getInstance().getImageNamesFromImgPath(imagesArr);
			productRow.set("IMAGES", images);
		}
		productBuf.append("Product updated - \n");
		productBuf.append("ProductTypeId: "+newProductTypeId);
		productBuf.append(", Name: "+componentName);
		productBuf.append(", Manufacturer: "+manufacturer);
		productBuf.append(", Part No.: "+partNo);
		if(isServiceCatalogEnabled) {
			productBuf.append(", Cost: "+cost.toString());
		}
		productBuf.append(", Description: "+description);
		product.updateRow(productRow);
		ResourcesUtil.getInstance().update(product);
		// Part numbers are copied into purchase records only when the client asks for it with
		// modifyPOPartNo=true.
		String modifyPOPartNo = request.getParameter("modifyPOPartNo");
		if(modifyPOPartNo != null && modifyPOPartNo.equals("true")) {
			POUtil.getInstance().updatePartNoInPurchaseModule((Long)productRow.get("COMPONENTID"), partNo);
		}
		// This is the same type-name lookup as newProductType. For workstation and server products
		// the trimmed name is pushed to the product's workstations.
		String productName = AssetUtil.getInstance().getComponentTypeByName(newProductTypeId);
		if( productName!=null && (productName.equals((AssetUtil.getInstance().getEditedProductType("Workstation"))) || productName.equals((AssetUtil.getInstance().getEditedProductType("Server"))))) {
			AssetUtil.getInstance().updateWorkstations((Long)productRow.get("COMPONENTID"),componentName.trim());	
		}
		// Requests and orders that reference the product receive the new name and type, which is
		// what the confirmation from getEditProductPopUpContent warns about.
		String [] prodId = {productID.toString()};
		if(POUtil.getInstance().isProductUsedInPR(prodId)){
			POUtil.getInstance().updatePurchaseRequestItem(productID,componentName,newProductTypeId);
		}
		if(POUtil.getInstance().isProductUsedInPO(prodId)){
			POUtil.getInstance().updatePurchaseOrderItem(productID,componentName,newProductTypeId);
		}
		ImageUtil.getInstance().handleUploadedImages(productID, ImageUtil.UploadEntity.PRODUCT, oldImages, images);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product",productBuf.toString(),"",2,2);
	}

	/**
	 * Resets the popup form after a successful add so the next render starts empty. wsType goes
	 * back to "-1", the "choose" value that addProductInfo maps to the "Desktop" group.
	 */
	private void setFormValuesNull(ProductDefForm f) {
		f.setName(null);
		f.setManufacturer(null);
		f.setComponentType(null);
		f.setPartNo(null);
		f.setDepreciationTypeId(null);
		f.setDeclinePercent(null);
		f.setDepreciationPercent(null);
		f.setSalvageValue(null);
		f.setUsefulLife(null);
		f.setItemID(null);
		f.setDescription(null);
		f.setWsType("-1");
	}

	/**
	 * Returns the managed software that is not yet associated with the given Software product
	 **/

	public Hashtable getSoftware(String productID) throws Exception{
		// First collects the software ids already linked to the product, sizing the array from the
		// row count so that a product with no links gives an empty array.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),new Long(productID),QueryConstants.EQUAL);
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
		DataObject swGroupMemberDO = DataAccessUtil.getInstance().get(sq);
		Long[] swIdArray=null;
		if(swGroupMemberDO.containsTable("ComponentDefinitionSoftware")) {
			swIdArray = new Long[swGroupMemberDO.size("ComponentDefinitionSoftware")];
		}else{
			swIdArray = new Long[0];
		}
		Iterator swGroupMemberRows = swGroupMemberDO.getRows("ComponentDefinitionSoftware");
		int count = 0;
		while(swGroupMemberRows.hasNext()) {
			Row swGroupMemberRow = (Row) swGroupMemberRows.next();
			Long swId = (Long) swGroupMemberRow.get("SOFTWAREID");
			swIdArray[count] = swId;
			count++;
		}

		// The join on SOFTWARETYPEID limits the result to software whose type is "Managed", and
		// the NOT_IN criterion excludes the ids collected above. The result maps each software id
		// to its name.
		Hashtable swHt = new Hashtable();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] swTypeId = new String[]{"SOFTWARETYPEID"};
			Join join = new Join("SoftwareList","SoftwareType", swTypeId, swTypeId, Join.INNER_JOIN);
			sqImpl.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Managed",QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swIdArray,QueryConstants.NOT_IN));
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","*"));
		DataObject softwareDO = DataAccessUtil.getInstance().get(sqImpl);
		Long swId = null;
		String software = null;
		if(softwareDO.containsTable("SoftwareList")){
			Iterator swListRows = softwareDO.getRows("SoftwareList");
			while(swListRows.hasNext()) {
				Row swListRow = (Row) swListRows.next();
				swId = (Long) swListRow.get("SOFTWAREID");
				software = (String) swListRow.get("SOFTWARENAME");
				swHt.put(swId,software);
			}
		}
		return swHt;
	}

	/**
	 * Fills a request list with count entries whose name and id are both the index as text. For
	 * example, count 12 gives "0" to "11", and a count of zero or less sets no attribute.
	 */
	private void getAsArrayList(int count,HttpServletRequest request,String arrayName) {
		ArrayList arrayList = new ArrayList();
		for(int i =0;i<count;i++) {
			String str = new Long(i).toString();
			CommonListForm f = new CommonListForm();
			f.setName(str);
			f.setId(str);
			arrayList.add(f);
		}
		if(arrayList.size() > 0 ) {
			request.setAttribute(arrayName,arrayList);
		}
	}

	/**
	 * Picks the bundle key for the edit confirmation. The order of links checked is orders with
	 * requests, then orders only, then requests only, and within each the key depends on whether
	 * the name, the type or both changed. For example, a product used only in orders whose type
	 * changes but name does not gets "ae.admin.product.edit.confirm.po.pt.message"; with no links
	 * or no change the "noassociation" key is returned. Names are compared case-sensitively.
	 */
	private String getEditProductPopUpContent(Long productId,String newProductName,Long newProductTypeId) throws Exception {
		String message = "ae.admin.asset.product.update.noassociation";
		String oldProductName = null;
		Long oldProductTypeId = null;
		DataObject productDO = AssetUtil.getInstance().getProductDetails(productId);
		if (productDO.containsTable("ComponentDefinition")) {
			Row productRow = productDO.getFirstRow("ComponentDefinition");
			oldProductName = (String)productRow.get("COMPONENTNAME");
			oldProductTypeId = (Long)productRow.get("COMPONENTTYPEID");
		}
		String [] productIds = {productId.toString()};
		if(POUtil.getInstance().isProductUsedInPO(productIds) && POUtil.getInstance().isProductUsedInPR(productIds)){
			if(!newProductName.equals(oldProductName) && newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.popr.pnpt.message";
			}else if(!newProductName.equals(oldProductName)) {
				message = "ae.product.edit.confirm.popr.pn.message";
			}else if(newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.popr.pt.message";
			}
		}else if(POUtil.getInstance().isProductUsedInPO(productIds)) {
			if(!newProductName.equals(oldProductName) && newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.po.pnpt.message";
			}else if(!newProductName.equals(oldProductName)) {
				message = "ae.product.edit.confirm.po.pn.message";
			}else if(newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.po.pt.message";
			}
		}else if(POUtil.getInstance().isProductUsedInPR(productIds)) {
			if(!newProductName.equals(oldProductName) && newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.pr.pnpt.message";
			}else if(!newProductName.equals(oldProductName)) {
				message = "ae.product.edit.confirm.pr.pn.message";
			}else if(newProductTypeId.longValue() != oldProductTypeId.longValue()) {
				message = "ae.product.edit.confirm.pr.pt.message";
			}
		}
		return message;
	}


	/**
	 * Writes the whole reply as one XML document under <start>. For example, a message "Error
	 * <b>x</b>" has its tags removed by the non-greedy pattern, becoming "Error x", before it is
	 * encoded. appendData and updateData are written unencoded, so callers pass fragments they
	 * have already encoded, as getProductInfo does. The writer is closed, so nothing more can be
	 * written to the response.
	 */
	private void sendResponseAsXML(HttpServletResponse response,int status, String message, String appendData, String updateData) throws Exception {
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
			out.println("<status>"+status+"</status>");
			out.println("<message>"+XSSEncoder.getInstance().encodeXML(message.replaceAll("<.*?>",""))+"</message>");
			if(appendData != null) {
				out.println(appendData);
			}
			if(updateData != null) {
				out.println("<updatedata>"+updateData+"</updatedata>");
			}
		out.println("</start>");
		out.close();
	}
	
	/**
	 * Shorthand for the replies that carry no updatedata element.
	 */
	private void sendResponseAsXML(HttpServletResponse response,int status, String message, String appendData) throws Exception {
		sendResponseAsXML(response,status,message,appendData,null);
	}
	
}
