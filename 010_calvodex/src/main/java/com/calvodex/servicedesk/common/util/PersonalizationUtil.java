package com.calvodex.servicedesk.common.util;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Users' personal settings (UserPersonalize): a JSON value per key and user. */
public class PersonalizationUtil {

    private static final PersonalizationUtil INSTANCE = new PersonalizationUtil();

    public static PersonalizationUtil getInstance() {
        return INSTANCE;
    }

    /** The user's setting; null when the user has none. A failed read is unchecked: the callers handle none. */
    public JSONObject getPersonalization(String key, Long userId) {
        Object value;
        try {
            value = DBUtilities.getInstance().getResultObject("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0)
                    .and(new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0)), "PERSONALIZEDDATA");
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return value == null ? null : new JSONObject(value.toString());
    }

    /** The signed-in user's setting; null when the user has none. */
    public JSONObject getPersonalization(String key) throws Exception {
        return getPersonalization(key, ServiceDeskUtil.getInstance().getUserId());
    }

    /** A property of the signed-in user's setting (its JSON) as text; null when the user has none, or it holds no such property. */
    public String getUserPersonalization(String key, String property) throws Exception {
        JSONObject setting = getPersonalization(key, ServiceDeskUtil.getInstance().getUserId());
        return setting == null || !setting.has(property) ? null : setting.get(property).toString();
    }
}
