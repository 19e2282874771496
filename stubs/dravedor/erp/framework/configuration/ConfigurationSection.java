/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): one section of a
 * configuration file.
 */
package dravedor.erp.framework.configuration;

import java.util.List;

import org.dom4j.Element;

public class ConfigurationSection {
	
	private final Element section;
	
	ConfigurationSection(Element section) {
		this.section = section;
	}
	
	/**
	 * The trimmed text of the property of that name, or null.
	 */
	public String getProperty(String name) {
		List<Element> properties = section.elements("property");
		for (Element property : properties) {
			if (name.equals(property.attributeValue("name"))) {
				return property.getTextTrim();
			}
		}
		return null;
	}
}
