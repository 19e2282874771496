/*
 * Stand-in for the Dravedor ERP framework (not served by any registry): a configuration file's
 * sections.
 */
package dravedor.erp.framework.configuration;

import java.util.List;

import org.dom4j.Element;

public class Configuration {
	
	private final Element root;
	
	Configuration(Element root) {
		this.root = root;
	}
	
	/**
	 * The section of that name, or null.
	 */
	public ConfigurationSection getSection(String name) {
		List<Element> sections = root.elements("section");
		for (Element section : sections) {
			if (name.equals(section.attributeValue("name"))) {
				return new ConfigurationSection(section);
			}
		}
		return null;
	}
}
