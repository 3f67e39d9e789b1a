/*
 * Stand-in for the Deluge engine's connection interface (com.zoho.dre.onpremise.opinterface): what the engine asks the
 * product that hosts it about its space, domain, users, encryption and the right of a user to act on a connection. The
 * engine is not rebuilt; only the members that the product's implementation answers are here.
 */
package com.zoho.dre.onpremise.opinterface;

import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;

import org.json.JSONObject;

public interface OnPremiseDREConnectionInterface {

    Long getOnpremiseSpace();

    String getOnpremiseDomainName() throws Exception;

    Long getOnpremiseCurrentUserZuId() throws Exception;

    String getUserDisplayName(Long userID) throws Exception;

    String encrypt(String data) throws Exception;

    String decrypt(String data) throws Exception;

    boolean networkEncryptionNeeded();

    boolean dbEncryptionNeeded();

    JSONObject isValidUser(String userID, String actionName, JSONObject actionDetails);

    String getOnpremiseServiceName();

    DRERedisAuthorizationCache getCacheInstance();
}
