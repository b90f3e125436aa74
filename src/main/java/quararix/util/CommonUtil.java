package quararix.util;

import javax.servlet.ServletContext;

public class CommonUtil {
	private static CommonUtil instance = null;

	public static synchronized CommonUtil getInstance() {
		if (instance == null) {
			instance = new CommonUtil();
		}
		return instance;
	}

	/**
	 * The key is prefixed with the web application's name, so that applications sharing one config
	 * file keep their own values.
	 */
	public String getConfigKeyName(ServletContext context, String key) {
		String appName = context.getContextPath();
		if (appName.startsWith("/")) {
			appName = appName.substring(1);
		}
		if (appName.length() == 0) {
			appName = "ROOT";
		}
		return key == null ? appName : appName + "." + key;
	}
}
