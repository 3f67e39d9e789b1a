/*
 * Handles contract types through the cached handler and keeps types that are still in use. A type
 * with no contracts is deleted for real. A type that contracts still use is only flagged as
 * deleted through ContractUtil. Search results leave out flagged types only when no other search
 * criteria applies.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.contract.util.ContractUtil;

public class ContractTypeEntityHandler extends CachedEntityHandler {

    public ContractTypeEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * The contract lookup decides the outcome. An empty result allows a real row delete. Otherwise
     * the row is kept and marked deleted, so the contracts that use it keep a valid type.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

        Row firstRow = entityDO.getFirstRow("ContractCategory");
        Long contractTypeId = (Long) firstRow.get("CATEGORYID");
        DataObject itemDO = ContractUtil.getInstance().getContractDOForContractType(contractTypeId);
        if (itemDO.isEmpty()) {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } else {
            ContractUtil.getInstance().updateContractTypeAsDeleted(contractTypeId);
        }
    }


    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws SDPAPIException{
        Criteria cri=null;
        // A failure in the base search criteria is printed and treated as no criteria, which falls
        // back to the DELETED filter.
        try {
            cri = super.getSearchCriteria(input,sq);
        }catch(Exception e){
            e.printStackTrace();
        }
        // With no search criteria, only types with DELETED = false are returned. A non-null base
        // criteria is returned as it is, without this filter.
        if(cri == null)
            return new Criteria(new Column("ContractCategory", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        else
            return cri;

    }
}
