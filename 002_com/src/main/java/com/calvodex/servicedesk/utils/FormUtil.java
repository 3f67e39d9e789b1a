package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The desktop-management server's software packages that its data collection forms offer (DCSoftwareInfo): the
 * server sends them as a table of package id to name; they are kept by id and listed by name.
 */
public class FormUtil {

    /** The packages received from the server as DCSoftwareInfo rows, ready to be added. */
    public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        for (Object entry : softwareDetails.entrySet()) {
            Map.Entry software = (Map.Entry) entry;
            Row row = new Row("DCSoftwareInfo");
            row.set("SOFTWAREID", Integer.valueOf(String.valueOf(software.getKey())));
            row.set("SOFTWARENAME", String.valueOf(software.getValue()));
            dataObject.addRow(row);
        }
        return dataObject;
    }

    /** The packages kept, by name. */
    public DataObject getSoftwareListDOFromDB() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCSoftwareInfo"));
        query.addSelectColumn(Column.getColumn("DCSoftwareInfo", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("DCSoftwareInfo", "SOFTWARENAME"), true));
        return DataAccess.get(query);
    }

    /** The packages of the DataObject, id to name, in its order. */
    public LinkedHashMap getSoftwareListFromDO(DataObject softwareDO) throws Exception {
        LinkedHashMap softwares = new LinkedHashMap();
        for (Iterator rows = softwareDO.getRows("DCSoftwareInfo"); rows.hasNext();) {
            Row row = (Row) rows.next();
            softwares.put(row.get("SOFTWAREID"), row.get("SOFTWARENAME"));
        }
        return softwares;
    }
}
