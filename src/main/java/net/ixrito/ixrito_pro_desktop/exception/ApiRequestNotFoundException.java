package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Subclass of the API request exception, so code catching the parent type also receives this case.
 */
public class ApiRequestNotFoundException extends ApiRequestException {

	private static final long serialVersionUID = 1L;

	public ApiRequestNotFoundException() {
		super();
	}

	public ApiRequestNotFoundException(Exception e) {
		super(e);
	}

	public ApiRequestNotFoundException(String msg) {
		super(msg);
	}
	
}
