/*
 * Validates network adapter records under a parent resource and normalizes their dhcp flag before
 * saving. The base validator runs first. Then the parent must resolve to an IT resource, and any
 * added or changed ip_address and dhcp values are checked. Finally dhcp is rewritten in the bean
 * as the string "true" or "false". Failures are thrown as SDPAPIException with code 4001, naming
 * the offending field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Map;

public class NWEntityValidator extends DefaultEntityValidator {

    public NWEntityValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The base result is kept and returned at the end, so a false from the base does not stop
        // the checks below; this method reports its own failures by throwing.
        Boolean valid = super.validate(diff, currentBean, apiRequest);

        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        EntityOperation operation = apiRequest.operation;

        String isDHCP;
        Long resourceId = apiRequest.navigationInfo.getParentId();
        // A parent in the cmdb group carries a CMDB id, which is translated to its resource id
        // before the IT resource check.
        if ("cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup())) {
            resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
        }
        // Parent-update calls and top-level requests with a parent id check the resource directly.
        // Any other request, such as a sub-request, is accepted only when the caller set the
        // transient "is_it_resource" flag to true.
        if ((apiRequest.getTransientValue("is_parent_update_op") != null && apiRequest.getTransientValue("is_parent_update_op").equals(true)) || (!apiRequest.isSubRequest() && resourceId != null)) {
            if (!AssetApiUtil.isITResource(resourceId)) {
                throw new SDPAPIException(4001, "network_adapters");
            }
        } else if(apiRequest.getTransientValue("is_it_resource") == null || !apiRequest.getTransientValue("is_it_resource").equals(true)) {
            throw new SDPAPIException(4001, "network_adapters");
        }

        if (operation.equals(EntityOperation.UPDATE) && diff.containsKey("ip_address") || (operation.equals(EntityOperation.ADD) && currentBean.has("ip_address") && currentBean.opt("ip_address") != null)) {
            String ip_address = currentBean.optString("ip_address");
            // A value that is one valid address skips the split below; otherwise it may still pass
            // as a comma-separated list.
            if(ip_address == null || (!AssetUtil.getInstance().isValidIp(ip_address) && !AssetApiUtil.isIpv6Address(ip_address))){
                boolean isValidIp = true;
                if(ip_address != null) {
                    String[] ipAddresses = ip_address.split(",");
                    for (int index = 0; index < ipAddresses.length; index++) {
                        String ipAddress = ipAddresses[index];
                        if(ipAddress != null && (AssetUtil.getInstance().isValidIp(ipAddress.trim()) || AssetApiUtil.isIpv6Address(ipAddress.trim()))){
                            continue;
                        } else {
                            isValidIp = false;
                            break;
                        }
                    }
                } else {
                    isValidIp = false;
                }
                if(!isValidIp){
                    throw new SDPAPIException(bnd.getString("sdp.asset.invalid.ip.address", new String[]{ip_address}), 4001, "ip_address");
                }
            }
        }
        if ((operation.equals(EntityOperation.UPDATE) && diff.containsKey("dhcp") || (operation.equals(EntityOperation.ADD) && currentBean.has("dhcp") && currentBean.opt("dhcp") != null)) && currentBean.optString("dhcp") != null) {
            isDHCP = currentBean.optString("dhcp");
            // Accepts the localized yes and no picklist values, plus yes, no, true and false in
            // any letter case.
            if (! (isDHCP.equals(bnd.getString("sdp.common.picklistvalues.yes")) || isDHCP.equals(bnd.getString("sdp.common.picklistvalues.no")) || isDHCP.equalsIgnoreCase("Yes") || isDHCP.equalsIgnoreCase("No") || isDHCP.equalsIgnoreCase("true") || isDHCP.equalsIgnoreCase("false"))) {
                throw new SDPAPIException(bnd.getString("sdp.asset.network.adapter.dhcp.restriction"), 4001, "dhcp");
            }
        }
        // Runs after the check above, so the value here is already one of the accepted forms.
        // "YES", "True" or the localized yes become "true"; anything else, such as "No", becomes
        // "false".
        if ((operation.equals(EntityOperation.ADD) && currentBean.has("dhcp") || operation.equals(EntityOperation.UPDATE) && diff.containsKey("dhcp")) && currentBean.optString("dhcp") != null) {
            isDHCP = currentBean.optString("dhcp");
            if (isDHCP.equals(bnd.getString("sdp.common.picklistvalues.yes")) || isDHCP.equalsIgnoreCase("Yes") || isDHCP.equalsIgnoreCase("true")) {
                isDHCP = "true";
            } else {
                isDHCP = "false";
            }
            currentBean.put("dhcp", isDHCP);
       }
       return valid;
    }
}
