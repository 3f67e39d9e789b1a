/*
 * Serves account API convenience operations: it lists the products sold to one account as id/name
 * pairs and adds sub-account status changes around the inherited activate and deactivate steps.
 * getAllSoldProductsForAccount wraps getAccountProducts, which turns the request's list_info
 * paging and search into a product lookup keyed by product id.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPAccountConvenienceOpUtil extends AccountConvenienceOpUtil {

	private static Logger logger = Logger.getLogger(SCPAccountConvenienceOpUtil.class.getName());
	
	private static SCPAccountConvenienceOpUtil accConvenienceOpUtil = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static SCPAccountConvenienceOpUtil getInstance() throws Exception {
		if (accConvenienceOpUtil == null) {
			accConvenienceOpUtil = new SCPAccountConvenienceOpUtil();
		}
		return accConvenienceOpUtil;
	}
	
	public APIResult getAllSoldProductsForAccount(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("product");
		try {
			// If the lookup throws, the exception is logged and the result still returns, but it
			// has no data and no messages attached.
			er.setData(getAccountProducts(apiRequest));
			er.addMessages(em);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting products for Account", e.getMessage());
		}
		return new APIResult(er);
	}
	
	/**
	 * Builds one JSON object per map entry, with the key as "id" and the value as "name"; the
	 * array order follows the map's key iteration.
	 */
	private JSONObject[] getAccountProducts(APIRequest apiRequest) throws Exception {
		   Long entityId = apiRequest.entityId;
		   String searchValue = null;
		   int start_idx = 1;
		   int row_count = 1;
		   JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
		   if (listInfo.has("search_criteria")) {
		      // Only the first value of the first search criterion is used as the search text.
		      JSONArray ValuesArray = listInfo.getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values");
		      searchValue = ValuesArray.getString(0);
		   }
		   if (listInfo.has("start_index")) {
		      start_idx = listInfo.optInt("start_index");
		   }
		   if (listInfo.has("row_count")) {
		      row_count = listInfo.optInt("row_count");
		   }
		   // Converts the 1-based start index into a zero-based page number; for example
		   // start_index 21 with row_count 10 gives 21/10-1 = 1, and any start index not above
		   // row_count gives page 0.
		   int pages = (start_idx > row_count) ? ((start_idx / row_count)-1) : 0 ;
		   Map accProducts = SCPProductUtil.getInstance().getProductsAsHash(entityId,searchValue,row_count, pages);
		   Object mapKey = null;
		   Object mapValue = null;
		   List<JSONObject> outputList = new ArrayList<JSONObject>();
		   for(Iterator itr = accProducts.keySet().iterator(); itr.hasNext();)
		   {
		      JSONObject json = new JSONObject();
		      mapKey = itr.next();
		      mapValue = accProducts.get(mapKey);
		      json.put("id", mapKey.toString());
		      json.put("name", mapValue.toString());
		      outputList.add(json);
		   }
		   return outputList.toArray(new JSONObject[outputList.size()]);
	   }

	@Override
	protected void performInActivateOperation(APIRequest apiRequest,
			Long[] accountIds) throws Exception {
		// Only entities named "subaccount", in any letter case, get the extra sub-account call;
		// every entity then goes through the parent's deactivation.
		if("subaccount".equalsIgnoreCase(apiRequest.entity.getName())){
			SCPAccountUtil.getInstance().deactivateSubAccount(accountIds);
		}
		super.performInActivateOperation(apiRequest, accountIds);
	}
	@Override
	protected void performActivateOperation(APIRequest apiRequest,Long[] accountIds) throws Exception {
		// As with deactivation, the sub-account is marked active first, and then the parent's
		// activation runs for every entity type.
		if("subaccount".equalsIgnoreCase(apiRequest.entity.getName())){
			SCPAccountUtil.getInstance().markSubAccountAsActive(accountIds);
		}
		super.performActivateOperation(apiRequest, accountIds);
	}
}
