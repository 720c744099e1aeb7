// Stand-in for the Kingdee platform's KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(code, args);
	}

	public KDBizException(Throwable cause, ErrorCode code, Object... args) {
		super(cause, code, args);
	}
}
