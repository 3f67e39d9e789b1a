package com.calvodex.servicedesk.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The search index: records queued for a search module are indexed by LuceneIndexerTask (task-schedules.conf) and found by a search. */
class SearchIndexTest {

	@BeforeAll
	static void open() throws Exception {
		System.setProperty("servicedesk.db.url", "jdbc:h2:mem:searchindex;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		System.setProperty("servicedesk.home", "target/searchindex-home-" + System.nanoTime());
		RelationalAPI.init();
	}

	static long insertResource(String name) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO Resources (RESOURCENAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, name);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	@Test
	void theIndexerTaskIndexesQueuedRecordsAndDeletesThemFromTheIndex() throws Exception {
		MDHThreadLocal.setHelpdeskId(1L);
		LuceneIndexUtil index = LuceneIndexUtil.getInstance();
		Long asset = index.getSearchModuleID("Asset");
		long printer = insertResource("Printer Kestrel");
		long scanner = insertResource("Scanner Osprey");
		index.handleIndexRecord(asset, printer, 1);
		index.handleIndexRecord(asset, scanner, 1);
		assertTrue(index.search(asset, "kestrel").isEmpty());

		Scheduler.runTask("com.calvodex.servicedesk.lucene.task.LuceneIndexerTask", null);
		assertEquals(List.of(printer), index.search(asset, "kestrel"));
		assertEquals(List.of(scanner), index.search(asset, "osprey"));

		index.handleIndexRecord(asset, printer, 3);
		Scheduler.runTask("com.calvodex.servicedesk.lucene.task.LuceneIndexerTask", null);
		assertTrue(index.search(asset, "kestrel").isEmpty());
	}
}
