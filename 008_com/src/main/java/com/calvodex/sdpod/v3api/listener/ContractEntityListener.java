/*
 * Propagates changes on an updated parent contract down to its child contracts in the
 * MaintenanceContract table. Child IDs are fetched once, then three independent checks each run
 * one UpdateQuery per child: a parent not flagged as main clears the children's main flag, an
 * Expired parent copies its status id, and a changed vendor copies the vendor id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.Map;
import java.util.logging.Logger;

public class ContractEntityListener implements EntityListener
{
    private static Logger logger = Logger.getLogger(ContractEntityListener.class.getName());


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        
        // Only updates are handled; adds and deletes fall through with no effect.
        if(event.request.operation == EntityOperation.UPDATE) {
            Map<String,FieldDiff> diffMap = event.differingValues;            

            EntityBeanObject newBean = event.new_beanobj;
            Long contractId = newBean.getId();
            
            // Every block below guards against a null array; an empty array simply makes each loop
            // run zero times.
            Long[] childArray = ContractUtil.getInstance().getChildContractIDs(contractId);
            
            if(!newBean.optBoolean("is_main_contract") && childArray != null) {
                UpdateQuery uq = null;
                // Each child gets its own query, so an exception on one child leaves the later
                // children unchanged.
                for(Long i:childArray){
                   uq = new UpdateQueryImpl("MaintenanceContract");
                   uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), i, 0)); 
                   uq.setUpdateColumn("ISMAINCONTRACT" , false);
                   uq.setUpdateColumn("ISESCALATED" , true);
                   ResourcesUtil.getInstance().update(uq);
                }
            }
            
            // The id copied to each child comes from the same status object, so children take the
            // parent's exact Expired status.
            if("Expired".equals(newBean.optJSONObject("status").optString("status")) && childArray != null){
                UpdateQuery uq = null;
                for(Long i:childArray){
                    uq = new UpdateQueryImpl("MaintenanceContract");
                    uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), i, 0)); 
                    uq.setUpdateColumn("STATUSID" , newBean.optJSONObject("status").optLong("id"));
                    uq.setUpdateColumn("ISESCALATED" , true);
                    ResourcesUtil.getInstance().update(uq);
                 }
            }
            
            // Keyed on the diff map, so the vendor is copied only when this update changed it,
            // whereas the two checks above rerun on every qualifying update.
            if(diffMap.containsKey("vendor") && childArray != null){
                Long newVendorId = newBean.optJSONObject("vendor").optLong("id");
                UpdateQuery uq = null;
                for(Long i:childArray){
                    uq = new UpdateQueryImpl("MaintenanceContract");
                    uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), i, 0)); 
                    uq.setUpdateColumn("MAINTENANCEVENDOR" , newVendorId);
                    ResourcesUtil.getInstance().update(uq);
                 }
            }
          
        }
    }
   
}
