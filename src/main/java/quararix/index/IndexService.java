/*
 * Keeps a single shared Lucene index of documents and serves adds, deletes, keyword searches and
 * reference-graph searches over it. One Directory is held, with at most one of an IndexWriter or
 * an IndexSearcher open at a time. ensureProcessable closes the searcher before writes and closes
 * the writer before reads, and every public operation runs under one read/write lock. init lazily
 * reads the index location and the storage class from properties and starts a background thread.
 * That thread takes queued commands in order, including the rebuild begin/count/end steps that
 * drive the reindexing flag and progress. Document, optimize and manual-id counters are static
 * state shared by all these paths.
 */
package quararix.index;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriter.MaxFieldLength;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;

import quararix.QuararixException;
import quararix.index.store.DiskStore;
import quararix.index.store.IStore;
import quararix.index.store.ace.ACEFile;
import quararix.repository.DAOModule;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

/**
 * getInstance hands out one shared instance and the constructor does no setup, so storeHelper and
 * indexDir exist only after init has run from getIndexStatus, setIndexDirectory or
 * getIndexDirectory.
 */
public class IndexService extends AbstractIndexService implements IIndexService {
	private static final Logger log = Logger.getLogger(IndexService.class);
	
	private static IndexService instance = null;

	/**
	 * Searches share the read lock and changes take the write lock. Reentrancy lets write-lock
	 * holders call the read paths, as refreshManualDocIds and setIndexDirectory do.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	
	/**
	 * The same analyzer tokenizes analyzed fields at index time and parses and highlights queries,
	 * so query terms line up with indexed terms.
	 */
	private static StandardAnalyzer standardAnalyzer = new ContentStandardAnalyzer();
	
	/**
	 * changeOptimizeCounter calls optimize once this many counted changes have piled up.
	 */
	private static final int OPTIMIZE_NUM = 200;
	/**
	 * The merge factor and RAM buffer size are applied to every writer in updateIndexParameter.
	 */
	private static final int MERGE_FACTOR = 100;
	private static final int RAM_BUFFER_SIZE_MB = 300;
	private static int optimizeCounter = 0;
	/**
	 * -1 means no rebuild has begun since the last updateIndexObjects, and getRebuildIndexProgress
	 * then reports -1.
	 */
	private static int rebuildCount = -1;
	private static int rebuildIndex = -1;
	/**
	 * A running estimate adjusted through updateNumDocsByOffset and clamped at zero. It is read
	 * from the writer only in updateIndexObjects.
	 */
	private static int numDocs = -1;
	private static int updateIndexCount = 0;
	private Directory directory = null;
	private IndexWriter indexWriter = null;
	private IndexSearcher indexSearcher = null;
	
	/**
	 * The queue is unbounded, so put in addCommand never waits for capacity, and CmdExecutor is
	 * its only consumer.
	 */
	private static BlockingQueue<IIndexCommand> cmdQueue = new LinkedBlockingQueue<IIndexCommand>();
	/**
	 * While true, searches throw REBUILD_INDEX_IS_RUNNING, optimize is deferred, and add/delete
	 * commands skip their commit.
	 */
	private static boolean reindexing = false;
	private static String indexConfigFile;
	private static String indexDirKey;
	private static String indexDir;
	/**
	 * For source documents of these types, searchByReferencedInternal also matches the source's
	 * name inside the content of documents whose type is in searchContentTypeSet.
	 */
	private final static Set<String> nameCheckTypeSet =
		new HashSet<String>(Arrays.asList(new String[] {"BASETABLE", "BASETABLE_REF", "BASEVIEW", "BASEVIEW_REF", "FIELD", "USER_PROPERTY"}));
	private final static Set<String> searchContentTypeSet =
		new HashSet<String>(Arrays.asList(new String[] {"TEXT_BUSINESS_VIEW", "RAWSQL_BUSINESS_VIEW", "PARAM", "CALC_FIELD", "USER_PROPERTY"}));
	/**
	 * Ids of documents stored with flag "1". addDocuments skips any non-manual document whose id
	 * is in this set, so manual entries win.
	 */
	private static Set<String> manualDocIdSet = new HashSet<String>();
	private Thread cmdThread;
	private IStore storeHelper = null;

	protected IndexService() {
	}
	
