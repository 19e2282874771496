/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): the ERP container's
 * environment. The container folder is the system property dravedor.container.dir, read on each
 * call, or the working directory when it is not set.
 */
package dravedor.erp.framework.core;

public class DravedorEnvironment {
	
	public String getContainerDir() {
		return System.getProperty("dravedor.container.dir", System.getProperty("user.dir"));
	}
}
