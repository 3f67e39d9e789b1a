/*
 * After an update to a workstation record, removes stale virtual-machine rows for that workstation
 * by comparing the old and new bean values. The workstation ID comes from asset_id for the
 * workstationci entity and from id otherwise. Nothing runs before the database event or for other
 * operations.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;

import java.util.logging.Logger;

public class WorkstationEntityListener implements EntityListener {



    private static Logger logger  =  Logger.getLogger(WorkstationEntityListener.class.getName());

    @Override
    public void beforeDBEvent(final EntityEvent eventPack) throws Exception
    {
    }

    @Override
    public void afterDBEvent(EntityEvent eventPack) throws Exception {
        WorkstationBean oldBean = (WorkstationBean) eventPack.old_ro_beanobj;
        WorkstationBean newBean = (WorkstationBean) eventPack.new_beanobj;
        if(eventPack.request.operation == EntityOperation.UPDATE){
            Long wsId = 0L;
            Integer normalDeviceId = 0;
            if("workstationci".equals(eventPack.request.entity.getName())){
                wsId = newBean.optLong("asset_id");
            }else{
                wsId = newBean.optLong("id");
            }
            // A record that had vm_name before and now has vm_server_type loses its VMInfo rows,
            // and the reverse change loses its VMHosts rows.
            if(!oldBean.isNull("vm_name") && !newBean.isNull("vm_server_type")){
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),wsId, 0));
            }else if(!oldBean.isNull("vm_server_type") && !newBean.isNull("vm_name")){
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),wsId, 0));
            }
            // A vm_type equal to normalDeviceId (0) clears both tables, even if a deletion above
            // already ran.
            if(newBean.has("vm_type") && normalDeviceId.equals(newBean.getInt("vm_type"))){
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),wsId, 0));
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),wsId, 0));
            }
        }
    }

    /**
     * Always reports that a failed delete needs no notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
