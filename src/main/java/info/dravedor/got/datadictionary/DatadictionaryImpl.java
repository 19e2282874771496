/*
 * Answers element lookups over one parsed dom4j document using XPath descendant searches, so a
 * match is found at any depth. selectSingleNode returns the first match in document order, or null
 * when nothing matches.
 */
package info.dravedor.got.datadictionary;

import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 一个GOT文件的数据字典：表、数据类型与枚举元素可以位于文档中的任何位置。
 */
public class DatadictionaryImpl extends AbstractDatadictionary {
	
	private final Document document;
	
	public DatadictionaryImpl(Document document) {
		this.document = document;
	}
	
	@Override
	public Element getTableElement(String tableName) {
		// The name is placed inside single quotes in the XPath expression; for example, SalesOrder
		// gives //Table[@name='SalesOrder'].
		return (Element) document.selectSingleNode(String.format("//Table[@name='%s']", tableName));
	}
	
	@Override
	public Collection<Element> getTableElements() {
		return document.selectNodes("//Table");
	}
	
	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return (Element) document.selectSingleNode(String.format("//DataType[@name='%s']", dataTypeName));
	}
	
	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		return (Element) document.selectSingleNode(String.format("//DataType[@id='%s']", dataTypeId));
	}
	
	@Override
	public Element getEnumElement(String enumName) {
		return (Element) document.selectSingleNode(String.format("//Enum[@name='%s']", enumName));
	}
}
