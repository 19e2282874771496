/*
 * Declares the lookups that merge code runs against one GOT dictionary. It checks whether tables,
 * fields, array-item columns and indexes exist, reads them as model objects, parses dom4j elements
 * into Table, TableField and TableIndex, and finds raw table, data type and enum elements.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.Collection;

import org.dom4j.Element;

/**
 * GOT数据字典：读取表、字段、索引，并按名称或编号查找GOT文件中的表、数据类型与枚举元素（不存在时返回null）。
 */
public interface Datadictionary {
	
	boolean exitTable(String tableName);
	
	boolean exitColumn(TableField column);
	
	boolean exitColumn(TableField.ArrayItem arrayItem);
	
	boolean exitIndex(TableIndex index);
	
	Collection<Table> readerTables();
	
	Table readerTable(String tableName);
	
	TableField readerColumn(String tableName, String fieldName);
	
	TableIndex readerIndex(String tableName, String indexName);
	
	Table parseTable(Element tableElement);
	
	TableField parseField(Element fieldElement);
	
	TableIndex parseIndex(Element indexElement);
	
	Element getTableElement(String tableName);
	
	Collection<Element> getTableElements();
	
	Element getDataTypeElement(String dataTypeName);
	
	Element getDataTypeElementById(String dataTypeId);
	
	Element getEnumElement(String enumName);
}
