package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Standalone checked exception; it carries a cause or a message and adds no fields of its own.
 */
public class MisdirectedRequestException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public MisdirectedRequestException() {
		super();
	}
	
	public MisdirectedRequestException(Exception e) {
		super(e);
	}
	
	public MisdirectedRequestException(String msg) {
		super(msg);
	}
	
}
