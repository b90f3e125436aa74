/*
 * Servlet context listener that ties the index service to the web application's lifetime. On start
 * it stores itself and the context in statics, activates the service and logs its status; on
 * shutdown it closes the service with closeAll(true).
 */
package quararix.index;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class IndexListener implements ServletContextListener {
	private static final Logger log = Logger.getLogger(IndexListener.class);

	private static IndexListener instance = null;

	private ServletContext context = null;

	public static IndexListener getInstance() {
		return instance;
	}

	public ServletContext getContext() {
		return context;
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		instance = this;
		context = event.getServletContext();
		IndexService.getInstance().activate();
		log.info("index status: " + IndexService.getInstance().getIndexStatus());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		IndexService.getInstance().closeAll(true);
	}
}
