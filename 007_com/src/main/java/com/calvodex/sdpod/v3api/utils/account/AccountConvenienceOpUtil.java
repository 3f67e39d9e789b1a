package com.calvodex.sdpod.v3api.utils.account;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The MSP edition's operations on customer accounts through the API (their activation and inactivation),
 * which no file of the tree held, as the SCP edition's SCPAccountConvenienceOpUtil extends them. Customer
 * accounts come with the MSP licence, which this program does not have: the operations refuse, as the
 * edition's AccountUtil does.
 */
public class AccountConvenienceOpUtil {

	protected AccountConvenienceOpUtil() {
	}

	protected void performInActivateOperation(APIRequest apiRequest, Long[] accountIds) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}

	protected void performActivateOperation(APIRequest apiRequest, Long[] accountIds) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
