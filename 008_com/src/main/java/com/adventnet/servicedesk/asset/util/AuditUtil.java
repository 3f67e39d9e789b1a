package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * What the inventory scans' audit knows of the scanned tables: the column that tells a workstation's rows of a
 * table apart (a network card by its MAC address), the columns whose stored value stays when a scan brings
 * none, and a workstation's last audit (LastAuditInfo with its AuditHistory row, failure, scan type and mode).
 */
public class AuditUtil {

    private static final AuditUtil INSTANCE = new AuditUtil();

    /** The tables of which a workstation has several rows, by the column that tells them apart. */
    private static final Map<String, String> SECONDARY_KEYS = new HashMap<>();

    /** The columns that a scan may leave empty and whose stored value then stays, by table. */
    private static final Hashtable<String, String[]> NOT_UPDATE_COLUMNS = new Hashtable<>();

    static {
        SECONDARY_KEYS.put("NetworkInfo", "MACADDRESS");
        SECONDARY_KEYS.put("NetworkDnsInfo", "MACADDRESS");
        NOT_UPDATE_COLUMNS.put("SystemInfo", new String[]{"SERVICETAG", "MANUFACTURER", "MODEL", "BIOSDATE"});
        NOT_UPDATE_COLUMNS.put("NetworkInfo", new String[]{"NETWORK", "MACADDRESS"});
        NOT_UPDATE_COLUMNS.put("ProcessorInfo", new String[]{"CPUNAME", "SPEED", "VENDOR"});
        NOT_UPDATE_COLUMNS.put("MemoryInfo", new String[]{"TOTALMEMORY"});
    }

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    /** The column that tells the workstation's rows of the table apart; null for a table of one row a workstation. */
    public String getSecPKColumn(String tableName) {
        return SECONDARY_KEYS.get(tableName);
    }

    public Hashtable getNotUpdateColumns() {
        return NOT_UPDATE_COLUMNS;
    }

    /**
     * The workstation's last audit: its LastAuditInfo row, the last audit (AuditHistory) with its failure
     * (AuditFailureInfo) and its scan type and mode (DiscoveryTypeConstants as discovertype and discovermode).
     */
    public DataObject getLastAuditHistory(Long workstationId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
        query.addJoin(new Join("LastAuditInfo", "AuditHistory", new String[]{"LAST_AUDITID"}, new String[]{"AUDITID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AuditHistory", "AuditFailureInfo", new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[]{"SCANTYPE"}, new String[]{"TYPEID"}, "AuditHistory", "discovertype", Join.LEFT_JOIN));
        query.addJoin(new Join("AuditHistory", "DiscoveryTypeConstants", new String[]{"SCANMODE"}, new String[]{"TYPEID"}, "AuditHistory", "discovermode", Join.LEFT_JOIN));
        for (String table : new String[]{"LastAuditInfo", "AuditHistory", "AuditFailureInfo", "discovertype", "discovermode"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), workstationId, 0));
        return DBUtilities.getInstance().getRows(query);
    }
    /**
     * The name a scan's change of a table's column (Table.COLUMN) shows: the field of the table's entity
     * (AssetConstants.TABLENAMEVSENTITYNAME) that the column holds; the column itself when no field holds it.
     */
    public String getTableColumnDisplayValue(String tableColumn) {
        String table = tableColumn.substring(0, tableColumn.indexOf('.'));
        String column = tableColumn.substring(tableColumn.indexOf('.') + 1);
        String entityName = com.calvodex.sdpod.v3api.utils.AssetConstants.TABLENAMEVSENTITYNAME.get(table);
        com.calvodex.sdpod.v3api.entity.Entity entity = entityName == null ? null : com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName);
        if (entity != null) {
            for (com.calvodex.sdpod.v3api.entity.Field field : com.calvodex.sdpod.v3api.entity.EntityFields.getFields(entity)) {
                if (table.equals(field.getTableName()) && column.equals(field.getColumnName())) {
                    return field.getName();
                }
            }
        }
        return column;
    }

    /** The kind of hardware a scanned table holds, by its name (MemoryModuleInfo: MemoryModule). */
    public String getCatetoryForTable(String tableName) {
        return tableName.endsWith("Info") ? tableName.substring(0, tableName.length() - 4) : tableName;
    }
}
