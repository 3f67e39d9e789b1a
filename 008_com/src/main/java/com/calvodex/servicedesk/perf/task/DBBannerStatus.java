package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;

/**
 * The database performance strip of the administrators' header: shown (show_strip) when the database is SQL Server
 * and its read committed snapshot isolation is off (rcsi_enabled). Other databases have no such setting.
 */
public class DBBannerStatus {

    private static final DBBannerStatus INSTANCE = new DBBannerStatus();

    public static DBBannerStatus getInstance() {
        return INSTANCE;
    }

    public JSONObject getStatus() throws Exception {
        JSONObject status = new JSONObject();
        boolean showStrip = false;
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = DB_NAME()")) {
                boolean rcsi = rs.next() && rs.getBoolean(1);
                status.put("rcsi_enabled", rcsi);
                showStrip = !rcsi;
            }
        }
        status.put("show_strip", showStrip);
        return status;
    }
}
