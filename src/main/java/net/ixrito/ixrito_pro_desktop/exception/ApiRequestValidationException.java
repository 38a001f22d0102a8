package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Subclass of the API request exception; a handler for the parent type catches this one too.
 */
public class ApiRequestValidationException extends ApiRequestException {

	private static final long serialVersionUID = 1L;

	public ApiRequestValidationException() {
		super();
	}

	public ApiRequestValidationException(Exception e) {
		super(e);
	}

	public ApiRequestValidationException(String msg) {
		super(msg);
	}
	
}
