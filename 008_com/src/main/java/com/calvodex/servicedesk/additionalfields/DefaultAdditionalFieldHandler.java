/*
 * Default handler whose overrides each delegate directly to AdditionalFieldHandler, so its
 * behaviour is the parent's unchanged. Its constructors hand the field settings and entity name to
 * the parent, or use the parent's no-argument constructor.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultAdditionalFieldHandler extends AdditionalFieldHandler {
    private static Logger logger = Logger.getLogger(DefaultAdditionalFieldHandler.class.getName());

    private static String syncUDFActions="Sync";

    /**
     * The field details and entity name are stored by the parent constructor; the no-argument form
     * leaves all setup to the parent.
     */
    public DefaultAdditionalFieldHandler(AdditionalFieldDetails udfObject,String entity_name) {
        super(udfObject,entity_name);
    }
    public DefaultAdditionalFieldHandler() {
        super();
    }

    @Override
    public boolean addUDF() {
        return super.addUDF();
    }

    @Override
    public boolean deleteUDF() {
        return super.deleteUDF();
    }

    @Override
    protected boolean setUDFFromJsontoForm(JSONObject obj) {
        return super.setUDFFromJsontoForm(obj);
    }

    @Override
    public boolean updateUDF() {
        return super.updateUDF();
    }

    @Override
    protected boolean isUdfNameAvailable() {
        return super.isUdfNameAvailable();
    }

    @Override
    public JSONObject getUDFCount() {
        return super.getUDFCount();
    }
}
