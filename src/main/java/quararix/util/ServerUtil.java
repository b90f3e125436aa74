/*
 * Finds where configuration lives: the quararix.config.dir system property, or .quararix under the
 * user's home when that property is unset or empty.
 */
package quararix.util;

import java.io.File;

public class ServerUtil {
	private static final String PROPERTIES_FILE_NAME = "quararix.properties";
	private static final String CONFIG_DIR_PROPERTY = "quararix.config.dir";

	public static String getPropertiesFileName() {
		return PROPERTIES_FILE_NAME;
	}

	public static String getConfigFileDir() {
		String dir = System.getProperty(CONFIG_DIR_PROPERTY);
		if (StringUtil.isNullOrEmpty(dir)) {
			dir = System.getProperty("user.home") + File.separator + ".quararix";
		}
		// Adds a separator only if none ends the path; with '/', /tmp/cfg becomes /tmp/cfg/ and
		// /tmp/cfg/ stays unchanged.
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
