/*
 * Lucene highlighter formatter that wraps scored text in HTML bold tags and returns unscored text
 * unchanged.
 */
package quararix.index;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

public class SearchHTMLFormatter implements Formatter {
	@Override
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		if (tokenGroup.getTotalScore() <= 0) {
			return originalText;
		}
		return "<b>" + originalText + "</b>";
	}
}
