package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMDBUtil {

    private static Logger logger;

    public JSONObject visibleCITypes(Long[] typeIds, Boolean isCIType) throws Exception {
		JSONObject obj = new JSONObject();
        String message = null;
        Boolean isSuccess = false;
        ArrayList<Long> ciTypeIds = new ArrayList<>();
        ArrayList<Long> productTypeIds = new ArrayList<>();
        // An empty array collects nothing. The transaction still begins and commits, so the result
        // reports success with a message and makes no updates. A null array throws before any work
        // is done.
        if(typeIds.length > 0) {
            DataObject daOb = getDefaultCITypes();
            // A null flag throws on unboxing, here and in the finally block.
            if(isCIType) {
                for(int i = 0; i < typeIds.length; i++) {
                    Long ciTypeId = typeIds[i];
                    if(ciTypeId != null) {
                        ciTypeIds.add(ciTypeId);
                        // The hierarchy row must be the one with child level 1 for this type; only
                        // then is its mapped product type collected alongside the CI type.
                        Criteria hrchyCri = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeId, 0);
                        hrchyCri = hrchyCri.and(new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"),1, 0));
                        Row ciTypeRow = daOb.getRow("CIType", hrchyCri);
                        if(ciTypeRow != null) {
                            Long productTypeId = (Long)ciTypeRow.get("MAPTO");
                            if(productTypeId != null) {
                                productTypeIds.add(productTypeId);
                            }
                        }
                    }
                }
            }
            else {
                for(int i = 0; i < typeIds.length; i++) {
                    Long productTypeId = typeIds[i];
                    if(productTypeId != null) {
                        productTypeIds.add(productTypeId);
                        Criteria ciTypeCri = new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0);
                        Row ciTypeRow = daOb.getRow("CIType", ciTypeCri);
                        if(ciTypeRow != null) {
                            Long ciTypeId = (Long)ciTypeRow.get("TYPEID");
                            if(ciTypeId != null) {
                                // In product-type mode, a CI type is added only when it maps to
                                // this product type and has a level-1 hierarchy row. A product
                                // type without such a CI type is still made visible on its own.
                                Criteria hrchyCri = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeId, 0);
                                hrchyCri = hrchyCri.and(new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"),1, 0));
                                Row hrchyRow = daOb.getRow("CITypeHierarchy", hrchyCri);
                                if(hrchyRow != null) {
                                    ciTypeIds.add(ciTypeId);
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
            if(!ciTypeIds.isEmpty()) {
                Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeIds.toArray(), 8);
                UpdateQuery query = new UpdateQueryImpl("CIType");
                query.setCriteria(cri);
                query.setUpdateColumn("ISVISIBLE", true);
                ResourcesUtil.getInstance().update(query);

                Criteria relCri = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), ciTypeIds.toArray(), 8);
                relCri = relCri.or(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), ciTypeIds.toArray(), 8));
                // The relationship update is narrowed using the cached hidden-type set. This is
                // skipped when nothing is hidden, so an empty array never reaches the criteria.
                Set hiddenCITypes = getHiddenCITypes().keySet();
                if(hiddenCITypes != null && !hiddenCITypes.isEmpty()) {
                    Criteria relCri1 = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), hiddenCITypes.toArray(), 9);
                    relCri1 = relCri1.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), hiddenCITypes.toArray(), 9));
                    relCri = relCri.and(relCri1);
                }

                UpdateQuery relQuery = new UpdateQueryImpl("Relationship");
                relQuery.setCriteria(relCri);
                relQuery.setUpdateColumn("ISVISIBLE", true);
                ResourcesUtil.getInstance().update(relQuery);                
            }
            
            if(!productTypeIds.isEmpty()) {
                Criteria proTypeCri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeIds.toArray(), 8);
                UpdateQuery proTypeQry = new UpdateQueryImpl("ComponentType");
                proTypeQry.setCriteria(proTypeCri);
                proTypeQry.setUpdateColumn("ISVISIBLE", true);
                ResourcesUtil.getInstance().update(proTypeQry);
            }
			ResourcesUtil.getInstance().getUserTransaction().commit();
            isSuccess = true;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            if(isCIType) {
                message = bnd.getString("ae.admin.cmdb.citype.markedAsVisible");
            }
            else {
                message = bnd.getString("ae.admin.asset.productType.markedAsVisible");
            }
        }
		catch (Exception ex) {
			// On failure, the rollback discards all three updates together, and the result keeps
			// isSuccess false with a null message.
			ex.printStackTrace();
			AssetUtil.rollback();
		}
        finally {
            // This runs whether or not the commit succeeded, so a log entry is written for every
            // collected id that has a name, even after a rollback.
            if(isCIType) {
                for(int i = 0; i < ciTypeIds.size(); i++) {
                    Long ciTypeId = ciTypeIds.get(i);
                    if(ciTypeId != null) {
                        String ciTypeName = getInstance().getCITypeName(ciTypeId);
                        if(ciTypeName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CIType", "CIType "+ciTypeName+" has been marked as visible.", "", 2, 5);
                        }
                    }
                }
            }
            else {
                for(int i = 0; i < productTypeIds.size(); i++) {
                    Long productTypeId = productTypeIds.get(i);
                    if(productTypeId != null) {
                        String productTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
                        if(productTypeName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type", "Product Type "+productTypeName+" has been marked as visible.", "", 2, 5);
                        }
                    }
                }
            }
        }
        obj.put("message", message).put("isSuccess",isSuccess);
		return obj;
    }


    /**
     * Returns a map of hidden type id to type name. It is cached under one key pair, with the
     * three listed tables passed along with the entry. If the query returns no DataObject, an
     * empty map is returned and nothing is cached, so the next call queries again.
     */
    private HashMap getHiddenCITypes() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CIType");
        tableNames.add("CITypeHierarchy");
        tableNames.add("InternalCIType");
        HashMap hiddenCITypes = (HashMap) CacheUtil.getFromLRUCache("HIDDEN_CITYPES", "HIDDEN_CITYPES");
        if(hiddenCITypes == null) {
            hiddenCITypes = new HashMap();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIType"));
            Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"), false, 0);
            sql.setCriteria(cri);
            sql.addSelectColumn(Column.getColumn("CIType","*"));
            DataObject daOb = DataAccessUtil.getInstance().get(sql);
            if(daOb != null) {
                Iterator itr = daOb.getRows("CIType");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if(row != null) {
                        Long hiddenCITypeId = (Long)row.get("TYPEID");
                        String hiddenCIType = (String)row.get("TYPENAME");
                        // Rows without an id are skipped; a null name is still stored.
                        if(hiddenCITypeId != null){
                            hiddenCITypes.put(hiddenCITypeId, hiddenCIType);
                        }
                    }
                }
                CacheUtil.addToLRUCache("HIDDEN_CITYPES", "HIDDEN_CITYPES", hiddenCITypes, tableNames);
            }
        }
        return hiddenCITypes;
    }

    public Boolean isCITypeHidden(Long ciTypeId) throws Exception {
        Boolean isCITypeHidden = false;
        if(ciTypeId != null) {
            HashMap hiddenCITypes = getHiddenCITypes();
            if(hiddenCITypes != null) {
                isCITypeHidden = hiddenCITypes.containsKey(ciTypeId);
            }
        }
        return isCITypeHidden;
    }

    /**
     * This is a depth-first search down the hierarchy that stops at the first hidden descendant,
     * at any depth. It ends only if the hierarchy has no cycles. The recursion depth equals the
     * depth of the tree.
     */
    private Boolean isChildCITypesHidden(Long ciTypeId) throws Exception {
        Boolean isChildsHidden = false;
        if(ciTypeId != null) {
            DataObject daOb = getDefaultCITypes();
            Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), ciTypeId, 0);
            Iterator iterator = daOb.getRows("CITypeHierarchy", cr);
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                Long typeId = (Long)row.get("TYPEID");
                if(typeId != null) {
                    Boolean isCITypeHidden = isCITypeHidden(typeId);
                    if(isCITypeHidden) {
                        isChildsHidden = true;
                    }
                    else {
                        isChildsHidden = isChildCITypesHidden(typeId);
                    }
                    if(isChildsHidden) {
                        return isChildsHidden;
                    }
                }
            }
        }
        else {
            return isChildsHidden;
        }
        return isChildsHidden;
    }
    
    /**
     * Walks up through hidden parents until it finds a visible one. Returns null when the id is
     * null, has no hierarchy row, or every ancestor up to the root is hidden.
     */
    public Long getVisibleParentCIType(Long hiddenCITypeId) throws Exception {
        Long parentId = null;
        if(hiddenCITypeId != null) {
            DataObject daOb = getDefaultCITypes();
            Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), hiddenCITypeId, 0);
            Row row = daOb.getRow("CITypeHierarchy", cr);
            if(row != null) {
                Long ciTypeId = (Long)row.get("PARENTTYPEID");
                if(ciTypeId != null) {
                    Boolean isCITypeHidden = isCITypeHidden(ciTypeId);
                    if(!isCITypeHidden) {
                        parentId = ciTypeId;
                    }
                    else {
                        parentId = getVisibleParentCIType(ciTypeId);
                    }
                }
            }
        }
        return parentId;
    }
    
    public List getHiddenCITypeNames() throws Exception {
        List hiddenCITypeNames = null;
        HashMap hiddenCITypes = getHiddenCITypes();
        if(hiddenCITypes != null) {
            // The names come from the map values, so they may include nulls or repeated names.
            hiddenCITypeNames = new ArrayList(hiddenCITypes.values());
        }
        return hiddenCITypeNames;
    }

    /**
     * Lists hidden types, plus visible types that have a hidden descendant. The list is cached
     * separately from the id-to-name map. A row with a null ISVISIBLE throws on unboxing.
     */
    public List getHiddenCITypesListView() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CIType");
        tableNames.add("CITypeHierarchy");
        tableNames.add("InternalCIType");
        List hiddenCITypes = (ArrayList) CacheUtil.getFromLRUCache("HIDDEN_CITYPES", "HIDDEN_LISTVIEW");
        if(hiddenCITypes == null) {
            DataObject daOb = getDefaultCITypes();
            if(daOb != null) {
                hiddenCITypes = new ArrayList();
                Iterator iterator = daOb.getRows("CIType");
                while(iterator.hasNext()) {
                    Row ciTypeRow = (Row) iterator.next();
                    if(ciTypeRow != null) {
                        Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
                        Boolean isvisible = (Boolean) ciTypeRow.get("ISVISIBLE");
                        if(isvisible) {
                            Boolean isChildHidden = getInstance().isChildCITypesHidden(ciTypeId);
                            if(isChildHidden) {
                                isvisible = false;
                            }
                        }
                        if(!isvisible) {
                            hiddenCITypes.add(ciTypeId);
                        }
                    }
                }
                CacheUtil.addToLRUCache("HIDDEN_CITYPES", "HIDDEN_LISTVIEW", hiddenCITypes, tableNames);
            }
        }
        return hiddenCITypes;
    }

    public boolean isDeletedGroup(Long ciId){
        boolean isDeleted = false;
        try{
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "CIID"), ciId, 0);
            // A missing row leaves the result false. A null ISDELETED throws on unboxing; that
            // exception is caught below, so the result is also false.
            Row row = DataAccessUtil.getInstance().get("QueueDefinition", crit).getRow("QueueDefinition");
            if(row != null) {
                isDeleted = (Boolean)row.get("ISDELETED");
            }

        }catch(Exception e){
            logger.log(Level.INFO,"Exception occured while checking the give ciid {0} is inactive or active..{1}",new Object[]{ciId,e});
        }
        return isDeleted;
    }

    /**
     * The bridge is loaded by class name at run time. Any failure to load it or to handle the
     * deletion is logged and not rethrown.
     */
    public void handleGroupDeletion(Long queueId) {
        try {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.handleGroupDeletion(queueId);
        } catch(Exception ex) {
            logger.log(Level.INFO,"Exception occured while resetting admin configuration for the queueid ### {0} ## {1}",new Object[]{queueId,ex});
        }        
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        Long ciid = null;
        if (resourceId != null) {
            // The id is compared in its string form. If several rows match, only the first CIID is
            // used.
            Criteria resourcesCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId.toString(), 0);
            DataObject resourcesDO = DataAccessUtil.getInstance().get("Resources", resourcesCriteria);
            if (resourcesDO.containsTable("Resources")) {
                Row resourceRow = resourcesDO.getFirstRow("Resources");
                if (resourceRow != null) {
                    ciid = (Long) resourceRow.get("CIID");
                }
            }
        }
        return ciid;
    }

    public Long getCIIDForResourceName(String resourceName) throws Exception {
        Long ciid = null;
        if (resourceName != null) {
            // Names may repeat, and only the first matching row is used.
            Criteria resourcesCriteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, 0);
            DataObject resourcesDO = DataAccessUtil.getInstance().get("Resources", resourcesCriteria);
            if (resourcesDO.containsTable("Resources")) {
                Row resourceRow = resourcesDO.getFirstRow("Resources");
                if (resourceRow != null) {
                    ciid = (Long) resourceRow.get("CIID");
                }
            }
        }
        return ciid;
    }

    /**
     * True if any id returned by getParentCITypeIds equals the internal type named "User". Any
     * exception, including a missing "User" row, is logged and gives false.
     */
    public boolean isAChildOfPeopleCI(Long ciTypeId){
        boolean isAChildOfPeople = false;
        try {
            Vector parentCITypeIds = getParentCITypeIds(ciTypeId, null);
            Iterator<Object> parentIdIter = parentCITypeIds.iterator();
            while (parentIdIter.hasNext()) {
                Long currentId = (Long) parentIdIter.next();
                DataObject intCITypeDO = getDefaultCITypes();
                Criteria peopleCriteria = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), "User", 0);
                Row peopleRow = intCITypeDO.getRow("InternalCIType", peopleCriteria);
                Long peopleTypeId = (Long)peopleRow.get("TYPEID");
                if (currentId.equals(peopleTypeId)) {
                    isAChildOfPeople = true;
                }
            }
        } catch (Exception e) {
          logger.log(Level.SEVERE,"Unable to fetch CI type details for compliance check!!!");
        }
        return isAChildOfPeople;
    }

    public Long getCIIDForAsset(String assetCIName) throws Exception {
        if (assetCIName != null) {
            return com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getCIIDForAsset(ServiceDeskUtil.getInstance().getUserId(), assetCIName);
        }
        return null;
    }

    public JSONObject getCIJSONForAsset(Long ciid, Boolean excludeSiteCriteria) throws Exception {
        JSONObject assetCIObj = null;
        if (ciid != null) {
            // The flag is negated before the call, so passing true drops the site restriction. A
            // null flag throws on unboxing.
            HashMap assetCIMap = AssetUtil.getInstance().getAllAssetListForUser(ServiceDeskUtil.getInstance().getUserId(), new Long[]{ciid}, !excludeSiteCriteria);
            if (assetCIMap.containsKey(ciid)) {
                // Null is returned when the asset is not in the current user's list.
                assetCIObj = new JSONObject().put("id", ciid.toString()).put("name", assetCIMap.get(ciid));
            }
        }
        return assetCIObj;
    }
}
