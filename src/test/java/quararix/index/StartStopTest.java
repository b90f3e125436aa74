/*
 * Checks start-up and shutdown through IndexListener in a fresh temporary config directory.
 * Start-up must leave ACEFile registered, an empty index, its location written to the properties
 * file, and the write lock held while a command thread runs. Stopping must release the lock and
 * end that thread.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.lucene.index.IndexWriter;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.index.store.ace.ACEFile;
import quararix.repository.DAOModule;

public class StartStopTest {
	@Rule
	public TemporaryFolder configDir = new TemporaryFolder();

	@Test
	public void listenerStartsAndStopsTheService() throws Exception {
		System.setProperty("quararix.config.dir", configDir.getRoot().getPath());
		Server server = IndexExample.startHost();
		// false means ACEFile was already registered by the time start-up finished.
		assertFalse(DAOModule.getInstance().addPOJOClass(ACEFile.class));
		assertEquals(IndexStatus.EMPTY, IndexService.getInstance().getIndexStatus());
		// The expected path keeps the ./ literally, e.g. /tmp/x/./Index-quararix.
		String indexDir = configDir.getRoot().getPath() + File.separator + "./Index-quararix";
		Properties config = new Properties();
		FileInputStream input = new FileInputStream(new File(configDir.getRoot(), "quararix.properties"));
		config.load(input);
		input.close();
		assertEquals(indexDir, config.getProperty("quararix.indexDir"));
		assertTrue(new File(indexDir).isDirectory());
		assertTrue(IndexWriter.isLocked(indexDir));
		Thread cmdThread = null;
		// The command thread is found by its name among all live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("IndexCmdExecutor".equals(thread.getName())) {
				cmdThread = thread;
			}
		}

		server.stop();
		assertFalse(IndexWriter.isLocked(indexDir));
		// Waits up to 10 s for the thread to end after shutdown.
		cmdThread.join(10000);
		assertFalse(cmdThread.isAlive());
	}
}
