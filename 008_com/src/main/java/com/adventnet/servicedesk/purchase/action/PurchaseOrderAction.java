/*
 * Serves purchase-order screens and AJAX calls through one Struts action, but only while the
 * Purchase module and its purchase-order part are both enabled. The "module" request parameter
 * picks a branch, and most branches also need a permission flag that is read once per request.
 * Branches that change data call a POUtil built per request, write a short XML, JSON or text body
 * themselves and return null. Page branches fill request attributes and either return a named
 * forward or fall through to the shared forward at the end, keyed by the module name, which some
 * branches rewrite. Two helpers move uploaded attachment files into dated folders and prefill a
 * new order from chosen purchase requests.
 */
package com.adventnet.servicedesk.purchase.action;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class PurchaseOrderAction extends CommonAction {

	private static Logger logger=Logger.getLogger(PurchaseOrderAction.class.getName());
	/**
	 * Singleton fetched once in the constructor and reused for module checks, logged-in user
	 * lookups, currency defaults and organisation details.
	 */
	private ServiceDeskUtil sdUtil=null;
	/**
	 * Set from the request at the start of each enabled execute call. The receive, add/update,
	 * view and new-order branches then pass it on as the acting user or owner.
	 */
	private Long loggedUser = null;
	/**
	 * Only caches the ServiceDeskUtil singleton; the action keeps no other state at construction.
	 */
	public PurchaseOrderAction() throws Exception {
		sdUtil=ServiceDeskUtil.getInstance();
	}

	/**
	 * Dispatches on the interned module name through one long if/else chain, where each test pairs
	 * a name with a permission flag. A name whose flag is false falls through to later tests and,
	 * when none matches, reaches the final else. Returning null means the branch already wrote the
	 * response. A returned forward hands rendering to the mapped page.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		
		// A fresh helper for this request; every branch below that reads or writes purchase data
		// goes through it.
		POUtil putil=new POUtil();
		// Raw "poID" text. Branches that need a number parse it with Long.valueOf, so a missing or
		// non-numeric id throws NumberFormatException and ends in the outer catch near the end.
		String purchaseOrderId=(String)req.getParameter("poID");
		// Bundle for the request's locale; every user-facing message below is looked up in it by
		// key.
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle( req );
		// If either check fails, the method skips everything and returns null at the bottom
		// without writing a response.
		if(sdUtil.isModuleEnabled("Purchase")&&sdUtil.isPOModuleEnabled())
		{
			try{
				// Runs the parent's shared setup first; an exception there is only printed, so the
				// request is still handled.
				super.execute(mapping, form, req, res);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			logger.log(Level.INFO," Inside PurchaseOrderAction ");

			// Refreshed on every call because the field is shared by all later branches of this
			// invocation.
			loggedUser=sdUtil.getLoggedInUserID(req);

			req.setAttribute("searchModule","Purchase");
			String module=null;
			module = req.getParameter("module");
			logger.log(Level.INFO," Inside PurchaseOrderAction :--->"+module);
			// Interning makes the identity tests such as "x"==module below work, since string
			// literals are interned and a raw request value would be a distinct object. A null
			// module matches no branch and ends in the final else.
			if(module!=null)
				module=module.intern();
			try{
				// Permission flags are computed once here and combined with module names in the
				// tests below. Branches needing other permissions, such as adding products or
				// viewing purchase requests, ask the authorization utility inline.
				SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
				Boolean canView    = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
				Boolean canCreate  = sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
			    Boolean canModify  = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
			    Boolean canDelete  = sdAuthUtil.isUserPermitted(req, "DeletePurchaseOrder");
			    // Only the add_site_details branch needs this flag, together with the create
			    // permission.
			    Boolean OrgAdmin    = MDHSettings.getInstance().isOrganizationAdmin();
				// Only the add/update and newPO branches read values from the bound form.
				PurchaseOrderForm f=(PurchaseOrderForm) form;

				// No work here: the list page is reached through the shared forward at the end,
				// using "purchaseOrderListView" as the forward name.
				if("purchaseOrderListView"==module)
				{
					// the list view page is reached through the forward below
				}
				else if("add_site_details"==module&&canCreate&&OrgAdmin)
				{
					// Answers the AJAX site creation with an XML result that carries either status
					// 200 and the new site id, or status 500 and a message.
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					// Stays -1 when the returned DataObject has no SDOrganization table, so the
					// client can get status 200 with site_id -1.
					Long site_id=new Long(-1);
					try{
						SiteDefForm siteForm = new SiteDefForm();
						siteForm.setSiteName(req.getParameter("site"));
						siteForm.setRegion(req.getParameter("region"));
						siteForm.setDoorNumber(req.getParameter("door"));
						siteForm.setStreet(req.getParameter("street"));
						siteForm.setLandmark(req.getParameter("landmark"));
						siteForm.setCity(req.getParameter("city"));
						siteForm.setPostalCode(req.getParameter("pcode"));
						siteForm.setState(req.getParameter("state"));
						siteForm.setCountry(req.getParameter("country"));
						siteForm.setDescription("-");
						// In the service-desk build the new site gets the "refer" setting for
						// every listed area except departments, which get "custom".
						if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
						{
							siteForm.setRelatedSettings("refer");
							siteForm.setOperationalHoursSetting("refer");
							siteForm.setHolidaysSetting("refer");
							siteForm.setAssocTechSetting("refer");
							siteForm.setGroupsSetting("refer");
							siteForm.setDepartmentsSetting("custom");
							siteForm.setRulesSetting("refer");
							siteForm.setSlaSetting("refer");

						}
						// The created site's id is read from the first SDOrganization row of the
						// returned DataObject.
						DataObject siteObj = SiteUtil.getInstance().addSiteDetails(siteForm, ServiceDeskUtil.getInstance().getUserId());
						if(siteObj.containsTable("SDOrganization"))
						{
							Row org=siteObj.getFirstRow("SDOrganization");
							site_id=(Long)org.get("ORG_ID");
						}
					}
					catch(Exception e)
					{
						// Rolls back the open transaction before building the error reply.
						ServiceDeskUtil.rollback( "Exception while rolling back transaction, add new Site from po." );
						e.printStackTrace();

						String message = e.getMessage();
						// Only a message containing the row-insert failure text gets the
						// site-name-specific message. Any other failure, including a null message,
						// gets the generic new-site message.
						if(message != null && message.indexOf("Exception occured while inserting rows") >= 0){
							message = bnd.getString("sdp.purchase.newpo.sitename.errmsg1");
						}else{
							message = bnd.getString("sdp.purchase.newsite.sitename.errmsg");
						}

						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>"+message+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("<site_id>"+site_id+"</site_id>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("get_component_details"==module)
				{

					String componentName=null;
					if(req.getParameter("componentName")!=null)
						componentName=req.getParameter("componentName");
					Long componentId=null;
					if(req.getParameter("componentId")!=null)
						componentId=Long.valueOf(req.getParameter("componentId"));
					// The vendorID parameter is required: Long.valueOf on a missing value throws
					// and sends the request to the outer catch. componentId stays null when its
					// parameter is absent.
					JSONObject jObj=putil.getVendorComponentInfo(Long.valueOf(req.getParameter("vendorID")),req.getParameter("componentName"),componentId);
					// The JSON from the helper is written straight to the response with no
					// wrapper.
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out=res.getWriter();
					out.print(jObj);
					out.close();
					return null;
				}
				else if("get_service_details"==module)
				{

					String serviceName=null;
					if(req.getParameter("serviceName")!=null)
						serviceName=req.getParameter("serviceName");
					Long serviceId=null;
					if(req.getParameter("serviceId")!=null)
						serviceId=Long.valueOf(req.getParameter("serviceId"));
					// Same flow as the component lookup, but for vendor services; vendorID is
					// again required.
					JSONObject jObj=putil.getVendorServiceInfo(Long.valueOf(req.getParameter("vendorID")),req.getParameter("serviceName"),serviceId);
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out=res.getWriter();
					out.print(jObj);
					out.close();
					return null;
				}
				else if("add_new_product"==module && sdAuthUtil.isUserPermitted(req, "AddingNewProduct"))
				{
					String name=req.getParameter("componentName");
					String desc=req.getParameter("description");
					String mfg=req.getParameter("manufacturer");
					String compType=req.getParameter("componentType");
					String wsType=req.getParameter("wsType");
					String partNo=req.getParameter("partNo");
					String taxrate=req.getParameter("taxRate");
					String isSWsel=req.getParameter("isSoftwareSelected");
					String [] swList=req.getParameterValues("associatedSoftwareList");
					
					Long vendorId=null;
					if(req.getParameter("vendorID")!=null)
						vendorId=Long.valueOf(req.getParameter("vendorID"));
					String price=req.getParameter("price");
					// Turns the associated software id strings into Longs. The array stays empty
					// when none were sent, and a non-numeric id throws NumberFormatException.
					int length=0;
					if(swList!=null)
						length=swList.length;
					Long [] softwareList=new Long[length];
					int i=0;
					if(swList!=null)
					{					
						for(String tmpSWId:swList)
						{
							softwareList[i]=new Long(tmpSWId);
							i++;
						}
					}
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					pout.print("<result>");
					// The helper returns a status word. Two duplicate codes, a success code and
					// any other value each map to one XML reply below.
					String message=putil.addNewProduct(name,desc,mfg,compType,wsType,partNo,isSWsel,softwareList,price,vendorId,taxrate);
					if("duplicate_association".equals(message) ){
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("sdp.purchase.newproduct.productname.errmsg") + "</message>");
					}else if("duplicate_product".equals(message)){
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("sdp.admin.product.addproduct.samename") + "</message>");
					}else if("SuccessfullyAssociated".equals(message))
					{
						pout.print("<status>200</status>");
						pout.print("<message>"+message+"</message>");
						// Only the echoed product name is XML-encoded; the other texts come from
						// the resource bundle.
						pout.print("<componentname>"+XSSEncoder.getInstance().encodeXML(name)+"</componentname>");
					}
					else
					{
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("sdp.purchase.addpo.errorunabletoadditem") +"</message>");
					}
					pout.print("</result>");	
					pout.close();
					return null;
				}
				else if("show_add_new_product_page"==module&&sdAuthUtil.isUserPermitted(req, "AddingNewProduct"))
				{
					req.setAttribute("index",req.getParameter("index"));	
					req.setAttribute("vendorId",req.getParameter("vendorId"));	
					req.setAttribute("componentTypeId",req.getParameter("componentTypeId"));	
					req.setAttribute("componentType",req.getParameter("componentType"));	
					
					try{
						// If the vendor currency lookup fails for any reason, including a missing
						// vendorId, "$" is shown instead.
						req.setAttribute("currency" , new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));  
					}catch (Exception e) {
						e.printStackTrace();
						req.setAttribute("currency" , "$");
					}
					try{
						// Failure to load component types adds a failure message but still renders
						// the popup.
						ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllComponentType(), req, "componentTypeArrayList");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						ServiceDeskUtil.addFailureMessage( req , bnd.getString("sdp.purchase.producttype.errmsg") ,true);
					}
					try
					{
						// The managed software list and workstation groups are loaded only in the
						// IT help desk setup; a failure adds a message and the page still renders.
						if(MDHSettings.getInstance().isITHelpdesk()){
						ServiceDeskUtil.getAsArrayList(new SoftwareUtil().getAllManagedSoftwares(), req, "softwareList");
						ServiceDeskUtil.getAsArrayList(ComputerGroupAssigner.getComputerGroups(), req, "wsType" , false);
						}
					}
					catch(Exception e)
					{
						String message = bnd.getString("sdp.purchase.softwarelist.errmsg");
						logger.log( Level.SEVERE, message, e ); 
						ServiceDeskUtil.addFailureMessage(req,message, true );
					}
					module="productPopUpPage";
				}
				else if("add_new_service_page"==module&&sdAuthUtil.isUserPermitted(req, "AddingNewVendorService"))
				{
					req.setAttribute("vendorId",req.getParameter("vendorId"));	
					req.setAttribute("index",req.getParameter("index"));	
					req.setAttribute("currency" , new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));  
					req.setAttribute( "serviceTypeItr",  new VendorServicesUtil().getAllVendorServicesTypeItr() );
					module="servicePopUpPage";
				}
				else if("addNewServiceItem"==module&&sdAuthUtil.isUserPermitted(req, "AddingNewVendorService"))
				{
					String vendorId=req.getParameter("vendorId");
					String serviceName=req.getParameter("serviceName");
					String servicePartNo=req.getParameter("servicePartNo");
					String serviceTypeId=req.getParameter("serviceType");
					String servicePrice=req.getParameter("servicePrice");
					// Blank price and tax default to "0.00" before Double.valueOf, so only
					// non-numeric text fails. vendorId and serviceType must still parse as Longs.
					if(servicePrice==null || "".equals(servicePrice)){
						servicePrice = "0.00";
					}
					String serviceTaxRate=req.getParameter("serviceTaxRate");
					if(serviceTaxRate==null || "".equals(serviceTaxRate)){
						serviceTaxRate = "0.00";
					}

					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					pout.print("<result>");

					// The returned code picks the reply: two duplicate codes, success, an
					// invalid-input key or a generic failure.
					String message = putil.addNewServiceItem(Long.valueOf(vendorId),serviceName,servicePartNo,Long.valueOf(serviceTypeId),Double.valueOf(servicePrice),Double.valueOf(serviceTaxRate));
					if("duplicate_association".equals(message) ){
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("ae.admin.vendorassociation.duplicatevendor.message") + "</message>");
					}else if("duplicate_service".equals(message)){
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("ae.admin.vendorservice.duplicatename.error") + "</message>");
					}else if("SuccessfullyAssociated".equals(message)){
						pout.print("<status>200</status>");
						pout.print("<message>"+message+"</message>");
						pout.print("<servicename>"+XSSEncoder.getInstance().encodeXML(serviceName)+"</servicename>");
						pout.print("<index>"+XSSEncoder.getInstance().encodeXML(req.getParameter("index"))+"</index>");
					}
					else if("sdp.api.errormessage.invalid.inputdata".equals(message)){
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString(message) + "</message>");
					}
					else{
						pout.print("<status>500</status>");
						pout.print("<message>" + bnd.getString("ae.admin.vendorservice.add.commonerrormeesage") + "</message>");
					}
					pout.print("</result>");	
					pout.close();
					return null;
				}
				else if("ReceiveItems"==module)
				{
					Long poId=Long.valueOf(req.getParameter("poID"));
					String currentStatusName=putil.getPurchaseOrderStatus(poId);
					if("Canceled".equals(currentStatusName)){
						req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
						return mapping.findForward("AuthError");
					}
					return mapping.findForward(module);
				}
				else if("received_items"==module && (canCreate || canModify))
				{
					String openReconcileWindow = null;
					Integer countOfConflictWS = null;
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					String status=null;
					try{
						status=putil.receiveItems(req,sdUtil,loggedUser);
						openReconcileWindow = (String) req.getAttribute("openReconcileWindow");
						countOfConflictWS = (Integer) req.getAttribute("countOfConflictWS");
					}
					catch(Exception e)
					{
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>"+e.getMessage()+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					// Status 200 is sent only for "Items Received" or "Partially Received", and
					// 300 for any other status text. For example, "Partially Received" with
					// openReconcileWindow set adds the two reconcile tags, while the same flag
					// with another status adds nothing.
					if(!status.equals("Items Received") && !status.equals("Partially Received")){
						pout.print("<status>300</status>");
					}else{
						pout.print("<status>200</status>");
					}
					pout.print("<mstatus>"+status+"</mstatus>");
					if(openReconcileWindow != null && (status.equals("Items Received") || status.equals("Partially Received"))){
						pout.print("<openReconcileWindow>"+XSSEncoder.getInstance().encodeXML(openReconcileWindow)+"</openReconcileWindow>");
						pout.print("<countOfConflictWS>"+countOfConflictWS+"</countOfConflictWS>");
					}
					pout.print("</result>");
					pout.close();
					return null; 
				}
				else if("fetchPOsummaryList".equals(module) && canView){
					res.setCharacterEncoding("UTF-8");
					res.setContentType("application/json");
					JSONObject inputJson = new DOManager().getJSONObject( req );	
					JSONObject jsonObj = null;
					if(inputJson.has("list_info")){

						jsonObj = new PurchaseRequestRepository().getPurchaseOrderList(inputJson);
					}

					PrintWriter out=res.getWriter();

					if(jsonObj!=null)
					{
						JSONObject responseObj=new JSONObject();
						responseObj.put("status","success");
						responseObj.put("status_code","200");
						// The success marker is added inside the fetched list object, so the
						// client gets the list and status in one object.
						jsonObj.put("response_status",responseObj);
						out.print(jsonObj);
					}
					else
					{
						out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : \""+new SDResourceBundle(req).getString("sdp.requests.viewrequest.noconversations")+"\"}] } }");
					}
					out.close();
					return null;
				}
				else if("show_history" == module && canView){
					res.setContentType("text/html");
					res.setCharacterEncoding( "UTF-8" );
					PrintWriter pout = res.getWriter();
					DataObject dObj=putil.getPOHistory(Long.valueOf(purchaseOrderId));
					JDynamiTe dynamiTe=new JDynamiTe();
					dynamiTe.setInput(SDDataManager.getInstance().getRootDir()+"custom"+ File.separator+"customtemplate"+File.separator+"pohistory.html");
					if(dObj.containsTable("POHistory"))
					{
						Iterator rows=dObj.getRows("POHistory");
						while(rows.hasNext())
						{
							Row row=(Row)rows.next();
							// Starts as the owner id text and becomes the user's first name only
							// when a matching AaaUser row is in the same DataObject.
							String doneBy=row.get("OPERATIONOWNERID").toString();
							Criteria c=new Criteria(Column.getColumn("AaaUser","USER_ID"),doneBy,0);
							Iterator it1=dObj.getRows("AaaUser",c);
							if(it1.hasNext()){
								Row userRow1=(Row)it1.next();
								doneBy=(String)userRow1.get("FIRST_NAME");
							}
							// Order name and custom id are set again for each history row, from
							// the PurchaseOrder row with the same id.
							c = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),row.get("PURCHASEORDERID"),0);
							it1=dObj.getRows("PurchaseOrder",c);
							if(it1.hasNext()){
								Row userRow1=(Row)it1.next();
								dynamiTe.setVariable("PONAME",XSSEncoder.getInstance().encodeHTML((String)userRow1.get("PONAME")));
								dynamiTe.setVariable("POCUSTOMID",XSSEncoder.getInstance().encodeHTML((String)userRow1.get("POCUSTOMID")));
							}
							// Invoice and payment operations are left out, so HISTORYINFO is not
							// set for those rows in this pass. Rows with a null operation are
							// still included.
							ArrayList<String> excludeOperations = new ArrayList<String>();
							excludeOperations.add("po_invoice_add");
							excludeOperations.add("po_invoice_edit");
							excludeOperations.add("po_invoice_delete");
							excludeOperations.add("po_payment_add");
							excludeOperations.add("po_payment_edit");
							excludeOperations.add("po_payment_delete");
							
							String operation = (String)row.get("OPERATION");
							dynamiTe.setVariable("sdp.purchase.listViewI.poName",bnd.getString("sdp.purchase.listViewI.poName"));
							dynamiTe.setVariable("sdp.purchase.listViewI.po",bnd.getString("sdp.purchase.listViewI.po"));
							String operationalTime=ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)row.get("OPERATIONTIME"),"N/A");
							if(operation == null || (operation != null && !excludeOperations.contains(operation))){
								dynamiTe.setVariable("HISTORYINFO",putil.getHistoryInfo(dObj,(Long)row.get("HISTORYID"),doneBy,operationalTime,(String)row.get("COMMENTS"),req));
							}							
							// Appends one block using the variables set so far; the final parse
							// further down renders the whole page.
							dynamiTe.parseDynElem("POHISTORY_DETAILS");
						}

					}
					dynamiTe.parse();
					pout.print(dynamiTe.toString());
					pout.close();
					return null;

				}
				else if("get_custom_po_number"==module && canView)
				{
					res.setContentType("text/html");
					res.setCharacterEncoding( "UTF-8" );
					PrintWriter pout = res.getWriter();
					String[] purchaseOrderID=(String[])req.getParameterValues("poID");

					JDynamiTe dynamiTe=new JDynamiTe();
					dynamiTe.setInput(SDDataManager.getInstance().getRootDir()+"custom"+ File.separator+"customtemplate"+File.separator+"mergepurchaseorder.html");
					dynamiTe.setVariable("TITLE","Selected POs");
					dynamiTe.setVariable("MESSAGE","Merge selected POs to");
					dynamiTe.setVariable("MERGEPO_TEXT","Merge");
					dynamiTe.setVariable("CLOSE_TEXT","Close");

					DataObject dObj=putil.getPurchaseOrderDO(purchaseOrderID);
					if(!dObj.isEmpty())
					{	
						if(dObj.containsTable("PurchaseOrder"))
						{
							Iterator rows=dObj.getRows("PurchaseOrder");
							while(rows.hasNext())
							{
								Row row=(Row)rows.next();
								dynamiTe.setVariable("PURCHASEORDERID",row.get("PURCHASEORDERID").toString());
								dynamiTe.setVariable("POCUSTOMID",XSSEncoder.getInstance().encodeHTML((String)row.get("POCUSTOMID")));
								dynamiTe.parseDynElem("PO_DETAILS");
							}
						}
					}
					dynamiTe.parse();
					pout.print(dynamiTe.toString());
					pout.close();
					return null;
				}
				else if("delete_po"==module && canDelete)
				{
					String[] purchaseOrderID=(String[])req.getParameterValues("checkbox");
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					try{
						putil.deletePurchaseOrder(purchaseOrderID);
						if(purchaseOrderID != null){
							Long[] purchaseOrderList = new Long[purchaseOrderID.length];
							int i=0;
							for(String tempPOId:purchaseOrderID){
								purchaseOrderList[i] = Long.valueOf(tempPOId);
								i++;
							}
							ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseOrder",purchaseOrderList);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("delete_invoice"==module && canModify)
				{
					String inventoryDateID=(String)req.getParameter("invDetID");
					String poId=(String)req.getParameter("poID");
					// poID must be numeric here, because a parse failure happens before the local
					// try and ends in the outer catch.
					String currentStatusName=putil.getPurchaseOrderStatus(new Long(poId));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					try
					{
						if(!"Closed".equals(currentStatusName) && !"Canceled".equals(currentStatusName)){
							putil.deleteInvoice(inventoryDateID);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>"+e.getMessage()+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("delete_payment"==module && canModify)
				{
					String paymentDateID=(String)req.getParameter("paymentDetID");
					String poId=(String)req.getParameter("poID");
					String currentStatusName=putil.getPurchaseOrderStatus(new Long(poId));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					String message=null;
					PrintWriter pout=res.getWriter();
					try{
						if(!"Closed".equals(currentStatusName) && !"Canceled".equals(currentStatusName)){
							putil.deletePayment(paymentDateID);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>"+e.getMessage()+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("deletePO"==module && canDelete)
				{
					String[] poID = {purchaseOrderId};
					PrintWriter pout=res.getWriter();
					try{
						putil.deletePurchaseOrder(poID);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						pout.print(bnd.getString("sdp.purchase.deleteerror"));
						pout.close();
						return null;
					}
					pout.print(bnd.getString("sdp.puchase.POAct.deleteSuccess"));
					pout.close();
					return null;
				}
				else if("update_list_view" == module){
					// the list view page is reached through the forward below
				}
				else if("get_vendor_details"==module && canView){
					String vendorid=req.getParameter("vendorid"); 
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					Hashtable vendor=null;
					try{
						vendor=sdUtil.getOrganizationDetails(Long.valueOf(vendorid));
					}
					catch(Exception ex){
						ex.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					String value = (String)putil.checkEmptyValue(vendor.get("NAME"));
					pout.print("<name>"+XSSEncoder.getInstance().encodeXML(value)+"</name>");
					// The address is built by getOrgAddress with "##" as its second argument.
					pout.print("<address>"+XSSEncoder.getInstance().encodeXML((String)putil.checkEmptyValue(putil.getOrgAddress(vendor,"##")))+"</address>");
					pout.print("<phone>"+XSSEncoder.getInstance().encodeXML((String)putil.checkEmptyValue(vendor.get("LANDLINE")))+"</phone>");						
					pout.print("<fax>"+XSSEncoder.getInstance().encodeXML((String)putil.checkEmptyValue(vendor.get("FAX")))+"</fax>");
					pout.print("<contact>"+XSSEncoder.getInstance().encodeXML((String)putil.checkEmptyValue(vendor.get("CONTACT_PERSON")))+"</contact>");
					pout.print("<Email>"+XSSEncoder.getInstance().encodeXML((String)putil.checkEmptyValue(vendor.get("EMAILID")))+"</Email>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("print_preview"==module && canView)
				{
					res.setContentType("text/html");
					res.setCharacterEncoding( "UTF-8" );
					PrintWriter pout = res.getWriter();
					try
					{
						// Each START/END pair is given "<!--" and "-->", so the matching template
						// sections end up inside HTML comments in the output.
						HashMap custom_param = new LinkedHashMap(1);
						Boolean showImage = (Boolean)DBUtilities.getInstance().getResultObject("SDOrgDetail",null,"DISPLAYLOGOINPO");
						// The company logo path is added only when the DISPLAYLOGOINPO setting is
						// true. A failure anywhere in this block prints the exception message as
						// the page body.
						if(showImage)
							custom_param.put("COMPANYLOGO","/custom/customimages/CompanyLogo.gif");
						custom_param.put("HIDE_POPREVIEW_HEADER_START","<!--");
						custom_param.put("HIDE_POPREVIEW_HEADER_END","-->");
						custom_param.put("HIDE_TAG_START_FOR_ATTACHEMENT_PRINTPREVIEW","<!--");
				    	custom_param.put("HIDE_TAG_END_FOR_ATTACHEMENT_PRINTPREVIEW","-->");
				    	custom_param.put("HIDE_APPROVE_TAG_START","<!--");
						custom_param.put("HIDE_APPROVE_TAG_END","-->");
						custom_param.put("PO_CURRENCY", putil.getPOCurrencySymbol(Long.valueOf(purchaseOrderId)));
						pout.println(putil.getPrintPreviewHTML(null,Long.valueOf(purchaseOrderId),SDDataManager.getInstance().getRootDir()+"custom"+ File.separator+"customtemplate"+File.separator+"poprintpreview.html",custom_param,req).toString());	
					}
					catch (Exception e)
					{
						e.printStackTrace();
						pout.println(e.getMessage());
					}
					pout.close();
					return null;
				}
				else if(("add_new_po"==module && canCreate) || ("update_po"==module && canModify))
				{
					String purchaseOrderID=(String)req.getParameter("po_id");
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					DataObject poDO=null;
					// The requester name on the form must resolve to an id; if it doesn't, the
					// reply is status 500 and nothing is saved.
					Long req_id=putil.getRequesterID(f.getReqName());
					if(req_id==null)
					{
						String error= bnd.getString("sdp.purchase.requester.exists");
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>"+error+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					try
					{
						poDO=putil.updatePurchaseOrder(module,req,purchaseOrderID,loggedUser,f);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						String message = ex.getMessage();
						if( message != null ){
							// A message holding, in any letter case, the row-insert failure,
							// "duplicate entry" or "purchaseorder_uk" becomes the order-exists
							// message. Other non-null messages are sent as they are, a null
							// message becomes the generic one, and every case uses status 501.
							if( message.toLowerCase().indexOf("exception occured while inserting rows") >= 0 || message.toLowerCase().indexOf("duplicate entry") >= 0 || message.toLowerCase().indexOf("purchaseorder_uk") >= 0 )
								message = bnd.getString("sdp.purchase.po.exists");
						}else{
							message = bnd.getString("sdp.purchase.addpo.errorunabletoadd");
						}
						pout.print("<result>");
						pout.print("<status>501</status>");
						pout.print("<error>"+message+"</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}	
					// The saved order's id comes from the first PurchaseOrder row of the returned
					// DataObject.
					Row poRow=poDO.getFirstRow("PurchaseOrder");
					try{
						// A recent-items failure is only logged, because the order is already
						// saved.
						ServiceDeskUtil.getInstance().updateRecentItemsList(poRow.get("PURCHASEORDERID"),"PurchaseOrder",loggedUser);	
					}
					catch(Exception srilExp)
					{
						logger.log( Level.SEVERE, "Exception while setting recent item list", srilExp );
					}
					String operation = "update";
					// Purchase requests are linked only on add, using the new order's id and
					// custom id. The reply tells the client whether it was an add or an update.
					if("add_new_po" == module){
						if(f.getRequestIds() != null){
							new PurchaseRequestFactory().associatePurchaseRequest((Long)poRow.get("PURCHASEORDERID"),f.getRequestIds(),(String)poRow.get("POCUSTOMID"),true);
						}
						operation = "add";
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("<operation>"+operation+"</operation>");
					pout.print("<poid>"+poRow.get("PURCHASEORDERID")+"</poid>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("show_associated_requests"==module && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewPR"))
				{
					module = "show_associated_requests";
					return mapping.findForward(module);
				}
				else if("editpo"==module && canModify)	
				{
					req.setAttribute("purchaseCategoryItr",putil.getAllPurchaseCategoryItr());
					req.setAttribute("purchaseCategoryItrForEdit",putil.getAllPurchaseCategoryItr());
					Long poId=Long.valueOf(req.getParameter("poID"));
					String currentStatusName=putil.getPurchaseOrderStatus(poId);
					if(!"Canceled".equals(currentStatusName)){
						req.setAttribute("currency" , sdUtil.getDefaultCurrency());
						req.setAttribute("sites", putil.getAllSiteDetails(null));
						HashMap vendorHash = AssetUtil.getInstance().getAllVendor();
						if(vendorHash.size()>0){
							ServiceDeskUtil.getAsArrayList(vendorHash, req, "vendorArrayList");
						}
						// Fills the order's current values in "edit" mode; the lookup lists above
						// are set first for the edit page.
						putil.setPODetails(req,purchaseOrderId,null,"edit");
						putil.setAdditionalFields(req,module);
						Long orgID = sdUtil.getAvailableOrganization();
						Hashtable org = sdUtil.getOrganizationDetails(orgID);
						req.setAttribute("ORG_NAME",putil.checkEmptyValue(org.get("NAME")));
						req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org,"##")));
						req.setAttribute("LOCATION",putil.checkEmptyValue(org.get("CITY")));
						req.setAttribute("EMAILID",putil.checkEmptyValue(org.get("EMAILID")));
						req.setAttribute("LANDLINE",putil.checkEmptyValue(org.get("LANDLINE")));
						req.setAttribute("MOBILE",putil.checkEmptyValue(org.get("MOBILE")));
						req.setAttribute("FAX",putil.checkEmptyValue(org.get("FAX")));
						req.setAttribute("WEB_URL",putil.checkEmptyValue(org.get("WEB_URL")));
						req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
						HashMap ccHash = putil.getCostCenter(null);
						if(ccHash.size()>0)
						{
							ServiceDeskUtil.getAsArrayList(ccHash, req, "COSTCENTER");
						}
						HashMap glc = putil.getGLCode(null);
						if( glc != null && glc.size() > 0 ) {
							req.setAttribute("GLCODE",glc);
						}
						req.setAttribute("mode","edit"); 
						// Maps the ids of the purchase requests raised for this order; only its
						// keys are used here.
						Map<Long , Long> prDetails = (Map<Long , Long>) new PurchaseRepository().getRequestsRaisedForPO(poId);
						if(prDetails != null && prDetails.size() >0){
							// With exactly one linked request, a request without a cost center
							// sets ChangePOcostcenter for the edit page.
							if(prDetails.size() == 1){
								DataObject prDO = new PurchaseRepository().getProducts( new Long[] {(Long)prDetails.keySet().toArray()[0]});
								if(prDO.containsTable("PurchaseRequest")){
									Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
									if(costCenterId == null){
										req.setAttribute("ChangePOcostcenter","true");
									}
								}
							}
							req.setAttribute("requestIds", prDetails.keySet());
							req.setAttribute("requestFromModule","PurchaseRequest");
							ServiceDeskUtil.addInfoMessage( req , new SDResourceBundle(req).getString("sdp.purchase.order.pr.associated.edit.po") );
						}
						return mapping.findForward("editPO");
					}
					else{
						String operation = "Canceled";
						String message = bnd.getString("sdp.purchase.status.canceled.information");
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout=res.getWriter();
						pout.print("<result><status>200</status><operation>" + operation + "</operation><poid>"+ poId + "</poid><error>"+message+"</error></result>");
						pout.close();
						return null;
					}
				}
				else if("view"==module && canView)
				{
					req.setAttribute("mode","view");  
					req.setAttribute("currency" , sdUtil.getDefaultCurrency());  
					String poName = (String)(DBUtilities.getInstance().getResultObject("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),purchaseOrderId,0),"PONAME"));
					if(poName == null){
						module="nopurchaseorderfound";
						return mapping.findForward(module);
					}
					if("false".equals(req.getParameter("sectionLoad")) || req.getParameter("sectionLoad") == null){
						module="viewPurchaseOrder";
						return mapping.findForward(module);
					}
					putil.setPODetails(req,purchaseOrderId,null,"view");
					putil.setAdditionalFields(req,module);
					// The service-request tab needs the service-desk build, the ServiceCatalog
					// module and ViewRequests. The request tab is shown with ViewPR or when the
					// service tab is on.
					boolean isEnableServiceReqTab =  ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && sdAuthUtil.isUserPermitted(req, "ViewRequests");
					boolean isEnableReqTab   =  sdAuthUtil.isUserPermitted(req, "ViewPR") || isEnableServiceReqTab;
					boolean isAllowedToAssociateReq = false;
					// Linking service requests also needs ModifyRequests and ModifyPurchaseOrder
					// on top of the service tab.
					isAllowedToAssociateReq = isEnableServiceReqTab && sdAuthUtil.isUserPermitted(req, "ModifyRequests") && sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
					boolean isAllowedToAssociatePR = false;
					isAllowedToAssociatePR = isEnableReqTab && sdAuthUtil.isUserPermitted(req, "ModifyPR") && sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
					String poStatus = null;
					// PO_ORG_STATUS, when set by setPODetails above, wins over PO_STATUS.
					if(req.getAttribute("PO_ORG_STATUS") == null){ 
						poStatus = (String)req.getAttribute("PO_STATUS");
					}
					else{
						poStatus = (String)req.getAttribute("PO_ORG_STATUS");
					}
					// Requests can be linked only to an Open or Pending Approval order. With
					// ViewPR, ModifyPR and ModifyPurchaseOrder, an Open order gives true and a
					// Closed one gives false.
					isAllowedToAssociatePR = isAllowedToAssociatePR && ("Open".equals(poStatus) || "Pending Approval".equals(poStatus));
					Long orgID = sdUtil.getAvailableOrganization();
					Hashtable org = sdUtil.getOrganizationDetails(orgID);
					req.setAttribute("ORG_NAME",putil.checkEmptyValue(org.get("NAME")));
					req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org,"##")));
					req.setAttribute("LOCATION",putil.checkEmptyValue(org.get("CITY")));
					req.setAttribute("EMAILID",putil.checkEmptyValue(org.get("EMAILID")));
					req.setAttribute("LANDLINE",putil.checkEmptyValue(org.get("LANDLINE")));
					req.setAttribute("MOBILE",putil.checkEmptyValue(org.get("MOBILE")));
					req.setAttribute("FAX",putil.checkEmptyValue(org.get("FAX")));
					req.setAttribute("WEB_URL",putil.checkEmptyValue(org.get("WEB_URL")));
					req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
					req.setAttribute("ASSOCIATE_REQ",isAllowedToAssociateReq);
					req.setAttribute("ASSOCIATE_PR",isAllowedToAssociatePR);
					req.setAttribute("ENABLE_REQ_TAB" , isEnableReqTab);
					req.setAttribute("ENABLE_SERVICE_REQ_TAB" , isEnableServiceReqTab);					
					req.setAttribute("ENABLE_PURCHASE_REQ",ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewPR"));
					String statusName=new PurchaseRepository().getPOStatus(Long.valueOf(purchaseOrderId));
					// Canceled orders also show who canceled them, when, and the reason.
					if("Canceled".equals(statusName)){
						HashMap<String,String> poData=putil.getPODetails(Long.valueOf(purchaseOrderId));
						req.setAttribute("doneBy", poData.get("doneBy"));
						req.setAttribute("operationalTime", poData.get("operationalTime"));
						req.setAttribute("comments",poData.get("reason"));
					}

					try{
						ServiceDeskUtil.getInstance().updateRecentItemsList(Long.valueOf(purchaseOrderId),"PurchaseOrder",loggedUser);		
					}
					catch(Exception srilExp)
					{
						logger.log( Level.SEVERE, "Exception while setting recent item list", srilExp );
					}
					// The detail section renders through the shared forward as POGeneral.
					module="POGeneral";

				}
				else if("refresh_action_menu"==module && canView)
				{
					req.setAttribute("mode","view");  
					req.setAttribute("currency" , sdUtil.getDefaultCurrency());  
					putil.setPODetails(req,purchaseOrderId,null,"menuview");
					module="update_top_menu";	
				}
				else if(module=="newPO" && canCreate)
				{
					req.setAttribute("purchaseCategoryItr",putil.getAllPurchaseCategoryItr());
					req.setAttribute("mode","new"); 
					Long orgID = sdUtil.getAvailableOrganization();
					Hashtable org = sdUtil.getOrganizationDetails(orgID);
					req.setAttribute("ORG_NAME",putil.checkEmptyValue(org.get("NAME")));
					req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org,"##")));
					req.setAttribute("LOCATION",putil.checkEmptyValue(org.get("CITY")));
					HashMap vendorHash = AssetUtil.getInstance().getAllVendor();
					if(vendorHash.size()>0){
						ServiceDeskUtil.getAsArrayList(vendorHash, req, "vendorArrayList");
					}
					req.setAttribute("sites", putil.getAllSiteDetails(null));
					req.setAttribute("currency" , sdUtil.getDefaultCurrency());  
					req.setAttribute("POREQUESTID","-");
					req.setAttribute("reqName",sdUtil.getLoggedInUserName(req));
					req.setAttribute("reqID",loggedUser);
					req.setAttribute("CREATEDDATE",new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
					// poCurrencyList holds, in order, currency id, name, code and symbol.
					// setRequestDetails fills the same four slots from the vendor's currency.
					Row row = new CurrencyUtil().getCurrencyDetails(new CurrencyUtil().getBaseCurrencyID());
					String [] poCurrencyList = new String[4];
					poCurrencyList[0]=((Long)row.get("CURRENCYID")).toString();
					poCurrencyList[1]=(String)row.get("CURRENCYNAME");
					poCurrencyList[2]=(String)row.get("CURRENCYCODE");
					poCurrencyList[3]=(String)row.get("CURRENCYSYMBOL");
					req.setAttribute("poCurrencyList",poCurrencyList);
					HashMap ccHash = putil.getCostCenter(null);
					if(ccHash.size()>0)
					{
						ServiceDeskUtil.getAsArrayList(ccHash, req, "COSTCENTER");
					}
					HashMap glc = putil.getGLCode(null);
					if(glc != null && glc.size() >0 ){
						req.setAttribute("GLCODE",glc);
					}
					req.setAttribute("OWNERID",loggedUser);
					req.setAttribute("OWNER",sdUtil.getLoggedInUserName(req));
					// Defaults come from the first PurchaseConfigValue row; each optional value is
					// set only when present.
					DataObject pcvDO=DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
					if(pcvDO.containsTable("PurchaseConfigValue")) {
						Row pcvRow=pcvDO.getFirstRow("PurchaseConfigValue");
						Double taxRate=(Double)pcvRow.get("TAXRATE");
						if(taxRate!=null){
							req.setAttribute("taxrate",taxRate.toString());
						}
						Object shipAddress = pcvRow.get("SHIPADDRESS");
						Object billAddress = pcvRow.get("BILLADDRESS");
						String signAuth    = pcvRow.get("SIGNAUTHORITY") == null ? "" : pcvRow.get("SIGNAUTHORITY").toString();
						Boolean taxShipping = (Boolean)pcvRow.get("TAXSHIPPING");
						req.setAttribute("taxShipping",taxShipping);
						if(billAddress != null ){
							Hashtable billadd = sdUtil.getOrganizationDetails(Long.valueOf(billAddress.toString()));
							req.setAttribute("billingAddress",putil.checkEmptyValue(putil.getOrgAddress(billadd,"\n")));
							req.setAttribute("billAddressID",billAddress.toString());
						}
						if(shipAddress != null ){
							Hashtable shipadd = sdUtil.getOrganizationDetails(Long.valueOf(shipAddress.toString()));
							req.setAttribute("shippingAddress",putil.checkEmptyValue(putil.getOrgAddress(shipadd,"\n")));
							req.setAttribute("shipAddressID",shipAddress.toString());
						}
						req.setAttribute("signingAuthority",signAuth);
						Long pocustomid = (Long) pcvRow.get("CUSTOMPOID");
						// The next custom order number shown defaults to "1" when no CUSTOMPOID is
						// stored.
						req.setAttribute("CUSTOMPO",pocustomid == null ? "1" : pocustomid.toString());
						String terms=(String)pcvRow.get("TERMS");
						if(terms!=null){
							req.setAttribute("terms",terms);
						}
						String remarks = (String)pcvRow.get("REMARKS");
						if(remarks!=null){
							req.setAttribute("remarks",remarks);
						}
						Long costcenter = (Long)pcvRow.get("COSTCENTER");
						if(costcenter != null){
							req.setAttribute("costcenter",costcenter);
						}
						String approvers =(String)pcvRow.get("APPROVERID");
						if(approvers != null){
							// Approver ids are stored comma-separated, so "5,9" becomes {"5","9"}.
							String [] tmp = approvers.split(",");
							req.setAttribute("approverList",tmp);
						}						
					}
					req.setAttribute("EMAILID",putil.checkEmptyValue(org.get("EMAILID")));
					req.setAttribute("LANDLINE",putil.checkEmptyValue(org.get("LANDLINE")));
					req.setAttribute("MOBILE",putil.checkEmptyValue(org.get("MOBILE")));
					req.setAttribute("FAX",putil.checkEmptyValue(org.get("FAX")));
					req.setAttribute("WEB_URL",putil.checkEmptyValue(org.get("WEB_URL")));
					req.setAttribute("VENDOR_LIST",putil.getVendorJS());
					putil.setAdditionalFields(req,"new");
					req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
					putil.setApprovers(req);
					// When the form carries purchase request ids, the page is prefilled from those
					// requests; on a check failure that call only adds a failure message.
					if(f.getRequestIds() != null){
						setRequestDetails(req,f.getRequestIds());
						req.setAttribute("requestIds", f.getRequestIds());
					}
					req.setAttribute("ISAPPROVALENABLED",Boolean.TRUE);
					module="POGeneral";
				}
				else if("refresh_menu"==module && canView)
				{
					req.setAttribute("mode","view");  
					req.setAttribute("currency" , sdUtil.getDefaultCurrency());  
					putil.setPODetails(req,purchaseOrderId,null,"view");
					putil.setAdditionalFields(req,module);					
					Long orgID = sdUtil.getAvailableOrganization();
					Hashtable org = sdUtil.getOrganizationDetails(orgID);
					req.setAttribute("ORG_NAME",putil.checkEmptyValue(org.get("NAME")));
					req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org,"##")));
					req.setAttribute("LOCATION",putil.checkEmptyValue(org.get("CITY")));
					req.setAttribute("EMAILID",putil.checkEmptyValue(org.get("EMAILID")));
					req.setAttribute("LANDLINE",putil.checkEmptyValue(org.get("LANDLINE")));
					req.setAttribute("MOBILE",putil.checkEmptyValue(org.get("MOBILE")));
					req.setAttribute("FAX",putil.checkEmptyValue(org.get("FAX")));
					req.setAttribute("WEB_URL",putil.checkEmptyValue(org.get("WEB_URL")));
					req.setAttribute("APPROVER_DETAILS",putil.getPOApproverDetails(null));
					module="viewPO";	
					return mapping.findForward(module);	
				}
				else if(module=="reconcilews" && canCreate)
				{

					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					String [] resourceid=req.getParameterValues("resourceid");
					if(resourceid != null && resourceid.length > 0) {
						for(int i = 0;i<resourceid.length;i++)
						{	
							String [] tmp = resourceid[i].split(",");
							// Each value must contain a comma; without one, tmp[1] throws and the
							// request ends in the outer catch.
							String poResID = tmp[0];
							String scannedWsName = tmp[1];
							Long scannedWsId = AssetUtil.getInstance().getWorkstationId(scannedWsName);
							if(poResID != null && scannedWsId != null){
								try
								{
									AssetUtil.getInstance().reconcile(scannedWsId,Long.parseLong(poResID),"Workstation");
								}
								catch(Exception e)
								{
									e.printStackTrace();
									// The exception message is tried as a bundle key and kept as
									// raw text when no such key exists. The first failure stops
									// the loop with status 500.
									String message= e.getMessage();
									try{
										message= bnd.getString(message);
									}
									catch(Exception e1)
									{
									}

									pout.print("<result>");
									pout.print("<status>500</status>");
									pout.print("<error>"+message+"</error>");
									pout.print("</result>");
									pout.close();
									return null;
								}
							}
						}
					}

					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("<message>"+bnd.getString("ae.po.reconcile.success")+"</message>");
					pout.print("</result>");
					pout.close();
					return null;
				}
				else if("add_invoice_details"==module && canCreate)
				{
					Long poId=Long.valueOf(req.getParameter("poID"));
					String currentStatusName=putil.getPurchaseOrderStatus(poId);
					if(!"Canceled".equals(currentStatusName)){
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout=res.getWriter();
						Iterator iterator=ServiceDeskUtil.getInstance().getAllTechnicianIterator();
						req.setAttribute("allTechnicians", iterator);
						String [] notifyList=req.getParameterValues("notifyList");
						String notifyDays=req.getParameter("notifydays");
						// "00" stands for no notification days and is passed on as null.
						if(notifyDays.equals("00"))notifyDays= null;
						try{
							putil.addInvoiceDetails(req,purchaseOrderId,req.getParameter("invoiceid"),req.getParameter("invoicedateid"),req.getParameter("invoicecomments"),req.getParameter("notifyPaymnt"),notifyList,notifyDays,req.getParameter("paymentDueDate"));
						}
						catch(Exception e)
						{
							e.printStackTrace();
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					else{
						req.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
						return mapping.findForward("AuthError");
					}
				}
				
				else if("update_invoice_details"==module && canCreate)
				{	
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();
					Iterator iterator=ServiceDeskUtil.getInstance().getAllTechnicianIterator();
					req.setAttribute("allTechnicians", iterator);
					String [] notifyList=req.getParameterValues("notifyList");
					String notifyDays=req.getParameter("notifydays");
					if(notifyDays.equals("00"))notifyDays= null;
					try{
						putil.updateInvoiceDetails(purchaseOrderId,req.getParameter("invoiceid"),req.getParameter("invoiceDetailsID"),req.getParameter("invoicedateid"),req.getParameter("invoicecomments"),req.getParameter("notifyPaymnt"),notifyList,notifyDays,req.getParameter("paymentDueDate"));
					}
					catch(Exception e)
					{
						e.printStackTrace();

						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}

				else if("add_payment_details"==module && canCreate)
				{	
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();

					// The order total is read first and passed to the helper together with the
					// payment amount and exchange rate.
					String totalPrice=putil.getPOTotalPrice(purchaseOrderId);
					String payAmount=req.getParameter("payAmount");
					String paymentExchangeRate=req.getParameter("paymentExchangeRate");
					String [] notifyList = req.getParameterValues("notifyList");
					try{
						putil.addPaymentDetails(req,purchaseOrderId,req.getParameter("paymentDate"),req.getParameter("paymentComments"),payAmount,paymentExchangeRate,totalPrice,notifyList,req.getParameter("notifydays"),req.getParameter("paymentDueDate"),req.getParameter("notifyPOPaymnt"));
					}
					catch(Exception e)
					{
						e.printStackTrace();

						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}

				else if("update_payment_details"==module && canCreate)
				{	
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout=res.getWriter();

					// As in adding a payment, the current order total goes to the helper with the
					// new amount.
					String totalPrice=putil.getPOTotalPrice(purchaseOrderId);
					String payAmount=req.getParameter("payAmount");
					String paymentExchangeRate=req.getParameter("paymentExchangeRate");
					String [] notifyList= req.getParameterValues("notifyList");
					try{
						putil.updatePaymentDetails(purchaseOrderId,req.getParameter("paymentDetailsID"),req.getParameter("paymentDate"),req.getParameter("paymentComments"),payAmount,totalPrice,notifyList,req.getParameter("notifydays"),req.getParameter("paymentDueDate"),req.getParameter("notifyPOPaymnt"),paymentExchangeRate);
					}
					catch(Exception e)
					{
						e.printStackTrace();

						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}


				else if(module=="pomandatory")  
				{
					putil.setAdditionalFields(req,"edit");
					putil.setPOAddtionalFieldValue(req,purchaseOrderId);
					module = "pomandatory";
					return mapping.findForward(module);	
				}
				else if(module=="updateMandatory")  
				{
					String pomansave="false"; 
					ArrayList mfields=putil.getPOCloseMandatoryFieldKeys();
					Hashtable mfieldValue=new Hashtable();
					String key="";
					String temp ="";
					String type;
					int m=mfields.size();
					for(int i=0; i<m; i++)
					{
						type="";
						key=(String)mfields.get(i);
						if(key.indexOf("UDF_CHAR") !=-1)
						{
							type = "char";
						}
						else if(key.indexOf("UDF_LONG") !=-1)
						{
							type = "long";
						}
						else if(key.indexOf("UDF_DATE") !=-1)
						{
							type = "date";	
						}
						// The request parameter name is the field type plus "_" plus the key: key
						// "UDF_CHAR3" is read from "char_UDF_CHAR3". A key with none of the three
						// markers is read from "_" plus the key.
						temp = type+"_"+key;
						mfieldValue.put(key,req.getParameter(temp));
					}
					putil.updatePOMandatoryFields(purchaseOrderId,mfieldValue);
					pomansave="true";
					req.setAttribute("pomansave",pomansave);
					req.setAttribute("PURCHASEORDERID",purchaseOrderId);
					String fwdStr = "/PurchaseOrder.do?module=view&poID="+purchaseOrderId+"&sectionLoad=false";
					ActionForward afwd = new ActionForward(fwdStr,true);
  					return afwd;
				}
				else
				{
					res.setContentType("text/html");
					res.setCharacterEncoding( "UTF-8" );
					PrintWriter pout = res.getWriter();
					pout.println(bnd.getString("sdp.purchase.po.nopermission"));
					pout.close();
				}

			}
			catch(Exception e){
				String message = bnd.getString("sdp.puchase.POAct.OPFail");
				logger.log( Level.SEVERE, message, e ); 
				ServiceDeskUtil.addFailureMessage(req,message, true );
			}
			req.setAttribute( "tabName",ResourcesUtil.getInstance().getResourceBundle( req ).getString( "sdp.header.purchase"));
			logger.log(Level.INFO," module at end is  "+module);
			// Uses the possibly rewritten module, such as productPopUpPage or POGeneral, as the
			// forward name.
			return mapping.findForward(module);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Moves each SDeskAttachment file from the user's upload folder,
	 * bin/Attachments/<mod>/<userID>/, to ../fileAttachments/<portal
	 * path><mod>/<MMMyyyy>/<attachmentId>/. It rewrites each row's ATTACHMENTPATH and saves the
	 * DataObject once when it had rows. The return value is the result of the last rename, and
	 * false when there are no rows or any step throws.
	 */
	public boolean moveAttachments(HttpServletRequest req, DataObject poDO , String mod, Long userID)
	{
		boolean attachmentsMoved = false;
		try{
			Iterator rows = poDO.getRows("SDeskAttachment");
			java.util.Date dt = new java.util.Date(System.currentTimeMillis());
			// Pinned to the US locale so the month part of the folder name does not depend on the
			// server's default locale.
			SimpleDateFormat sd = new SimpleDateFormat ("MMMyyyy",Locale.US);
			String date = sd.format(dt);

			String portalBasedPath=ServiceDeskUtil.getInstance().getPortalBasedPath();
			String appHome = ".."+ File.separator +"fileAttachments"+File.separator+portalBasedPath+mod+File.separator+date+File.separator;
			String currentDir = SDDataManager.getInstance().getRootDir()+"bin" + File.separator + "Attachments" + File.separator + mod + File.separator +userID.toString()+File.separator ;
			boolean row_found = false;
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				String fileName  = (String)row.get("ATTACHMENTNAME");
				Long attachId = (Long)row.get("ATTACHMENTID");
				// One folder per attachment id keeps files with the same name apart.
				File f1 = new File(appHome +attachId);
				f1.mkdirs();
				File f2 =new File(currentDir + fileName);

				attachmentsMoved = f2.renameTo(new File(appHome +attachId + File.separator + fileName)); 
				row.set("ATTACHMENTPATH" , appHome +attachId + File.separator + fileName);
				poDO.updateRow(row);
				logger.log(Level.FINE," Attachment file moved ");
				row_found = true;

			}
			// The DataObject is written back only when at least one row's path was changed.
			if(row_found)
			{
				ResourcesUtil.getInstance().update(poDO);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE," Exeption while trying to move the attachment to the desired location.");
		}
		return attachmentsMoved;
	}

	/**
	 * Prefills a new order from the chosen purchase requests and checks they can share one order.
	 * Any failed check throws a localized message that the catch at the end shows as a failure
	 * message, so the new-order page still renders with whatever was set before the failure.
	 */
	private void setRequestDetails(HttpServletRequest req, Long[] requestIds) throws Exception {
		try
		{

			// Rows are grouped by item name with quantity summed, so identical item names from
			// several requests become one line.
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[]{"date_required","shipping_details","category","product","service","quantity","item_name","item_request_id","estimated_cost","vendor_id","requester_name","vendor","po_request_id","status_name","costcenter","componenttype","partno"});
			Compare criteria = new Compare("request_id",requestIds,8);
			queryObj.addCriteria(criteria);	
			queryObj.addGroupFields(new String[]{"item_name"});
			List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();
			aggregateColumns.add(new AggregateColumn("quantity","SUMMATION"));
			queryObj.addAggregateFields(aggregateColumns );

			DataObject dObj=new DOManager().getDataObject(queryObj);

			// If any request already has an order, its ids are listed in the message and nothing
			// is prefilled.
			if(dObj.containsTable("purchase_orders")){
				List alreadyPOCreatedPRs = new ArrayList();
				Iterator it = dObj.getRows("purchase_orders");
				while(it.hasNext()){
					alreadyPOCreatedPRs.add(((Row)it.next()).get("REQUESTID"));
				}
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.po.already.created.warn")+" - "+alreadyPOCreatedPRs);
			}

			// If the Open and Approved status criteria match a request_status row, its status name
			// goes into the error.
			if(dObj.containsTable("request_status")){
				Row requestRow = dObj.getRow("request_status",new Criteria(Column.getColumn("request_status","STATUSNAME"),new String[]{"Open","Approved"},9));
				if( requestRow != null){
					throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalidstate.prs",new Object[]{requestRow.get("STATUSNAME")}));
				}
			}


			// Date, shipping address and cost center are copied only when exactly one request was
			// found. With no PurchaseRequest rows at all the method fails, and with several it
			// skips these fields.
			if(dObj.containsTable("PurchaseRequest") && dObj.size( "PurchaseRequest" ) == 1)
			{
				Row rowObj=dObj.getFirstRow("PurchaseRequest");
				Long requiredBy=(Long)rowObj.get("DATEREQUIRED");
				if( requiredBy != null && requiredBy > 0 )req.setAttribute("DATEREQUIRED",new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(requiredBy)));
				String shippingAddress =  (String)rowObj.get("SHIPPING_DETAILS" );
				if(shippingAddress != null) req.setAttribute("shippingAddress",shippingAddress);
				Long costCenter=(Long)rowObj.get("COSTCENTERID");
				if(costCenter!=null)req.setAttribute("costcenter",costCenter);
				else {
					req.setAttribute("ChangePOcostcenter","true");
					req.setAttribute("costcenter",null);
				}
			}else if(!dObj.containsTable("PurchaseRequest")){
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalid.prs"));
			}

			Long vendorId=null;
			// A vendor is required. The first vendor row sets the order's vendor, and the message
			// names the first request id.
			if(!dObj.containsTable("vendor"))
			{
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.similar.pr.withoutvendor.warn")+"<br>PR# "+ requestIds[0]);
			}
			Row vendorRow=dObj.getFirstRow("vendor");
			vendorId=(Long)vendorRow.get("ORG_ID");
			req.setAttribute("vendorId",vendorId);
			Hashtable vendor=ServiceDeskUtil.getInstance().getOrganizationDetails(vendorId);
			req.setAttribute("vendorId",vendorId);
			req.setAttribute("vendorName",POUtil.getInstance().checkEmptyValue(vendor.get("NAME")).toString());
			req.setAttribute("fax",POUtil.getInstance().checkEmptyValue(vendor.get("FAX")).toString());
			req.setAttribute("contactAddress",POUtil.getInstance().checkEmptyValue(POUtil.getInstance().getOrgAddress(vendor, "\n")).toString());
			req.setAttribute("phoneNumber",POUtil.getInstance().checkEmptyValue(vendor.get("LANDLINE")).toString());
			req.setAttribute("contactPerson",POUtil.getInstance().checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
			req.setAttribute("vendorEmailID",POUtil.getInstance().checkEmptyValue(vendor.get("EMAILID")).toString());

			// Every request with a vendor must use that same vendor, and null vendors are ignored:
			// vendors 12, null, 12 pass, while 12 and 15 fail.
			List<Long> vendors = new PurchaseRequestRepository().getVendorList(requestIds);

			if(vendors.size()>0){
				for(Long tempVendorId : vendors){
					if(tempVendorId != null && vendorId != null && tempVendorId.longValue() != vendorId.longValue()){
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.createpo.fordiffvendor"));
					}

				}
			}

			// Only the first estimated cost seen for each product or service id is kept. A row
			// whose id was already seen counts as an item with neither, so it passes only when it
			// has a category; a row with a new product or service id always passes.
			if(vendorId!=null&&dObj.containsTable("requested_items"))
			{
				Map<Long , Double> productIdMap = new HashMap<Long , Double>();
				Map<Long , Double> serviceIdMap = new HashMap<Long , Double>();

				Row rowObj = null;
				Long componentId = null;
				Long serviceId = null;
				Iterator it = dObj.getRows("requested_items");
				while(it.hasNext()){
					rowObj = (Row)it.next();
					componentId =  (Long)rowObj.get("COMPONENTID");
					serviceId = (Long )rowObj.get("SERVICEINFOID");
					if(componentId != null && !productIdMap.containsKey(componentId)){
						productIdMap.put((Long)rowObj.get("COMPONENTID"),(Double)rowObj.get("ESTIMATED_COST"));
					}
					else if(serviceId != null && !serviceIdMap.containsKey(serviceId)){
						serviceIdMap.put((Long)rowObj.get("SERVICEINFOID"),(Double)rowObj.get("ESTIMATED_COST"));
					}
					else if(rowObj.get("CATEGORYID") == null){
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.items.notfound" ,new Object[]{XSSEncoder.getInstance().encodeHTML((String)rowObj.get("ITEMNAME"))}));
					}
				}
				// Links the collected products and services to the vendor with those costs before
				// the item list for the page is built.
				new POUtil().associateProductAndVendor(vendorId,productIdMap);
				new POUtil().associateServiceAndVendor(vendorId,serviceIdMap);
				HashMap requestedItems = new POUtil().setPRRequestedItems(dObj);
				req.setAttribute("purchaseCategoryItrForEdit",new POUtil().getAllPurchaseCategoryItr());
				req.setAttribute("selected_vendorItems",requestedItems);
				req.setAttribute("requestFromModule","PurchaseRequest");
				req.setAttribute("requestedItems",dObj);
				JSONObject object = new CurrencyUtil().getVendorCurrencyInfo(vendorId);
				// The vendor's exchange rate comes back as text and is parsed into a Double.
				req.setAttribute("ExchangeRate" ,Double.valueOf((String)object.get("currencyExchangeRate")));
				String [] poCurrencyList = new String[4];
				poCurrencyList[0]=(String)object.get("currencyId");
				poCurrencyList[1]=(String)object.get("currencyName");
				poCurrencyList[2]=(String)object.get("frequentCurrencyCode");
				poCurrencyList[3]=(String)object.get("currencySymbol");
				req.setAttribute("poCurrencyList",poCurrencyList);
			}
		}
		catch(Exception exp){
			exp.printStackTrace();
			ServiceDeskUtil.addFailureMessage(req, exp.getMessage(), false);
		}
	}
}
