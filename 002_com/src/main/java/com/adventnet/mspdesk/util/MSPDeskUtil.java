package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.utils.MSPFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The MSP edition's desk util (MSPFactory's MSPDeskUtil under the name that the edition's files
 * call), with the members that those files call: a request's customer account, the account roles
 * that get an account's mails, the accounts' queues and mail servers. The edition comes with the MSP
 * licence, which this program does not have (as MSPFactory's desk util), so there is no instance
 * to hand out.
 */
public abstract class MSPDeskUtil implements MSPFactory.MSPDeskUtil {

    public static MSPDeskUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The customer account of the request. */
    public abstract Long getWOAccountId(Long workOrderId) throws Exception;

    /** The role of an account's account managers. */
    public abstract Long getAccountManagersRoleId() throws Exception;

    /** The role of an account's point of contact. */
    public abstract Long getPointOfContactRoleId() throws Exception;

    /** Whether the user gets the mails of the module's records of the account. */
    public abstract boolean isUserEligibleForMail(Long userId, Long accountId, String module) throws Exception;

    /** The queues, id to name, of the accounts given (of every account for null). */
    public abstract Map getQueueListForAccounts(Object accountIds) throws Exception;

    /** The outgoing mail servers that accounts have of their own, server to its accounts. */
    public abstract HashMap<String, ArrayList<Long>> getOutgoingMailCoinfiguredAccounts() throws Exception;

    /** The persistence of the edition's tables. */
    public abstract Persistence getMSPPersistenceRemote() throws Exception;

    /** A GlobalConfig setting of the edition as a boolean. */
    public abstract boolean getGlobalconfigBooleanValue(String category, String parameter);
}
