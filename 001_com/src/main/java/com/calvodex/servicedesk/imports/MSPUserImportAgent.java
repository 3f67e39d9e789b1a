package com.calvodex.servicedesk.imports;

import java.util.Properties;

import org.json.JSONObject;

/**
 * The MSP edition's users import, on the service desk's (UserImportAgent), as the SCP edition's agent extends it:
 * the customer account of an imported user. The accounts come with the edition's licence, which this program does
 * not have, so they refuse.
 */
public class MSPUserImportAgent extends UserImportAgent {

    public MSPUserImportAgent(String module) {
        super(module);
    }

    /** The customer account that the row names. */
    protected Long getAccountId(JSONObject inputJSON) {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Puts the row's customer account in the user's input. */
    protected void updateAccountToInputData(JSONObject inputData, Properties mapping) {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
