/*
 * Checks that a quararix.indexStore class that cannot be loaded does not stop start-up: the
 * service still comes up with an empty index, accepts a document and finds it again.
 */
package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreTest {
	@Rule
	public TemporaryFolder configDir = new TemporaryFolder();

	@Test
	public void storeClassThatDoesNotLoadFallsBackToDiskStore() throws Exception {
		Properties config = new Properties();
		config.setProperty("quararix.indexStore", "quararix.index.store.MissingStore");
		// The properties file is written before the host starts, into the directory that the
		// system property then points to.
		FileOutputStream output = new FileOutputStream(new File(configDir.getRoot(), "quararix.properties"));
		config.store(output, null);
		output.close();
		System.setProperty("quararix.config.dir", configDir.getRoot().getPath());
		Server server = IndexExample.startHost();
		try {
			IndexService service = IndexService.getInstance();
			assertEquals(IndexStatus.EMPTY, service.getIndexStatus());
			// Reuses IndexServiceTest's helper to build a plain entry.
			service.addDocument(IndexServiceTest.doc("d1", "PARAM", "one", null));
			assertNotNull(service.searchDocumentById("d1"));
		} finally {
			server.stop();
		}
	}
}
