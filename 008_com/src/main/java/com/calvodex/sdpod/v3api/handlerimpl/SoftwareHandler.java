/*
 * Customizes how the API serves software list records. It narrows queries to the user's sites when
 * access is restricted and gates attachment and upload operations by role. It also shapes the
 * allowed-values lookups used when a field refers to software or to a CI type. The criteria and
 * field methods start from the inherited result and only add to it. The allowed-values methods
 * read navigation info from the request, so their output depends on the grandparent entity the
 * request came through, such as a workstation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
    public SoftwareHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
       // Scoping applies only under restricted access; otherwise the query is left as the caller
       // built it.
       if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
           String[] basecol = {"SOFTWAREID"};
           String[] refcol = {"SOFTWAREID"};
           // SoftwareInfo is joined first so that it is already in the query when addSiteTables
           // links site tables through its WORKSTATIONID column.
           Join sofInfo = new Join("SoftwareList", "SoftwareInfo", basecol, refcol, 1);
           query.addJoin(sofInfo);
           ServiceDeskUtil.getInstance().addSiteTables(query, "WORKSTATIONID", "SoftwareInfo");
           ServiceDeskUtil.getInstance().addSiteCriteria(query,null, ServiceDeskUtil.getInstance().getUserId());
       }
   }
   
   @Override
   public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) {
	   // Starts false, so an exception before the inherited check returns leaves the request
	   // unauthorized, while a later exception keeps whatever that check returned.
	   boolean isAuthorized =false;
	   // Only client calls that keep basic validation and are not imports are checked; every other
	   // request is authorized without calling the inherited check.
	   if(apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.skipBasicValidation)
       {
      if(!apiRequest.requestPolicy.isImport) {
       try {       		
       		isAuthorized = super.isAuthorized(authInfo,definedRoles,eob,apiRequest);       		       		
       		String entity_name = apiRequest.entity.getName();
			String operationName = authInfo.operationName;
			 // Attachment reads, uploads and attachment deletes all need ViewInventoryWS; without
			 // it the method returns false at once, otherwise the inherited result stands.
			 if(apiRequest.operation ==  EntityOperation.GET && "attachment".equals(entity_name)) {
				 	if(!apiRequest.isUserInRole("ViewInventoryWS")) {    		
						return false;
					}
				}
			else if(apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName)) {
				if(!apiRequest.isUserInRole("ViewInventoryWS")) {
					return false;
				}
			}
			else if(apiRequest.operation ==  EntityOperation.DELETE && "attachment".equals(entity_name)) {
					if(!apiRequest.isUserInRole("ViewInventoryWS")) {
					return false;
				}			
			}
           ServiceDeskUtil sdeskUtil= ServiceDeskUtil.getInstance();
	   		Long userId= apiRequest.userId;
	   		boolean restrictedAccess=false;	   		
			ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
			restrictedAccess=sdeskUtil.isRestrictedAccess("Assets", userId);
	   		if(restrictedAccess){
	   			EntityOperation originalEntityOperation= authInfo.originalEntityOperation;
	   		}
	   		
       }
       catch (Exception e) {
           // The exception is logged at INFO and swallowed, so callers see only the boolean.
           LOGGER.log(Level.INFO, "Exception while authorization in software", e);
       }
      }
      else
      {isAuthorized =  true;}
       }
       else 
       {isAuthorized =  true;}
       return isAuthorized;
   }

   @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt, Long id,Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,id,referringField,referEntJSON,currentValueInDB,apiRequest);
        // For the citype reference, a condition on CIType.OTHERMAPTO with the value Software
        // Installation is ANDed onto the inherited criteria, or becomes the whole criteria when
        // the parent returned null.
        if(referEnt.getName().equals("citype")){
            if(criteria!=null) {
                criteria = criteria.and(new Criteria(Column.getColumn("CIType", "OTHERMAPTO"), "Software Installation", 0));
            }
            else{
                criteria = new Criteria(Column.getColumn("CIType", "OTHERMAPTO"), "Software Installation", 0);
            }
       }
       return criteria;
   }

@Override
protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
	Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	// Only the software field is narrowed, and only when the request came through a grandparent
	// that has an id.
	if(referringField.getName().equals("software")){
		if(apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getGrandParentInfo() != null && apiRequest.navigationInfo.getGrandParentInfo().getParentId() != null){
			// Restrict the software list by the software installed on the grand parent workstation
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
			Long wsId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
			// A grandparent in the cmdb group has its id passed through CMDBUtil.getResourceID
			// before it is compared with SoftwareInfo.WORKSTATIONID.
			if("cmdb".equals(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getGroup())){
				wsId = CMDBUtil.getInstance().getResourceID(wsId);
			}
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
			subquery.setCriteria(tmpCri);
			// The subquery of SOFTWAREID values for that workstation is wrapped as a derived
			// column so the outer criteria can compare SoftwareList.SOFTWAREID against it.
			Column dc = new DerivedColumn("WORKSTATIONID", subquery);
			Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), dc, 9);
			if(cri!=null){
				criteria = criteria!=null ? criteria.and(cri) : cri;
			}
		}
	}
	return criteria;
}



@Override
public String[] getFieldsForAllowedValues() {
	APIRequest apiRequest = APIContext.getAPIRequest();
	String[] fields = super.getFieldsForAllowedValues();
	// Under a workstation grandparent two fields are appended; for example, three inherited fields
	// become five, with manufacturer at index 3 and type at index 4.
	if(apiRequest.navigationInfo.getGrandParentInfo() != null &&
            apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("workstation")){
		String[] extraFields = Arrays.copyOf(fields,fields.length+2);
		extraFields[fields.length] = "manufacturer";
		extraFields[fields.length+1] = "type";
		return extraFields;
	}
	return fields;
}

}
