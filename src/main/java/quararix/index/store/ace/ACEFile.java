/*
 * Empty class; StartStopTest expects it to be registered with DAOModule already.
 */
package quararix.index.store.ace;

public class ACEFile {
}
