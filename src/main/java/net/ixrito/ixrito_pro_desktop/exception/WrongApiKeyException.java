package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Subclass of the API request exception, caught by any handler for that parent type.
 */
public class WrongApiKeyException extends ApiRequestException {

	private static final long serialVersionUID = 1L;

	public WrongApiKeyException() {
		super();
	}

	public WrongApiKeyException(Exception e) {
		super(e);
	}

	public WrongApiKeyException(String msg) {
		super(msg);
	}
	
}
