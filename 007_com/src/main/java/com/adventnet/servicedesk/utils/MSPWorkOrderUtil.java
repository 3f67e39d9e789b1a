package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.util.HashMap;

/**
 * The MSP edition's request utilities, which no file of the tree held: the request's utilities, as the SCP
 * edition's SCPWorkOrderUtil extends them. Its own members (a request's customer account, the account filters
 * of a requester's manager role, the SLA of the account's contract) come with the MSP licence, which this
 * program does not have: they refuse, as the edition's AccountUtil does.
 */
public class MSPWorkOrderUtil extends WorkOrderUtil {

    public MSPWorkOrderUtil() throws Exception {
    }

    /** The id of the account's requester of that name (added when there is none); null when none is given. */
    public Long checkForUser(Long userID, String userName, String emailId, Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The column's label in a request's history. */
    public String resolveColumnName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        throw notLicensed();
    }

    /** Each request field with its column and table. */
    public HashMap getFieldMap() {
        throw notLicensed();
    }

    /** Whether the request's record holds a row of the table that the criteria matches. */
    protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
        throw notLicensed();
    }

    /** The requests shared with the user, from a list view or not. */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) throws Exception {
        throw notLicensed();
    }

    /** The request's account (the form's) in the mapping table. */
    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        throw notLicensed();
    }

    protected DataObject addWorkOrderAccountMapping(Object woId, Long accountId, DataObject woDO, String baseTable, String mappingTable, boolean isUpdate) throws Exception {
        throw notLicensed();
    }

    /** The SLA that applies to the request of the site. */
    public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
        throw notLicensed();
    }

    /** The SLA of the account's contract. */
    protected DataObject getSLADOForContract(Long contractId) throws Exception {
        throw notLicensed();
    }

    /** Whether a requester of the manager role sees the account filters of the request list. */
    public boolean canShowAccountFiltersForManagerRole(Integer managerRole) throws Exception {
        throw notLicensed();
    }

    protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {
        throw notLicensed();
    }

    /** The requests that a requester of the manager role sees. */
    public Criteria getWorkOrderCriteriaForManagerRole(HashMap requesterDetails, Integer managerRole) throws Exception {
        throw notLicensed();
    }

    /** The new request's rows of the edition. */
    public void modifyWODOForAdd(DataObject woDO) throws Exception {
        throw notLicensed();
    }

    private static IllegalStateException notLicensed() {
        return new IllegalStateException("The MSP edition is not licensed");
    }
}
