/*
 * Pluggable storage for index directories: prepare a path, then open a Lucene Directory.
 */
package quararix.index.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;

public interface IStore {
	boolean ensureMakeDir(String dir);

	Directory createDirectory(String dir) throws IOException;
}
