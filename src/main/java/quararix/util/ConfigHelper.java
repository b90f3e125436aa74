/*
 * Singleton that returns the config file's full path: the config directory, which ends in a
 * separator, plus the properties file name.
 */
package quararix.util;

public class ConfigHelper {
	private static ConfigHelper instance = null;

	public static synchronized ConfigHelper getInstance() {
		if (instance == null) {
			instance = new ConfigHelper();
		}
		return instance;
	}

	public String getConfigPropFileName() {
		return ServerUtil.getConfigFileDir() + ServerUtil.getPropertiesFileName();
	}
}
