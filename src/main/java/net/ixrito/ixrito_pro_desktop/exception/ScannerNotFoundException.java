package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Standalone checked exception with no-argument, wrapped-cause and message constructors.
 */
public class ScannerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScannerNotFoundException() {
		super();
	}
	
	public ScannerNotFoundException(Exception e) {
		super(e);
	}
	
	public ScannerNotFoundException(String msg) {
		super(msg);
	}
	
}
