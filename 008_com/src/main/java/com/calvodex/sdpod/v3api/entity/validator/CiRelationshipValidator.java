/*
 * Validates a new relationship between two configuration items (CIs) after the base entity
 * validation has run, and only for ADD requests. The parent and child ids come from the bean's
 * parent_ci and child_ci objects. When the request is made under a CI's path, the parent id comes
 * from that path instead. The user must be allowed on both CIs, the two ids must differ, and
 * neither CI's underlying asset may be in the Disposed state unless the request carries a true
 * from_asset_api transient value. The base validation result is returned unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Map;

public class CiRelationshipValidator extends DefaultEntityValidator{

    public CiRelationshipValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        boolean isValid = super.validate(diff, currentBean, req);
        if (req.operation == EntityOperation.ADD) {
            Long parent_ciId = currentBean.getJSONObject("parent_ci").getLong("id");
            Long child_ciId = currentBean.getJSONObject("child_ci").getLong("id");
            // A request navigated under a "ci" parent takes the parent id from the path,
            // overriding the parent_ci in the body.
            if (req.navigationInfo != null && (Entity.getByName("ci")).equals(req.navigationInfo.getParentEntity())) {
                parent_ciId = req.navigationInfo.getParentId();
            }
            // Permission is checked before the self-association check, so an unauthorized user
            // gets 4002 even when both ids are equal.
            boolean isUserAuthorized = CMDBApiUtil.getInstance().isUserAllowedForCI(req.userId, parent_ciId)
                    && CMDBApiUtil.getInstance().isUserAllowedForCI(req.userId, child_ciId);
            if(!isUserAuthorized) {
                throw new SDPAPIException(4002);
            }
            if (parent_ciId.equals(child_ciId)) {
                throw new SDPAPIException(4001, "A CI cannot be associated to itself.");
            }

            // A CI without a linked resource yields null here and skips its disposed-state check
            // below.
            Long resIdOfParent=CMDBUtil.getInstance().getResourceID(parent_ciId);
            Long resIdOfChild=CMDBUtil.getInstance().getResourceID(child_ciId);
            Long disposedStateId=CommonAssetUtil.getInstance().getAssetStateId("Disposed");
            if(resIdOfParent!=null) {
                Long resStateId = AssetUtil.getInstance().getResourceStateId(resIdOfParent);
                // Requests that carry a true from_asset_api transient value skip this check; a
                // missing value is treated as false.
                if (disposedStateId != null && disposedStateId.equals(resStateId) && (req.getTransientValue("from_asset_api") == null || !(boolean) req.getTransientValue("from_asset_api"))) {
                    throw new SDPAPIException(4001, "The asset having CIID " + parent_ciId + " is disposed. Hence you can't add relationships for them.");
                }
            }
            if(resIdOfChild!=null) {
                Long resStateId = AssetUtil.getInstance().getResourceStateId(resIdOfChild);
                if (disposedStateId != null && disposedStateId.equals(resStateId) && (req.getTransientValue("from_asset_api") == null || !(boolean) req.getTransientValue("from_asset_api"))) {
                    // The child uses error code 4013 while the parent uses 4001, so callers can
                    // tell which side is disposed.
                    throw new SDPAPIException(4013, "The asset having CIID " + child_ciId + " is disposed. Hence you can't add relationships for them.");
                }
            }

        }
        return isValid;
    }
}
