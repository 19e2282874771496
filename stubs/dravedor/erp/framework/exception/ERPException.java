/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): its unchecked exception.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public ERPException(String message) {
		super(message);
	}
	
	public ERPException(ERPExceptionType type, String message) {
		super(message);
	}
	
	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
	}
}
