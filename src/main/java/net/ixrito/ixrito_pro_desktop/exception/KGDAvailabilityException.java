package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Standalone checked exception with the usual no-argument, cause and message constructors.
 */
public class KGDAvailabilityException extends Exception {

	private static final long serialVersionUID = 1L;

	public KGDAvailabilityException() {
		super();
	}
	
	public KGDAvailabilityException(Exception e) {
		super(e);
	}
	
	public KGDAvailabilityException(String msg) {
		super(msg);
	}
	
}
