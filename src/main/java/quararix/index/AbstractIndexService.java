/*
 * Empty abstract base that declares IIndexService but implements none of its methods.
 */
package quararix.index;

public abstract class AbstractIndexService implements IIndexService {
}
