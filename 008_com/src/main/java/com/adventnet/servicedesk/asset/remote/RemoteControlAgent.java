/*
 * Answers remote-control lookups with one query each against the persistence layer: the login
 * stored for a workstation, the tool to fall back on, a tool's id by name, and the command a tool
 * runs for the viewer's OS. The public methods keep no state between calls, so they can be called
 * in any order. getRdsCredential copies columns through putIfSet, and getCommandToExecute picks
 * the OS row through matches.
 */
package com.adventnet.servicedesk.asset.remote;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The remote control tools (RdsMethods, with their command for each client OS in RdsCommands and
 * Commands) and the credential kept for a workstation's remote sessions (WsRdsCredentials).
 */
public class RemoteControlAgent {

	/** USERNAME, PASSWORD and DOMAINNAME of the workstation's remote control credential; empty without one. */
	public Properties getRdsCredential(Long wsId) throws Exception {
		Properties prop = new Properties();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WsRdsCredentials"));
		sq.addJoin(new Join("WsRdsCredentials", "Credentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 2));
		sq.addJoin(new Join("Credentials", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, 1));
		sq.addJoin(new Join("Credentials", "RdsCredentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 1));
		sq.addSelectColumn(Column.getColumn("WsRdsCredentials", "*"));
		sq.addSelectColumn(Column.getColumn("Credentials", "*"));
		sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
		sq.addSelectColumn(Column.getColumn("RdsCredentials", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsId, 0));
		DataObject credDO = DataAccessUtil.getInstance().get(sq);
		if (credDO == null || !credDO.containsTable("Credentials")) {
			return prop;
		}
		// A null column leaves its key out, so USERNAME can be present while PASSWORD or
		// DOMAINNAME is missing, and callers then get null from getProperty.
		putIfSet(prop, "USERNAME", credDO.getFirstValue("Credentials", "USERNAME"));
		if (credDO.containsTable("PasswordInfo")) {
			putIfSet(prop, "PASSWORD", credDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD"));
		}
		if (credDO.containsTable("RdsCredentials")) {
			putIfSet(prop, "DOMAINNAME", credDO.getFirstValue("RdsCredentials", "DOMAINNAME"));
		}
		return prop;
	}

	/** The tool that a session is recorded against when none is named: the first enabled one as the settings list them. */
	public Long getDefaultRDSId() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsMethods"));
		sq.addSelectColumn(Column.getColumn("RdsMethods", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("RdsMethods", "ISENABLED"), true, 0));
		// These sorts decide which enabled row getFirstValue sees: rows are ordered on
		// ISJREPLUGINREQUIRED first, with NAME used only to break ties.
		sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "ISJREPLUGINREQUIRED"), true));
		sq.addSortColumn(new SortColumn(Column.getColumn("RdsMethods", "NAME"), true));
		DataObject rdsDO = DataAccessUtil.getInstance().get(sq);
		// Null when no tool is enabled; the containsTable check keeps getFirstValue off an empty
		// result.
		return rdsDO.containsTable("RdsMethods") ? (Long) rdsDO.getFirstValue("RdsMethods", "RDSID") : null;
	}

	/** The Desktop Central tool. */
	public Long getDCRDSId() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "NAME"), "Desktop Central", 0), "RDSID");
	}

	/**
	 * The command that the tool runs on a client of the given OS (matched against OSType's
	 * patterns) to reach the workstation, or null when the tool has none for that OS.
	 */
	public String getCommandToExecute(Long wsId, Long rdsId, String clientOSType) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsCommands"));
		sq.addJoin(new Join("RdsCommands", "Commands", new String[]{"COMMANDID"}, new String[]{"COMMANDID"}, 2));
		sq.addJoin(new Join("RdsCommands", "OSType", new String[]{"OSTYPEID"}, new String[]{"OSTYPEID"}, 2));
		sq.addSelectColumn(Column.getColumn("RdsCommands", "*"));
		sq.addSelectColumn(Column.getColumn("Commands", "*"));
		sq.addSelectColumn(Column.getColumn("OSType", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("RdsCommands", "RDSID"), rdsId, 0));
		// USAGE_ORDER sets which OS row is tried first, and the first row whose patterns match
		// wins. With rows windows (order 1) and windows 10 (order 2), a client reporting Windows
		// 10 Pro matches both and gets the order-1 row's command.
		sq.addSortColumn(new SortColumn(Column.getColumn("OSType", "USAGE_ORDER"), true));
		DataObject commandDO = DataAccessUtil.getInstance().get(sq);
		// The query has already run when clientOSType is null; a tool with no command rows also
		// yields null.
		if (clientOSType == null || !commandDO.containsTable("OSType")) {
			return null;
		}
		Iterator it = commandDO.getRows("OSType");
		while (it.hasNext()) {
			Row osRow = (Row) it.next();
			if (matches((String) osRow.get("PATTERN"), clientOSType)) {
				// Both lookups run on the DataObject already fetched: first the RdsCommands row of
				// the matched OSTYPEID, then that row's COMMAND text.
				Long commandId = (Long) commandDO.getValue("RdsCommands", "COMMANDID", new Criteria(Column.getColumn("RdsCommands", "OSTYPEID"), osRow.get("OSTYPEID"), 0));
				return (String) commandDO.getValue("Commands", "COMMAND", new Criteria(Column.getColumn("Commands", "COMMANDID"), commandId, 0));
			}
		}
		return null;
	}

	/**
	 * Each comma-separated piece is its own case-insensitive regex, searched anywhere in the name,
	 * and the pieces are not trimmed. With "win, mac", Windows 11 matches win, but MacOS misses "
	 * mac" because the leading space is kept. An invalid piece throws PatternSyntaxException.
	 */
	private static boolean matches(String patterns, String osName) {
		if (patterns == null) {
			return false;
		}
		for (String p : patterns.split(",")) {
			Matcher m = Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(osName);
			if (m.find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Properties rejects null values with a NullPointerException, so null columns are skipped
	 * rather than stored.
	 */
	private static void putIfSet(Properties prop, String key, Object value) {
		if (value != null) {
			prop.setProperty(key, value.toString());
		}
	}
}
