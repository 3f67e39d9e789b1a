/*
 * Checks and adjusts workstation asset beans, mainly the virtual-machine fields vm_type,
 * vm_platform, allowed_vms, vm_host and vm_name. validate runs the parent first, then rejects or
 * strips fields that do not fit the device type, requires the product to be a Workstation or
 * Server type, and enforces which fields a VM host or a VM may carry. Some changes, such as
 * product-only, credential or ownership edits, skip the later checks. preProcess fills in
 * defaults, forces is_server on server products during update, and nulls the fields of the other
 * VM role when vm_type changes, before handing over to the parent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Map;

import org.json.JSONObject;

public class WorkstationBeanValidator extends AssetBeanValidator {

    public WorkstationBeanValidator(Entity entity) {
        super(entity);
    }


    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {

        boolean valid=super.validate(diff,currentBean,req);
        EntityOperation op = APIContext.getAPIRequest().operation;
        // Codes compared against getDeviceType(): 2 for a VM host, 1 for a virtual machine.
        Integer vmHostId=2;
        Integer vmId=1;
        Integer normalDeviceId=0;
        WorkstationBean bean = (WorkstationBean) currentBean;
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // For these two entities, a non-null vm_type is rejected on every operation, because both
        // branches test the same key.
        if("virtual_host".equals(req.entity.getName()) || "virtual_machine".equals(req.entity.getName())){
        	String[] restrictedStr = new String[]{"vm_type"}; //No I18N
            if(op.equals(EntityOperation.ADD)){
            	for (int ind = 0; ind < restrictedStr.length; ind++) {
	                if(currentBean.has(restrictedStr[ind]) && !currentBean.isNull(restrictedStr[ind])){
	                    throw new SDPAPIException(4001,"The keys vm_type should be present only when invoked from the workstation or workstationci API");
	                }
            	}
            }
        	else{
        		restrictedStr = new String[]{"vm_type"}; //No I18N
        		for (int ind = 0; ind < restrictedStr.length; ind++) {
	        		if(currentBean.has(restrictedStr[ind]) && !currentBean.isNull(restrictedStr[ind])){
	                    throw new SDPAPIException(4001,"The keys vm_type should be present only when invoked from the workstation or workstationci API");
	                }
                }
        	}
        }
        // On ADD with vm_type null, non-null VM fields throw 4012 on vm_type for other entities,
        // and keys that are present but null are removed.
        if(op.equals(EntityOperation.ADD) && (bean.isNull("vm_type") || normalDeviceId.equals(bean.optString("vm_type")))){
            if(!"virtual_host".equals(req.entity.getName()) && !"virtual_machine".equals(req.entity.getName()) && ((!bean.isNull("vm_server_type")) || (!bean.isNull("vm_host")) || (!bean.isNull("allowed_vms")) || (!bean.isNull("vm_name")))){
                throw new SDPAPIException(4012,"vm_type");
            }
            else{
                if(!"virtual_host".equals(req.entity.getName()) && !"virtual_machine".equals(req.entity.getName())){
                    if((bean.has("vm_server_type")) || (bean.has("vm_host")) || (bean.has("allowed_vms")) || (bean.has("vm_name"))){
                        bean.remove("vm_server_type");
                        bean.remove("vm_name");
                        bean.remove("vm_host");
                        bean.remove("allowed_vms");
                    }
                }
            }
        }
        // When an update changes vm_type, the fields of the other role are dropped: type 1 loses
        // vm_platform and allowed_vms, and type 2 loses vm_name and vm_host.
        if(op.equals(EntityOperation.UPDATE) && diff.containsKey("vm_type")){
            Integer device_type=bean.getDeviceType();
            if(device_type.equals(1)){
                bean.remove("vm_platform");
                bean.remove("allowed_vms");
            }
            else if(device_type.equals(2)){
                bean.remove("vm_name");
                bean.remove("vm_host");
            }
        }
        // Passes only if the VM pair (vm_host, vm_name) is empty or the host pair (vm_platform,
        // allowed_vms) is empty. For example, a bean with both vm_host and vm_platform set reaches
        // the error in the final else.
        if((bean.isNull("vm_host") && bean.isNull("vm_name")) || (bean.isNull("vm_platform") && bean.isNull("allowed_vms"))){
            // allowed_vms without vm_platform is rejected with 4012 on vm_platform.
            if(!"virtual_host".equals(req.entity.getName()) && !"virtual_machine".equals(req.entity.getName()) && (!bean.isNull("allowed_vms") && bean.isNull("vm_platform"))){
                throw new SDPAPIException(bnd.getString("sdp.workstation.vm.host.type.missing"),4012,"vm_platform");
            }
            else if(!bean.isNull("vm_type") && (bean.getDeviceType().intValue() == 1 || bean.getDeviceType().intValue() == 2) && bean.isNull("vm_platform") && bean.isNull("allowed_vms") && bean.isNull("vm_host") && bean.isNull("vm_name")){
                throw new SDPAPIException(bnd.getString("sdp.workstation.virtual.machine.error"),4012);
            }
            
            // The product's component type must equal the Workstation or the Server component
            // type; anything else throws 4001 on "product".
            Long wsTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
			Long serverTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
            Long pdid = bean.getProductId();
            Long ptyid = AssetUtil.getInstance().getComponentTypeId(pdid);
            if(ptyid.longValue() != wsTypeId.longValue() && serverTypeId.longValue() != ptyid.longValue()){
                throw new SDPAPIException(4001,"product");
            }
            // These changes return right after the product-type check and skip the VM, is_server
            // and domain checks below: a diff with product as its only key, or a diff containing
            // remote_control_prompt_enable, credential, or any ownership or loan key.
            if(diff!=null && diff.size()==1 && diff.containsKey("product")){
                return valid;
            }
            else if(diff!=null && diff.containsKey("remote_control_prompt_enable")){
                return valid;
            }
            if(diff!=null && diff.containsKey("credential")){
            	return valid;
            }
            if(diff!=null && (diff.containsKey("used_by_asset") || diff.containsKey("user") || diff.containsKey("department") || diff.containsKey("loan_start") || diff.containsKey("loan_end"))){
                return valid;
            }
            if(op.equals(EntityOperation.ADD) || op.equals(EntityOperation.UPDATE)) {
                Long productId = currentBean.getJSONObject("product").getLong("id");
                // A negative allowed_vms count is rejected; this check runs before the role
                // checks.
                if(bean.getAllowedVMs().intValue() < 0){
                    throw new SDPAPIException(bnd.getString("sdp.inventory.detailWS.allowedVMsMsg"),4001,"allowed_vms");
                }
                else{
                    if(currentBean.has("vm_type")){
                        Integer deviceType=bean.getDeviceType();
                        // A VM host must have vm_platform and must not carry vm_name or vm_host; a
                        // VM must not carry vm_platform or allowed_vms.
                        if(vmHostId.equals(deviceType)){
                            if(bean.isNull("vm_platform")){
                                throw new SDPAPIException(bnd.getString("sdp.workstation.vm.host.type.missing"),4001);
                            }
                            if(!bean.isNull("vm_name") || !bean.isNull("vm_host")){
                                throw new SDPAPIException(bnd.getString("sdp.workstation.vm.association.error"),4001);
                            }
                        }
                        else if(vmId.equals(deviceType)){
                            if(!bean.isNull("vm_platform") || !bean.isNull("allowed_vms")){
                                throw new SDPAPIException(bnd.getString("sdp.vm.mandatory.fields.error"),4001);
                            }
                        }
                    }
                }
                // On ADD, the fields of the role the device does not have are removed from the
                // bean.
                if(op.equals(EntityOperation.ADD)) {
                    if(!currentBean.isNull("vm_type")) {
                        Integer deviceType=bean.getDeviceType();
                        if(vmId.equals(deviceType)){
                            bean.remove("vm_platform");
                            bean.remove("allowed_vms");
                        }
                        else if(vmHostId.equals(deviceType)){
                            bean.remove("vm_name");
                            bean.remove("vm_host");
                        }
                    }
                    // On ADD, a server product with is_server false is rejected; on UPDATE,
                    // preProcess turns it to true instead.
                    if(!currentBean.isNull("is_server") && AssetApiUtil.isServerProduct(AssetUtil.getInstance().getComponentTypeId(productId))) {
                        boolean isServerDevice = currentBean.getBoolean("is_server");
                        if(!isServerDevice) {
                            throw new SDPAPIException(4001,"is_server");
                        }
                    }
                }
                if (op.equals(EntityOperation.ADD)){
                	// On ADD, a domain key that is present but null is rejected.
                	if(bean.has("domain") && bean.isNull("domain")){
                		throw new SDPAPIException(4001,"domain");
                	}
                }
            }
        }
        else{
            throw new SDPAPIException(bnd.getString("sdp.workstation.virtual.machine.error"),4001);
        }
        
        return valid;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        WorkstationBean bean=(WorkstationBean)currentBean;
        EntityOperation op = APIContext.getAPIRequest().operation;
        bean.getComputerSystem();
        if(op.equals(EntityOperation.ADD)){
        	//copy asset name into vm name if not set
        	if(bean.getVMHost()!=null && bean.getVMName()==null)
        	{
            String asset_name=bean.getAssetName();
            bean.setVMName(asset_name);
            currentBean = bean;
        	}
        	
        	// Default is_remote_control_prompt_enabled to true when it is not set
        	if(bean.isNull("is_remote_control_prompt_enabled") && (bean.has("is_remote_control_prompt_enabled") || bean.has("agent_version"))){  //No I18N
        		bean.put("is_remote_control_prompt_enabled",true); //No I18N
            }
        }else if(op.equals(EntityOperation.UPDATE)) {
            // On UPDATE, a server product with is_server false is corrected to true rather than
            // rejected.
            Long productId = currentBean.getJSONObject("product").getLong("id");
            if(!currentBean.isNull("is_server") && AssetApiUtil.isServerProduct(AssetUtil.getInstance().getComponentTypeId(productId))) {
                boolean isServerDevice = currentBean.getBoolean("is_server");
                if(!isServerDevice) {
                    currentBean.put("is_server",Boolean.TRUE);
                }
            }
        }

        // When vm_type changes, the fields of the other role are set to explicit JSON null rather
        // than removed: type 1 nulls vm_platform and allowed_vms, and type 2 nulls vm_name and
        // vm_host.
        if(op.equals(EntityOperation.UPDATE) && diff.containsKey("vm_type")){
            Integer device_type=bean.getDeviceType();
            if(device_type.equals(1)){
                bean.put("vm_platform", JSONObject.NULL);
                bean.put("allowed_vms",JSONObject.NULL);
            }
            else if(device_type.equals(2)){
                bean.put("vm_name", JSONObject.NULL);
                bean.put("vm_host", JSONObject.NULL);
            }
        }
        // The parent's preprocessing runs last and sees the adjusted bean.
        super.preProcess(diff,currentBean);
    }
}
