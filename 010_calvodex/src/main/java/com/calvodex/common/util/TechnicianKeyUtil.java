package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The API keys of technicians (TechnicianKeyDefinition: a key per login, with its validity). */
public class TechnicianKeyUtil {

    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getTechnicianKeyInfo(Long loginId) throws Exception {
        return DBUtilities.getInstance().getRows("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
    }
}
