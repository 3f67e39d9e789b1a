package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;

import java.util.HashMap;

/**
 * The MSP edition's billing (its customer accounts' contracts and service plans, a request's charges), which
 * no file of the tree held, as the SCP edition's SCPBillingUtil extends it. The edition comes with the MSP
 * licence, which this program does not have: its members refuse, as the edition's AccountUtil does.
 */
public class MSPBillingUtil {

	protected MSPBillingUtil() {
	}

	/** The type of the contract's service plan ("Fixed Charge", "Charge Per Incident", ...). */
	public String getPlanType(Long accountContractId) throws Exception {
		throw notLicensed();
	}

	/** Whether the request is billed already. */
	public boolean isWorkOrderBilled(Long workOrderId) throws Exception {
		throw notLicensed();
	}

	/** The request's charges (its worklogs' costs against a contract). */
	public DataObject getRequestChargesDO(Long workOrderId) throws Exception {
		throw notLicensed();
	}

	/** Bills the request to the form's contract, in a transaction of its own. */
	public void associateContract(Long workOrderId, AssociateContractForm form, DataObject chargesDO) throws Exception {
		throw notLicensed();
	}

	/** Bills the request to the form's contract, within the caller's transaction. */
	public void associateContractWithoutTxn(Long workOrderId, AssociateContractForm form, DataObject chargesDO) throws Exception {
		throw notLicensed();
	}

	public void disAssociateContract(Long workOrderId, Long contractId) throws Exception {
		throw notLicensed();
	}

	/** The account's contracts that run within the dates. */
	public SelectQueryImpl getContractsInBetweenSql(Long accountId, Long startDate, Long endDate) throws Exception {
		throw notLicensed();
	}

	public DataObject getServicePlanDetailsDo(Long servicePlanId) throws Exception {
		throw notLicensed();
	}

	/** Whether the request is billed to the account (its account's plan charges it). */
	public boolean isWorkOrderApplicableForBilling(Long workOrderId, Long accountId) throws Exception {
		throw notLicensed();
	}

	/** The account's contracts, id to name. */
	public HashMap getAllContractsForAccount(Long accountId) throws Exception {
		throw notLicensed();
	}

	/** The query of the service plans' details. */
	protected SelectQuery getQueryToBuildServicePlanDetails() {
		throw notLicensed();
	}

	private static IllegalStateException notLicensed() {
		return new IllegalStateException("The MSP edition is not licensed");
	}
}
