/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.CustomViewManager):
 * runs a request's select query on the database and hands its rows back as a table model.
 */
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.model.table.CVTableModelImpl;

import java.sql.Connection;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        com.adventnet.customview.service.SQTemplateValuesServiceConfiguration templates =
                (com.adventnet.customview.service.SQTemplateValuesServiceConfiguration) request.getServiceConfiguration("SQTemplateValues");
        if (templates != null) {
            templates.fill(request.getSelectQuery().getCriteria());
        }
        try (Connection connection = relationalAPI.getConnection();
             DataSet ds = relationalAPI.executeQuery(request.getSelectQuery(), connection)) {
            return new ViewData(new CVTableModelImpl(request.getSelectQuery(), ds));
        }
    }
}
