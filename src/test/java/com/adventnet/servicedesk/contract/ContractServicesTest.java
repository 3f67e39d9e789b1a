/*
 * Seeds an in-memory H2 database with a domain scan left in progress, an agent-upgrade
 * notification flag set to true and the administrator's SDAdmin help-desk role, then boots the
 * server once for both tests so its start-up services run against that data. The seeding happens
 * before SDServer.start, so the rows are already there when start-up runs. Each test then polls
 * the database or a static flag for up to ten seconds, since the start-up work may still be
 * running after start returns, and asserts the end state.
 */
package com.adventnet.servicedesk.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.contract.internal.ContractAuditService;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.SDServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The contract area's start-up service, started by SDServer.start through the module framework's stand-in. */
@Tag("own-database")
class ContractServicesTest {

	/**
	 * Shared by both tests; created in start and released in stop.
	 */
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so each
		// newConnection below and the server see the same rows.
		String url = "jdbc:h2:mem:contracts;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
		com.adventnet.servicedesk.server.TestDatabase.use(url);
		// Initialised here, after the URL is chosen, because the seeding inserts below need
		// connections before the server starts.
		RelationalAPI.init();
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO DomainInfo (DOMAINNAME, DISCOVERYSTATUS) VALUES (?, ?)")) {
			ps.setString(1, "corp.example");
			// The first test expects start-up to move this scan from IN_PROGRESS to DISCOVERED.
			ps.setString(2, "IN_PROGRESS");
			ps.executeUpdate();
		}
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)");
				// the administrator's SDAdmin role in his help desk, as the technician's page assigns it
				PreparedStatement role = c.prepareStatement("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
						+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ?")) {
			ps.setString(1, "AGENT");
			ps.setString(2, "UPGRADE NOTIFICATION");
			// Starts as "true"; the second test waits for it to become "false".
			ps.setString(3, "true");
			ps.executeUpdate();
			// The INSERT ... SELECT joins account, login and role by name, so it adds a row only
			// if both the administrator login and the SDAdmin role exist.
			role.setString(1, "administrator");
			role.setString(2, "SDAdmin");
			role.executeUpdate();
		}
		// Port 0 lets Tomcat pick a free port; these tests check only start-up's effects, so the
		// port is never read.
		tomcat = SDServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * The result of rs.next() is not checked, so a missing domain row makes getString throw
	 * instead of returning null.
	 */
	static String discoveryStatus() throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("SELECT DISCOVERYSTATUS FROM DomainInfo WHERE DOMAINNAME = ?")) {
			ps.setString(1, "corp.example");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}

	@Test
	void contractAuditServiceStartsAndEndsLeftOverDomainScans() throws Exception {
		assertTrue(ContractAuditService.iS_SERVICE_STARTED);
		// The loop ends on the expected status or after ten seconds; the assertEquals below then
		// reports the last status read.
		long until = System.currentTimeMillis() + 10000;
		while (!"DISCOVERED".equals(discoveryStatus()) && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertEquals("DISCOVERED", discoveryStatus());
	}

	/**
	 * Returns the first column of the first row as text, so COUNT(*) comes back as a string such
	 * as "1".
	 */
	static String query(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void contractAuditServiceShowsTheAgentUpgradeMessageToTheAdministratorsAndDiscoversNoDomainsOffWindows() throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (!AssetUtil.showAgentUpgradeMsg && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertTrue(AssetUtil.showAgentUpgradeMsg);
		until = System.currentTimeMillis() + 10000;
		while (!"false".equals(query("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ?", "UPGRADE NOTIFICATION")) && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertEquals("false", query("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ?", "UPGRADE NOTIFICATION"));
		// Exactly one ShowAgentUpgrade row must belong to the administrator's user.
		assertEquals("1", query("SELECT COUNT(*) FROM ShowAgentUpgrade u, AaaLogin l WHERE u.USER_ID = l.USER_ID AND l.NAME = ?", "administrator"));
		// A count of 0 means start-up wrote no DomainListAdded setting.
		assertEquals("0", query("SELECT COUNT(*) FROM GlobalConfig WHERE PARAMETER = ?", "DomainListAdded"));
	}
}
