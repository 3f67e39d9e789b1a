/*
 * Adjusts a cached entity handler for lifecycle nodes so that reads carry module-specific node
 * details. Adds and deletes are recorded as history in the lifecycle transient object. Both
 * getPartialData overloads take the module name from the transient object tied to the request in
 * APIContext. Each loaded bean is handed to LifeCycleUtil for that module, together with the
 * request's user id. The two history methods swap a sub-request for its parent request first, so
 * entries from nested calls land in the parent's transient object. The remaining overrides
 * delegate to the superclass.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeHandler extends CachedEntityHandler {
	public NodeHandler(Entity entity) {
		super(entity);
	}

	private static java.util.logging.Logger logger = Logger.getLogger(NodeHandler.class.getName());

	@Override
	protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception {

		super.putInPartialObject(obj, colName, value);
	}
	
	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		LifeCycleTransientObject lcTrans = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		String module = lcTrans.getLifeCycleModuleName();
		JSONArray nodeArr =  super.getPartialData(valArr, fieldName);
		if(module != null && ! module.isEmpty()){
			for (int i = 0; i < nodeArr.length(); i++) {
				NodeBean node = (NodeBean) nodeArr.getJSONObject(i);
				LifeCycleUtil.getInstance(module).getEntityBasedNodeDetails(node,APIContext.getAPIRequest().userId);
				nodeArr.put(i, node);
			}
		}
		return nodeArr;
	}
	
	/**
	 * Only the add operation records history, under NODE ADDED. The node name comes from the bean
	 * when set; otherwise it is looked up by node id in the lifecycle module. When both are
	 * missing the entry carries an empty node object. The method returns null in every case, so no
	 * field differences are reported.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (operation == "add") {
			APIRequest apiReq = APIContext.getAPIRequest();
			if (apiReq instanceof APIRequest.SubApiRequest) {
				apiReq = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
			}
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
			JSONObject detailsJson = new JSONObject();
			JSONObject nodeJson = new JSONObject();
			NodeBean newNodeBean = (NodeBean)newBean;
			if(newNodeBean.getName() != null){
				nodeJson.put("name",newNodeBean.getName());
			}
			else{
				Long nodeId = newNodeBean.getNodeID();
				if(nodeId != null){
					String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(nodeId);
					
					nodeJson.put("name",nodeName);
				}
			}
		
			detailsJson.put("node", nodeJson);
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "NODE ADDED", null, detailsJson);
		}
		return null;
	}

	/**
	 * Only the delete operation is handled. The node name is looked up from the id in the partial
	 * object and recorded as NODE DELETED, and nothing else is propagated to the parent.
	 */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,
			EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (operation == "delete") {
			APIRequest apiReq = APIContext.getAPIRequest();
			if (apiReq instanceof APIRequest.SubApiRequest) {
				apiReq = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
			}
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
			JSONObject detailsJson = new JSONObject();
			JSONObject nodeJson = new JSONObject();
			
			Long nodeId = partialObj.optLong("id");
			
			if(nodeId != null){
				String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(nodeId);
				
				nodeJson.put("name",nodeName);
			}
			
			detailsJson.put("node", nodeJson);
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "NODE DELETED", null, detailsJson);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

            NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();

		super.updateDOForEdit(apiRequest, dobj);
	}

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        LifeCycleTransientObject lcTrans = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
        String module = lcTrans.getLifeCycleModuleName();
        EntityBeanObject beanObj = super.getPartialData(id);
        LifeCycleUtil.getInstance(module).getEntityBasedNodeDetails(beanObj,APIContext.getAPIRequest().userId);
        return beanObj;
    }
}
