/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): exception kinds.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR, WARN
}
