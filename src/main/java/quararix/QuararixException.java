/*
 * Unchecked exception that carries an enum error code; its message is the code's name, with ": "
 * and the detail appended once a detail is set.
 */
package quararix;

public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Enum<?> errorCode;
	private String detail = null;

	public QuararixException(Enum<?> errorCode) {
		this.errorCode = errorCode;
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		// With no detail the message is the bare name, e.g. PARAMETER_VALUE_INVALID.
		if (detail == null) {
			return errorCode.name();
		}
		return errorCode.name() + ": " + detail;
	}
}
