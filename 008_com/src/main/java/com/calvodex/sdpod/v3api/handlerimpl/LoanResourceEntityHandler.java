/*
 * Handles loaned-asset records. UPDATE requests named extend or return are served directly through
 * AssetLoanUtil and answered with per-asset messages, while other requests fall through to the
 * cached handler. Under restricted access queries are narrowed to the user's sites, and client
 * calls without navigation info are attached to the parent loan read from LoanResources. For
 * client calls the history diffs drop COMMENTS changes and gain returned_by and asset entries
 * taken from the current input bean, while the comments text becomes the history description.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanResourceEntityHandler extends CachedEntityHandler {

	public LoanResourceEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Any exception that is not already an SDPAPIException, including one raised by the parent
	 * handler, is replaced by SDPAPIException 4004, so callers see only API errors.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try {
			if (operation == EntityOperation.UPDATE) {
				if("extend".equals(operationName)) {
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					List<EntityMessages> resultMessages = new ArrayList<EntityMessages>();
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
					// With no input JSON the extend response carries no messages.
					if(inputJSON != null) {
						String comments = inputJSON.optString("comments");
						JSONArray assetArray = inputJSON.optJSONArray("asset");
						try {
							// updateDateTime rewrites the extend_to entry of inputJSON before its
							// value is read back as a long; if extend_to is absent the next line
							// throws, and the single failure message is reported instead.
							AssetLoanUtil.getInstance().updateDateTime(inputJSON, new JSONArray().put("extend_to"));
							Long extendTo = inputJSON.optJSONObject("extend_to").optLong("value");
							resultMessages.addAll(AssetLoanUtil.getInstance().extendAssetsLoan(assetArray, extendTo, comments));
						}
						catch(Exception e) {
							EntityMessages em = new EntityMessages();
							em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.extend.failure");
							resultMessages.add(em);
						}finally {
							// The finally block attaches whatever was gathered, either the
							// per-asset results or the failure message.
							er.addMessages(resultMessages);
						}
					}
					return new APIResult(er);
				}
				else if("return".equals(operationName)) {
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					List<EntityMessages> resultMessages = new ArrayList<EntityMessages>();
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
					
					//'returned_by' defaults to null and 'returned_on' to the current time when not supplied in the input.
					Long returned_by = null;
					Long returned_on = System.currentTimeMillis();
					
					// optLong gives 0 when the supplied returned_by object has no id.
					if(inputJSON.optJSONObject("returned_by") != null){
							returned_by = inputJSON.optJSONObject("returned_by").optLong("id");
					}
					// Only a supplied returned_on is normalised by updateDateTime; when it is
					// absent, the current time from above stands.
					if(inputJSON.optJSONObject("returned_on") != null){
						JSONArray dateColumns = new JSONArray().put("returned_on");
						AssetLoanUtil.getInstance().updateDateTime(inputJSON, dateColumns);
						returned_on = inputJSON.optJSONObject("returned_on").optLong("value");
					}
					
					String comments = inputJSON.optString("comments");
					
					
					try {
						JSONArray assetArray = inputJSON.optJSONArray("asset");
						// The returned list replaces the empty one; if the call throws, the
						// failure message goes into the original empty list.
						resultMessages = AssetLoanUtil.getInstance().returnLoanedAssets(assetArray, null, returned_on, returned_by, comments);
						
					}
					catch(Exception e) {
						EntityMessages em = new EntityMessages();
						em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.return.failure");
						resultMessages.add(em);
					}finally {
						er.addMessages(resultMessages);
					}
					return new APIResult(er);
				}
			}
			return super.handleOperation(apiRequest);
		}
		catch(Exception e) {
			if (e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * If the restricted-access check throws, access is treated as unrestricted and no site filter
	 * is added. Under restricted access LoanResources is joined to Resources and then to
	 * ResourceLocation on RESOURCEID, bringing location columns into the query for addSiteCriteria
	 * with the current user id.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Boolean isRestrictedAccess = false;
		try
		{
			isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		if (isRestrictedAccess)
		{
			String[] resIds = {"RESOURCEID"};
			query.addJoin(new Join("LoanResources", "Resources", resIds, resIds, 1));
			query.addJoin(new Join("Resources", "ResourceLocation", resIds, resIds, 1));
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
	}
	
	/**
	 * Only client (non-sub) requests without navigation info are changed; any other call returns
	 * info as given.
	 */
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		if(APIContext.getAPIRequest().isSubRequest() == false)	//Its a Client call
		{
			if(info == null)
			{
				// For each entity that uses this one, the open LoanResources row for entityId
				// supplies LOANID. Navigation info pointing at that loan is built, with any info
				// from an earlier iteration passed as its last argument.
				List<Entity> parent = entity.getEntitiesThatUseMe();
				for(int i=0;i<parent.size();i++)
				{
					Entity ent = (Entity) parent.get(i);
					Long loanId = null;
					SelectQuery sQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
					sQuery.addSelectColumn(Column.getColumn("LoanResources", "*"));
					sQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, QueryConstants.EQUAL));
					sQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "LOANRESOURCEID"), entityId, QueryConstants.EQUAL));
					DataObject daOb = DataAccessUtil.getInstance().get(sQuery);
					if(!daOb.isEmpty()){
						Row resRow = daOb.getRow("LoanResources");
						if(resRow != null){
							loanId = (Long)resRow.get("LOANID");
						}
					}
					Field id = ent.getIdentifierField();
					if (loanId != null) {
						info = new NavigationInfo(ent, loanId, id, info);
					}
				}			
			}
		}
		return info;
	}
	
	/**
	 * Client calls only. When the diff is more than a lone COMMENTS change, COMMENTS entries are
	 * removed, so [COMMENTS, ISRETURNED] becomes [ISRETURNED] while [COMMENTS] alone is kept. The
	 * inherited diff list must be non-null here.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		if(APIContext.getAPIRequest().isSubRequest() == false && historyDiffValues.isEmpty() == false)	//If it is a client call
		{
			if (!(historyDiffValues.size() == 1 && historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS")))
			{
				// Actual differences found in history
				List<FieldDiff> historyDiffValuesChild = new ArrayList<>();
				
				for(FieldDiff fieldDiff : historyDiffValues) {
					String fieldOrColName = fieldDiff.getFieldOrColName();
					if(fieldOrColName.equals("COMMENTS") == false) {
						historyDiffValuesChild.add(fieldDiff);
					}
				}
				historyDiffValues = historyDiffValuesChild;
			}
				
			// The current input bean must be a LoanResourceBean with an asset object; its
			// returned_by id and asset name are appended as new values with null old values.
			InputData inputJSON = APIContext.getAPIRequest().inputData;
			LoanResourceBean loanBean = (LoanResourceBean) inputJSON.getCurrentBeanObject();
			JSONObject userJSON  = loanBean.getReturnedBy();
			if(userJSON != null) {
				String newVal = userJSON.optString("id");
				historyDiffValues.add(new FieldDiff("returned_by", null, newVal));
			}
			Long resourceId = loanBean.getAsset().optLong("id");
			if(resourceId!=null)
			{
				String assetName = loanBean.getAssetName();
				// A name already on the bean is preferred; otherwise it is looked up by resource
				// id.
				if(assetName == null)
				{
					assetName = AssetUtil.getInstance().getAssetName(resourceId);
				}
				historyDiffValues.add(new FieldDiff("asset", null, assetName));
			}
		}
		return historyDiffValues;
	}
	
	
	/**
	 * The comments text becomes the history description for every operation, so comment changes
	 * stripped from the diff still reach history here; optString gives an empty string when
	 * comments is absent.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
	{
		return entityJson.optString("comments");
	}
}
