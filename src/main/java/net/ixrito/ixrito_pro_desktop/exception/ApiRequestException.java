/*
 * Checked base exception for API request failures; a catch of it also covers its subclasses.
 */
package net.ixrito.ixrito_pro_desktop.exception;

public class ApiRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiRequestException() {
		super();
	}
	
	public ApiRequestException(Exception e) {
		super(e);
	}
	
	public ApiRequestException(String msg) {
		super(msg);
	}
	
}
