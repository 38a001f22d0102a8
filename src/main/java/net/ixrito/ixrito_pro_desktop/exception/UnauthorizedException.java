package net.ixrito.ixrito_pro_desktop.exception;

/**
 * The API answered 401. Subtype of ApiRequestException, so a catch of the base type also catches
 * this one.
 */
public class UnauthorizedException extends ApiRequestException {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors mirror the base type's: none, a cause, or a message.
	 */
	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(Exception e) {
		super(e);
	}

	public UnauthorizedException(String msg) {
		super(msg);
	}
	
}
