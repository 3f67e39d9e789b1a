/*
 * Adds scan details to each domain record returned by the v3 API: the token id of the latest scan
 * found in the record's data object, and the total count stored with the last scan, as text.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.logging.Logger;

public class DomainHandler extends DefaultEntityHandler
{
    protected static final Logger LOGGER = Logger.getLogger(DomainHandler.class.getName());
    public DomainHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        
        Long tokenId = SDPJobManager.getLatestScanFromDO(dobj);
        bean.put("last_scan_token_id", tokenId);
        bean.put("last_scan_total_count", getLastScanCountFromDO(dobj));
        return bean;
    }

    /**
     * Returns the first DomainInfo LASTSCANTOTALCOUNT as text, or "-" when the table is absent
     * from the data object or the value is null.
     */
    private String getLastScanCountFromDO(DataObject dobj) throws DataAccessException {
        if (dobj.containsTable("DomainInfo")) {
            Long lastCount = (Long) dobj.getFirstValue("DomainInfo", "LASTSCANTOTALCOUNT");
            if (lastCount != null) {
                return lastCount.toString();
            }
        }
        return "-";
    }
}
