/*
 * One queued index operation: its type, an int argument and documents.
 */
package quararix.index;

import java.util.List;

public interface IIndexCommand {
	IndexCommandType getIndexCommandType();

	int getIntValue();

	List<IDocument> getDocumnetList();
}
