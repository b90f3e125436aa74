/*
 * Index states the tests observe: no index files, empty, populated, rebuilding.
 */
package quararix.index;

public enum IndexStatus {
	INVALID, EMPTY, AVAILABLE, REINDEXING
}
