/*
 * File-system IStore that makes sure a directory exists, creating any missing parents, and opens a
 * Lucene FSDirectory on it.
 */
package quararix.index.store;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DiskStore implements IStore {
	@Override
	public boolean ensureMakeDir(String dir) {
		File file = new File(dir);
		// False when a plain file occupies the path or creation fails.
		return file.isDirectory() || file.mkdirs();
	}

	@Override
	public Directory createDirectory(String dir) throws IOException {
		return FSDirectory.getDirectory(dir);
	}
}
