/*
 * Read-only view of one index entry: single text fields, two lists of related ids, and an int
 * order value.
 */
package quararix.index;

import java.util.List;

public interface IDocument {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	String getPath();

	String getContent();

	String getFlag();

	String getLastModified();

	String getExtended();

	List<String> getRefid();

	List<String> getAffid();

	int getDocOrder();
}
