/*
 * Adds two keys to the JSON built for a network entity: the id of the latest scan found in the
 * entity's data object, and a count worked out from the IP range in the DiscoveryConfiguration
 * table. convertToJSON builds the base bean from the superclass first. It then reads both extra
 * values from that same data object, so nothing more is queried.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.logging.Logger;

public class NetworkHandler extends DefaultEntityHandler {

    public NetworkHandler(Entity entity) {
        super(entity);
    }
    protected static final java.util.logging.Logger LOGGER = Logger.getLogger(NetworkHandler.class.getName());
    

    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest,dobj);
        Long tokenId=SDPJobManager.getLatestScanFromDO(dobj);
        bean.put("last_scan_token_id",tokenId);
        bean.put("last_scan_total_count",this.getTotalCount(dobj));
        return bean;
    }

    private Object getTotalCount(DataObject dobj) throws DataAccessException {
        Long totalCount=0L;
        if(dobj.containsTable("DiscoveryConfiguration")){
            String fromIp=(String)dobj.getFirstValue("DiscoveryConfiguration","FROMIPADDRESS");
            String toIp=(String)dobj.getFirstValue("DiscoveryConfiguration","TOIPADDRESS");
            String[] fromIpArr=fromIp.split("\\.");
            String[] toIpArr=toIp.split("\\.");
            Long frIp4=Long.parseLong(fromIpArr[3]);
            Long tIp4=Long.parseLong(toIpArr[3]);
            Long frIp5=Long.parseLong(fromIpArr[2]);
            Long tIp5=Long.parseLong(toIpArr[2]);
            totalCount= (tIp4-frIp4)+(tIp5-frIp5) + 1L ;
        }
        
        return totalCount;
    }



}
