/*
 * Builds its entries through a small helper that sets only id, type, name and content. The text
 * view links to the table only through refid, while the SQL view names ORDERS only in its content,
 * so the two are found through different paths. startHost is shared with the tests, which use it
 * to bring the service up the same way.
 */
package quararix.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Hosts IndexListener in Jetty, as a servlet container does, indexes a few documents, searches the
 * keywords given as arguments and prints what uses the table ORDERS.
 */
public class IndexExample {
	public static void main(String[] args) throws Exception {
		Server server = startHost();
		try {
			IndexService service = IndexService.getInstance();
			IndexDocument table = document("table.orders", "BASETABLE", "ORDERS", null);
			List<IDocument> docs = new ArrayList<IDocument>();
			docs.add(table);
			docs.add(document("view.orders_sql", "RAWSQL_BUSINESS_VIEW", "Order SQL view",
					"SELECT ID, AMOUNT FROM ORDERS WHERE AMOUNT > 100"));
			IndexDocument textView = document("view.orders_text", "TEXT_BUSINESS_VIEW",
					"Order text view", null);
			textView.setRefid(Collections.singletonList(table.getId()));
			docs.add(textView);
			docs.add(document("field.amount", "FIELD", "AMOUNT", null));
			service.addDocuments(docs);
			service.commit();

			// Arguments are joined by spaces into one query, e.g. ORD* AMOUNT gives "ORD* AMOUNT";
			// with no arguments, ORDERS is searched.
			String keywords = args.length > 0 ? String.join(" ", args) : "ORDERS";
			System.out.println("Hits for " + keywords + ":");
			// Null filters and a null filter type mean no type filtering; start 0 and size 10 ask
			// for the first ten hits.
			for (IDocument hit : service.searchByKeywords(keywords, null, null, 0, 10)) {
				System.out.println("  " + hit.getId() + " [" + hit.getType() + "] " + hit.getName()
						+ (hit.getContent() == null ? "" : ": " + hit.getContent()));
			}
			System.out.println("Uses of " + table.getName() + ":");
			// Not recursive: only direct users of the table are listed.
			for (IDocument user : service.searchByReferenced(table, null, false)) {
				System.out.println("  " + user.getId() + " [" + user.getType() + "] " + user.getName());
			}
		} finally {
			// Stopping the server fires contextDestroyed, which closes the index service.
			server.stop();
		}
	}

	/**
	 * The context path /quararix appears in the index directory name Index-quararix that
	 * StartStopTest expects; the server gets no connector, so it serves no requests and exists
	 * only to run the listener.
	 */
	static Server startHost() throws Exception {
		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/quararix");
		// Jetty calls the listener during server.start(), so IndexService is already activated
		// when this method returns.
		context.addEventListener(new IndexListener());
		server.setHandler(context);
		server.start();
		return server;
	}

	private static IndexDocument document(String id, String type, String name, String content) {
		IndexDocument doc = new IndexDocument();
		doc.setId(id);
		doc.setType(type);
		doc.setName(name);
		doc.setContent(content);
		return doc;
	}
}
