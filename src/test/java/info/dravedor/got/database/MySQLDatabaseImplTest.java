/*
 * Checks MySQLDatabaseImpl's DDL, structure reading, data probes, transactions and type mapping
 * against the live test database. JUnit builds a new instance per test, so both fields are rebuilt
 * each time: a Database from TestSupport, and the SalesOrder definition read from the SALES_ORDER
 * dictionary. @BeforeEach then drops both spellings of the table and recreates it from that
 * definition, so every test starts from an empty table shaped like the dictionary. Assertions read
 * structure back through readerTable, readerColumn and readerIndex rather than from the dictionary
 * object, so they check what MySQL holds.
 */
package info.dravedor.got.database;

import static info.dravedor.got.TestSupport.JDBC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.TestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MySQLDatabaseImplTest {
	/**
	 * Because the fields are per test, a test may change gotTable, such as the Dim item type,
	 * without affecting the others.
	 */
	Database database = TestSupport.database();
	Table gotTable = TestSupport.dictionary(TestSupport.SALES_ORDER).readerTable("SalesOrder");

	@BeforeEach
	void createOrderTable() {
		// The rename test leaves the table named SALESORDER, so both spellings are dropped to
		// start clean.
		TestSupport.dropTables("SalesOrder", "SALESORDER");
		database.createTable(gotTable);
	}

	/**
	 * Returns column names in table order, which the ordering assertions depend on.
	 */
	static List<String> columnNames(Table table) {
		return table.getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList());
	}

	@Test
	void createTableReadsBackTheDictionaryStructure() {
		Table table = database.readerTable("SalesOrder");
		// The component field Dim has no column of its own; its Dept item becomes the column
		// Dim_Dept, placed in dictionary field order.
		assertEquals(List.of("RecId", "OrderCode", "Note", "Amount", "Dim_Dept", "State", "ShipDate"), columnNames(table));
		TableField recId = table.getTableFieldByName("RecId");
		assertEquals(GOTDataType.Long, recId.getDataType());
		assertTrue(recId.isAutoIncrement());
		assertEquals(20, table.getTableFieldByName("OrderCode").getMax_length());
		assertEquals(2, table.getTableFieldByName("Amount").getScale());
		// The component item is read back as a plain String column with the item's length of 20.
		assertEquals(GOTDataType.String, table.getTableFieldByName("Dim_Dept").getDataType());
		assertEquals(20, table.getTableFieldByName("Dim_Dept").getMax_length());
		assertEquals(GOTDataType.Enum, table.getTableFieldByName("State").getDataType());
		assertTrue(table.getTableFieldByName("ShipDate").isAllowNull());
		assertFalse(table.getTableFieldByName("OrderCode").isAllowNull());

		TableIndex primary = table.getPrimaryIndex();
		// The primary index is read back under the dictionary name RecIdx.
		assertEquals("RecIdx", primary.getIndexName());
		assertEquals(List.of("RecId"), primary.getIndexFields());
		TableIndex codeIndex = table.getTableIndexByName("CodeIdx");
		assertTrue(codeIndex.isUnique());
		assertFalse(codeIndex.isPrimarykey());
		assertEquals(List.of("OrderCode", "Dim_Dept"), codeIndex.getIndexFields());
		// exitIndex finds RecIdx when asked for recidx, so the index name is matched regardless of
		// case.
		assertTrue(database.exitIndex("SalesOrder", "recidx"));
	}

	@Test
	void columnsAreAddedInPlaceRenamedChangedAndDropped() {
		// This is a minimal field carrying only table, name, type and length.
		TableField memo = new TableField();
		memo.setTableName("SalesOrder");
		memo.setFieldName("Memo");
		memo.setDataType(GOTDataType.String);
		memo.setMax_length(50);
		// After a component field the new column follows its last item column.
		database.createColumn(memo, gotTable.getTableFieldByName("Dim"));
		// After is given as Dim, which has no column, and Memo lands after Dim_Dept, the last
		// column of Dim's items.
		assertEquals(List.of("RecId", "OrderCode", "Note", "Amount", "Dim_Dept", "Memo", "State", "ShipDate"), columnNames(database.readerTable("SalesOrder")));

		TableField dim = gotTable.getTableFieldByName("Dim");
		// The inner-class item is bound to dim, so its column is named Dim_Proj.
		TableField.ArrayItem project = dim.new ArrayItem();
		project.setItemName("Proj");
		project.setDataType(GOTDataType.String);
		project.setMax_length(30);
		// Positioned after the Dept item, Dim_Proj follows Dim_Dept.
		database.createColumn(project, dim.getArrayItemByName("Dept"));
		TableField shipDate = gotTable.getTableFieldByName("ShipDate");
		database.dropColumn(shipDate);
		assertFalse(database.exitColumn(shipDate));
		// A null after-field puts the column first, which is why ShipDate now leads the list.
		database.createColumn(shipDate, (TableField) null);
		assertEquals(List.of("ShipDate", "RecId", "OrderCode", "Note", "Amount", "Dim_Dept", "Dim_Proj", "Memo", "State"), columnNames(database.readerTable("SalesOrder")));

		// memo still carries the name Memo here. The object's name is set to Remark only
		// afterwards, so that changeColumn can find the renamed column.
		database.renameColumn(memo, "Remark");
		// An item is renamed by passing the field name Dim and the new item name, which turns
		// Dim_Proj into Dim_Project.
		database.renameColumn(project, "Dim", "Project");
		memo.setFieldName("Remark");
		memo.setMax_length(80);
		// changeColumn locates the column by the object's current name Remark and widens it from
		// 50 to 80.
		database.changeColumn(memo);
		assertNull(database.readerColumn("SalesOrder", "Memo"));
		assertEquals(80, database.readerColumn("SalesOrder", "Remark").getMax_length());
		assertTrue(database.exitColumn("SalesOrder", "Dim_Project"));

		database.dropColumn(memo);
		// The string overload takes the column name as stored, including the combined name
		// Dim_Project.
		database.dropColumn("SalesOrder", "Dim_Project");
		assertFalse(database.exitColumn("SalesOrder", "Remark"));
		assertFalse(database.exitColumn("SalesOrder", "Dim_Project"));
	}

	@Test
	void indexesAreCreatedAndDroppedPrimaryKeyIncluded() {
		// Unique is never set, so the index is read back as non-unique.
		TableIndex stateIndex = new TableIndex();
		stateIndex.setTableName("SalesOrder");
		stateIndex.setIndexName("StateIdx");
		stateIndex.addIndexField("State");
		database.createIndex(stateIndex);
		TableIndex read = database.readerIndex("SalesOrder", "StateIdx");
		assertFalse(read.isUnique());
		assertEquals(List.of("State"), read.getIndexFields());
		database.dropIndex(stateIndex);
		assertFalse(database.exitIndex(stateIndex));

		// MySQL only drops a primary key whose column is no longer auto-increment.
		TableField recId = gotTable.getTableFieldByName("RecId").clone();
		recId.setAutoIncrement(false);
		database.changeColumn(recId);
		// The primary index is taken from the dictionary before the drop so it can be recreated
		// afterwards.
		TableIndex primary = gotTable.getPrimaryIndex();
		// The primary key is dropped by its dictionary name RecIdx.
		database.dropIndex("SalesOrder", "RecIdx");
		assertNull(database.readerTable("SalesOrder").getPrimaryIndex());
		database.createIndex(primary);
		assertEquals("RecIdx", database.readerTable("SalesOrder").getPrimaryIndex().getIndexName());
	}

	@Test
	void tablesAreRenamedCaseOnlyTooAndDropped() {
		// A rename that only changes case succeeds.
		database.renameTable("SalesOrder", "SALESORDER");
		assertTrue(database.exitTable("SALESORDER"));
		assertFalse(database.exitTable("SalesOrder"));
		// Renaming a table that no longer exists throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> database.renameTable("SalesOrder", "SalesOrder2"));
		database.dropTable("SALESORDER");
		assertFalse(database.exitTable("SALESORDER"));
		assertNull(database.readerTable("SALESORDER"));
	}

	@Test
	void dataProbesMeasureStoredRows() {
		// On an empty table both probes return 0.
		assertEquals(0, database.maximumLength("SalesOrder", "OrderCode"));
		assertEquals(0, database.maximumScale("SalesOrder", "Amount"));
		// CodeIdx is unique over OrderCode and Dim_Dept. It must go before inserting two 'abcd'
		// rows, which share the same default Dim_Dept.
		database.dropIndex("SalesOrder", "CodeIdx");
		JDBC.update("INSERT INTO SalesOrder (OrderCode, Amount, ShipDate) VALUES ('a', 1.5, NULL), ('abcd', 2.1, NULL), ('abcd', -3, '2024-01-01')");
		assertEquals(3, database.getRowCount("SalesOrder"));
		// The longest stored OrderCode is 'abcd', giving 4.
		assertEquals(4, database.maximumLength("SalesOrder", "OrderCode"));
		// DECIMAL(38,2) stores 1.50 and 2.10: the trailing zeros are not used places.
		assertEquals(1, database.maximumScale("SalesOrder", "Amount"));
		assertFalse(database.isUniqueColumn("SalesOrder", "OrderCode"));
		// OrderCode alone repeats 'abcd', but the pairs (abcd, 2.10) and (abcd, -3.00) differ, so
		// the two columns together are unique.
		assertTrue(database.isUniqueColumn("SalesOrder", "OrderCode", "Amount"));
		// With no column named, the result is false.
		assertFalse(database.isUniqueColumn("SalesOrder"));
		// Two of the three inserted rows have a NULL ShipDate.
		assertEquals(2, database.queryColumnDataNullCount("SalesOrder", "ShipDate"));
	}

	@Test
	void synchronizeColumnOrderMovesColumnsIntoFieldOrder() {
		// Moving State to the front makes the stored order differ from the field order, and
		// synchronizeColumnOrder is expected to move it back.
		JDBC.execute("ALTER TABLE SalesOrder MODIFY COLUMN State INT NOT NULL DEFAULT 0 FIRST");
		database.synchronizeColumnOrder(gotTable);
		assertEquals(List.of("RecId", "OrderCode", "Note", "Amount", "Dim_Dept", "State", "ShipDate"), columnNames(database.readerTable("SalesOrder")));
	}

	@Test
	void transactionsRollBackAndCommitTheThreadsWork() {
		// The rollback undoes JDBC's insert, so the transaction begun here covers statements that
		// JDBC issues on the same thread.
		database.beginTransaction();
		JDBC.update("INSERT INTO SalesOrder (OrderCode) VALUES ('x')");
		// The row is counted before commit because the count runs inside the same transaction.
		assertEquals(1, database.getRowCount("SalesOrder"));
		database.rollbackTransaction();
		assertEquals(0, database.getRowCount("SalesOrder"));
		database.beginTransaction();
		JDBC.update("INSERT INTO SalesOrder (OrderCode) VALUES ('x')");
		database.commitTransaction();
		assertEquals(1, database.getRowCount("SalesOrder"));
	}

	@Test
	void typesMapBothWaysAndUnknownTypesAreRefused() {
		// This is a round trip: the column type text has any "(…)" cut off, so VARCHAR(20) becomes
		// VARCHAR, and must map back to the field's type. Component fields are skipped because
		// they have no single column.
		for (TableField field : gotTable.getTableFields()) {
			if (field.getDataType() != GOTDataType.Component) {
				String columnType = database.getColumnDataType(field, null).replaceAll("\\(.*", "");
				assertEquals(field.getDataType(), database.getGOTDataType(columnType));
			}
		}
		assertThrows(IllegalArgumentException.class, () -> database.getGOTDataType("GEOMETRY"));
		// MySQL index names are per table, so the dictionary's name is used as it is.
		assertEquals("CodeIdx", database.getDBIndexName("tb-order", "SalesOrder", "ix-code", "CodeIdx"));
		TableField dim = gotTable.getTableFieldByName("Dim");
		// Giving the Dept item a Long type makes getColumnDataType refuse the item. Only this
		// test's copy of gotTable is changed.
		dim.getArrayItems().get(0).setDataType(GOTDataType.Long);
		assertThrows(RuntimeException.class, () -> database.getColumnDataType(dim, dim.getArrayItems().get(0)));
		// The test database already exists, so createDatabase with the same name throws.
		assertTrue(database.exitDatabase("test"));
		assertThrows(RuntimeException.class, () -> database.createDatabase("test"));
	}
}
