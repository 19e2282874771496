/*
 * Static helpers that find a Property child by its name attribute and return the element, its
 * trimmed text or one of its attributes. Each returns null when the Property is missing.
 */
package info.dravedor.got.utils;

import java.util.List;

import org.dom4j.Element;

/**
 * 读取GOT元素的属性：属性是子元素&lt;Property name="X"&gt;值&lt;/Property&gt;，其他信息（如refentityid）是Property的特性。
 */
public abstract class GOTPropertyUtils {
	
	/**
	 * 元素名为name的Property子元素，不存在时返回null。
	 */
	public static Element getProperty(Element element, String name) {
		List<Element> properties = element.elements("Property");
		for (Element property : properties) {
			// Only direct children are searched, and the first match wins. Calling equals on name
			// means a Property without a name attribute never matches.
			if (name.equals(property.attributeValue("name"))) {
				return property;
			}
		}
		return null;
	}
	
	/**
	 * Property的文本（去掉首尾空白），不存在时返回null。
	 */
	public static String getPropertyValue(Element element, String name) {
		Element property = getProperty(element, name);
		return property == null ? null : property.getTextTrim();
	}
	
	/**
	 * Property的特性值，Property不存在时返回null。
	 */
	public static String getPropertyAttributeValue(Element element, String name, String attribute) {
		Element property = getProperty(element, name);
		return property == null ? null : property.attributeValue(attribute);
	}
}
