/*
 * Lazily created singleton holding a set of registered classes; registering reports whether the
 * class is new.
 */
package quararix.repository;

import java.util.HashSet;
import java.util.Set;

public class DAOModule {
	private static DAOModule instance = null;

	private final Set<Class<?>> pojoClassSet = new HashSet<Class<?>>();

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DAOModule getInstance() {
		if (instance == null) {
			instance = new DAOModule();
		}
		return instance;
	}

	/**
	 * Returns false when the class was registered already.
	 */
	public synchronized boolean addPOJOClass(Class<?> pojoClass) {
		return pojoClassSet.add(pojoClass);
	}
}
