package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

/** The service desk's global settings: the GlobalConfig rows, a value per parameter of a category. */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    private static Criteria criteria(String parameter, String category) {
        return new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0, false)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0, false));
    }

    /** The parameter's value, null when it has none. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria(parameter, category), "PARAMVALUE");
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** The GlobalConfig row of a category's parameter (the category first), null when there is none. */
    public Row getGlobalConfigRow(String category, String parameter) throws Exception {
        DataObject dataObject = DataAccess.get("GlobalConfig", criteria(parameter, category));
        return dataObject.isEmpty() ? null : dataObject.getRow("GlobalConfig");
    }

    /** The parameter's value as a number; a missing value is refused. */
    public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
        return Integer.parseInt(getGlobalConfigValue(parameter, category));
    }

    /** Sets the value of the parameter, adding it when it isn't there; returns whether it was. */
    public boolean updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("GlobalConfig");
        query.setCriteria(criteria(parameter, category));
        query.setUpdateColumn("PARAMVALUE", value);
        boolean there = DataAccess.update(query) > 0;
        if (!there) {
            addOrUpdateGlobalConfig(parameter, category, value);
        }
        return there;
    }

    /** Removes the parameter of the category. */
    public void deleteGlobalconfigRow(String parameter, String category) throws Exception {
        DataAccess.delete(criteria(parameter, category));
    }

    /** Sets the parameter's value, adding it when it isn't there. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, null, null);
    }

    /** addOrUpdateGlobalConfig with the parameter's description. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception {
        addOrUpdateGlobalConfig(parameter, category, value, description, null);
    }

    /** Sets the parameter's value (and description, when given) of the portal, adding it when it isn't there. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description, Long helpdeskId) throws Exception {
        Criteria criteria = criteria(parameter, category);
        if (helpdeskId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, 0));
        }
        DataObject dataObject = DataAccess.get("GlobalConfig", criteria);
        if (dataObject.isEmpty()) {
            Row row = new Row("GlobalConfig");
            row.set("PARAMETER", parameter);
            row.set("CATEGORY", category);
            row.set("PARAMVALUE", value);
            row.set("DESCRIPTION", description);
            row.set("HELPDESKID", helpdeskId);
            dataObject = PersistenceImpl.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } else {
            dataObject.set("GlobalConfig", "PARAMVALUE", value);
            if (description != null) {
                dataObject.set("GlobalConfig", "DESCRIPTION", description);
            }
            DataAccess.update(dataObject);
        }
    }
}
