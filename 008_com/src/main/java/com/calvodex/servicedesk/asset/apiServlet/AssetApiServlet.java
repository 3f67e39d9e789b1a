/*
 * Answers asset API GET requests with JSON, picking one of three branches by the "module"
 * parameter. "basic_info" turns the id into both a resource ID and a CI ID, loads one joined
 * DataObject through getResourceBasicDO, and builds product, type, CI, asset and cost sections
 * from whichever tables it holds. "getCIIds" maps a JSON array of asset IDs to their CI IDs
 * through getCIIds and filters them by CI permission under restricted access.
 * "getResourceStateDetails" prints a helper's state JSON. Exceptions are caught and printed, so a
 * failing request gets no JSON body.
 */
package com.calvodex.servicedesk.asset.apiServlet;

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
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(AssetApiServlet.class.getName());
	private static String eol = System.getProperty("line.separator");
	private static Long maxSize = 10485760L;

	/**
	 * Content type and encoding are set before branching. A missing "module" throws on equals and
	 * lands in the catch, and an unknown module writes nothing.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String module = request.getParameter("module");
			if(module.equals("basic_info")){
				// A missing or non-numeric id throws NumberFormatException here, which the outer
				// catch swallows.
				Long resourceID = Long.valueOf(request.getParameter("id"));
				Long ciID = null;
				String entityName = request.getParameter("entity");
				JSONObject infoObj = new JSONObject();
				JSONObject jObj = null;
				// For CI entities the incoming id is a CI ID and is swapped for its resource ID.
				// For asset entities the CI ID is looked up instead. Any other entity leaves ciID
				// null.
				if(entityName.equals("assetci") || entityName.equals("workstationci")){
					ciID = resourceID;
					resourceID = CMDBUtil.getInstance().getResourceID(resourceID);
				}else if(entityName.equals("asset") || entityName.equals("workstation")){
					ciID = CMDBUtil.getInstance().getCIIDForResourceId(resourceID);
				}
				// Each section below is emitted only when its table appears in the result, so a
				// resource with no CI, for example, gets no "ci" key.
				DataObject dobj = getResourceBasicDO(resourceID);
				if(dobj.containsTable("ComponentDefinition")){
					Row componentRow = dobj.getRow("ComponentDefinition");
					Long componentID = (Long) componentRow.get("COMPONENTID");
					String componentName = (String) componentRow.get("COMPONENTNAME");
					jObj = new JSONObject().put("id",componentID).put("name",componentName) ;
					infoObj.put("product",jObj);
				}
				if(dobj.containsTable("ComponentType")){
					Row productTypeRow = dobj.getRow("ComponentType");
					Long componentTypeID = productTypeRow.getLong("COMPONENTTYPEID");
					String componentTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
					String internalName = null;
					if(dobj.containsTable("InternalComponentType")){
						internalName = (String) dobj.getRow("InternalComponentType").get("COMPONENTTYPENAME");
						// Only the Workstation and Server internal types get the host, virtual
						// machine and server flags.
						if(internalName != null && (internalName.equals("Workstation") || internalName.equals("Server")) ) {
							boolean is_host=false;
							boolean is_vm=false;
							// The host check wins, so a resource reported as a host is never also
							// reported as a virtual machine.
							if(AssetUtil.getInstance().isVMHost(resourceID)){
								is_host=true;
							}else if(AssetApiUtil.getInstance().isVirtualMachine(resourceID)){
								is_vm = true;
							}
							infoObj.put("is_host",is_host);
							infoObj.put("is_virtual_machine",is_vm);
							infoObj.put("is_server",dobj.getRow("SystemInfo").getBoolean("ISSERVER"));
							boolean is_server = dobj.getRow("SystemInfo").getBoolean("ISSERVER");
							if(is_server){
								// This is the ID of the generic "Server" component type, not of
								// the resource's own product type.
								Long serverTypeId = AssetUtil.getInstance().getComponentTypeId("Server",true);
								infoObj.put("server_type_id",serverTypeId);
								infoObj.put("server_type_name",AssetUtil.getInstance().getComponentTypeByName(serverTypeId));
							}
						}
					}
					// With org.json, putting a null internalName drops the "internal_name" key
					// rather than writing null.
					jObj = new JSONObject().put("id",componentTypeID).put("name",componentTypeName).put("internal_name",internalName);
					if(dobj.containsTable("ResourceType")){
						// Only the first ResourceType row is read.
						Row resourceTypeRow = dobj.getFirstRow("ResourceType");
						String resourceTypeName = (String) resourceTypeRow.getString("TYPE");
						Long resourceTypeId = resourceTypeRow.getLong("RESOURCETYPEID");
						jObj.put("type",new JSONObject().put("id",resourceTypeId).put("name",resourceTypeName));
					}
				}
				infoObj.put("product_type",jObj);
				if(dobj.containsTable("CI")){
					String resourceName = (String) dobj.getRow("CI").get("CINAME");
					// The id comes from ciID resolved above, not from the CI row.
					jObj = new JSONObject().put("id",ciID).put("name",resourceName);
					infoObj.put("ci",jObj);
				}
				if(dobj.containsTable("Resources")){
					String resourceName = (String) dobj.getRow("Resources").get("RESOURCENAME");
					jObj = new JSONObject().put("id",resourceID).put("name",resourceName);
					infoObj.put("asset",jObj);
				}
				if(dobj.containsTable("CIType")){
					Long ciTypeID = (Long) dobj.getRow("CIType").get("TYPEID");
					String ciTypeName = (String) dobj.getRow("CIType").get("TYPENAME");
					String internalType = null;
					if(dobj.containsTable("InternalCIType")){
						internalType = (String) dobj.getRow("InternalCIType").get("TYPENAME");
					}
					jObj = new JSONObject().put("id",ciTypeID).put("name",ciTypeName).put("internal_name",internalType);
					infoObj.put("ci_type",jObj);
				}
				// Cost keys are renamed to snake_case, and any key other than the four known ones
				// is skipped.
				HashMap<String,Double> costDetails = AssetCostUtil.getInstance().getAssetCosts(resourceID);
				jObj = new JSONObject();
				for (Map.Entry mapElement : costDetails.entrySet()) { 
					String key  = (String)mapElement.getKey();
					if(key.equals("PurchaseCost")){
						key = "purchase_cost";
					}else if(key.equals("OperationalCost")){
						key = "operational_cost";
					}else if(key.equals("CurrentCost")){
						key = "current_cost";
					}else if(key.equals("TotalCost")){
						key = "total_cost";
						// A null total becomes 0.0 when any of purchase, operational or current
						// cost is present and at most zero. For example, PurchaseCost 0.0 and
						// TotalCost null yields a total_cost built from 0.0 instead of an omitted
						// key. The other costs are read with get, so HashMap iteration order does
						// not change the outcome.
						if(mapElement.getValue() == null && ((costDetails.containsKey("PurchaseCost") && costDetails.get("PurchaseCost") != null && costDetails.get("PurchaseCost") <= 0) || (costDetails.containsKey("OperationalCost") && costDetails.get("OperationalCost") != null && costDetails.get("OperationalCost") <= 0) || (costDetails.containsKey("CurrentCost") && costDetails.get("CurrentCost") != null && costDetails.get("CurrentCost") <= 0))){
							mapElement.setValue(0.0);
						}
					}else{
						continue;
					}
					// Null costs stay null, so org.json omits their keys. Other values are
					// formatted to strings by getDouble2DecStr.
					Double value = mapElement.getValue() == null ? null : (Double)mapElement.getValue();
					String costStr = value == null ? null : ServiceDeskUtil.getDouble2DecStr(value);
					jObj.put(key,costStr);
				} 
				infoObj.put("cost",jObj);
				JSONObject responseJSON = new JSONObject().put("basic_info",infoObj);
				pout.print(responseJSON);
				pout.close();
			}
			else if(module.equals("getCIIds")){
				String assetIDStr = request.getParameter("ids");
				// A missing or empty "ids" parameter writes no body at all.
				if(assetIDStr != null && !assetIDStr.equals("")){
					// The parameter must be JSON array text, such as [101,102].
					JSONArray assetIDArray = new JSONArray(assetIDStr);
					DataObject dob = getCIIds(assetIDArray);
					JSONArray arrayObj = new JSONArray();
					// One entry is output per Resources row found, so IDs with no matching
					// resource produce no entry.
					Iterator itr = dob.getRows("Resources");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						Long assetID = row.getLong("RESOURCEID");
						Long ciId = row.getLong("CIID");	
						// Under restricted access, a pair is returned only if the logged-in user
						// is allowed to see that CI.
						if(ServiceDeskUtil.getInstance().isRestrictedAccess())
						{
							if(CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciId))
							{
								arrayObj.put( new JSONObject().put("asset_id",assetID).put("ci_id", ciId));
							}
						}
						else{
							arrayObj.put( new JSONObject().put("asset_id",assetID).put("ci_id", ciId));
						}
					}
					pout.print(arrayObj);
					pout.close();
				}
			}
			else if("getResourceStateDetails".equals(module)){
				// A missing resourceStateId throws here and is swallowed by the catch.
				Long resourceStateId = new Long(request.getParameter("resourceStateId"));
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				pout = response.getWriter();
				pout.print(stateJSON);
				pout.close();
			}
		} catch (Exception e) {
			// The stack trace is only printed. The client receives whatever was written before the
			// failure, usually nothing.
			e.printStackTrace();
		}
	}
	
	/**
	 * optLong yields 0 for elements that are not numbers, so ["5","x"] queries IDs 5 and 0. All
	 * IDs are fetched in a single query.
	 */
	private DataObject getCIIds(JSONArray assetIDArray) throws DataAccessException {
		ArrayList<Long> assetIds = new ArrayList<Long>(assetIDArray.length());
		Long assetID;
		for (int i = 0; i < assetIDArray.length(); i++) {
			assetID = assetIDArray.optLong(i);
			assetIds.add(assetID);
		}
		// comparator 8: RESOURCEID in the given list
		DataObject dob = DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources","RESOURCEID"),assetIds.toArray(),8));
		return dob;
	}

	/**
	 * Reads one resource together with its product, product type, internal product type, CI, CI
	 * type, internal CI type, system info and resource type, all in a single query, for the
	 * basic_info branch.
	 */
	private DataObject getResourceBasicDO(Long resourceID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 1));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
		query.addJoin(new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
		query.addJoin(new Join("Resources", "CI", new String[] { "CIID" }, new String[] { "CIID" }, 1));
		query.addJoin(new Join("CI", "CIType", new String[] { "CITYPEID" }, new String[] { "TYPEID" }, 1));
		query.addJoin(new Join("CIType", "InternalCIType", new String[] { "TYPEID" }, new String[] { "TYPEID" }, 1));
		// SystemInfo is keyed by WORKSTATIONID and supplies the ISSERVER flag read by doGet.
		query.addJoin(new Join("Resources", "SystemInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1));	
		query.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, 2));
		query.addJoin(new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
		query.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		query.addSelectColumn(Column.getColumn("InternalComponentType", "COMPONENTTYPEID"));
		query.addSelectColumn(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"));
		query.addSelectColumn(Column.getColumn("CI", "CIID"));
		query.addSelectColumn(Column.getColumn("CI", "CINAME"));
		query.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		query.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		query.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
		query.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		query.addSelectColumn(Column.getColumn("SystemInfo", "ISSERVER"));
		query.addSelectColumn(Column.getColumn("ResourceType", "RESOURCETYPEID"));
		query.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
		// comparator 0: RESOURCEID equals the given id
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceID, 0));
		// Under restricted access, site criteria for the current user narrow the result, so a
		// resource outside the user's sites yields tables without its rows and doGet adds fewer
		// sections.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null,ServiceDeskUtil.getInstance().getUserId());
		}
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj;
	}
}
