/*
 * After an update made as a sub-request of a request on the "wfaction" entity, compares the
 * notification template id before and after the write. When the id changed and the old id is not
 * the module's global approval notification template, the old NotificationContent row is deleted.
 * Any exception is logged and not rethrown, so a failure here does not propagate out of
 * afterDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

public class WFApprovalActionListener implements EntityListener {
    private static final WFLogger WF_LOGGER= WFLogger.getLogger(WFApprovalActionListener.class.getSimpleName());
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try{
            APIRequest apiRequest=event.request;
            if(apiRequest.operation.equals(EntityOperation.UPDATE) && apiRequest.isSubRequest()){
                // The cast relies on isSubRequest having returned true just above.
                APIRequest.SubApiRequest currentRequest=(APIRequest.SubApiRequest) apiRequest;
                APIRequest parentAPIRequest=  currentRequest.getParentRequest();
                if(parentAPIRequest.entity.equals(Entity.getByName("wfaction"))) {
                    // optLong yields 0 when "id" is absent, so a template without an id compares
                    // as 0 rather than null.
                    Long oldTemplateID = event.old_ro_beanobj.optJSONObject("notification_template").optLong("id");
                    Long newTemplateID = event.new_beanobj.optJSONObject("notification_template").optLong("id");
                    WFActionBean actionBean = (WFActionBean) parentAPIRequest.inputData.getCurrentBeanObject();
                    // The module name of the parent's action bean selects the WorkFlowRuleUtil; if
                    // none exists for that module, nothing is deleted.
                    Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(actionBean.getModuleName());
                    if (ruleUtil.isPresent()) {
                        Long globalTemplateID = ruleUtil.get().getGlobalApprovalNotificationTemplate();
                        if (!newTemplateID.equals(oldTemplateID)) {
                            // The module's global template is kept even when an action stops using
                            // it; only a replaced template that differs from it is removed.
                            if(!oldTemplateID.equals(globalTemplateID)){
                                Row templateRow = new Row("NotificationContent");
                                templateRow.set("NOTIFICATIONCONTENTID", oldTemplateID);
                                DataAccessUtil.getInstance().delete(templateRow);
                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            WF_LOGGER.logSevere("Exception occurred afterDBEvent",e);
        }
    }
}
