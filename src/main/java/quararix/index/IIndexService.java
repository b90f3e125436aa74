/*
 * Contract for a document index: adding, replacing and deleting entries, lookups by keyword, id,
 * field value and references, and cleaning either everything or only manual entries. It also
 * exposes the index status and directory, a commit step, and a command queue that runs
 * asynchronously and whose rebuild progress can be polled.
 */
package quararix.index;

import java.io.IOException;
import java.util.List;

public interface IIndexService {
	void activate();

	void addDocument(IDocument doc) throws IOException;

	void addDocuments(List<IDocument> docs) throws IOException;

	void cleanIndex() throws IOException;

	void deleteDocument(String documentId) throws IOException;

	void deleteDocuments(List<IDocument> docs) throws IOException;

	IndexStatus getIndexStatus();

	List<IDocument> searchByKeywords(String keywords, List<String> filters,
			String filterType, int start, int size) throws IOException;

	/**
	 * The tests read element 0 as the hit count and element 1 as a number that is never negative.
	 */
	List<String> presearch(String keywords, List<String> filters,
			String filterType) throws IOException;

	List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters,
			boolean recursive) throws IOException;

	List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters,
			boolean recursive) throws IOException;

	void setIndexDirectory(String indexDir) throws IOException;

	String getIndexDirectory() throws IOException;

	void setReindexing(boolean reindexing);

	IDocument searchDocumentById(String docId) throws IOException;

	List<IDocument> searchByFieldValue(String fieldName, String fieldValue)
			throws IOException;

	void commit() throws IOException;

	boolean cleanManualIndex() throws IOException;

	void addCommand(IIndexCommand indexCommand) throws InterruptedException;

	double getRebuildIndexProgress();
}