	/**
	 * The first check skips the lock once set up. The second check, inside synchronized, lets only
	 * one thread run the setup and start the command thread.
	 */
	boolean initFlag = false;
	private void init() {
		if (initFlag) {
			return;
		}
		synchronized (this) {
			if (!initFlag){
				//initDir
				ServletContext context = IndexListener.getInstance().getContext();
				indexConfigFile = ConfigHelper.getInstance().getConfigPropFileName();
				indexDirKey = CommonUtil.getInstance().getConfigKeyName(context, "indexDir");
				log.info("properties config file: " + indexConfigFile + ", indexDirKey: " + indexDirKey);
				try {
					// On IOException indexDir keeps its prior value, so ensureMakeDir below
					// decides whether anything opens.
					indexDir = loadIndexDirectory();
				} catch (IOException e1) {
					log.error(e1.getMessage(), e1);
				}
				//initStore
				String classNameKey = CommonUtil.getInstance().getConfigKeyName(context, "indexStore");
				try {
					String className = null;					
					// The store class name is taken from the WEB-INF properties resource when
					// present, otherwise from the config file. An empty or missing name falls back
					// to DiskStore.
					InputStream input = context.getResourceAsStream("/WEB-INF/" + ServerUtil.getPropertiesFileName());
					if(input != null){
						Properties p = new Properties();
						p.load(input);
						input.close();
						className = p.getProperty(classNameKey);
					} else{
						File file = new File(indexConfigFile);
						if (file.exists() && file.isFile()) {
							Properties p = new Properties();
							try (FileInputStream fis = new FileInputStream(file)) {
								p.load(fis);
							}
							className = p.getProperty(classNameKey);
						}
					}
					if (className == null || "".equals(className)) {
						storeHelper = new DiskStore();
					} else {
						// The class must implement IStore and have a public no-argument
						// constructor. Any failure is logged and, because storeHelper stays null,
						// DiskStore is used below.
						storeHelper = (IStore) Class.forName(className)
								.newInstance();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				if (storeHelper == null) {
					storeHelper = new DiskStore();
				}

				// The index objects open only if the directory can be made. Otherwise writer and
				// searcher stay null and getIndexStatus reports INVALID.
				if (storeHelper.ensureMakeDir(indexDir)) {
					updateIndexObjects();
				}
				// The flag is set before the thread starts. Later init calls return early, so only
				// one executor thread is started per instance.
				initFlag = true;
				cmdThread = new Thread(null,new CmdExecutor(),"IndexCmdExecutor");
				cmdThread.start();
			}
		}
	}

	/**
	 * Reopens everything at the current indexDir. A temporary searcher reloads the manual ids and
	 * is closed before the writer opens, so only one is live. It also resets the rebuild state, so
	 * progress reads -1 afterwards.
	 */
	private void updateIndexObjects() {
		closeAll(false);
		try {
			directory = storeHelper.createDirectory(indexDir);
			// Every call, whether at start, from setIndexDirectory or from recovery in
			// getIndexStatus, appends to an existing index at that location.
			boolean create = false;
			MaxFieldLength maxFieldLen = MaxFieldLength.UNLIMITED;
			try {
				indexSearcher = new IndexSearcher(directory);
				refreshManualDocIds();
				indexSearcher.close();
				indexSearcher = null;
				indexWriter = new IndexWriter(directory, standardAnalyzer, create,
						maxFieldLen);
			} catch (FileNotFoundException e) {
				log.warn(e.getMessage());
				create = true;
				indexWriter = new IndexWriter(directory, standardAnalyzer, create,
						maxFieldLen);
				manualDocIdSet.clear();
			}
			// updateIndexCount is only incremented here and not read elsewhere in the class.
			updateIndexCount++;
			updateIndexParameter();
			reindexing = false;
			optimizeCounter = 0;
			rebuildCount = -1;
			rebuildIndex = -1;
			numDocs = indexWriter.numDocs();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers get the same instance.
	 */
	public static synchronized IndexService getInstance() {
		if (instance == null) {
			instance = new IndexService();
		}
		return instance;
	}

	/**
	 * Registers ACEFile with the DAO module. Failures are logged and not rethrown.
	 */
	@Override
	public void activate(){
		try{
			DAOModule.getInstance().addPOJOClass(ACEFile.class);
		}catch (Exception ex){
			log.error("activate error:", ex);
		}		
	}

	/**
	 * Wraps one document in a list, so it follows the same replace and manual-id rules as
	 * addDocuments. Null is ignored.
	 */
	@Override
	public void addDocument(IDocument doc) throws IOException {
		if (doc == null) {
			return;
		}
		List<IDocument> docs = new ArrayList<IDocument>();
		docs.add(doc);
		addDocuments(docs);
	}

	/**
	 * Each document replaces any stored document with the same id: it is deleted by id, then
	 * added. A non-manual document whose id belongs to a manual entry is skipped.
	 */
	@Override
	public void addDocuments(List<IDocument> docs) throws IOException {
		if (docs == null || docs.size() == 0) {
			return;
		}
		writeLock.lock();
		try {
			ensureProcessable(true);
			Set<String> ids = new HashSet<String>();
			for (IDocument doc : docs) {
				String flag = doc.getFlag();
				String id = doc.getId();
				// manually added documents (flag "1") are not replaced by other documents
				if ("1".equals(flag)) {
					ids.add(id);
				} else if (manualDocIdSet.contains(id)) {
					continue;
				}
				// This reenters the write lock. It also lowers numDocs by one and adds one to the
				// optimize counter for each processed document.
				deleteDocument(id);
				indexWriter.addDocument(getDocument(doc));
			}
			// Each processed document already took one off numDocs in deleteDocument. This adds
			// back one per document except the manual ones. Example: 3 new documents, 1 flagged
			// "1", none skipped, gives -3 (clamped at zero) then +2.
			updateNumDocsByOffset(docs.size() - ids.size());
			manualDocIdSet.addAll(ids);
			changeOptimizeCounter(docs.size());
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Null values simply get no field. id, type, flag, refid, affid, lastModified and extended are
	 * indexed unanalyzed, so exact TermQuery lookups match them. name, alias, desc and content are
	 * analyzed for keyword search. path is stored but not searchable, and content is stored
	 * compressed.
	 */
	private Document getDocument(IDocument doc) {
		Document document = new Document();
		if (doc.getId() != null) {
			document.add(new Field("id", doc.getId(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		if (doc.getName() != null) {
			document.add(new Field("name", doc.getName(), Field.Store.YES,
					Field.Index.ANALYZED));
		}
		if (doc.getAlias() != null) {
			document.add(new Field("alias", doc.getAlias(), Field.Store.YES,
					Field.Index.ANALYZED));
		}
		if (doc.getDesc() != null) {
			document.add(new Field("desc", doc.getDesc(), Field.Store.YES,
					Field.Index.ANALYZED));
		}
		if (doc.getType() != null) {
			document.add(new Field("type", doc.getType(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		if (doc.getPath() != null) {
			document.add(
					new Field("path", doc.getPath(), Field.Store.YES, Field.Index.NO));
		}
		if (doc.getContent() != null) {
			document.add(new Field("content", doc.getContent(), Field.Store.COMPRESS,
					Field.Index.ANALYZED));
		}
		if (doc.getFlag() != null) {
			document.add(new Field("flag", doc.getFlag(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		List<String> refids = doc.getRefid();
		if (refids != null && refids.size() > 0) {
			// Remove repeated refid
			HashSet<String> refidSet = new HashSet<String>(refids);
			for (String refid : refidSet) {
				if (refid == null) {
					continue;
				}
				document.add(new Field("refid", refid, Field.Store.YES,
						Field.Index.NOT_ANALYZED));
			}
		}
		List<String> affids = doc.getAffid();
		if (affids != null && affids.size() > 0) {
			// Remove repeated affid
			HashSet<String> affidSet = new HashSet<String>(affids);
			for (String affid : affidSet) {
				if (affid == null) {
					continue;
				}
				document.add(new Field("affid", affid, Field.Store.YES,
						Field.Index.NOT_ANALYZED));
			}
		}
		if (doc.getLastModified() != null) {
			document.add(new Field("lastModified", doc.getLastModified(),
					Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		if (doc.getExtended() != null) {
			document.add(new Field("extended", doc.getExtended(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));
		}
		return document;
	}

	/**
	 * create=true replaces whatever index is at indexDir with an empty one and resets the counters
	 * and manual ids. The caller or the CLEAN_INDEX command commits afterwards.
	 */
	@Override
	public void cleanIndex() throws IOException {
		writeLock.lock();
		try {
			assertIndexDir(indexDir);
			// The old writer must close and release the directory before a new writer opens the
			// same location.
			closeAll();
			directory = storeHelper.createDirectory(indexDir);
			indexWriter = new IndexWriter(directory, standardAnalyzer, true,
					MaxFieldLength.UNLIMITED);
			updateIndexParameter();
			numDocs = 0;
			optimizeCounter = 0;
			manualDocIdSet.clear();
		} finally {
			writeLock.unlock();
		}

	}

	/**
	 * numDocs drops by one even when no document had that id, and the clamp keeps it at zero or
	 * above.
	 */
	@Override
	public void deleteDocument(String documentId) throws IOException {
		writeLock.lock();
		try {
			ensureProcessable(true);
			indexWriter.deleteDocuments(new Term("id", documentId));
			updateNumDocsByOffset(-1);
			manualDocIdSet.remove(documentId);
			changeOptimizeCounter(1);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void deleteDocuments(List<IDocument> docs) throws IOException {
		if (docs == null || docs.size() == 0) {
			return;
		}
		Set<String> ids = new HashSet<String>();
		writeLock.lock();
		try {
			ensureProcessable(true);
			BooleanQuery booleanQuery = new BooleanQuery();
			BooleanQuery blQuery = new BooleanQuery();
			for (IDocument doc : docs) {
				String id = doc.getId();
				ids.add(id);
				TermQuery idQuery = new TermQuery(new Term("id", id));
				blQuery.add(idQuery, Occur.SHOULD);
			}
			booleanQuery.add(blQuery, Occur.MUST);
			indexWriter.deleteDocuments(booleanQuery);
			updateNumDocsByOffset(-docs.size());
			manualDocIdSet.removeAll(ids);
			changeOptimizeCounter(1);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Checks run in this order: directory usable, index objects openable, rebuilding, then empty
	 * or available. An IOException while counting reopens the index through updateIndexObjects and
	 * counts once more before giving up with INVALID.
	 */
	@Override
	public IndexStatus getIndexStatus() {
		init();
		writeLock.lock();
		try {
			if (!storeHelper.ensureMakeDir(indexDir)) {
				log.warn("Index directory not exists: " + indexDir);
				return IndexStatus.INVALID;
			}
			if (indexWriter == null && indexSearcher == null) {
				try {
					// With nothing open, opening a writer (create=false) is the test that a
					// readable index exists at the location.
					ensureProcessable(true);
				} catch (IOException e) {
					log.warn("IndexWriter and IndexSearcher are null! "
							+ e.getMessage());
					return IndexStatus.INVALID;
				}
			}
			if (reindexing) {
				return IndexStatus.REINDEXING;
			}
			try {
				if (indexWriter != null) {
					boolean isEmpty = indexWriter.numDocs() == 0;
					return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
				} else if (indexSearcher != null) {
					// maxDoc is used when only a searcher is open.
					boolean isEmpty = indexSearcher.maxDoc() == 0;
					return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
				} else {
					if (numDocs <= 0) {
						numDocs = 0;
						return IndexStatus.EMPTY;
					} else {
						return IndexStatus.AVAILABLE;
					}
				}
			} catch (IOException e) {
				updateIndexObjects();
				try {
					if (indexWriter != null) {
						boolean isEmpty = indexWriter.numDocs() == 0;
						return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
					} else if (indexSearcher != null) {
						boolean isEmpty = indexSearcher.maxDoc() == 0;
						return isEmpty ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
					}
				} catch (IOException e1) {
					log.warn(e1.getMessage());
				}
				return IndexStatus.INVALID;
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Pagination collects the top start+size hits and returns those from start to the end.
	 * Example: start 10, size 5 gives topHits 15 and returns hits 10..14, or fewer when there are
	 * fewer matches. size is capped at maxDoc. Each result keeps its rank i, and the text fields
	 * come back highlighted.
	 */
	@Override
	public List<IDocument> searchByKeywords(String keywords, List<String> filters,
			String filterType, int start, int size) throws IOException {
		List<IDocument> rtn = new ArrayList<IDocument>();
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			// Negative paging values are rejected with a runtime QuararixException after the
			// searcher is already open.
			if (start < 0 || size < 0) {
				throw new QuararixException(
						IndexServerErrorCode.PARAMETER_VALUE_INVALID);
			}
			int maxDoc = indexSearcher.maxDoc();
			if (size > maxDoc) {
				size = maxDoc;
			}
			int topHits = start + size;
			TopDocCollector collector = new TopDocCollector(topHits);
			Query query = getSearchQuery(keywords, filters, filterType);
			Highlighter highlighter = new Highlighter(new SearchHTMLFormatter(),
					new QueryScorer(query));
			// 碎片的长度
			highlighter.setTextFragmenter(new SimpleFragmenter(100));
			indexSearcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			int end = Math.min(topHits, hits.length);
			for (int i = start; i < end; i++) {
				Document doc = indexSearcher.doc(hits[i].doc);
				IndexDocument indexDoc = new IndexDocument(doc, i);
				TokenStream tokenStream = null;
				String fn = "id";
				// The id is copied as stored without highlighting, so callers can use it for exact
				// lookups.
				String text = doc.getField(fn).stringValue();
				indexDoc.setId(text);
				fn = "name";
				if (doc.getField(fn) != null) {
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn,
							new StringReader(text));
					// At most 3 fragments are returned for each field, joined by "...".
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setName(text);
				}
				fn = "alias";
				if (doc.getField(fn) != null) {
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn,
							new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setAlias(text);
				}
				fn = "desc";
				if (doc.getField(fn) != null) {
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn,
							new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setDesc(text);
				}
				fn = "content";
				if (doc.getField(fn) != null) {
					text = doc.getField(fn).stringValue();
					tokenStream = standardAnalyzer.tokenStream(fn,
							new StringReader(text));
					text = highlighter.getBestFragments(tokenStream, text, 3, "...");
					indexDoc.setContent(text);
				}
				rtn.add(indexDoc);
			}
		} finally {
			readLock.unlock();
		}
		return rtn;
	}

	/**
	 * Returns a two-element list: the hit count, then the search time in milliseconds. topHits is
	 * maxDoc so the collector can hold every match.
	 */
	@Override
	public List<String> presearch(String keywords, List<String> filters,
			String filterType) throws IOException {
		List<String> result = new ArrayList<String>();
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			Date start = new Date();
			int topHits = indexSearcher.maxDoc();
			TopDocCollector collector = new TopDocCollector(topHits);
			Query query = getSearchQuery(keywords, filters, filterType);
			indexSearcher.search(query, collector);
			Date end = new Date();
			String time = Long.toString(end.getTime() - start.getTime());
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			result.add(Integer.toString(hits.length));
			result.add(time);
		} finally {
			readLock.unlock();
		}
		return result;
	}

	/**
	 * One grouped clause must match: either an exact id term or the keywords parsed against each
	 * of name, alias, desc and content. The type filters are then layered on. A single word ending
	 * in "*" counts as fuzzy: "order*" is parsed both as the prefix query "order*" and as plain
	 * "order", and the id term uses "order".
	 */
	private Query getSearchQuery(String keywords, List<String> filters,
			String filterType) {
		BooleanQuery booleanQuery = new BooleanQuery();
		BooleanQuery blQuery = new BooleanQuery();
		boolean isFuzzy = (keywords != null && keywords.indexOf(' ') == -1
				&& keywords.endsWith("*"));
		String rawKeyword = isFuzzy ? keywords.substring(0, keywords.length() - 1)
				: keywords;
		TermQuery idQuery = new TermQuery(new Term("id", rawKeyword));
		blQuery.add(idQuery, Occur.SHOULD);
		String[] fields = { "name", "alias", "desc", "content" };
		for (String field : fields) {
			QueryParser parser = new QueryParser(field,
					standardAnalyzer) {
				@Override
				protected Query getFieldQuery(String field, String queryText)
						throws ParseException {
					// A type:X clause inside the keywords becomes an exact term, matching the
					// unanalyzed type field, instead of being run through the analyzer.
					if (field.equals("type")) {
						return new TermQuery(new Term(field, queryText));
					}
					return super.getFieldQuery(field, queryText);
				}
			};
			// AND makes every word of a multi-word keyword required within one field. Different
			// fields are still alternatives.
			parser.setDefaultOperator(QueryParser.Operator.AND);
			try {
				Query keyQuery = parser.parse(keywords);
				blQuery.add(keyQuery, Occur.SHOULD);
				if (isFuzzy) {
					Query kQuery = parser.parse(rawKeyword);
					blQuery.add(kQuery, Occur.SHOULD);
				}
			} catch (ParseException e) {
				log.error(e.getMessage(), e);
			}
		}
		booleanQuery.add(blQuery, Occur.MUST);
		if (filters != null && filters.size() > 0) {
			// "-" excludes every listed type and "+" requires any one of them. Any other
			// filterType leaves the filters unused.
			if ("-".equals(filterType)) {
				for (String filter : filters) {
					TermQuery typeQuery = new TermQuery(new Term("type", filter));
					booleanQuery.add(typeQuery, Occur.MUST_NOT);
				}
			} else if ("+".equals(filterType)) {
				BooleanQuery boolQuery = new BooleanQuery();
				for (String filter : filters) {
					TermQuery typeQuery = new TermQuery(new Term("type", filter));
					boolQuery.add(typeQuery, Occur.SHOULD);
				}
				booleanQuery.add(boolQuery, Occur.MUST);
			}
		}
		return booleanQuery;
	}

	/**
	 * Collects documents that point at srcDoc, optionally following them transitively. Duplicates
	 * that reach the result through different paths are removed before returning.
	 */
	@Override
	public List<IDocument> searchByReferenced(final IDocument srcDoc,
			final List<String> filters, final boolean recursive) throws IOException {
		List<IDocument> result = new ArrayList<IDocument>();
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			result = searchByReferencedInternal(srcDoc, filters, recursive,
					new HashSet<String>());
		} finally {
			readLock.unlock();
		}
		return filterSameId(result);
	}

	private List<IDocument> searchByReferencedInternal(final IDocument srcDoc,
			final List<String> filters, final boolean recursive, Set<String> doneIdSet)
			throws IOException {
		List<IDocument> result = new ArrayList<IDocument>();
		String id = srcDoc.getId();
		// A repeated id returns nothing. This stops recursion on reference cycles and also stops
		// work repeated across branches.
		if (!doneIdSet.add(id)) {
			return result;
		}
		// Documents that list the source id among their refid values count as referencing it.
		Query query = new TermQuery(new Term("refid", id));
		final HashSet<Integer> docIndexs = new HashSet<Integer>();
		indexSearcher.search(query, new HitCollector() {
			public void collect(int doc, float score) {
				docIndexs.add(doc);
			}
		});
		// The source's own affid entries are also treated as referencing documents, looked up by
		// id.
		IDocument currDoc = searchDocumentById(id);
		if (currDoc != null) {
			List<String> affids = currDoc.getAffid();
			if (affids != null) {
				for (String affid : affids) {
					IDocument affDoc = searchDocumentById(affid);
					if (affDoc != null) {// avoid NPE
						docIndexs.add(affDoc.getDocOrder());
					}
				}
			}
		}
		BooleanQuery contentQuery = new BooleanQuery();
		// Documents whose content has the source id as a token also count as references.
		Query idQuery = new TermQuery(new Term("content", id));
		contentQuery.add(idQuery, Occur.SHOULD);
		String docType = srcDoc.getType();
		if (nameCheckTypeSet.contains(docType)) {
			BooleanQuery mustQuery = new BooleanQuery();
			BooleanQuery shouldQuery = new BooleanQuery();
			for (String contentType : searchContentTypeSet) {
				TermQuery typeQuery = new TermQuery(new Term("type", contentType));
				shouldQuery.add(typeQuery, Occur.SHOULD);
			}
			mustQuery.add(shouldQuery, Occur.MUST);
			// TermQuery is not analyzed, so the name must equal one token produced when content
			// was indexed for this clause to match.
			Query nameQuery = new TermQuery(new Term("content", srcDoc.getName()));
			mustQuery.add(nameQuery, Occur.MUST);
			contentQuery.add(mustQuery, Occur.SHOULD);
		}
		indexSearcher.search(contentQuery, new HitCollector() {
			public void collect(int doc, float score) {
				docIndexs.add(doc);
			}
		});
		if (docIndexs.size() > 0) {
			List<IDocument> recursiveDocs = new ArrayList<IDocument>();
			for (Iterator<Integer> iterator = docIndexs.iterator(); iterator
					.hasNext();) {
				int index = iterator.next();
				Document doc = indexSearcher.doc(index);
				IndexDocument indexDoc = new IndexDocument(doc, index);
				// Recursion follows every found document, including those the type filter leaves
				// out of the result. A filtered-out type can therefore still link to documents
				// that are returned.
				if (recursive) {
					recursiveDocs.add(indexDoc);
				}
				if (filters != null && !filters.contains(doc.get("type"))) {
					continue;
				}
				result.add(indexDoc);
			}
			if (recursive) {
				for (IDocument document : recursiveDocs) {
					result.addAll(
							searchByReferencedInternal(document, filters, recursive,
									doneIdSet));
				}
			}
		}
		return result;
	}

	@Override
	public List<IDocument> searchReferringTo(final IDocument srcDoc,
			final List<String> filters, final boolean recursive) throws IOException {
		List<IDocument> result = new ArrayList<IDocument>();
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			result = searchReferringToInternal(srcDoc, filters, recursive,
					new HashSet<String>());
		} finally {
			readLock.unlock();
		}
		return filterSameId(result);
	}

	/**
	 * Walks the opposite direction: the documents named in the source's refid list, optionally
	 * transitively. Ids that no longer resolve are skipped.
	 */
	private List<IDocument> searchReferringToInternal(final IDocument srcDoc,
			final List<String> filters, final boolean recursive, Set<String> doneIdSet)
			throws IOException {
		List<IDocument> result = new ArrayList<IDocument>();
		String id = srcDoc.getId();
		if (!doneIdSet.add(id)) {
			return result;
		}
		IDocument doc = searchDocumentById(id);
		if (doc != null) {
			List<String> refids = doc.getRefid();
			if (refids != null) {
				List<IDocument> recursiveDocs = new ArrayList<IDocument>();
				for (String refid : refids) {
					IDocument tempDoc = searchDocumentById(refid);
					if (tempDoc != null) {
						if (recursive) {
							recursiveDocs.add(tempDoc);
						}
						// As in searchByReferencedInternal, a null filter list keeps every type,
						// and filtered documents are still recursed into.
						if (filters != null && !filters.contains(tempDoc.getType())) {
							continue;
						}
						result.add(tempDoc);
					}
				}
				if (recursive) {
					for (IDocument document : recursiveDocs) {
						result.addAll(
								searchReferringToInternal(document, filters, recursive,
										doneIdSet));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Removes repeated ids in place by walking from the end, so the last occurrence of each id
	 * stays. Example: [A, B, A] becomes [B, A].
	 */
	private List<IDocument> filterSameId(List<IDocument> docs) {
		if (docs != null) {
			HashSet<String> idSet = new HashSet<String>();
			String tempId;
			for (int i = docs.size() - 1; i >= 0; --i) {
				tempId = docs.get(i).getId();
				if (idSet.contains(tempId)) {
					docs.remove(i);
				} else {
					idSet.add(tempId);
				}
			}
		}
		return docs;
	}

	/**
	 * Acts only when the directory changes or the current one is INVALID. The new path is
	 * persisted first, and the service switches only if saving worked. getIndexStatus reenters the
	 * write lock already held here.
	 */
	@Override
	public void setIndexDirectory(String indexDir) throws IOException {
		init();
		writeLock.lock();
		try {
			assertIndexDir(indexDir);
			if (!indexDir.equals(IndexService.indexDir)
					|| IndexStatus.INVALID.equals(getIndexStatus())) {
				boolean success = saveIndexDirectory(indexDir);
				if (success) {
					IndexService.indexDir = indexDir;
					updateIndexObjects();
				} else {
					log.warn("设置索引保存目录失败！");
				}
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Reads the properties file each time instead of returning the cached field, and writes a
	 * default path there if none is set.
	 */
	@Override
	public String getIndexDirectory() throws IOException {
		init();
		return loadIndexDirectory();
	}

	/**
	 * Taking the write lock makes the switch wait for in-flight searches and changes.
	 */
	@Override
	public void setReindexing(boolean reindexing) {
		writeLock.lock();
		try {
			IndexService.reindexing = reindexing;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns the first hit or null. Because adds replace by id, at most one match is expected.
	 */
	@Override
	public IDocument searchDocumentById(String docId) throws IOException {
		IndexDocument indexDoc = null;
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			Query query = new TermQuery(new Term("id", docId));
			TopDocs topDocs = indexSearcher.search(query, 1);
			if (topDocs.totalHits > 0) {
				int docIndex = topDocs.scoreDocs[0].doc;
				indexDoc = new IndexDocument(indexSearcher.doc(docIndex), docIndex);
			}
		} finally {
			readLock.unlock();
		}
		return indexDoc;
	}

	/**
	 * Exact term match on any indexed unanalyzed field, such as flag or type. Results come in
	 * HashSet order, and null arguments return an empty list without opening the index.
	 */
	@Override
	public List<IDocument> searchByFieldValue(String fieldName, String fieldValue)
			throws IOException {
		List<IDocument> result = new ArrayList<IDocument>();
		if (fieldName == null || fieldValue == null) {
			return result;
		}
		readLock.lock();
		try {
			assertReindexing();
			ensureProcessable(false);
			Query query = new TermQuery(new Term(fieldName, fieldValue));
			final HashSet<Integer> docIndexs = new HashSet<Integer>();
			indexSearcher.search(query, new HitCollector() {
				public void collect(int doc, float score) {
					docIndexs.add(doc);
				}
			});
			if (docIndexs.size() > 0) {
				for (Iterator<Integer> iterator = docIndexs.iterator(); iterator
						.hasNext();) {
					int index = iterator.next();
					Document doc = indexSearcher.doc(index);
					IndexDocument indexDoc = new IndexDocument(doc, index);
					result.add(indexDoc);
				}
			}
		} finally {
			readLock.unlock();
		}
		return result;
	}

	@Override
	public void commit() throws IOException {
		writeLock.lock();
		try {
			ensureProcessable(true);
			indexWriter.commit();
		} catch (AlreadyClosedException ex) {
			log.warn("commit missed: " + ex.getMessage());
			return;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Deletes every flag "1" document. numDocs drops by the tracked manual-id count, not by a
	 * count read from the index.
	 */
	@Override
	public boolean cleanManualIndex() throws IOException {
		writeLock.lock();
		try {
			ensureProcessable(true);
			indexWriter.deleteDocuments(new Term("flag", "1"));
			changeOptimizeCounter(1);
			updateNumDocsByOffset(-manualDocIdSet.size());
			manualDocIdSet.clear();
			return true;
		} finally {
			writeLock.unlock();
		}

	}

	public void closeAll() {
		closeAll(false);
	}

	/**
	 * Closes the searcher, writer and directory in that order, logging errors and nulling each
	 * field so ensureProcessable and assertDirectory can reopen them. It takes no lock itself.
	 * interruptThread ends the command loop.
	 */
	public void closeAll(boolean interruptThread) {
		if (indexSearcher != null) {
			try {
				indexSearcher.close();
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
			indexSearcher = null;
		}
		if (indexWriter != null) {
			try {
				indexWriter.close();
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
			indexWriter = null;
		}
		if (directory != null) {
			try {
				directory.close();
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
			directory = null;
		}
		if (interruptThread && cmdThread != null) {
			cmdThread.interrupt();
		}
	}

	@Override
	public void addCommand(IIndexCommand indexCommand) throws InterruptedException {
		cmdQueue.put(indexCommand);
	}

	/**
	 * -1 means no rebuild is tracked, 100 means a rebuild has finished, and otherwise the value is
	 * the percentage of REBUILD_INDEX commands done. Example: 30 of 120 gives 25.0. A zero count
	 * returns 0 instead of dividing.
	 */
	@Override
	public double getRebuildIndexProgress() {
		if (rebuildCount == -1) {
			return -1;
		}
		if (!reindexing) {
			return 100;
		}
		if (rebuildCount > 0) {
			return rebuildIndex * 100.0 / rebuildCount;
		} else {
			return 0;
		}
	}

	/**
	 * Reads indexDirKey from the config file. When it is missing or empty, a default under the
	 * config directory is built and saved. On any exception the same default is returned without
	 * saving.
	 */
	private String loadIndexDirectory() throws IOException {
		String result = null;
		try {
			File file = new File(indexConfigFile);
			if (file.exists() && file.isFile()) {
				Properties prop = new Properties();
				try (FileInputStream fis = new FileInputStream(file)) {
					prop.load(fis);
				}
				result = prop.getProperty(indexDirKey);
			}

			if (StringUtil.isNullOrEmpty(result)) {
				ServletContext context = IndexListener.getInstance().getContext();
				result = ServerUtil.getConfigFileDir() + "./Index-"
						+ CommonUtil.getInstance().getConfigKeyName(context, null);
				saveIndexDirectory(result);
			}
		} catch (Exception e) {
			log.error("loadIndexDirectory", e);
			ServletContext context = IndexListener.getInstance().getContext();
			result = ServerUtil.getConfigFileDir() + "./Index-"
					+ CommonUtil.getInstance().getConfigKeyName(context, null);
		}
		return result;
	}

	/**
	 * Loads existing properties before writing, so other keys in the file are kept. Returns false
	 * instead of throwing on any failure.
	 */
	private boolean saveIndexDirectory(String newDir) throws IOException {
		try {
			File file = new File(indexConfigFile);
			Properties prop = new Properties();
			if (file.isFile()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					prop.load(fis);
				}
			} else {
				file.createNewFile();
			}

			prop.setProperty(indexDirKey, newDir);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				prop.store(fos, null);
			}
		} catch (Exception ex) {
			log.error("saveIndexDirectory error:", ex);
			return false;
		}
		return true;
	}

	/**
	 * Example: counter 195 plus 10 gives 205, which reaches 200, so the index is optimized and the
	 * counter goes back to 0. During reindexing the counter keeps growing and optimizing waits.
	 */
	private void changeOptimizeCounter(int num) throws IOException {
		optimizeCounter += num;
		if (optimizeCounter >= OPTIMIZE_NUM && !reindexing) {
			if (indexWriter != null) {
				indexWriter.optimize();
			}
			optimizeCounter = 0;
		}
	}

	private void updateIndexParameter() {
		if (indexWriter != null) {
			indexWriter.setMergeFactor(MERGE_FACTOR);
			indexWriter.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		}
	}

	/**
	 * Reopens the directory lazily after closeAll and turns an IOException into
	 * INDEX_DIRECTORY_INIT_FAILED.
	 */
	private void assertDirectory() {
		try {
			if (directory == null) {
				directory = storeHelper.createDirectory(indexDir);
			}
		} catch (IOException e) {
			throw new QuararixException(
					IndexServerErrorCode.INDEX_DIRECTORY_INIT_FAILED, e);
		}
	}

	/**
	 * Throws INDEX_DIRECTORY_INVALID carrying the path when the store cannot create or find the
	 * directory.
	 */
	private void assertIndexDir(String dir) {
		if (!storeHelper.ensureMakeDir(dir)) {
			throw new QuararixException(IndexServerErrorCode.INDEX_DIRECTORY_INVALID)
					.setDetail(dir);
		}
	}

	private void assertReindexing() {
		if (reindexing) {
			throw new QuararixException(
					IndexServerErrorCode.REBUILD_INDEX_IS_RUNNING);
		}
	}

	/**
	 * Keeps numDocs at or above zero when deletions outnumber the tracked documents.
	 */
	private void updateNumDocsByOffset(int offset) {
		numDocs += offset;
		if (numDocs < 0) {
			numDocs = 0;
		}
	}

	/**
	 * Switches modes: edits need the writer with the searcher closed, and reads need the searcher
	 * with the writer closed. Being synchronized stops two readers holding the shared read lock
	 * from opening a searcher at the same time. The writer opens with create=false, so an index
	 * must already exist.
	 */
	private synchronized void ensureProcessable(boolean editable) throws IOException {
		assertDirectory();
		if (editable) {
			if (indexSearcher != null) {
				indexSearcher.close();
				indexSearcher = null;
			}
			if (indexWriter == null) {
				indexWriter = new IndexWriter(directory, standardAnalyzer, false,
						MaxFieldLength.UNLIMITED);
				updateIndexParameter();
			}
		} else {
			if (indexWriter != null) {
				indexWriter.close();
				indexWriter = null;
			}
			if (indexSearcher == null) {
				indexSearcher = new IndexSearcher(directory);
			}
		}
	}

	/**
	 * Rebuilds the manual-id set from the stored flag "1" documents. It relies on the searcher
	 * that updateIndexObjects has just opened.
	 */
	private void refreshManualDocIds() {
		manualDocIdSet.clear();
		if (directory == null) {
			return;
		}
		try {
			List<IDocument> docs = searchByFieldValue("flag", "1");
			if (docs != null) {
				for (IDocument doc : docs) {
					manualDocIdSet.add(doc.getId());
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs queued commands one at a time in queue order. A rebuild is expected as
	 * REBUILD_INDEX_BEGIN, REBUILD_INDEX_COUNT, REBUILD_INDEX steps, then REBUILD_INDEX_END.
	 */
	class CmdExecutor implements Runnable {
		private DecimalFormat df = new DecimalFormat("00");
		private long rebuildBeginTime = 0;
		private long rebuildEndTime = 0;

		@Override
		public void run() {
			long t1 = System.currentTimeMillis();
			// The loop ends when closeAll(true) interrupts the thread. A take blocked at that
			// moment throws InterruptedException, which breaks out below.
			while (!getInstance().cmdThread.isInterrupted()) {
				try {
					IIndexCommand cmd = cmdQueue.take();
					// While rebuilding, the queue backlog is logged at most once every 10 seconds.
					if (!cmdQueue.isEmpty() && reindexing) {
						long t2 = System.currentTimeMillis();
						if (t2 - t1 > 10000) {
							t1 = t2;
							log.debug("The number of tasks to be performed in the rebuild index queue:"
									+ cmdQueue.size());
						}
					}
					// perform it
					execute(cmd);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		private void execute(IIndexCommand cmd) throws IOException {
			IndexCommandType cmdType = cmd.getIndexCommandType();
			List<IDocument> docs = null;
			switch (cmdType) {
			// Zeroes progress and turns on reindexing, which blocks searches until the end
			// command.
			case REBUILD_INDEX_BEGIN:
				rebuildCount = 0;
				rebuildIndex = 0;
				setReindexing(true);
				rebuildBeginTime = System.currentTimeMillis();
				break;
			case REBUILD_INDEX_COUNT:
				rebuildCount = cmd.getIntValue();
				break;
			case REBUILD_INDEX_END:
				// Commits the rebuilt documents, reopens searches, and adds OPTIMIZE_NUM so the
				// deferred optimize runs now. The time is logged as hh:mm:ss; 3725 seconds prints
				// 01:02:05.
				commit();
				setReindexing(false);
				changeOptimizeCounter(OPTIMIZE_NUM);
				rebuildEndTime = System.currentTimeMillis();
				long second = (rebuildEndTime - rebuildBeginTime) / 1000;
				log.debug("Complete reconstruction of the index！Duration："
						+ df.format(second / 3600) + ":" + df.format((second / 60) % 60)
						+ ":" + df.format(second % 60) + "。");
				break;
			// Each command counts as one step toward rebuildCount, however many documents it
			// carries, and nothing is committed until the end command.
			case REBUILD_INDEX:
				rebuildIndex++;
				docs = cmd.getDocumnetList();
				addDocuments(docs);
				break;
			case CLEAN_INDEX:
				cleanIndex();
				commit();
				break;
			case CLEAN_MANUAL_INDEX:
				cleanManualIndex();
				commit();
				break;
			case DELETE_DOCUMENT:
				docs = cmd.getDocumnetList();
				deleteDocuments(docs);
				// During a rebuild the commit waits for REBUILD_INDEX_END, and single changes are
				// committed at once only outside a rebuild.
				if (!reindexing) {
					commit();
				}
				break;
			case ADD_DOCUMENT:
				docs = cmd.getDocumnetList();
				addDocuments(docs);
				if (!reindexing) {
					commit();
				}
				break;
			}
		}
	}

}
