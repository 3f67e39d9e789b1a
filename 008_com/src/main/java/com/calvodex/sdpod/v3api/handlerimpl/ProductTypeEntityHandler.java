/*
 * Customizes the partial-data handler for product types, mostly by limiting which types appear.
 * Listings and allowed values are restricted to ISVISIBLE types unless a list request filters on
 * is_visible false, and the field named type gets an extra condition on ResourceType.TYPE against
 * Software. Types with an internal name cannot have their type edited. Delete is refused while the
 * type's products, or the type itself, are used in purchase orders or requests; otherwise it goes
 * through AssetUtil.deleteProductType. A get_dependencies_count operation is routed to
 * AssetApiUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTypeEntityHandler extends PartialDataHandler{

	public ProductTypeEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId,JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		// Outside asset builds, a question referring to this entity may pass id -1, which is
		// returned as it is instead of going through the base check; a missing id gives optLong's
		// 0 and falls through.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			Entity questionEntity = Entity.getByName("question");
			if(questionEntity.equals(referringEntity))
			{
				//ID value is required rather than name.
				Long id = thisEntityJSON.optLong("id");
				if(id == -1L)
				{
					return id;
				}
			}
		}
		return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
	}

	
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		// Only the field named type gets the ResourceType.TYPE condition; it is ANDed onto
		// baseCrit, or used alone when baseCrit is null.
		if("type".equalsIgnoreCase(referringField.getName()))
		{
			Criteria tmpCrit = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", 1);
			baseCrit = baseCrit == null ? tmpCrit : baseCrit.and(tmpCrit);
		}
		return baseCrit;
	}

	@Override
	protected JSONArray getNonEditableFields(Long eid,EntityBeanObject entityJSON,String oper) {
		JSONArray nonEditableList = super.getNonEditableFields(eid,entityJSON,oper);

		// Only on edit, a type with a non-empty internal name gets type added to the non-editable
		// list, plus category when MDHSettings reports IT helpdesk. Errors are printed and the
		// list is returned as built so far.
		if(oper.equals("edit")){		
		ProductTypeBean bean = (ProductTypeBean) entityJSON;
		bean.getId();
        try{
     	String internalType = bean.getInternalProductTypeName();		
         	if(internalType!=null && !"".equals(internalType)){
         nonEditableList.put("type");
         if(MDHSettings.getInstance().isITHelpdesk()) {
             nonEditableList.put("category");
         }
         }
         }catch(Exception ex){
        	 ex.printStackTrace();
         }
		}
		return nonEditableList;
	}
	
	protected Criteria getBaseCriteriaForAllowedValues(Criteria cri, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception
	{  
		/*
		 * only visible product types are allowed values
		 */
		Criteria cri1 = new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true,0);
		cri1 = cri1.and(cri);
		return cri1;
	}
	
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		// The query criteria are set to ISVISIBLE true, so default listings show only visible
		// types.
		sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true,0));
		return sql;
	}

	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,NavigationInfo navigationInfo) throws SDPAPIException
	{
		// c stays null; the is_visible false filter works by setting criteria on sq directly, and
		// any other is_visible value leaves sq untouched.
		Criteria c = null;
		JSONObject listInfoObj = input.getListInfo();
		if(!listInfoObj.isNull("search_fields") && !listInfoObj.getJSONObject("search_fields").isNull("is_visible") )
		{
			JSONObject filterBy = listInfoObj.getJSONObject("search_fields");  
			if(filterBy.getString("is_visible").equalsIgnoreCase("false")){
				sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), false,0));
			}
		}
		return c;
	}

	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		
		// equalsIgnoreCase is called on convenienceOperationName, so that name must be non-null
		// when this runs.
		if(operationName.equalsIgnoreCase("get_dependencies_count")){
			
			return new  AssetApiUtil().getAssociatedProductsAssetCount(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		new EntityMessages();
		JSONObject respose = new JSONObject();
		ProductTypeBean bean = (ProductTypeBean) entityJSON;
		bean.isDefaultAssetType();
		bean.getInternalProductTypeName();
		// Products of this type are checked first: if any is used in a PO or PR the delete fails.
		// Otherwise the type's own PO/PR use is checked, and then AssetUtil performs the delete.
		String[] prodid = AssetApiUtil.getProductsMap(entityJSON.getId());
		if (prodid.length > 0 && (POUtil.getInstance().isProductUsedInPO(prodid) || POUtil.getInstance().isProductUsedInPR(prodid))) {
			throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.deleteProductType.productInUse"), 4001, "id");
		} else if (entityJSON.getId() != null && (POUtil.getInstance().isProductTypeUsedInPO(new String[] {entityJSON.getId() + ""}) || POUtil.getInstance().isProductTypeUsedInPR(new String[] {entityJSON.getId() + ""}))) {
			throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.poprassociation.errormessage"), 4001, "id");
		} else {
			respose = AssetUtil.getInstance().deleteProductType(entityJSON.getId(), apiRequest); 
			// On failure, an inactive type (is_visible false) gets its own message and any other
			// failure gets the generic delete error, both thrown with code 4001.
			if(!respose.getBoolean("isSuccess")){
				if (entityJSON != null) {
					if(!entityJSON.getBoolean("is_visible")){
						throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.deleteProductType.Inactive"), 4001, "id");	
					}
				}
			
				throw new SDPAPIException(bnd.getString("ae.product.error.delete.producttype"), 4001, "id");		
				}
			if(respose.getBoolean("isSuccess")){
				// entityDO is saved only after deleteProductType reports isSuccess.
				DataAccessUtil.getInstance().update(entityDO);
			}
			
		}
	}
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		// Outside IT helpdesk mode the category field is dropped from the metadata, matching the
		// category lock in getNonEditableFields.
		if(!MDHSettings.getInstance().isITHelpdesk())
			toReturn.getJSONObject("fields").remove("category");
		return toReturn;
	}
	@Override
	public String[] getFieldsForAllowedValues()
	{
		String[] fields = super.getFieldsForAllowedValues();
		// The base field list is copied into an array one slot longer and internal_name is
		// appended, e.g. [id, name] becomes [id, name, internal_name].
		String[] extraFields = Arrays.copyOf(fields, fields.length + 1);
		extraFields[fields.length] = "internal_name";
		return extraFields;
	}
}
