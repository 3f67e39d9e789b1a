/*
 * Applies role-based and account-based rules to account advisories in the v3 API. Single-record
 * reads and list queries both gain a filter that hides disabled advisories from users without the
 * ViewAccounts role. List queries for non-technicians are also limited to advisories flagged for
 * requesters. Authorization puts a requester-advisory feature flag and an account-level check
 * ahead of the base check, and deletes are refused while the parent account is inactive. Each
 * override keeps the inherited query, criteria or check in effect and only adds to it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.logging.Logger;

import org.json.JSONArray;

public class AccountAdvisoryHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(AccountAdvisoryHandler.class.getName());

    public AccountAdvisoryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {

        // The base query is extended, not replaced: the enabled filter is ANDed onto whatever
        // criteria it already carries, so the inherited record matching still applies.
        SelectQuery query=super.getSelectQueryForEntityGet(id);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            Criteria crit = query.getCriteria();
            Criteria enabledCrit=new Criteria(Column.getColumn("AccountAdvisory","ISENABLED"), true, 0);

            if (crit != null) {
                crit = crit.and(enabledCrit);
            } else {
                crit = enabledCrit;
            }
            query.setCriteria(crit);
        }
        return query;

    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {


        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria crit = query.getCriteria();
        // Technicians with ViewAccounts get no extra filter and see disabled advisories.
        // Technicians without that role see only rows whose ISENABLED criterion carries true.
        if(ServiceDeskUtil.getInstance().isTechnician()){

            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")){

                Criteria enabledCrit=new Criteria(Column.getColumn("AccountAdvisory","ISENABLED"), true, 0);
                if (crit != null) {
                    crit = crit.and(enabledCrit);
                } else {
                    crit = enabledCrit;
                }

            }

        }else{

            // Any user who is not a technician gets the SHOWTOREQUESTER criterion with value true,
            // whatever roles they hold.
            Criteria reqCrit = new Criteria(Column.getColumn("AccountAdvisory", "SHOWTOREQUESTER"), true, 0);
            if (crit != null) {
                crit = crit.and(reqCrit);
            } else {
                crit = reqCrit;
            }

        }
        // This check keeps a null criterion from being written back when neither the base scoping
        // nor the branches above produced one.
        if (crit != null) {
            query.setCriteria(crit);
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Non-technicians are refused outright unless the requesters advisory feature flag is on.
        // Technicians pass this step whatever the flag says and go on to the account check.
        if(!FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) return false;
        if (!AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info)) return false;
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // The parent ID from the navigation path is the owning account. Deleting under an inactive
        // account throws with key sdp.msp.account.inactive.noedit and code 4007 before the base
        // delete runs.
        Long accountId = apiRequest.navigationInfo.getParentId();
        if(AccountUtil.getInstance().isInactiveAccount(accountId)) throw new SDPAPIException("sdp.msp.account.inactive.noedit",4007);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }
}
