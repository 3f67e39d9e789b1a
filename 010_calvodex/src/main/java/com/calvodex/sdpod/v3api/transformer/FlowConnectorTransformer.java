/*
 * Enriches flow connector list output with full transitions and transformed attributes. Before
 * rendering, initListRendering loads the attribute records of every connector in the result
 * through paged internal list calls. It groups them by connector id and stores the map as the
 * request's CONNECTOR_ATTR_MAP transient value. Then, for each connector rendered in a list,
 * transformEntityJSON replaces a partial transition with the full record. It also fills missing
 * attributes from that map, applying each attribute's type-specific transform when a flow_builder
 * workflow config exists for the module.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowConnectorTransformer extends EntityTransformer {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowConnectorTransformer.class.getSimpleName());

	public FlowConnectorTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		super.initListRendering(apiRequest, resultObj);
		Set<Long> connectorIdSet = new HashSet<>(resultObj.keySet());
		// Key 0 is dropped from the ids used in the search.
		connectorIdSet.remove(0l);
		Long[] connectorIds = connectorIdSet.toArray(new Long[0]);

		// The attribute records live in the entity referenced by this entity's "attributes" field
		// and are fetched by filtering on their connector.
		Field field = APIFrameworkUtil.getFieldForXPath(entity, "attributes");
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "connector");
		searchCriteria.put("values", new JSONArray(connectorIds));
		searchCriteria.put("condition", "is");

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("start_index", 1);
		listInfo.put("row_count", 100);
		HashMap<Long, JSONArray> connectorAttrMap = new HashMap<>();

		boolean fetchMore = false;

		// Fetches pages of 100 rows, with start_index going 1, 101, 201 and so on while list_info
		// reports has_more_rows.
		do {
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(field.getRefEntity(), listInfo).setSkipAuthorization(true).buildAndInvoke();

			if (result.isAPICallSuccessfull()) {
				JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
				fetchMore = result.getResultJSON().getJSONObject("list_info").optBoolean("has_more_rows");

				// Each page's records are split by connector id and appended to what earlier pages
				// gave that connector. Every id gets an entry, which is an empty array when no
				// attribute refers to it.
				for (int i = 0; i < connectorIds.length; i++) {
					Long connectorId = connectorIds[i];
					Stream<JSONObject> attrObjArr = Arrays.stream(resultArr).filter(obj -> {
						return obj.has("connector") && obj.getJSONObject("connector").getLong("id") == connectorId;
					});
					JSONArray attrArr = connectorAttrMap.containsKey(connectorId) ? connectorAttrMap.get(connectorId).putAll(new JSONArray(attrObjArr.toArray())) : new JSONArray(attrObjArr.toArray());
					connectorAttrMap.put(connectorId, attrArr);
				}
			} 

			if (fetchMore) {
				int next = listInfo.getInt("start_index") + 100;
				listInfo.put("start_index", next);
			}

		} while (fetchMore);

		apiRequest.setTransientValue("CONNECTOR_ATTR_MAP", connectorAttrMap);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		try {
			// Only list rendering is enriched, and a single-record response passes straight to the
			// inherited transformation.
			if (listInfo != null)
			{
				APIRequest apiRequest = APIContext.getAPIRequest();
				FlowConnectorBean bean = (FlowConnectorBean) entityJSON;
				
				Long moduleID = bean.getJSONObject("workflow").getJSONObject("module").getLong("id");
				String module = WorkFlowRuleUtil.getModuleName(moduleID);				
				Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
				// This map was filled by initListRendering for the same request; when it is null,
				// attributes are left as they are.
				HashMap<Long, JSONArray> cnAttrMap = (HashMap<Long, JSONArray>) apiRequest.getTransientValue("CONNECTOR_ATTR_MAP");
				
				if(bean.getTransition() != null) {
					TransitionBean transbean = bean.getTransition();
					// A partial transition is replaced by the full record from an internal GET
					// that carries the workflow rule transient object; if that call fails, the
					// partial one stays.
					if(transbean.isPartialObject()) {
						Field transitionField = EntityFields.getFieldByName(entity, "transition");
						InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(transitionField.getRefEntity(),transbean.getId()).
								setTransientValue("WFRULE_TRANSIENT_OBJECT",
										WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest())).buildAndInvoke();
						if (result.isAPICallSuccessfull())  {
							JSONObject obj = (JSONObject) result.getOutputData();
							bean.setTransition(obj);
						}
					}
				}
				
				// Attributes are filled only when the bean has none and the map has an entry for
				// its id.
				if (bean.getAttributes() == null && (cnAttrMap != null && cnAttrMap.containsKey(bean.getId()))) {
					JSONArray attributeArr = cnAttrMap.get(bean.getId());
					int attributeArrLen = attributeArr.length();
					for(int i = 0 ;i<attributeArrLen ; i++) {
						JSONObject obj = attributeArr.getJSONObject(i);
						// Without a flow_builder config, the attribute objects are attached
						// without any transform.
						if (builderConfigOpt.isPresent()) {
							FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
							attr.transform(builderConfigOpt.get(), bean, obj);
						}
					}
					bean.setAttributes(attributeArr);
				}
			}
		}
		catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while transforming entity JSON", e);
			// The exception is logged and rethrown, so the inherited transformation is skipped
			// when enrichment fails.
			throw e;
		}
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
}
