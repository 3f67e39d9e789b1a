/*
 * Covers the search index in two ways. First, in one in-memory database, records are queued for
 * indexing, the indexer task is run on demand, and the search results are checked before and after
 * it runs. Second, the program's own write paths add an asset and a solution to a file database.
 * That database is closed, and ReIndexData runs in a separate JVM for each module against it. The
 * Lucene index folders those runs leave are then opened directly and their terms counted. The
 * servicedesk.home and servicedesk.db.url system properties are shared by both tests, and the
 * second test puts the database URL back when it is done.
 */
package com.calvodex.servicedesk.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The search index (ReIndexData, the command, rebuilds a module's): records queued for a search module are indexed by LuceneIndexerTask (task-schedules.conf) and found by a search. */
class SearchIndexTest {

	@BeforeAll
	static void open() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:searchindex;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// A home folder named by nanoTime gives each run its own index files.
		System.setProperty("servicedesk.home", "target/searchindex-home-" + System.nanoTime());
		RelationalAPI.init();
	}

	/**
	 * Adds a resource by name and returns the key the database generated for it.
	 */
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
		// The help desk has to be set on this thread before the index calls.
		MDHThreadLocal.setHelpdeskId(1L);
		LuceneIndexUtil index = LuceneIndexUtil.getInstance();
		Long asset = index.getSearchModuleID("Asset");
		long printer = insertResource("Printer Kestrel");
		long scanner = insertResource("Scanner Osprey");
		// Queueing with 1 records a pending entry and does not index by itself, so the search
		// right after still finds nothing.
		index.handleIndexRecord(asset, printer, 1);
		index.handleIndexRecord(asset, scanner, 1);
		assertTrue(index.search(asset, "kestrel").isEmpty());

		// The assertions that follow rely on the queued records being indexed by the time runTask
		// returns.
		Scheduler.runTask("com.calvodex.servicedesk.lucene.task.LuceneIndexerTask", null);
		// The search is given the lower-case word; the resource names hold it capitalised.
		assertEquals(List.of(printer), index.search(asset, "kestrel"));
		assertEquals(List.of(scanner), index.search(asset, "osprey"));

		// Queueing the printer again with 3 takes it out of the index once the task runs.
		index.handleIndexRecord(asset, printer, 3);
		Scheduler.runTask("com.calvodex.servicedesk.lucene.task.LuceneIndexerTask", null);
		assertTrue(index.search(asset, "kestrel").isEmpty());
	}

	@Test
	void reIndexDataRebuildsAModulesIndexWhileTheServerIsStopped() throws Exception {
		File home = new File("target/reindex-home-" + System.nanoTime()).getAbsoluteFile();
		// A file database, unlike an in-memory one, can be opened by the separate ReIndexData
		// processes.
		String url = "jdbc:h2:file:" + new File(home, "db/servicedesk").getPath() + ";MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		// The in-memory URL is saved here and restored in finally, so later tests go back to it.
		String memory = System.getProperty("servicedesk.db.url");
		System.setProperty("servicedesk.db.url", url);
		long id;
		long solution;
		try {
			RelationalAPI.init();
			// an asset as the program adds it, in the help desk of the thread
			MDHThreadLocal.setHelpdeskId(1L);
			Row asset = new Row("Resources");
			asset.set("RESOURCENAME", "Plotter Merlin");
			DataObject added = new WritableDataObject();
			added.addRow(asset);
			// DataAccess.add returns the stored rows, from which the generated RESOURCEID is read.
			id = (Long) DataAccess.add(added).getFirstRow("Resources").get("RESOURCEID");
			// a solution, as the Solutions licence's path adds it
			try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(
					"INSERT INTO Solution (TITLE, DESCRIPTION, HELPDESKID) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, "Heron printer jams");
				ps.setString(2, "Open the rear tray.");
				ps.setLong(3, 1L);
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					rs.next();
					solution = rs.getLong(1);
				}
			}
		} finally {
			// Shut down before the command runs, so this JVM no longer holds the database file the
			// command opens.
			RelationalAPI.shutdown();
			System.setProperty("servicedesk.db.url", memory);
		}
		int port;
		// The socket is closed before the port is used, so the port was only free when it was
		// picked.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		new File(home, "conf").mkdirs();
		// A minimal server.xml naming that port is written into the home folder's conf.
		Files.writeString(new File(home, "conf/server.xml").toPath(), "<Server><Connector port=\"" + port + "\" scheme=\"http\"/></Server>");
		for (String module : new String[] {"Asset", "Solution"}) {
			// Each module is reindexed by a fresh JVM with this test's classpath, with the
			// database, home and server folder passed as system properties.
			Process command = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
					"-Dservicedesk.db.url=" + url, "-Dservicedesk.home=" + home, "-Dserver.dir=" + home,
					"com.calvodex.servicedesk.lucene.tools.ReIndexData", module).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child never blocks on a full pipe; stderr
			// is merged into it.
			String out = new String(command.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			command.waitFor();
			// Success is judged from the printed text, not from the exit code.
			assertTrue(out.contains("Successfully reindexed") && !out.contains("Exception while reindexing"), out);
		}
		try (FSDirectory directory = FSDirectory.open(new File(home, "LuceneIndex/Asset_index")); IndexReader reader = IndexReader.open(directory)) {
			// A docFreq of 1 on the id term means exactly one document for that record.
			assertEquals(1, reader.docFreq(new Term("id", String.valueOf(id))));
			// The word is counted in lower case in the data field.
			assertEquals(1, reader.docFreq(new Term("data", "merlin")));
		}
		try (FSDirectory directory = FSDirectory.open(new File(home, "LuceneIndex/Solution_index")); IndexReader reader = IndexReader.open(directory)) {
			assertEquals(1, reader.docFreq(new Term("id", String.valueOf(solution))));
			// The solution's title word is counted in the TITLE field, also in lower case.
			assertEquals(1, reader.docFreq(new Term("TITLE", "heron")));
		}
	}
}
