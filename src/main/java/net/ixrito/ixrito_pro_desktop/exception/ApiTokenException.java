package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Standalone checked exception for token failures, outside the API request exception hierarchy.
 */
public class ApiTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiTokenException() {
		super();
	}

	public ApiTokenException(String msg) {
		super(msg);
	}

	public ApiTokenException(Exception e) {
		super(e);
	}
	
}
