package com.adventnet.servicedesk.query.util;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;

/** Runs select queries into table models. */
public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The query's result as a table model. */
    public Object getTableModel(SelectQuery query) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, connection)) {
            return new CVTableModelImpl(ds);
        }
    }
}
