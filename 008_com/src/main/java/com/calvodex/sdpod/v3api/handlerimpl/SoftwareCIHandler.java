/*
 * Handles software configuration items on top of the default entity handler. Reads join CI to
 * SoftwareInstallation, keep only non-suite software with an installation CIID, and apply CMDB
 * scoping. On add, convertToDO rebuilds the DataObject so that an existing SoftwareInfo row and
 * its CI are reused. It also creates or loads the rows in each CI type table for the chosen type.
 * Read, edit and meta paths take the CI type id from the request, or else from the edited
 * "Software" type, before handing CI attributes to CMDBApiUtil. The ci_history and modify_ci_type
 * operations are answered directly; all other operations go to the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareCIHandler extends DefaultEntityHandler {
	public SoftwareCIHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		// A LEFT_JOIN keeps CI rows that have no installation; the filter in getFilterCriteria
		// then drops rows whose SoftwareInstallation.CIID is null.
		Join ciJoin = new Join("CI", "SoftwareInstallation",new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN);

		sql.addJoin(ciJoin);
		return sql;

	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria toReturnCri = super.getFilterCriteria(sq, input, navigationInfo);
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),false,QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("SoftwareInstallation", "CIID"),null,QueryConstants.NOT_EQUAL));
		if(toReturnCri != null) {
			toReturnCri = toReturnCri.and(cri);
		}
		else {
			toReturnCri = cri;
		}
		return toReturnCri;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query,apiRequest);
		CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query ,entity);		
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject toReturnDO = super.convertToDO(apiRequest);
		Row softwareInfoRow = toReturnDO.getFirstRow("SoftwareInfo");
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

		// The workstation is optional; without it wsID stays null and is still passed to the CMDB
		// lookups below.
		Long wsID=null;
		if(!inputJSON.isNull("workstation")) {
			wsID = inputJSON.getJSONObject("workstation").getLong("id");
		}
		Long wsCIID=CMDBUtil.getInstance().getCIIDForResourceId(wsID);
		Long wsCItypeId=CMDBUtil.getInstance().getCITypeId(wsCIID);
		Long softwareID= (Long) softwareInfoRow.get("SOFTWAREID");
		// Looks up a SoftwareInfo row already stored for this software and workstation, which
		// decides below whether the new rows are kept or replaced.
		Long softwareInfoID = CMDBApiUtil.getInstance().getSoftwareInfoID(softwareID,wsID);
		Long ciTypeId = CMDBApiUtil.getInstance().getSWCitypeId(softwareID);
		Row ciRow = toReturnDO.getFirstRow("CI");
		String tableName;
		// A CI type id of null or 0 means the software has no CMDB type, which sends control to
		// the else branch that discards the CI row.
		if(ciTypeId != null && ciTypeId != 0L){					
			boolean dynamicEntriesNeeded = true;
			boolean isRelationAdditionNeeded = true;
			// An existing SoftwareInfo is reused: the new row is dropped and the stored row is
			// loaded, updated and merged in its place.
			if(softwareInfoID != null ) {
				toReturnDO.deleteRow(softwareInfoRow);
				DataObject dObj = DBUtilities.getInstance().getRows("SoftwareInfo",new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),softwareInfoID,QueryConstants.EQUAL));
				Row sInforow = dObj.getFirstRow("SoftwareInfo");            
				// The stored row already points to a CI, so that CI replaces the new CI row and no
				// workstation relationship is added again.
				if(sInforow.get("CIID") != null && (Long) sInforow.get("CIID") != 0){
					isRelationAdditionNeeded = false;
					toReturnDO.deleteRow(ciRow);
					DataObject oldCiObj = DBUtilities.getInstance().getRows("CI",new Criteria(Column.getColumn("CI", "CIID"),(Long) sInforow.get("CIID"),QueryConstants.EQUAL));
					Row oldCiRow = oldCiObj.getFirstRow("CI");
					// On a type change, the rows for the old type and its parent types are deleted
					// in their own DataObjects and merged, so the deletions reach toReturnDO.
					if(!ciTypeId.equals((Long) oldCiRow.get("CITYPEID"))){//Delete parent ci type/dynamic row values
						Vector ciTypeIDs = CMDBUtil.getInstance().getParentCITypeIds((Long) oldCiRow.get("CITYPEID"),null);
						for (int i=0; i< ciTypeIDs.size(); i++){
							tableName = CMDBUtil.getInstance().getCITypeTableName((Long) ciTypeIDs.get(i));
							DataObject ciTypeObj = DBUtilities.getInstance().getRows(tableName,new Criteria(Column.getColumn(tableName, "CIID"),(Long) oldCiRow.get("CIID"),QueryConstants.EQUAL));
							if(ciTypeObj != null && ciTypeObj.containsTable(tableName)){
								ciTypeObj.deleteRow(ciTypeObj.getFirstRow(tableName));
								toReturnDO.merge(ciTypeObj);
							}
						}
					}
					else{
						// Same type as before: the rows in its type tables already exist, so later
						// they are loaded instead of created.
						dynamicEntriesNeeded = false;
					}
					oldCiRow.set("CITYPEID", ciTypeId);
					oldCiObj.updateRow(oldCiRow);
					toReturnDO.merge(oldCiObj);					
					// From here ciRow stands for the existing CI, so the type-table rows below use
					// its CIID rather than the discarded new one.
					ciRow = (Row) oldCiRow.clone();
					sInforow.set("CIID", oldCiRow.get("CIID"));
					dObj.updateRow(sInforow);
					toReturnDO.merge(dObj);
				}
				else{
					// The stored SoftwareInfo has no CI yet, so it is linked to the CIID of the
					// new CI row.
					ciRow.set("CITYPEID", ciTypeId);
					toReturnDO.updateRow(ciRow);
					sInforow.set("CIID", ciRow.get("CIID"));
					dObj.updateRow(sInforow);
					toReturnDO.merge(dObj);
				}
			}
			else{
				ciRow.set("CITYPEID", ciTypeId);
				toReturnDO.updateRow(ciRow);
			}
			// The parent CI type ids of the chosen type name one table each; for a new CI an empty
			// row keyed by CIID is added to each table.
			Vector ciTypeIDs = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null);
			if(dynamicEntriesNeeded){
				for (int i=0; i< ciTypeIDs.size(); i++){
					tableName = CMDBUtil.getInstance().getCITypeTableName((Long) ciTypeIDs.get(i));
					Row row =  new Row(tableName);
					row.set("CIID", ciRow.get("CIID"));
					toReturnDO.addRow(row);

				}
			}
			else{
				// For a reused CI of unchanged type, the stored rows are merged so the attribute
				// data added next can update them.
				for (int i=0; i< ciTypeIDs.size(); i++){
					tableName = CMDBUtil.getInstance().getCITypeTableName((Long) ciTypeIDs.get(i));
					DataObject dynObject = DBUtilities.getInstance().getRows(tableName ,new Criteria(Column.getColumn(tableName, "CIID"),(Long) ciRow.get("CIID"),QueryConstants.EQUAL));
					if(dynObject != null && dynObject.containsTable(tableName)){
						toReturnDO.merge(dynObject);
					}
				}
			}
			// The relationship to the workstation CI is added only when no earlier CI was reused.
			if(isRelationAdditionNeeded){
				toReturnDO=CMDBUtil.getInstance().addSWRelationshipDetails(toReturnDO, wsID, wsCIID,wsCItypeId);			
			}			
			CMDBApiUtil.getInstance().addCIAttributesData(inputJSON,ciTypeId,toReturnDO);				
		} 
		else{ //cmdb type is None
			// With no CI type the CI row is always discarded; a stored SoftwareInfo is kept, and
			// any CI it pointed to is deleted.
			toReturnDO.deleteRow(ciRow);
			if(softwareInfoID != null ) {
				toReturnDO.deleteRow(softwareInfoRow);
				DataObject dObj = DBUtilities.getInstance().getRows("SoftwareInfo",new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),softwareInfoID,QueryConstants.EQUAL));
				Row sInforow = dObj.getFirstRow("SoftwareInfo");				
				toReturnDO.merge(dObj);				
				if(sInforow.get("CIID") != null && (Long) sInforow.get("CIID") != 0){
					DataObject oldCiObj = DBUtilities.getInstance().getRows("CI",new Criteria(Column.getColumn("CI", "CIID"),(Long) sInforow.get("CIID"),QueryConstants.EQUAL));
					oldCiObj.deleteRow(oldCiObj.getFirstRow("CI"));
					toReturnDO.merge(oldCiObj);	
				}
			}

		}
		// The installation key row takes its SOFTWAREINFOID from the first SoftwareInfo row now in
		// the DataObject, which is the stored one when it was reused.
		if(toReturnDO.containsTable("SWInstallationKeyInfo")){
			Row row = toReturnDO.getFirstRow("SoftwareInfo");
			Row swRow = toReturnDO.getFirstRow("SWInstallationKeyInfo");
			swRow.set("SOFTWAREINFOID", row.get("SOFTWAREINFOID"));
			toReturnDO.updateRow(swRow);
		}
		return toReturnDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj)
			throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		Long ciTypeID =CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		// When the request names no CI type, the type of the edited "Software" CI type is used;
		// attributes are updated only if an id is found.
		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
		}
		if(ciTypeID != null){
			CMDBApiUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
		}
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		EntityBeanObject toReturn = super.convertToJSON(apiRequest,dObj);
		// Same CI type resolution as in edit; the result, possibly null, is passed on to fill the
		// CI attributes of the single record.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));			
		}
		CMDBApiUtil.getInstance().getCIAttributesData(toReturn, ciTypeID, entity);		
		return toReturn;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray toReturnArray = super.converToJSONArray(apiRequest, query, listInfo);
		// Resolves the CI type the same way, then adds CI attributes to every record in the listed
		// array.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));			
		}
		CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest, toReturnArray, ciTypeID);
		return toReturnArray;
	}
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,
			DataObject newdo ,DataObject olddo,NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean ) throws Exception{
		// On edit, the form records the "dataFrom" operation mode and marks the change as coming
		// from the API, and the history compares newdo against a clone of olddo.
		if ("edit".equals(operation)) {
			AddCIForm form = new AddCIForm();
			if(!newBean.isNull("dataFrom")){
				UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));					
			}
			form.setIsDataFromApi(true);
			CMDBUtil.getInstance().insertCIHistoryInfo(newdo,form,(DataObject)olddo.clone(),false);	
		}
		else if("add".equals(operation)) {
			// On add, the history rows built from the id and the new name are merged into newdo.
			// Other operations record nothing, and the method returns null in every case.
			AddCIForm form = new AddCIForm();
			if(!newBean.isNull("dataFrom")){
				UserAPIUtil.getInstance().setOperationMode(form, newBean.get("dataFrom").toString());					
			}
			DataObject dObj = CMDBUtil.getInstance().handleCIHistoryForCIAdd(form,id,null,newBean.get("name").toString());
			newdo.merge(dObj);
		}
		return null;
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
		APIResult result = null;
		EntityOrRelationshipResponse er;
		String apiName = null;
		JSONObject response =  null;
		// The ci_history operation returns the CI history as data without reaching the parent
		// handler.
		if(apiRequest.convenienceOperationName.equals("ci_history")){
			er = new EntityOrRelationshipResponse("ci_history", false);
			er.setData(CMDBApiUtil.getInstance().getCIHistoryJSON(apiRequest,entity));
			result = new APIResult(er);
			return result;
		}
		// The modify_ci_type operation changes the CI type through CMDBApiUtil with the
		// "softwareci" key and returns its JSON response.
		if("modify_ci_type".equals(apiRequest.convenienceOperationName)){
			apiName="modify_ci_type";
			response = CMDBApiUtil.getInstance().modifyCIType(apiRequest,"softwareci");
			er = new EntityOrRelationshipResponse(apiName,false);
			er.setData(response);
			result = new APIResult(er);
			return result;				
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {
		// The current entity id serves as the CI id. CI history and CMDB cleanup for it run before
		// the parent removes the entity.
		Long ciid = apiRequest.inputData.getCurrentEntityID();		
		CMDBUtil.getInstance().handleSoftwareDeleteInCIHis(new String[]{ciid.toString()});
		CMDBApiUtil.getInstance().handleDelete(ciid);
		super.handleDelete(entityDO, apiRequest, entityJSON);

	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		// The metadata is widened with the fields of the resolved CI type, which falls back to the
		// edited "Software" type when the request gives none.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
		}
		CMDBApiUtil.getInstance().getMetaData(apiRequest, toReturn,entity,ciTypeID);		
		return toReturn;

	}
}
