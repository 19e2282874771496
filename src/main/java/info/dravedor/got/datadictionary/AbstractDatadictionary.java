/*
 * Reads an XML data dictionary, held as dom4j elements, into Table, TableField and TableIndex
 * objects, and answers whether tables, columns, component array items and indexes exist in it.
 * Subclasses supply the element lookups (getTableElement, getTableElements, getDataTypeElement,
 * getDataTypeElementById), and every method here goes through them. parseTable drives the walk by
 * calling parseField for each field element and parseIndex for each index element. Both of those
 * climb two parents to reach the table element, so they expect the nesting
 * Table/TableFields/TableField and Table/TableIndexes/TableIndex. Existence checks and single-item
 * readers run XPath queries on a table element, matching the name attribute.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class AbstractDatadictionary implements Datadictionary {

	protected static Logger log = Logger.getLogger(AbstractDatadictionary.class);
	
	/**
	 * True exactly when the subclass lookup finds an element for the name.
	 */
	@Override
	public final boolean exitTable(String tableName) {
		Element tableElement = getTableElement(tableName);
		if(tableElement!=null) {
			return true;
		}
		return false;
	}

	/**
	 * A Component column counts as existing only when every one of its array items exists, so an
	 * empty item list gives true. Any other column needs its table to exist and a TableField child
	 * whose name attribute equals the field name, which is inserted into the XPath between single
	 * quotes.
	 */
	@Override
	public boolean exitColumn(TableField column) {
		if(column.getDataType()==GOTDataType.Component) {
			List<ArrayItem> arrayItems = column.getArrayItems();
			for(ArrayItem arrayItem: arrayItems) {
				if(!exitColumn(arrayItem)) {
					return false;
				}
			}
			return true;
		}
		else {
			if(this.exitTable(column.getTableName())) {
				Element tableElement = getTableElement(column.getTableName());
				Element fieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", column.getFieldName()));
				if(fieldElement!=null) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
		}
		
	}

	/**
	 * Only a field whose stored type attribute is Component can hold array items, so any other
	 * stored type gives false.
	 */
	@Override
	public boolean exitColumn(ArrayItem arrayItem) {
		String tableName = arrayItem.getTableField().getTableName();
		if(this.exitTable(tableName)) {
			Element tableElement = getTableElement(tableName);
			Element fieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", arrayItem.getTableField().getFieldName()));
			if(fieldElement!=null) {
				if("Component".equals(fieldElement.attributeValue("type"))) {
					// The DataType is looked up first by the Extends property's text, and only if
					// that finds nothing by the Extends property's refentityid attribute.
					Element dataTypeElement = getDataTypeElement(GOTPropertyUtils.getPropertyValue(fieldElement, "Extends"));
					if(dataTypeElement==null) {
						dataTypeElement = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
					}
					// The item exists when the DataType has a DataTypeArrayItem with the
					// ArrayItem's item name.
					Element arrayItemElement = (Element) dataTypeElement.selectSingleNode(String.format("./DataTypeArray/DataTypeArrayItem[@name='%s']",arrayItem.getItemName()));
					if(arrayItemElement!=null) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only when the table exists and holds a TableIndex with the index name.
	 */
	@Override
	public boolean exitIndex(TableIndex index) {
		String tableName = index.getTableName();
		String indexName = index.getIndexName();
		if(this.exitTable(tableName)) {
			Element tableElement = getTableElement(tableName);
			Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
			if(indexElement!=null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tables are parsed on a parallel stream, so parseTable, parseField, parseIndex and the
	 * subclass lookups may run on several threads at once. The elapsed milliseconds are logged at
	 * debug level.
	 */
	@Override
	public final Collection<Table> readerTables() {
		long start = System.currentTimeMillis();
		Collection<Element> tableElements = getTableElements();
		List<Table> tables = tableElements.parallelStream().map(this::parseTable).collect(Collectors.toList());
		log.debug(String.format("reader datadictionary tables %s ms", System.currentTimeMillis()-start));
		return tables;
	}

	/**
	 * Returns null when no table element exists for the name.
	 */
	@Override
	public final Table readerTable(String tableName) {
		Table table = null;
		if(exitTable(tableName)) {
			Element tableElement = getTableElement(tableName);
			table = parseTable(tableElement);
		}
		return table;
	}

	/**
	 * Returns null when the table has no TableField with that name.
	 */
	@Override
	public final TableField readerColumn(String tableName, String fieldName) {
		log.debug(String.format("Reader Column:%s %s", tableName,fieldName));
		TableField field = null;
		Element tableElement = getTableElement(tableName);
		Element fieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@name='%s']",fieldName));
		if(fieldElement!=null) {
			field = parseField(fieldElement);
		}
		return field;
	}

	/**
	 * Returns null when the table has no TableIndex with that name.
	 */
	@Override
	public final TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName,indexName));
		TableIndex index = null;
		Element tableElement = getTableElement(tableName);
		Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", indexName));
		if(indexElement!=null) {
			index = parseIndex(indexElement);
		}
		return index;
	}
	
	/**
	 * Fields are parsed before indexes. The first field or index that throws ends the whole parse
	 * with an ERPException naming the table and the failing element's name, wrapping the cause.
	 */
	@Override
	public Table parseTable(Element tableElement) {
		Table table = new Table();
		table.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		table.setTableName(tableName);
		List<Element> fieldElements = tableElement.selectNodes("./TableFields/TableField");
		for(Element fieldElement:fieldElements) {
			try {
				table.addTableField(parseField(fieldElement));
			} catch (Exception e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析%s表%s字段错误",table.getGOTTableName(),fieldElement.attributeValue("name")),e);
			}
		}
		List<Element> indexElements = tableElement.selectNodes("./TableIndexes/TableIndex");
		for(Element indexElement:indexElements) {
			try {
				table.addTableIndex(parseIndex(indexElement));
			} catch (Exception e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析%s表%s索引错误",table.getGOTTableName(),indexElement.attributeValue("name")),e);
			}
		}
		return table;
	}

	@Override
	public TableField parseField(Element fieldElement) {
		// The field element's parent is TableFields, whose parent is the table element.
		Element tableElement = fieldElement.getParent().getParent();
		TableField field = new TableField();
		field.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		field.setTableName(tableName);
		field.setFieldId(fieldElement.attributeValue("id"));
		field.setFieldName(fieldElement.attributeValue("name"));
		// valueOf throws for a type attribute that names no GOTDataType constant, and parseTable
		// wraps that error.
		field.setDataType(GOTDataType.valueOf(fieldElement.attributeValue("type")));
		// For Date, Time and DateTime, allowNull is true only when the NotNull property text is
		// exactly "false"; every other type gets false.
		if(field.getDataType()==GOTDataType.Date
				|| field.getDataType()==GOTDataType.Time
				|| field.getDataType()==GOTDataType.DateTime){
			String notNullText = GOTPropertyUtils.getPropertyValue(fieldElement, "NotNull");
			field.setAllowNull("false".equals(notNullText));
		}
		else {
			field.setAllowNull(false);
		}
		// The default value comes from the data type alone, before any length or scale is read.
		field.setDefaultValue(field.getDataType().getDefalutValue());
		
		if(field.getDataType()==GOTDataType.Component) {
			// Here the Component's DataType is resolved by refentityid only, not by the Extends
			// text as exitColumn does.
			Element dataTypeElement = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
			if(dataTypeElement!=null) {
				List<Element> arrayItemElements = dataTypeElement.selectNodes("./DataTypeArray/DataTypeArrayItem");
				for(Element arrayItemElement:arrayItemElements) {
					ArrayItem arrayItem = field.new ArrayItem();
					arrayItem.setItemId(arrayItemElement.attributeValue("id"));
					arrayItem.setItemName(arrayItemElement.attributeValue("name"));
					// Every array item is typed String, with its maximum length taken from the
					// DataType named by its RefDataType property.
					arrayItem.setDataType(GOTDataType.String);
					arrayItem.setDefaultValue(arrayItem.getDataType().getDefalutValue());
					Element refDataType = getDataTypeElement(GOTPropertyUtils.getPropertyValue(arrayItemElement, "RefDataType"));
					//TODO:参考级字段为空的情况
					if(refDataType!=null) {
						// parseInt throws when the referenced DataType's StringSize is blank or
						// not a number.
						arrayItem.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(refDataType, "StringSize")));
					}
					else {
						log.warn(String.format("DataType【%s】维度项关联DataType【%s】不存在", dataTypeElement.attributeValue("name"), GOTPropertyUtils.getPropertyValue(arrayItemElement, "RefDataType")));
						// -1 marks an unknown length when the referenced DataType is missing; a
						// warning is logged and parsing goes on.
						arrayItem.setMax_length(-1);
					}
					
					field.addArrayItem(arrayItem);
				}
			}
			else {
				// TODO:维度字段继承为空的情况
				log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name"), fieldElement.attributeValue("name"),GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
			}
		} 
		else if(field.getDataType()==GOTDataType.String) {
			// With a non-blank Extends, the length comes from the inherited DataType's StringSize,
			// or is -1 with a warning if that DataType is missing. Without Extends, the field's
			// own StringSize is required and a blank value throws.
			String extendsValue = GOTPropertyUtils.getPropertyValue(fieldElement, "Extends");
			if(StringUtils.isNotBlank(extendsValue)) {
				Element dataTypeElement = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
				if(dataTypeElement!=null) {
					field.setMax_length(Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize")));
				}
				else {
					// TODO:父级字段为空的情况
					log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name"), fieldElement.attributeValue("name"),GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
					field.setMax_length(-1);
				}
			}
			else {
				String stringSize = GOTPropertyUtils.getPropertyValue(fieldElement, "StringSize");
				if(StringUtils.isBlank(stringSize)) {
					throw new ERPException("StringSize属性为空1");
				}
				field.setMax_length(Integer.parseInt(stringSize));
			}
		}
		else if(field.getDataType()==GOTDataType.Decimal) {
			// Scale follows the same rules as string length: from the inherited DataType's
			// NumOfDecimals, -1 when that DataType is missing, or else the field's own
			// NumOfDecimals, which must not be blank.
			String extendsValue = GOTPropertyUtils.getPropertyValue(fieldElement, "Extends");
			if(StringUtils.isNotBlank(extendsValue)) {
				Element dataTypeElement = getDataTypeElementById(GOTPropertyUtils.getPropertyAttributeValue(fieldElement, "Extends", "refentityid"));
				if(dataTypeElement!=null) {
					field.setScale(Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals")));
				}
				else {
					// TODO:父级字段为空的情况
					log.warn(String.format("【%s】表【%s】字段继承的DataType【%s】未找到", tableElement.attributeValue("name"), fieldElement.attributeValue("name"),GOTPropertyUtils.getPropertyValue(fieldElement, "Extends")));
					field.setScale(-1);
				}
			}
			else {
				String numOfDecimal = GOTPropertyUtils.getPropertyValue(fieldElement, "NumOfDecimals");
				if(StringUtils.isBlank(numOfDecimal)) {
					throw new ERPException("NumOfDecimals属性为空");
				}
				field.setScale(Integer.parseInt(numOfDecimal));
			}
		}
		
		// A field is marked auto-increment when its id equals the innerid of the Field property on
		// any item of the table's RecIdx index. The loop stops at the first match.
		Element indexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", "RecIdx"));
		List<Element> indexItems = indexElement.selectNodes("./TableIndexItem");
		for(Element indexItem : indexItems) {
			if(field.getFieldId().equals(GOTPropertyUtils.getProperty(indexItem, "Field").attributeValue("innerid"))) {
				field.setAutoIncrement(true);
				break;
			}
		}
		return field;
	}

	@Override
	public TableIndex parseIndex(Element indexElement) {
		Element tableElement = indexElement.getParent().getParent();
		TableIndex index = new TableIndex();
		index.setTableId(tableElement.attributeValue("id"));
		String tableName = tableElement.attributeValue("name");
		index.setTableName(tableName);
		index.setIndexId(indexElement.attributeValue("id"));
		index.setIndexName(indexElement.attributeValue("name"));
		// Boolean.parseBoolean gives true only for "true" ignoring case, so a missing or other
		// Unique value makes the index non-unique.
		index.setUnique(Boolean.parseBoolean(GOTPropertyUtils.getPropertyValue(indexElement, "Unique")));
		// The index named RecIdx is taken as the primary key, and every other index is not.
		if("RecIdx".equals(index.getIndexName())) {
			index.setPrimarykey(true);
		}
		else {
			index.setPrimarykey(false);
		}
		List<Element> indexFieldElements = indexElement.selectNodes("./TableIndexItem");
		for(Element indexFieldElement:indexFieldElements) {
			// Each index item points to its field by innerid, which is matched against the
			// TableField id attribute, not its name.
			Element fieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", GOTPropertyUtils.getProperty(indexFieldElement, "Field").attributeValue("innerid")));
			if(fieldElement==null) {
				// An item whose field is missing is logged as an error and skipped, so the index
				// keeps its other columns.
				log.error(String.format("表【%s】索引项【%s %s】关联字段不存在", tableElement.attributeValue("name"),indexElement.attributeValue("name"), indexFieldElement.attributeValue("name")));
				continue;
			}
			String field = fieldElement.attributeValue("name");
			String arrayItem = GOTPropertyUtils.getPropertyValue(indexFieldElement, "ArrayItem");
			// An item with an ArrayItem gets a column named field_item, for example field "Amount"
			// with item "Dept" gives "Amount_Dept", and the index records that this column maps to
			// item "Dept".
			if(StringUtils.isNotBlank(arrayItem)) {
				String indexColumn = String.format("%s_%s", field,arrayItem);
				index.addIndexField(indexColumn);
				index.setArrayItem(indexColumn, arrayItem);
			}
			else {
				index.addIndexField(field);
			}
		}
		return index;
	}
}
