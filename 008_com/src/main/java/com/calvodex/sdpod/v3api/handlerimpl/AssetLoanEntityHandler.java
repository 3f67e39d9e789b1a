/*
 * Customises generic entity handling for asset loans: an extend action on update, site-based
 * visibility for restricted users, a search term for expired loans, and loan-specific history
 * entries. Requests enter through handleOperation, which handles extend itself and passes every
 * other operation to DefaultEntityHandler. The parent then calls back into the overridden hooks
 * for authorization, query scoping, search criteria and history. Several hooks read the current
 * request from APIContext rather than from their parameters, so they only work while a request is
 * being processed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the asset loan entity.
 */

public class AssetLoanEntityHandler extends DefaultEntityHandler 
{
	public AssetLoanEntityHandler(Entity entity) 
	{
		super(entity);
		
		// Registers the description field against the DESCRIPTION column in the parent's history
		// column map.
		historyColumns.put("description", "DESCRIPTION");
	}

	/**
	 * For returned_by rows, the current value arrives as a string user id and is swapped for the
	 * object from getUserObject before the parent builds the row. If parsing or the lookup fails,
	 * the error is printed and the raw value passes on unchanged. previousValue is never
	 * converted.
	 */
	@Override
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
		if(fieldOrColumnName.equals("returned_by")){
			if(currentValue!=null){
				try {
					currentValue = getUserObject(null, new Long((String)currentValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Object obj = super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		return obj;
	}
	

	/**
	 * Handles the extend operation of an asset loan; other operations go to the default handler.
	 * @param apiRequest
	 * @throws Exception
	 */
	
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try {
			// Only an UPDATE whose convenience name is extend is handled here; any other UPDATE,
			// and every other operation, goes to the parent.
			if (operation == EntityOperation.UPDATE && "extend".equals(operationName)) {
		    	JSONObject notificationObj = apiRequest.inputData.getInputJSON();
		    	EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		    	try {
		    		AssetLoanUtil.getInstance().updateDateTime(notificationObj, new JSONArray().put("extend_to"));
    				// If extend_to is missing, optJSONObject returns null and this line throws.
    				// That failure, like any failure of extendLoan, is caught below and turned
    				// into a failure message. A present extend_to with no value gives 0.
    				Long extendTo= notificationObj.optJSONObject("extend_to").optLong("value");
    				AssetLoanUtil.getInstance().extendLoan(apiRequest.entityId,extendTo ,notificationObj.optString("comments"));
					em.addLocalizedSuccessMessage("sdp.asset.loan.extend.success");
				} catch (Exception e) {
					em.addLocalizedMesasge(MessageType.FAILED,"sdp.asset.loan.extend.failure");
				}
		    	finally {
			    	// The messages are attached in finally, so success and failure messages both
			    	// reach the response. The result is returned normally either way, and a failed
			    	// extend raises no exception.
			    	er.addMessages(em);
				}	
		    	
		    	
		    	return new APIResult(er);	
			} else{
				return super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			// An SDPAPIException from the parent or the extend path passes through unchanged. Any
			// other exception is replaced by a new SDPAPIException with code 4004, and its
			// original cause is dropped.
			if(e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);				
			}
		}
	}
		
	/**
	 * to check the role of user and allow user according to his role.also incase of site is set it will check whether the user is authorized or not
	 */
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest)throws Exception 
	{
		// The parent's decision comes first, and the checks below run only when it granted access.
		// They can turn a grant into a refusal, but they never grant a request the parent refused.
		boolean isAuthorized= super.isAuthorized(info, definedRoles,eob,apiRequest);
		if (isAuthorized) {
			EntityOperation oper=info.originalEntityOperation;
			boolean viewInventoryWS=ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
			// Whether the user has ViewInventoryWS is checked through ServiceDeskUtil, not through
			// info. Such users skip the site check for metainfo requests.
			if ("metainfo".equals(info.operationName)&&viewInventoryWS){
				return true;
			}
				
			// The site check runs only for GET under restricted access with a bean present. That
			// bean must be an AssetLoanBean, otherwise the cast throws.
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()&&eob!=null&&oper==EntityOperation.GET){
					AssetLoanBean bean=(AssetLoanBean) eob;
					Long siteId=bean.getSiteID();
					Map siteDetails=ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId);
					// Refuses a loan whose site is missing from the user's site map, and a loan
					// with no site when the user lacks the 'Resources not in any site' role.
					// Example: siteId 5 with sites {3} is refused; siteId null with that role is
					// allowed; siteId null without it is refused.
					if ((siteId!=null||!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))&&(siteId==null||!siteDetails.containsKey(siteId))) {
						return false;
					}
				
			}
		}
		return isAuthorized;
	}
	
	/**
	 * to set the criteria on siteid.
	 */
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// If reading the restriction flag throws, the flag stays false and the query gets no site
		// filter.
		Boolean isRestrictedAccess = false;
		try {
			isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
		}
		catch (Exception e) {
			e.getMessage();
		}
			
		if (isRestrictedAccess) {
			Criteria cri = query.getCriteria();
			// Sites come from the user id held by ServiceDeskUtil. An empty site list leaves the
			// query unchanged.
			Vector sites=ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
			if (sites.isEmpty()) {
			}
			else {
				// Matches Loan.SITEID against the user's sites. Users with the 'Resources not in
				// any site' role also get loans whose SITEID is null, joined by OR.
				Criteria siteCri = new Criteria(Column.getColumn("Loan", "SITEID"), sites.toArray(), 8);
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					siteCri = siteCri.or(new Criteria(Column.getColumn("Loan", "SITEID"), null, 0));
				}
				// The site filter is ANDed onto any existing criteria, so it narrows the earlier
				// conditions and never replaces them.
				if (cri == null) {
					cri = siteCri;
				} else {
					cri = cri.and(siteCri);
				}
				query.setCriteria(cri);
			}
		}
	}

	
	
	
	 /**
	   * Builds the search criteria; the "On Loan - Expired" status is handled here and the other inputs by the default handler
	   * @param searchInputs
	 * @throws Exception 
	   */
	
	  @Override
		protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs,boolean isSearchCondDefault, SelectQuery sq) throws Exception {
		  	Criteria criteria=null;
		  	// Each 'On Loan - Expired' status input is removed through the iterator, so the parent
		  	// never builds a criterion for it. The removal changes the caller's list in place.
		  	if(searchInputs != null){
		    	Iterator itr = searchInputs.iterator();
		    	while(itr.hasNext()){
		    		ListInfo.SearchInput searchInput = (ListInfo.SearchInput) itr.next();
		    		String fieldName = searchInput.getFieldName();
		    		if("status".equals(fieldName))
		    		{
		    			String value=searchInput.getFieldValue();
		    			if ("On Loan - Expired".equalsIgnoreCase(value))
						{
		    				// The criterion pairs Loan.ENDTIME against the clock at build time
		    				// with STATUS 'On Loan'. If several such inputs are present, each one
		    				// overwrites the last, so only one copy is kept.
		    				criteria= new Criteria (Column.getColumn("Loan","ENDTIME"), System.currentTimeMillis(), 6).and(new Criteria(Column.getColumn("Loan","STATUS"), "On Loan", 0));
		    				itr.remove();
		    			} 	
		    		}
		    	}
		    }
		  	Criteria cr=super.getSearchCriteriaFromSearchInputs(searchInputs, isSearchCondDefault, sq);
		  	if (criteria!=null)
		  	{
		  	// Example: with an expired status input and a name input, the parent returns the name
		  	// criterion and the expiry criterion is ANDed to it. With only the expired input, a
		  	// null from the parent leaves the expiry criterion alone.
		  	cr=cr!=null?cr.and(criteria):criteria;			
		  	}
	    	return cr;
		  }
	//child history is added only for top-level requests
	  @Override
	  protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
			// All three conditions must hold: a top-level request, history enabled for the entity,
			// and sub-entity history enabled.
			if(!APIContext.getAPIRequest().isSubRequest() && entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
				super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
			}
		}
	  
	  
	  /**
	   * On ADD, the parent's diff gains one asset entry per loaned asset object, with the asset
	   * name as its new value, plus a USERID entry holding the loaned-to user id. On UPDATE,
	   * COMMENTS entries are filtered out.
	   */
	  @Override
	  /**
	   * On add the loaned assets and the user are added to the history; on update comment changes are left out
	   */
	  
	  protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception{
			List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
			EntityOperation operation = APIContext.getAPIRequest().operation;	
			EntityBeanObject newBean=APIContext.getAPIRequest().inputData.getCurrentBeanObject();
			if(operation == EntityOperation.ADD){
				
				
				AssetLoanBean loanBean=(AssetLoanBean)newBean;
				JSONArray loaned_assets= loanBean.getLoanedAssets();
				
				// getLoanedAssets must return non-null on ADD. Entries that are not JSON objects
				// are skipped.
				for (int i=0;i<loaned_assets.length();i++)
				{
					Object obj= loaned_assets.opt(i);
					if(obj instanceof JSONObject){
						JSONObject loaned_assetJSON = loaned_assets.optJSONObject(i);
						String fieldOrColName="asset";
						String assetName="";
						// Each object entry must contain an asset object, or this line throws. A
						// missing id gives 0, which is then passed to getAssetName.
						Long assetId=loaned_assetJSON.optJSONObject("asset").optLong("id");
						if (assetId!=null) {					    	
					    	assetName=AssetUtil.getInstance().getAssetName(assetId);
						}
						
						historyDiffValues.add(new FieldDiff(fieldOrColName, null,assetName));
						     
				}
				
				}
				
					// getLoanedToUser must be non-null. The id is stored as a string, and it is
					// empty when absent.
					JSONObject userJSON=	loanBean.getLoanedToUser();
					String newVal=userJSON.optString("id");
					historyDiffValues.add(new  FieldDiff("USERID", null,newVal));
						
			}
			
				
				// Example: diffs [STATUS, COMMENTS] become [STATUS], while a list holding only a
				// COMMENTS diff is left as it is. ADD results pass through this check untouched.
				if (operation.equals(EntityOperation.UPDATE)&&!historyDiffValues.isEmpty()&&!(historyDiffValues.size()==1&&historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS"))) { //to stop adding comments that are entered during updation
					List<FieldDiff> historyDiffValuesChild=new ArrayList <FieldDiff>();
					for(FieldDiff fieldDiff:historyDiffValues) {
						String fieldOrColName=fieldDiff.getFieldOrColName();
						if (!fieldOrColName.equals("COMMENTS")) {
							historyDiffValuesChild.add(fieldDiff);
						}
					}
					
					historyDiffValues=historyDiffValuesChild;
				}
			
			return historyDiffValues;
			
	  }
	  
	  /**
	   * the comments are used as the history description
	   * 
	   */
	  
	  @Override
	  protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		 
		  
		  	
			// The same comments value becomes the description for every operation, and it is empty
			// when none was sent.
			return entityJson.optString("comments");
			
		}
	  
	
		//no history is added for child operations
		protected void addHistoryForChildOperation(Long id,Entity childEntity,String operation,String desc,EntityBeanObject childObj,DataObject childDO,Map<String, Long> entityIDMap)throws Exception {
		
	}
	  
	/**
	 * to get the right description as the necessary history gets added for(update,create,return)
	 */
	  
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		// Maps add to Created and edit to Updated, Extended or Closed; any other name is returned
		// unchanged. Closed is checked last, so it wins: an edit with extended_to tracked and a
		// non-zero returned_on is labelled Closed.
		if (operation.equals("add"))
		{
				operation="Created";
		} else if (operation.equals("edit")) {
				operation="Updated";
				AssetLoanBean currBean = (AssetLoanBean)APIContext.getAPIRequest().inputData.getCurrentBeanObject();
				List tracked_keys = currBean.getTrackedJSONKeys();
				String internal_operation = (String)APIContext.getAPIRequest().getTransientValue("subRequest");
				// An edit counts as an extension when extended_to is among the tracked input keys
				// or when the request's subRequest transient value equals extend.
				if(tracked_keys.contains("extended_to") || "extend".equals(internal_operation)) {
					operation = "Extended";
				}
				if (currBean.optLong("returned_on")!=0) {	
					operation="Closed";
				}
		
	}
		return operation;
}
	
	/**
	 * In case of list info to find expired loan this modification is done.
	 */
@Override
protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
	if (field.getName().equals("status") && "On Loan - Expired".equalsIgnoreCase(String.valueOf(val))) //expired loans: end time passed and status still On Loan
	{
		// Produces the same expiry criterion as getSearchCriteriaFromSearchInputs, so list filters
		// and search inputs match the same loans. The comparator is ignored for this value.
		return new Criteria (Column.getColumn("Loan","ENDTIME"), System.currentTimeMillis(), 6).and(new Criteria(Column.getColumn("Loan","STATUS"), "On Loan", 0));
	} 
	
	return super.getCriteriaForField(field, val, comparator);
}
	
	
}
