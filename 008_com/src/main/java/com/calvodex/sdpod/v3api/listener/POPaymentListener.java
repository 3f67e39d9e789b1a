package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * This class implements EntityListener and it will do the resource cost update based on purchase order exchange rate when a payment is added or edited
 *
 */
public class POPaymentListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if((event.request.operation == EntityOperation.ADD || event.request.operation == EntityOperation.UPDATE) ){
            EntityBeanObject newBean = event.new_beanobj;
            // Payments with no purchase_order link are skipped; getLong throws if the linked
            // object has no "id".
            if(newBean.has("purchase_order")) {
                Long poID = newBean.getJSONObject("purchase_order").getLong("id");
                // Deletes do not trigger this recalculation; only adds and updates do.
                POUtil.getInstance().updateResourceCostWithCurrentExchangeRate(poID, null, false);
            }
        }
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
