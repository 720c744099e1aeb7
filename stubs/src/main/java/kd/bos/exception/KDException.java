// Stand-in for the Kingdee platform's KDException: unchecked; the message is the error code's, formatted with args.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
	}

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
	}

	KDException(String message) {
		super(message);
	}

	private static String format(ErrorCode code, Object... args) {
		String message = code == null ? null : code.getMessage();
		if (message != null && args != null && args.length > 0) {
			try {
				return String.format(message, args);
			} catch (RuntimeException e) {
				return message;
			}
		}
		return message;
	}
}
