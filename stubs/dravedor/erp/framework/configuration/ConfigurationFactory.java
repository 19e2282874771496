/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): reads a configuration
 * file laid out as <configuration><section name="..."><property name="...">value</property>
 * </section></configuration>.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

public class ConfigurationFactory {
	
	public Configuration buildConfiguration(File file) {
		return new Configuration(FileUtils.readFileToDocument(file).getRootElement());
	}
}
