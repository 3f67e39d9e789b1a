/*
 * Runs the parent's standard transformation first and then, only for GET requests on an asset
 * build, strips the sender name and email, the technician list and the group email from support
 * group JSON. Other operations and builds receive the parent's output as is.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class SupportGroupEntityTransformer extends EntityTransformer {

    public SupportGroupEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest req = APIContext.getAPIRequest();
        // The request comes from the shared APIContext and is dereferenced, so this must run
        // inside an API call where a request has been set.
        if(req.operation == EntityOperation.GET && ServiceDeskUtil.getInstance().isAssetBuild()) {
            entityJSON.remove("sender_name");
            entityJSON.remove("sender_email");
            entityJSON.remove("technicians");
            entityJSON.remove("group_email");
        }
    }

}
