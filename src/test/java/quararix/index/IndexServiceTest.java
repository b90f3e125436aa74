/*
 * JUnit tests that run the real IndexService inside the Jetty host from IndexExample, with the
 * config directory pointed at a temporary folder so the index is created there. All tests share
 * one host and one service, and each test starts from a cleaned index. The tests drive the service
 * directly or through its command queue. They check results as sorted id strings, by direct
 * lookups, or by opening a separate Lucene searcher on the index directory to see what has been
 * committed.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

import quararix.QuararixException;

public class IndexServiceTest {
	@ClassRule
	public static TemporaryFolder configDir = new TemporaryFolder();

	private static Server server;
	private static IndexService service;

	@BeforeClass
	public static void startHost() throws Exception {
		// Set before the host starts, so that the properties file and the index directory end up
		// in the temporary folder.
		System.setProperty("quararix.config.dir", configDir.getRoot().getPath());
		server = IndexExample.startHost();
		service = IndexService.getInstance();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		server.stop();
	}

	@Before
	public void cleanIndex() throws IOException {
		// Runs before every test, so no test sees another's entries; commitAndIndexStatus relies
		// on the resulting EMPTY status.
		service.cleanIndex();
	}

	/**
	 * A plain add with an existing id replaces the entry, but an entry flagged 1 (see manual) is
	 * kept when a plain entry with the same id arrives; another flagged entry does replace it.
	 */
	@Test
	public void addReplacesByIdButNotManualDocuments() throws IOException {
		service.addDocument(doc("d1", "PARAM", "first", null));
		service.addDocument(doc("d1", "PARAM", "second", null));
		// Exactly one d1 remains, so the second add replaced the entry rather than duplicating it.
		assertEquals(1, service.searchByFieldValue("id", "d1").size());
		assertEquals("second", service.searchDocumentById("d1").getName());

		service.addDocuments(Arrays.<IDocument>asList(manual("m1", "manual"), doc("d2", "PARAM", "batch", null)));
		service.addDocument(doc("m1", "PARAM", "automatic", null));
		assertEquals("manual", service.searchDocumentById("m1").getName());
		assertNotNull(service.searchDocumentById("d2"));
		service.addDocument(manual("m1", "manual again"));
		assertEquals("manual again", service.searchDocumentById("m1").getName());
	}

	/**
	 * Deleting by id and in a batch; for the batch only the ids of the given documents matter,
	 * since their other fields are null.
	 */
	@Test
	public void deleteByIdAndBatch() throws IOException {
		service.addDocuments(Arrays.<IDocument>asList(doc("d1", "PARAM", "one", null),
				doc("d2", "PARAM", "two", null), doc("d3", "PARAM", "three", null)));
		service.deleteDocument("d1");
		assertEquals("d2,d3", ids(service.searchByFieldValue("type", "PARAM")));
		service.deleteDocuments(Arrays.<IDocument>asList(doc("d2", null, null, null), doc("d3", null, null, null)));
		assertEquals("", ids(service.searchByFieldValue("type", "PARAM")));
	}

	/**
	 * cleanManualIndex removes only flagged entries and returns true here; the id m1 is then free
	 * for a plain add. cleanIndex afterwards removes everything and leaves the status EMPTY.
	 */
	@Test
	public void cleanManualIndexAndCleanIndex() throws IOException {
		service.addDocuments(Arrays.<IDocument>asList(manual("m1", "manual"), doc("d1", "PARAM", "one", null)));
		assertTrue(service.cleanManualIndex());
		assertNull(service.searchDocumentById("m1"));
		assertNotNull(service.searchDocumentById("d1"));
		service.addDocument(doc("m1", "PARAM", "automatic", null));
		assertEquals("automatic", service.searchDocumentById("m1").getName());

		service.cleanIndex();
		assertEquals(IndexStatus.EMPTY, service.getIndexStatus());
		assertNull(service.searchDocumentById("d1"));
	}

	/**
	 * Status goes from EMPTY to AVAILABLE on the first add; commit makes d1 visible to a separate
	 * searcher; setReindexing reports REINDEXING until it is switched off.
	 */
	@Test
	public void commitAndIndexStatus() throws IOException {
		assertEquals(IndexStatus.EMPTY, service.getIndexStatus());
		service.addDocument(doc("d1", "PARAM", "one", null));
		assertEquals(IndexStatus.AVAILABLE, service.getIndexStatus());
		service.commit();
		assertTrue(committed("d1"));
		service.setReindexing(true);
		assertEquals(IndexStatus.REINDEXING, service.getIndexStatus());
		service.setReindexing(false);

		// Files are deleted only after closeAll; a directory emptied of index files then reports
		// INVALID.
		service.closeAll();
		for (File file : new File(service.getIndexDirectory()).listFiles()) {
			file.delete();
		}
		assertEquals(IndexStatus.INVALID, service.getIndexStatus());
	}

	/**
	 * Keyword search over the addSchema entries: ORDERS is matched in t1's name and in the content
	 * of v1 and x1.
	 */
	@Test
	public void keywordSearch() throws IOException {
		addSchema();
		// Paging: start 0 with size 2 returns two hits, and start 2 returns the one left, so
		// together they are t1, v1 and x1.
		List<IDocument> hits = new ArrayList<IDocument>(service.searchByKeywords("ORDERS", null, null, 0, 2));
		assertEquals(2, hits.size());
		hits.addAll(service.searchByKeywords("ORDERS", null, null, 2, 2));
		assertEquals("t1,v1,x1", ids(hits));

		// Filter type + keeps only the listed types and - drops them; matched words come back
		// wrapped in <b>, in names and in content alike.
		hits = service.searchByKeywords("ORDERS", Arrays.asList("BASETABLE"), "+", 0, 10);
		assertEquals("t1", ids(hits));
		assertEquals("<b>ORDERS</b>", hits.get(0).getName());
		hits = service.searchByKeywords("ORDERS", Arrays.asList("BASETABLE", "BASEVIEW"), "-", 0, 10);
		assertEquals("v1", ids(hits));
		assertEquals("select AMOUNT from <b>ORDERS</b>", hits.get(0).getContent());

		// ORD* finds t1, v1 and v2, whose names begin with ORDERS or Order, but not x1, which
		// holds ORDERS only in its content; bare ORD matches no whole word and finds nothing.
		assertEquals("t1,v1,v2", ids(service.searchByKeywords("ORD*", null, null, 0, 10)));
		assertEquals("", ids(service.searchByKeywords("ORD", null, null, 0, 10)));
		// Searching for an id finds that entry alone; t1 lists f1 in affid but is not a hit.
		assertEquals("f1", ids(service.searchByKeywords("f1", null, null, 0, 10)));
		try {
			// A negative start is rejected with a QuararixException whose message is the bare
			// error code.
			service.searchByKeywords("ORDERS", null, null, -1, 10);
			fail();
		} catch (QuararixException e) {
			assertEquals("PARAMETER_VALUE_INVALID", e.getMessage());
		}
	}

	/**
	 * presearch returns strings: the hit count, 3 for ORDERS as in keywordSearch, followed by a
	 * number that must not be negative.
	 */
	@Test
	public void presearchCountsHits() throws IOException {
		addSchema();
		List<String> result = service.presearch("ORDERS", null, null);
		assertEquals("3", result.get(0));
		assertTrue(Long.parseLong(result.get(1)) >= 0);
	}

	/**
	 * The expected users of t1 are f1, listed in t1's affid, p1 and v1, whose content mentions t1
	 * or ORDERS, and v2, which lists t1 in refid; x1, a BASEVIEW that also mentions ORDERS, is not
	 * among them.
	 */
	@Test
	public void searchByReferencedFindsUsers() throws IOException {
		addSchema();
		IDocument table = service.searchDocumentById("t1");
		assertEquals("f1,p1,v1,v2", ids(service.searchByReferenced(table, null, false)));
		assertEquals("v1", ids(service.searchByReferenced(table, Arrays.asList("RAWSQL_BUSINESS_VIEW"), false)));
		// f1, named AMOUNT, is used only by v1, whose content mentions AMOUNT.
		assertEquals("v1", ids(service.searchByReferenced(service.searchDocumentById("f1"), null, false)));
	}

	/**
	 * The refid lists form a cycle: a lists b, b lists c and c lists a. One level up from c gives
	 * b, and the recursive walk reaches each node once, c included, and then stops. The type
	 * filter applies to the results, not to the walk, since a is reached only through b, which is
	 * a PARAM.
	 */
	@Test
	public void searchByReferencedRecursesThroughCycle() throws IOException {
		addCycle();
		IDocument c = service.searchDocumentById("c");
		assertEquals("b", ids(service.searchByReferenced(c, null, false)));
		assertEquals("a,b,c", ids(service.searchByReferenced(c, null, true)));
		assertEquals("a", ids(service.searchByReferenced(c, Arrays.asList("TEXT_BUSINESS_VIEW"), true)));
	}

	/**
	 * The probe a is built with an empty refid, so the b found must come from the refid stored in
	 * the index. The recursive walk reaches b, c and a, and the CALC_FIELD filter keeps c, which
	 * lies two steps away.
	 */
	@Test
	public void searchReferringToFollowsIndexedRefid() throws IOException {
		addCycle();
		IDocument a = doc("a", null, null, null);
		assertEquals("b", ids(service.searchReferringTo(a, null, false)));
		assertEquals("a,b,c", ids(service.searchReferringTo(a, null, true)));
		assertEquals("c", ids(service.searchReferringTo(a, Arrays.asList("CALC_FIELD"), true)));
	}

	/**
	 * Every field survives add and lookup; refid is compared as a set so its order does not
	 * matter.
	 */
	@Test
	public void lookUpByIdAndFieldValue() throws IOException {
		IndexDocument doc = doc("d1", "PARAM", "Name", "Content", "r1", "r2");
		doc.setAlias("Alias");
		doc.setDesc("Desc");
		doc.setPath("/path");
		doc.setFlag("0");
		doc.setLastModified("20261217");
		doc.setExtended("extended");
		doc.setAffid(Arrays.asList("x1"));
		service.addDocument(doc);
		IDocument found = service.searchDocumentById("d1");
		assertEquals(Arrays.asList("Name", "Alias", "Desc", "PARAM", "/path", "Content", "0", "20261217", "extended"),
				Arrays.asList(found.getName(), found.getAlias(), found.getDesc(), found.getType(), found.getPath(),
						found.getContent(), found.getFlag(), found.getLastModified(), found.getExtended()));
		assertEquals(new HashSet<String>(Arrays.asList("r1", "r2")), new HashSet<String>(found.getRefid()));
		assertEquals(Arrays.asList("x1"), found.getAffid());
		// An unknown id gives null, not an exception.
		assertNull(service.searchDocumentById("d2"));
		assertEquals("d1", ids(service.searchByFieldValue("type", "PARAM")));
	}

	/**
	 * Each round rewrites d1, and then four threads released together look it up at once. After
	 * 100 rounds the process must hold fewer than 50 file descriptors more than before, so lookups
	 * that leave searchers open make the test fail.
	 */
	@Test
	public void concurrentLookUpsAfterAWriteLeaveNoSearcherOpen() throws Exception {
		// This cast works only where the platform's OS bean is the Unix one.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			service.addDocument(doc("d1", "PARAM", "one", null));
			long openFiles = os.getOpenFileDescriptorCount();
			for (int i = 0; i < 100; i++) {
				service.addDocument(doc("d1", "PARAM", "one", null));
				// A new barrier each round, sized to the four tasks, so that all lookups start
				// together right after the write.
				final CyclicBarrier barrier = new CyclicBarrier(4);
				List<Future<IDocument>> lookUps = new ArrayList<Future<IDocument>>();
				for (int t = 0; t < 4; t++) {
					lookUps.add(pool.submit(() -> {
						barrier.await();
						return service.searchDocumentById("d1");
					}));
				}
				for (Future<IDocument> lookUp : lookUps) {
					assertNotNull(lookUp.get());
				}
			}
			assertTrue(os.getOpenFileDescriptorCount() < openFiles + 50);
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * A new folder gives an empty index there; switching back reopens the first index with its
	 * entries, and m1's manual flag still blocks a plain add with its id.
	 */
	@Test
	public void setIndexDirectoryKeepsEachIndex() throws IOException {
		String first = service.getIndexDirectory();
		service.addDocuments(Arrays.<IDocument>asList(manual("m1", "manual"), doc("d1", "PARAM", "one", null)));
		String second = configDir.newFolder().getPath();
		service.setIndexDirectory(second);
		assertEquals(second, service.getIndexDirectory());
		assertEquals(IndexStatus.EMPTY, service.getIndexStatus());

		service.setIndexDirectory(first);
		assertEquals(IndexStatus.AVAILABLE, service.getIndexStatus());
		assertNotNull(service.searchDocumentById("d1"));
		service.addDocument(doc("m1", "PARAM", "automatic", null));
		assertEquals("manual", service.searchDocumentById("m1").getName());
	}

	/**
	 * Commands run in the order they are submitted, on a background thread. The test polls the
	 * disk until the last command's entry is committed and only then checks earlier ones: d1 was
	 * added and then deleted, m1 survives until CLEAN_MANUAL_INDEX, and CLEAN_INDEX removes d2.
	 */
	@Test
	public void commandQueueRunsInOrderAndCommits() throws Exception {
		service.addCommand(command(IndexCommandType.ADD_DOCUMENT, 0, manual("m1", "manual"), doc("d1", "PARAM", "one", null)));
		service.addCommand(command(IndexCommandType.DELETE_DOCUMENT, 0, doc("d1", null, null, null)));
		service.addCommand(command(IndexCommandType.ADD_DOCUMENT, 0, doc("d2", "PARAM", "two", null)));
		// Polled through a separate searcher, so this also shows that the queue commits without an
		// explicit commit call.
		waitFor(() -> committed("d2"));
		assertTrue(committed("m1"));
		assertFalse(committed("d1"));

		service.addCommand(command(IndexCommandType.CLEAN_MANUAL_INDEX, 0));
		service.addCommand(command(IndexCommandType.ADD_DOCUMENT, 0, doc("d3", "PARAM", "three", null)));
		waitFor(() -> committed("d3"));
		assertFalse(committed("m1"));
		assertTrue(committed("d2"));

		service.addCommand(command(IndexCommandType.CLEAN_INDEX, 0));
		service.addCommand(command(IndexCommandType.ADD_DOCUMENT, 0, doc("d4", "PARAM", "four", null)));
		waitFor(() -> committed("d4"));
		assertFalse(committed("d2"));
	}

	/**
	 * Progress is -1 before any rebuild. BEGIN, COUNT 2 and one REBUILD_INDEX document give 50,
	 * that is 1 of 2 documents times 100. During the rebuild the status is REINDEXING and keyword
	 * searches fail with REBUILD_INDEX_IS_RUNNING. After the second document and END, progress is
	 * 100, and d1, d2 and the later plain add d3 are all present.
	 */
	@Test
	public void rebuildRefusesSearchesAndReportsProgress() throws Exception {
		// A delta of 0 demands exact equality.
		assertEquals(-1, service.getRebuildIndexProgress(), 0);
		service.addCommand(command(IndexCommandType.REBUILD_INDEX_BEGIN, 0));
		service.addCommand(command(IndexCommandType.REBUILD_INDEX_COUNT, 2));
		service.addCommand(command(IndexCommandType.REBUILD_INDEX, 0, doc("d1", "PARAM", "one", null)));
		waitFor(() -> service.getRebuildIndexProgress() == 50);
		assertEquals(IndexStatus.REINDEXING, service.getIndexStatus());
		try {
			service.searchByKeywords("one", null, null, 0, 10);
			fail();
		} catch (QuararixException e) {
			assertEquals("REBUILD_INDEX_IS_RUNNING", e.getMessage());
		}

		service.addCommand(command(IndexCommandType.REBUILD_INDEX, 0, doc("d2", "PARAM", "two", null)));
		service.addCommand(command(IndexCommandType.REBUILD_INDEX_END, 0));
		service.addCommand(command(IndexCommandType.ADD_DOCUMENT, 0, doc("d3", "PARAM", "three", null)));
		waitFor(() -> committed("d3"));
		assertEquals(100, service.getRebuildIndexProgress(), 0);
		assertEquals("d1,d2,d3", ids(service.searchByFieldValue("type", "PARAM")));
	}

	/**
	 * Builds a plain entry; refid is the varargs list, which is empty, not null, when no ids are
	 * given.
	 */
	static IndexDocument doc(String id, String type, String name, String content, String... refids) {
		IndexDocument doc = new IndexDocument();
		doc.setId(id);
		doc.setType(type);
		doc.setName(name);
		doc.setContent(content);
		doc.setRefid(Arrays.asList(refids));
		return doc;
	}

	/**
	 * In these tests flag 1 marks an entry as manual: plain adds do not replace it, and
	 * cleanManualIndex removes it.
	 */
	private static IndexDocument manual(String id, String name) {
		IndexDocument doc = doc(id, "PARAM", name, null);
		doc.setFlag("1");
		return doc;
	}

	/**
	 * Fixed schema for the search tests; only t1 has affid and only v2 has a non-empty refid.
	 */
	private static void addSchema() throws IOException {
		IndexDocument table = doc("t1", "BASETABLE", "ORDERS", null);
		table.setAffid(Arrays.asList("f1"));
		service.addDocuments(Arrays.<IDocument>asList(table,
				doc("v1", "RAWSQL_BUSINESS_VIEW", "Order view", "select AMOUNT from ORDERS"),
				doc("v2", "TEXT_BUSINESS_VIEW", "Order text", null, "t1"),
				doc("f1", "FIELD", "AMOUNT", null),
				doc("p1", "PARAM", "Limit", "t1 > 0"),
				doc("x1", "BASEVIEW", "Archive", "ORDERS")));
	}

	/**
	 * Three entries of different types whose refid lists form the cycle a, b, c and back to a.
	 */
	private static void addCycle() throws IOException {
		service.addDocuments(Arrays.<IDocument>asList(doc("a", "TEXT_BUSINESS_VIEW", "A", null, "b"),
				doc("b", "PARAM", "B", null, "c"), doc("c", "CALC_FIELD", "C", null, "a")));
	}

	/**
	 * Sorted, comma-joined ids, so assertions do not depend on hit order; an empty list gives "".
	 */
	private static String ids(List<IDocument> docs) {
		List<String> ids = new ArrayList<String>();
		for (IDocument doc : docs) {
			ids.add(doc.getId());
		}
		Collections.sort(ids);
		return String.join(",", ids);
	}

	/**
	 * Opens a fresh searcher on the index directory, so only committed entries count; it is closed
	 * on each call so that it holds no files.
	 */
	private static boolean committed(String id) throws IOException {
		IndexSearcher searcher = new IndexSearcher(service.getIndexDirectory());
		try {
			return searcher.search(new TermQuery(new Term("id", id)), 1).totalHits > 0;
		} finally {
			searcher.close();
		}
	}

	/**
	 * Polls every 20 ms and fails the test after 10 s.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Anonymous command; getDocumnetList returns a fixed-size list over the varargs, which is
	 * empty when no documents are given.
	 */
	private static IIndexCommand command(final IndexCommandType type, final int intValue, final IDocument... docs) {
		return new IIndexCommand() {
			@Override
			public IndexCommandType getIndexCommandType() {
				return type;
			}

			@Override
			public int getIntValue() {
				return intValue;
			}

			@Override
			public List<IDocument> getDocumnetList() {
				return Arrays.asList(docs);
			}
		};
	}
}
