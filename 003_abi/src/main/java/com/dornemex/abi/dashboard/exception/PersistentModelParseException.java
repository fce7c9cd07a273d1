/*
 * Reports a failure reading a persisted dashboard model. The constructors are private, so
 * instances come only from the static factories: createTooModern marks a model newer than the
 * runtime (code 901002), and the createParseError overloads cover ordinary parse failures (901001)
 * with a message, a cause, or both.
 */
package com.dornemex.abi.dashboard.exception;

public class PersistentModelParseException extends DashboardException {
	private static final long serialVersionUID = 2480268689423158356L;

	private PersistentModelParseException(
			Throwable cause,
			String message,
			int errorCode) {
		super(cause, message, errorCode);
	}

	private PersistentModelParseException(String message, int errorCode) {
		super(message, errorCode);
	}

	private PersistentModelParseException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	/**
	 * DashboardModel.fromXml uses this when the page fails to parse and the stored version is
	 * greater than the runtime's.
	 */
	public static PersistentModelParseException createTooModern(
			Throwable cause,
			String message) {
		return new PersistentModelParseException(
				cause,
				message,
				ErrorCode.MODEL_TOO_MODERN);
	}

	public static PersistentModelParseException createParseError(
			Throwable cause,
			String message) {
		return new PersistentModelParseException(
				cause,
				message,
				ErrorCode.MODEL_PARSE);
	}

	public static PersistentModelParseException createParseError(String message) {
		return new PersistentModelParseException(message, ErrorCode.MODEL_PARSE);
	}

	public static PersistentModelParseException createParseError(Throwable cause) {
		return new PersistentModelParseException(cause, ErrorCode.MODEL_PARSE);
	}

}
