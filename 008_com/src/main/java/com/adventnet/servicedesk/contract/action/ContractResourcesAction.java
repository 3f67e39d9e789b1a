/*
 * Handles the screen where resources are picked and attached to a maintenance contract. execute
 * copies the selected product type, product and search text into request attributes, then takes
 * one of two paths. With mode=getResourceName it writes an XML list of id:name pairs, built by
 * getResourceNames from a single Resources query, and returns no forward. Otherwise it first links
 * the form's resource ids to the contract through addAssetsToContract when both are present. It
 * then fills the product type and product lists through addProductTypes and forwards to
 * viewSelectResources.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ContractResourcesAction extends Action{
	
	private Logger logger=Logger.getLogger(ContractResourcesAction.class.getName());

	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
			HttpServletResponse response)throws Exception{
		ContractResourcesForm mrf = (ContractResourcesForm) form;
		CVTableModelImpl     model = null; 
		String     searchString = mrf.getSearchString();
		String     addResources = mrf.getAddResources();
		String     itemsCount = mrf.getItemsCount();
		String     productType = mrf.getProductType();
		String     products = mrf.getProducts();
		// The contractID request parameter wins, and the form value is used only when that
		// parameter is null or empty.
		String contractID=request.getParameter("contractID");
		if(contractID==null || contractID.equals("")){
			contractID=mrf.getContractID();
		}
		String     resourceIds = mrf.getResourceIDs();
		
		if(productType!=null && !productType.equals("")){
			request.setAttribute("SelectedProductType", productType);
		}
		else{
			// An empty product type is turned into null so that addProductTypes lists components
			// of every type. The attribute is still set, to null.
			productType = null;
			request.setAttribute("SelectedProductType", productType);
		}
		
		if(products!=null && !products.equals("")){
			request.setAttribute("SelectedProduct", products);	
		}
		else{
			// An empty product selection is likewise stored as a null attribute.
			products = null;
			request.setAttribute("SelectedProduct", products);
		}
		request.setAttribute("SearchString", searchString);
		
		String  mode = request.getParameter("mode");
		//Returns the names of the requested resources as XML.
		if (mode!=null && mode.equals("getResourceName")){
			String  resourceIDs = request.getParameter("resourceID");
			// The resourceID parameter must be present. It is a comma-separated id list, such as
			// "12,15".
			String[] resourceID = resourceIDs.split(",");
			HashMap resourceNames = getResourceNames(resourceID);
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			pout.print("<result>");
			Iterator iterator = resourceNames.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry reources = (Map.Entry) iterator.next();
				// Each entry is printed as <RESOURCES>id:name</RESOURCES> with the name
				// XML-encoded, for example <RESOURCES>12:Printer</RESOURCES>. Entries follow the
				// order in which the query returned the rows.
				pout.print("<RESOURCES>"+(Long)reources.getKey()+":"+ XSSEncoder.getInstance().encodeXML((String)reources.getValue())+"</RESOURCES>");
			}
			pout.print("</result>");
			pout.close();
			// Returning null tells Struts not to forward, because the XML response has already
			// been written and closed.
			return null;
		} 

		// Both a contract id and resource ids are needed. For example, "3,4" adds two
		// ContractDetails rows and then a localized success message. Non-numeric ids throw
		// NumberFormatException.
		if(contractID!=null && !contractID.equals("") && resourceIds!=null && !resourceIds.equals("")){
			Long contractIDLong=Long.valueOf(contractID);
			String[] resourceID = resourceIds.split(",");
			addAssetsToContract(contractIDLong, resourceID);
			final String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.assetList.addSuccess");
			ServiceDeskUtil.addSuccessMessage(request, addSuc);
		}

		addProductTypes(request, productType);
		// Form values take precedence, and request parameters fill in only when the form field is
		// null.
		if(addResources == null){
			addResources = request.getParameter("addResources");
		}
		if(itemsCount == null){
			itemsCount = request.getParameter("itemsCount");
		}
		if(searchString == null){
			searchString = request.getParameter("searchString");
		}
		if(contractID!=null && !contractID.equals("")){
			// The contract id is put back on both the request and the form so the forwarded page
			// keeps the same contract.
			request.setAttribute("contractID", contractID);
			mrf.setContractID(contractID);
		}
		return mapping.findForward("viewSelectResources");
	}		

	/**
	 * A selected type id is converted to its type name, and only components of that type are
	 * listed. Otherwise every component is listed. The type list and the component list both go
	 * through getSortedHash and become CommonListForm entries stored as ProductType and Products.
	 * A non-numeric type id throws NumberFormatException.
	 */
	private void addProductTypes(HttpServletRequest request, String productType) throws Exception{
		ArrayList typeList = new ArrayList();
		CommonListForm typeClf = new CommonListForm();
		ArrayList productList = new ArrayList();
		CommonListForm productClf = new CommonListForm();
		Hashtable products = null;
		if (productType != null){
			String productTypeName = AssetUtil.getInstance().getComponentTypeByName(Long.parseLong(productType));
			products = AssetUtil.getInstance().getAllComponent(productTypeName);
		}
		else {
			products = AssetUtil.getInstance().getAllComponent();
		}
		Hashtable productTypes = AssetUtil.getInstance().getAllComponentType();
		HashMap sortedProductTypes = ServiceDeskUtil.getInstance().getSortedHash(productTypes);
		HashMap sortedProducts = ServiceDeskUtil.getInstance().getSortedHash(products);
		if (sortedProductTypes != null){
			// Entries are added in the iteration order of the map returned by getSortedHash.
			Iterator itr = sortedProductTypes.keySet().iterator();
			while(itr.hasNext()) {
				Long key = (Long)itr.next();
				String value = (String)sortedProductTypes.get(key);
				typeClf = new CommonListForm();
				typeClf.setName(value);
				typeClf.setId(key.toString());
				typeList.add(typeClf);
			}
		}
		request.setAttribute("ProductType", typeList);

		if (sortedProducts != null){
			Iterator itr = sortedProducts.keySet().iterator();
			while(itr.hasNext()) {
				Long key = (Long)itr.next();
				String value = (String)sortedProducts.get(key);
				productClf = new CommonListForm();
				productClf.setName(value);
				productClf.setId(key.toString());
				productList.add(productClf);
			}
		}
		request.setAttribute("Products", productList);
	}

	/**
	 * Each id is parsed first, so a non-numeric id throws before any query runs. The ids are then
	 * matched in one Resources query against the whole array (comparator 8). The LinkedHashMap
	 * keeps rows in the order they are returned, and ids with no matching row are simply absent.
	 */
	private HashMap getResourceNames(String[] resourceID) throws Exception{
		Long[] assetIDs  = new Long[resourceID.length]; 
		DataObject dObject = null;
		HashMap resourceNames = new LinkedHashMap();
		for(int i=0; i< resourceID.length; i++){
			assetIDs[i] = Long.parseLong(resourceID[i]);
		}
		if (assetIDs != null && !assetIDs.equals("")){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
			sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
			sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
			Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCEID"),
					assetIDs, 8);
			sq.setCriteria(cr);
			dObject = DataAccessUtil.getInstance().get(sq);
		}
		if(dObject != null){
			Iterator itr = dObject.getRows("Resources");
			int j=0;
			while(itr.hasNext()) {
				Row resourceRow = (Row)itr.next();
				resourceNames.put((Long) resourceRow.get("RESOURCEID"),
						(String) resourceRow.get("RESOURCENAME"));
				j++;
			}
		}
		return resourceNames;
	}
	/**
	 * Builds one ContractDetails row per id, linking it to the contract. All the rows are then
	 * written in a single ResourcesUtil add call.
	 */
	private void addAssetsToContract(Long contractID, String[] resourceIDs) throws Exception{
		DataObject contractDO  = DataAccessUtil.getInstance().constructDataObject();
		for(int j=0;j<resourceIDs.length;j++){
			logger.log(Level.FINE," ASSETID " + resourceIDs[j]);
			Row contractDetailsRow = new Row("ContractDetails");
			contractDetailsRow.set("CONTRACTID", contractID);
			contractDetailsRow.set("RESOURCEID", Long.valueOf(resourceIDs[j]));
			logger.log(Level.FINE," contractDetailsRow " + contractDetailsRow);
			contractDO.addRow(contractDetailsRow);
		}
		 ResourcesUtil.getInstance().add(contractDO);
	}
}
