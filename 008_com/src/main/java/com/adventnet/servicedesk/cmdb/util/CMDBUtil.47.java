package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMDBUtil {

	private static Logger logger;

    public static List getRelatedViews(String viewName) {
        List relatedViews = new ArrayList();
        try{
            Long viewNumber = ServiceDeskUtil.getInstance().getColumnConfigListId(viewName);
            // Any exception below is logged and swallowed, so callers get an empty or partial list
            // rather than an error.
            Criteria ACTableViewCriteria = new Criteria(new Column("ACTableViewConfig","COLUMNCONFIGLIST"), viewNumber , 0);
            DataObject ACTableViewDO = DataAccessUtil.getInstance().get("ACTableViewConfig", ACTableViewCriteria);
            logger.log(Level.FINE,"Views mapping this COLUMNCONFIGLIST--->"+ACTableViewDO);
            Iterator ACTableViewIterator = ACTableViewDO.getRows("ACTableViewConfig");
            while(ACTableViewIterator.hasNext()){
                Row row = (Row)ACTableViewIterator.next();
                Long viewLong = (Long)row.get("NAME");
                String viewStr = WebViewAPI.getViewName(viewLong);
                // Several ACTableViewConfig rows can share a column config list and resolve to the
                // same view name. Each name is kept once, in first-seen order.
                if(!relatedViews.contains(viewStr)){
                    relatedViews.add(viewStr);
                }
            }
            logger.log(Level.INFO, "related views in methos : {0}", relatedViews);
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while getting relatedViews {0}",ex);
        }
        return relatedViews;
    }
	
	/**
	 * Returns null when citypeId is null or the joined lookup has no ResourceType row. Only the
	 * first ResourceType row is read.
	 */
	public String getResourceTypeForCITypeId(Long citypeId) throws Exception {
		String resourceType = null;
		if (citypeId != null) {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
			String mapTo[] = { "MAPTO" }, compTypeId[] = { "COMPONENTTYPEID" }, resourceTypeId[] = { "RESOURCETYPEID" };
			Join join_ComponentType = new Join("CIType", "ComponentType", mapTo, compTypeId, 1);
			Join join_ResourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId,
					1);
			sqImpl.addJoin(join_ComponentType);
			sqImpl.addJoin(join_ResourceType);
			Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPEID"), citypeId, 0);
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
			DataObject resourcetypeDO = DataAccessUtil.getInstance().get(sqImpl);
			if (resourcetypeDO.containsTable("ResourceType")) {
				Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
				resourceType = (String) resourceTypeRow.get("TYPE");
			}
		}
		return resourceType;
	}
    
    /**
     * Matches against the InternalCIType rows already loaded by getAllCITypes instead of querying
     * again. Null rows and null TYPEIDs are skipped, so the list holds only real ids.
     */
    public List<Long> getCITypesExcludedToHide() throws Exception {
    	List excludedCITypeIds = new ArrayList();
    	DataObject ciTypeDO = getAllCITypes();
		String[] excludedCITypes = {"Business Service","Department","IT Service","User",
				"Server","Software","Support Group","Workstation","Applications","Database","DB2","MSSQL","MySQL","Oracle","Sybase","System","Operating System","Web Server","Apache","IIS","Smart Phone","Tablet","Services"};
		// case-insensitive IN match on the internal type names
		Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"),excludedCITypes,8,false);
		
		Iterator itr = ciTypeDO.getRows("InternalCIType", cri);
		while (itr.hasNext()) {
    		Row row = (Row) itr.next();
    		if (row != null){
	    		Long excludedCITypeId = (Long) row.get("TYPEID");
	    		if(excludedCITypeId != null)
	    			excludedCITypeIds.add(excludedCITypeId);
    		}
    	}
    	return excludedCITypeIds;
    }
    
    /**
     * Returns null when ciTypeId is null or no type ids are found. Otherwise it returns the
     * visible, non-hidden type and its children, sorted by TYPEID descending.
     */
    private DataObject getCITypeDeleteDO(Long ciTypeId) throws Exception {
    	DataObject daOb = null;
    	if (ciTypeId != null) {
    		Vector ciTypeIds = getChildCITypeIds(ciTypeId, null);
	    	if (ciTypeIds.size() > 0) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CIType"));
				String[] mapto = { "MAPTO" }, componenttypeId = { "COMPONENTTYPEID" }, citypeId1 = { "TYPEID" }, citypeId2 = { "CITYPEID" }, componentId = { "COMPONENTID" };
				
				Join componentTypeJoin = new Join("CIType", "ComponentType",
						mapto, componenttypeId, 1);
				Join productJoin = new Join("ComponentType",
						"ComponentDefinition", componenttypeId, componenttypeId,
						1);
				Join hrchyJoin = new Join("CIType", "CITypeHierarchy",
						citypeId1, citypeId1, 1);
				Join internalCITypeJoin = new Join("CIType", "InternalCIType",
						citypeId1, citypeId1, 1);
				Join internalComponentTypeJoin = new Join("ComponentType",
						"InternalComponentType", componenttypeId, componenttypeId,
						1);

				sql.addJoin(componentTypeJoin);
				sql.addJoin(productJoin);
				sql.addJoin(hrchyJoin);
				sql.addJoin(internalCITypeJoin);
				sql.addJoin(internalComponentTypeJoin);
				
				List excludedCITypes = getInstance().getCITypesExcludedToHide();
				
				// the type and its children, minus the hidden internal types, visible only
				Criteria ciTypeCri = new Criteria(
						Column.getColumn("CIType", "TYPEID"),
						ciTypeIds.toArray(), 8);
				ciTypeCri = ciTypeCri.and(new Criteria(
						Column.getColumn("CIType", "TYPEID"), excludedCITypes.toArray(),
						9));
				ciTypeCri = ciTypeCri.and(new Criteria(
						Column.getColumn("CIType", "ISVISIBLE"), true,
						0));
				sql.setCriteria(ciTypeCri);
				
				sql.addSelectColumn(Column.getColumn("CIType", "*"));
				sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
				sql.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
				sql.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
				sql.addSelectColumn(Column.getColumn("InternalCIType", "*"));
				sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
				sql.addSortColumn(new SortColumn(Column.getColumn("CIType", "TYPEID"), false));
				
				daOb = DataAccessUtil.getInstance().get(sql);
	    	}
    	}
    	return daOb;
    }
    
    /**
     * All three counts stay 0 when ciTypeId is null or no ids are found.
     */
    public JSONObject getCITypePopUpJSON(Long ciTypeId) throws Exception {
		JSONObject popUpJSON = new JSONObject();
		int ci = 0;
		int product = 0;
		int childCITypes = 0;
		
    	if (ciTypeId != null) {
    		Vector ciTypeIds = getChildCITypeIds(ciTypeId, null);
	    	if (ciTypeIds.size() > 0) {
	    		// One id in the list stands for the requested type itself, so it is not counted as
	    		// a child.
	    		childCITypes = ciTypeIds.size() - 1;
	    		SelectQuery sql = new SelectQueryImpl(Table.getTable("CIType"));
				String[] mapto = { "MAPTO" }, componenttypeId = { "COMPONENTTYPEID" }, citypeId1 = { "TYPEID" }, citypeId2 = { "CITYPEID" }, componentId = { "COMPONENTID" };
				Join componentTypeJoin = new Join("CIType", "ComponentType",
						mapto, componenttypeId, 1);
				Join productJoin = new Join("ComponentType",
						"ComponentDefinition", componenttypeId, componenttypeId,
						1);
				Join ciJoin = new Join("CIType", "CI", citypeId1, citypeId2, 1);
				Join hrchyJoin = new Join("CIType", "CITypeHierarchy",
						citypeId1, citypeId1, 1);
				sql.addJoin(componentTypeJoin);
				sql.addJoin(productJoin);
				sql.addJoin(ciJoin);
				sql.addJoin(hrchyJoin);
				Criteria ciTypeCri = new Criteria(
						Column.getColumn("CIType", "TYPEID"),
						ciTypeIds.toArray(), 8);
				ciTypeCri = ciTypeCri.and(new Criteria(
						Column.getColumn("CIType", "TYPEID"), getCITypesExcludedToHide().toArray(),
						9));
				ciTypeCri = ciTypeCri.and(new Criteria(
						Column.getColumn("CIType", "ISVISIBLE"), true,
						0));
				sql.setCriteria(ciTypeCri);
				
				// The CI, hierarchy and product joins multiply rows, so CIs and products are
				// counted distinct.
				sql.addSelectColumn(Column.getColumn("CI", "CIID")
						.distinct().count());
				sql.addSelectColumn(Column.getColumn("CITypeHierarchy", "CHILDLEVEL").minimum());
				sql.addSelectColumn(Column.getColumn("ComponentDefinition",
						"COMPONENTID").distinct().count());
				
				CVTableModel model = null;
				CustomViewManager cvMgr = ResourcesUtil.getInstance()
						.getCustomViewManager();
				ViewData viewData = cvMgr.getData(new CustomViewRequest(sql));
				model = (CVTableModel) viewData.getModel();
				if (model != null) {
					ci = (Integer) model.getValueAt(0, 0);
					Long childlevel = (Long)model.getValueAt(0, 1);
					// Products are reported only when the smallest CHILDLEVEL in the result is 1.
					// Otherwise product stays 0.
					if(childlevel==1){
						product = (Integer) model.getValueAt(0, 2);						
					}
					
				}
	    	}
    	}
		popUpJSON.put("ci", ci);
		popUpJSON.put("product", product);
		popUpJSON.put("childCITypes", childCITypes);
    	return popUpJSON;
    }
    
    /**
     * Returns null when no type name is resolved. When a User or Department CI type still has CIs,
     * it returns that mapping name ("User" or "Department") instead of a message, so callers must
     * tell the two apart.
     */
    public String getDeleteCITypePopUpContent(Long typeId, Boolean isCIType) throws Exception {
    	
    	Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
    	
    	Long ciTypeId = null;
    	String popupContent = null;
    	Boolean isConsumable = false;
    	
    	if (isCIType) {
    		ciTypeId = typeId;
    	}
    	else {
    		// A component type is handled as its CI type when one exists. Only when none exists is
    		// the consumable path checked.
    		Long changedCITyped = CMDBUtil.getInstance()
					.getCITypeIdForComponentTypeID(typeId);
    		if (changedCITyped != null) {
    			ciTypeId = changedCITyped;
			}
			else if (typeId != null) {
				String resType = AssetUtil.getInstance()
						.getResourceTypeForComponentTypeId(typeId);
				if ("Consumable".equals(resType)) {
					isConsumable = true;
				}
			}
    	}
    	int ci = 0;
		int product = 0;
		int childCITypes = 0;
		String typeName = null;
		List excludedCITypeIds = getInstance().getCITypesExcludedToHide();
		// Hidden internal types get no name or counts here, so they yield no message unless they
		// are consumable.
		if (ciTypeId != null && !excludedCITypeIds.contains(ciTypeId)) {
			typeName = getCITypeName(ciTypeId);
    		JSONObject citypeJSON = getCITypePopUpJSON(ciTypeId);
			ci = citypeJSON.optInt("ci");
			product = citypeJSON.optInt("product");
			childCITypes = citypeJSON.optInt("childCITypes");
			
			String otherMapTo = getCITypeOtherMapTo(ciTypeId);
			
			if (otherMapTo != null && 
					("User".equals(otherMapTo) || "Department".equals(otherMapTo)) && ci > 0) {
				return otherMapTo;
			}
		}
		
		if (isConsumable) {
			Map productList=AssetUtil.getInstance().getProductsMap(typeId);
			if(!productList.isEmpty()){
				product = productList.size();
			}
			
			DataObject daOb = getProductTypeDetails(typeId);
			if(!daOb.isEmpty()){
				typeName = (String) daOb.getValue("ComponentType",
						"COMPONENTTYPENAME", (Criteria) null);				
			}
		}
		
		if (typeName != null) {
			// The name goes into an HTML message, so it is encoded before being inserted.
			typeName = XSSEncoder.getInstance()
					.encodeHTML(typeName);
			
			Boolean isAssociated = false;
			if ((isCIType && childCITypes > 0) || product > 0 || ci > 0) {
				isAssociated = true;
			}
			
			if (isAssociated) {
				String associatedData = "";
				// The joiner is built once so that it can later be found and replaced in the
				// assembled text.
				String and = " "+bnd.getString("sdp.solutions.managetopics.deletetopic.and")+" ";
				if (isCIType && childCITypes > 0) {
					Object data[] = { childCITypes };
					associatedData += bnd.getString("ae.admin.asset.productType.associatedChildCITypes", data);
				}
				if (product > 0) {
					if(associatedData != ""){
						associatedData += and;
					}
					Object data[] = { product };
					associatedData += bnd.getString("ae.admin.asset.productType.associatedProducts", data);
				}
				if (ci > 0) {
					if (associatedData != "") {
						// Once CIs are appended, the earlier " and " becomes ", " so that only the
						// last pair is joined by "and". For example, "2 child types and 3
						// products" becomes "2 child types, 3 products and 5 CIs".
						associatedData = associatedData.replace(and, ", ");
						associatedData += and;
					}
					Object data[] = { ci };
					if(isCIType)
						associatedData += bnd.getString("ae.admin.asset.productType.associatedCIs", data);
					else
						associatedData += bnd.getString("ae.admin.asset.productType.associatedAssets", data);
				}
				if(associatedData != ""){
					Object data[] = { typeName, associatedData };
					
					// Software Installation types get the move-all wording, and every other type
					// gets delete-all.
					String otherMapTo = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeId);
					if("Software Installation".equals(otherMapTo)){
						popupContent = bnd.getString("ae.admin.cmdb.citype.deleteCIType.moveAllMessage", data);
					}
					else{
						popupContent = bnd.getString("ae.admin.cmdb.citype.deleteCIType.deleteAllMessage", data);
					}
				}
			}
			else {
				Object data[] = { typeName };
				if(isCIType)
					popupContent = bnd.getString("ae.admin.cmdb.citype.deleteCIType.ciTypeOnlyMessage", data);
				else
					popupContent = bnd.getString("ae.admin.asset.productType.delete.deleteProductTypeOnlyMessage", data);
			}
		}
		
    	return popupContent;
    }
    
    /**
     * Treats the id as a CI type id.
     */
    public JSONObject deleteCIType(Long ciTypeId) throws Exception {
    	return deleteCIType(ciTypeId, true);
    }
    
    /**
     * Delegates with a null third argument.
     */
    public JSONObject deleteCIType(Long typeId, Boolean isCIType) throws Exception {
    	return deleteCIType(typeId, isCIType, null);
    }
}
