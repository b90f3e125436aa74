package quararix.index;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * The content field is cut into raw tokens, case kept and no stop words, so that an id or a raw
 * name written in the content is found by an exact term. Other fields are analyzed as
 * StandardAnalyzer does.
 */
public class ContentStandardAnalyzer extends StandardAnalyzer {
	private static final String CONTENT_FIELD = "content";

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		if (CONTENT_FIELD.equals(fieldName)) {
			return new CharTokenizer(reader) {
				@Override
				protected boolean isTokenChar(char c) {
					return Character.isLetterOrDigit(c) || c == '_';
				}
			};
		}
		return super.tokenStream(fieldName, reader);
	}

	@Override
	public TokenStream reusableTokenStream(String fieldName, Reader reader)
			throws IOException {
		if (CONTENT_FIELD.equals(fieldName)) {
			return tokenStream(fieldName, reader);
		}
		return super.reusableTokenStream(fieldName, reader);
	}
}
