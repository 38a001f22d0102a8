package net.ixrito.ixrito_pro_desktop.exception;

/**
 * Standalone checked exception wrapping either a cause or a message.
 */
public class SmsCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmsCodeException() {
		super();
	}
	
	public SmsCodeException(Exception e) {
		super(e);
	}
	
	public SmsCodeException(String msg) {
		super(msg);
	}
	
}
