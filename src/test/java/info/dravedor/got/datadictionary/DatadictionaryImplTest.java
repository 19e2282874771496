/*
 * Checks the dictionary reader that TestSupport builds from the SALES_ORDER XML. It covers how
 * tables, fields, component items and indexes are parsed, how lookups report absence, and how two
 * malformed definitions behave. The failure tests change the XML text with String.replace before
 * parsing, so they depend on those exact substrings being present.
 */
package info.dravedor.got.datadictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.TestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

class DatadictionaryImplTest {

	Datadictionary dictionary = TestSupport.dictionary(TestSupport.SALES_ORDER);

	@Test
	void readerTablesParsesFieldsItemsAndIndexes() {
		// The copy gives an indexable list whatever collection type readerTables returns.
		List<Table> tables = List.copyOf(dictionary.readerTables());
		assertEquals(1, tables.size());
		Table table = tables.get(0);
		assertEquals("tb-order", table.getTableId());
		assertTrue(table.getTableFieldByName("RecId").isAutoIncrement());
		assertFalse(table.getTableFieldByName("Note").isAutoIncrement());
		assertEquals(20, table.getTableFieldByName("OrderCode").getMax_length());
		assertEquals(100, table.getTableFieldByName("Note").getMax_length());
		assertEquals(2, table.getTableFieldByName("Amount").getScale());
		// Dim is a component field, and its Dept item carries an item id, a length and a type of
		// its own.
		TableField.ArrayItem dept = table.getTableFieldByName("Dim").getArrayItemByName("Dept");
		assertEquals("it-dept", dept.getItemId());
		assertEquals(20, dept.getMax_length());
		assertEquals(GOTDataType.String, dept.getDataType());
		assertTrue(table.getTableFieldByName("ShipDate").isAllowNull());
		assertFalse(table.getTableFieldByName("Amount").isAllowNull());

		TableIndex primary = table.getPrimaryIndex();
		assertEquals("RecIdx", primary.getIndexName());
		TableIndex codeIndex = table.getTableIndexByName("CodeIdx");
		// An index item on a component field is named field_item, and getArrayItem returns the
		// item name for it. A plain field gets null.
		assertEquals(List.of("OrderCode", "Dim_Dept"), codeIndex.getIndexFields());
		assertEquals("Dept", codeIndex.getArrayItem("Dim_Dept"));
		assertNull(codeIndex.getArrayItem("OrderCode"));
	}

	@Test
	void lookupsFindElementsAndReportAbsence() {
		assertTrue(dictionary.exitTable("SalesOrder"));
		assertNull(dictionary.readerTable("Missing"));
		assertEquals(100, dictionary.readerColumn("SalesOrder", "Note").getMax_length());
		assertTrue(dictionary.exitColumn(dictionary.readerColumn("SalesOrder", "Dim")));
		assertTrue(dictionary.exitIndex(dictionary.readerIndex("SalesOrder", "CodeIdx")));
		// getEnumElement returns the raw XML element, so its attributes can be read directly.
		assertEquals("Status", dictionary.getEnumElement("Status").attributeValue("name"));
		assertNull(dictionary.getDataTypeElementById("dt-none"));
	}

	@Test
	void anIndexItemOfAMissingFieldIsLeftOut() {
		// Pointing the OrderCode index item at the unknown id f-none drops that item without an
		// error, leaving only Dim_Dept.
		Datadictionary broken = TestSupport.dictionary(TestSupport.SALES_ORDER.replace("innerid=\"f-code\"", "innerid=\"f-none\""));
		assertEquals(List.of("Dim_Dept"), broken.readerTable("SalesOrder").getTableIndexByName("CodeIdx").getIndexFields());
	}

	@Test
	void aStringFieldWithoutSizeAbortsItsTable() {
		// Removing Note's StringSize makes readerTable throw an ERPException whose message names
		// the table SalesOrder and the field Note.
		Datadictionary broken = TestSupport.dictionary(TestSupport.SALES_ORDER.replace("<Property name=\"StringSize\">100</Property>", ""));
		ERPException exception = assertThrows(ERPException.class, () -> broken.readerTable("SalesOrder"));
		assertEquals("解析SalesOrder表Note字段错误", exception.getMessage());
	}
}
