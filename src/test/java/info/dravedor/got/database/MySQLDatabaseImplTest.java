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
	static final String ORDER_TABLE = """
			<Table id="tb-mt" name="got_mt"><TableFields>
			  <TableField id="f-rec" name="RecId" type="Long"/>
			  <TableField id="f-code" name="Code" type="String"><Property name="Extends" refentityid="dt-code">Code</Property></TableField>
			  <TableField id="f-amt" name="Amount" type="Decimal"><Property name="Extends" refentityid="dt-amount">Amount</Property></TableField>
			  <TableField id="f-dim" name="Dim" type="Component"><Property name="Extends" refentityid="dt-dim">Dimension</Property></TableField>
			  <TableField id="f-st" name="State" type="Enum"/>
			  <TableField id="f-day" name="ShipDate" type="Date"><Property name="NotNull">false</Property></TableField>
			</TableFields><TableIndexes>
			  <TableIndex id="ix-rec" name="RecIdx"><Property name="Unique">true</Property>
			    <TableIndexItem name="RecId"><Property name="Field" innerid="f-rec"/></TableIndexItem></TableIndex>
			  <TableIndex id="ix-code" name="CodeIdx"><Property name="Unique">true</Property>
			    <TableIndexItem name="Code"><Property name="Field" innerid="f-code"/></TableIndexItem>
			    <TableIndexItem name="Dim"><Property name="Field" innerid="f-dim"/><Property name="ArrayItem">Dept</Property></TableIndexItem></TableIndex>
			</TableIndexes></Table>
			""";

	Database database = TestSupport.database();
	Table gotTable = TestSupport.dictionary(ORDER_TABLE).readerTable("got_mt");

	@BeforeEach
	void createOrderTable() {
		TestSupport.dropTables("got_mt", "GOT_MT");
		database.createTable(gotTable);
	}

	static List<String> columnNames(Table table) {
		return table.getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList());
	}

	@Test
	void createTableReadsBackTheDictionaryStructure() {
		Table table = database.readerTable("got_mt");
		assertEquals(List.of("RecId", "Code", "Amount", "Dim_Dept", "State", "ShipDate"), columnNames(table));
		TableField recId = table.getTableFieldByName("RecId");
		assertEquals(GOTDataType.Long, recId.getDataType());
		assertTrue(recId.isAutoIncrement());
		assertEquals(20, table.getTableFieldByName("Code").getMax_length());
		assertEquals(2, table.getTableFieldByName("Amount").getScale());
		assertEquals(GOTDataType.String, table.getTableFieldByName("Dim_Dept").getDataType());
		assertEquals(20, table.getTableFieldByName("Dim_Dept").getMax_length());
		assertEquals(GOTDataType.Enum, table.getTableFieldByName("State").getDataType());
		assertTrue(table.getTableFieldByName("ShipDate").isAllowNull());
		assertFalse(table.getTableFieldByName("Code").isAllowNull());

		TableIndex primary = table.getPrimaryIndex();
		assertEquals("RecIdx", primary.getIndexName());
		assertEquals(List.of("RecId"), primary.getIndexFields());
		TableIndex codeIndex = table.getTableIndexByName("CodeIdx");
		assertTrue(codeIndex.isUnique());
		assertFalse(codeIndex.isPrimarykey());
		assertEquals(List.of("Code", "Dim_Dept"), codeIndex.getIndexFields());
		assertTrue(database.exitIndex("got_mt", "recidx"));
	}

	@Test
	void columnsAreAddedInPlaceRenamedChangedAndDropped() {
		TableField note = new TableField();
		note.setTableName("got_mt");
		note.setFieldName("Note");
		note.setDataType(GOTDataType.String);
		note.setMax_length(50);
		// After a component field the new column follows its last item column.
		database.createColumn(note, gotTable.getTableFieldByName("Dim"));
		assertEquals(List.of("RecId", "Code", "Amount", "Dim_Dept", "Note", "State", "ShipDate"), columnNames(database.readerTable("got_mt")));

		TableField dim = gotTable.getTableFieldByName("Dim");
		TableField.ArrayItem project = dim.new ArrayItem();
		project.setItemName("Proj");
		project.setDataType(GOTDataType.String);
		project.setMax_length(30);
		database.createColumn(project, dim.getArrayItemByName("Dept"));
		TableField shipDate = gotTable.getTableFieldByName("ShipDate");
		database.dropColumn(shipDate);
		assertFalse(database.exitColumn(shipDate));
		database.createColumn(shipDate, (TableField) null);
		assertEquals(List.of("ShipDate", "RecId", "Code", "Amount", "Dim_Dept", "Dim_Proj", "Note", "State"), columnNames(database.readerTable("got_mt")));

		database.renameColumn(note, "Remark");
		database.renameColumn(project, "Dim", "Project");
		note.setFieldName("Remark");
		note.setMax_length(80);
		database.changeColumn(note);
		assertNull(database.readerColumn("got_mt", "Note"));
		assertEquals(80, database.readerColumn("got_mt", "Remark").getMax_length());
		assertTrue(database.exitColumn("got_mt", "Dim_Project"));

		database.dropColumn(note);
		database.dropColumn("got_mt", "Dim_Project");
		assertFalse(database.exitColumn("got_mt", "Remark"));
		assertFalse(database.exitColumn("got_mt", "Dim_Project"));
	}

	@Test
	void indexesAreCreatedAndDroppedPrimaryKeyIncluded() {
		TableIndex stateIndex = new TableIndex();
		stateIndex.setTableName("got_mt");
		stateIndex.setIndexName("StateIdx");
		stateIndex.addIndexField("State");
		database.createIndex(stateIndex);
		TableIndex read = database.readerIndex("got_mt", "StateIdx");
		assertFalse(read.isUnique());
		assertEquals(List.of("State"), read.getIndexFields());
		database.dropIndex(stateIndex);
		assertFalse(database.exitIndex(stateIndex));

		// MySQL only drops a primary key whose column is no longer auto-increment.
		TableField recId = gotTable.getTableFieldByName("RecId").clone();
		recId.setAutoIncrement(false);
		database.changeColumn(recId);
		TableIndex primary = gotTable.getPrimaryIndex();
		database.dropIndex("got_mt", "RecIdx");
		assertNull(database.readerTable("got_mt").getPrimaryIndex());
		database.createIndex(primary);
		assertEquals("RecIdx", database.readerTable("got_mt").getPrimaryIndex().getIndexName());
	}

	@Test
	void tablesAreRenamedCaseOnlyTooAndDropped() {
		database.renameTable("got_mt", "GOT_MT");
		assertTrue(database.exitTable("GOT_MT"));
		assertFalse(database.exitTable("got_mt"));
		assertThrows(IllegalArgumentException.class, () -> database.renameTable("got_mt", "got_mt2"));
		database.dropTable("GOT_MT");
		assertFalse(database.exitTable("GOT_MT"));
		assertNull(database.readerTable("GOT_MT"));
	}

	@Test
	void dataProbesMeasureStoredRows() {
		assertEquals(0, database.maximumLength("got_mt", "Code"));
		assertEquals(0, database.maximumScale("got_mt", "Amount"));
		database.dropIndex("got_mt", "CodeIdx");
		JDBC.update("INSERT INTO got_mt (Code, Amount, ShipDate) VALUES ('a', 1.5, NULL), ('abcd', 2.1, NULL), ('abcd', -3, '2024-01-01')");
		assertEquals(3, database.getRowCount("got_mt"));
		assertEquals(4, database.maximumLength("got_mt", "Code"));
		// DECIMAL(38,2) stores 1.50 and 2.10: the trailing zeros are not used places.
		assertEquals(1, database.maximumScale("got_mt", "Amount"));
		assertFalse(database.isUniqueColumn("got_mt", "Code"));
		assertTrue(database.isUniqueColumn("got_mt", "Code", "Amount"));
		assertFalse(database.isUniqueColumn("got_mt"));
		assertEquals(2, database.queryColumnDataNullCount("got_mt", "ShipDate"));
	}

	@Test
	void synchronizeColumnOrderMovesColumnsIntoFieldOrder() {
		JDBC.execute("ALTER TABLE got_mt MODIFY COLUMN State INT NOT NULL DEFAULT 0 FIRST");
		database.synchronizeColumnOrder(gotTable);
		assertEquals(List.of("RecId", "Code", "Amount", "Dim_Dept", "State", "ShipDate"), columnNames(database.readerTable("got_mt")));
	}

	@Test
	void transactionsRollBackAndCommitTheThreadsWork() {
		database.beginTransaction();
		JDBC.update("INSERT INTO got_mt (Code) VALUES ('x')");
		assertEquals(1, database.getRowCount("got_mt"));
		database.rollbackTransaction();
		assertEquals(0, database.getRowCount("got_mt"));
		database.beginTransaction();
		JDBC.update("INSERT INTO got_mt (Code) VALUES ('x')");
		database.commitTransaction();
		assertEquals(1, database.getRowCount("got_mt"));
	}

	@Test
	void typesMapBothWaysAndUnknownTypesAreRefused() {
		for (TableField field : gotTable.getTableFields()) {
			if (field.getDataType() != GOTDataType.Component) {
				String columnType = database.getColumnDataType(field, null).replaceAll("\\(.*", "");
				assertEquals(field.getDataType(), database.getGOTDataType(columnType));
			}
		}
		assertThrows(IllegalArgumentException.class, () -> database.getGOTDataType("GEOMETRY"));
		// MySQL index names are per table, so the dictionary's name is used as it is.
		assertEquals("CodeIdx", database.getDBIndexName("tb-mt", "got_mt", "ix-code", "CodeIdx"));
		TableField dim = gotTable.getTableFieldByName("Dim");
		dim.getArrayItems().get(0).setDataType(GOTDataType.Long);
		assertThrows(RuntimeException.class, () -> database.getColumnDataType(dim, dim.getArrayItems().get(0)));
		assertTrue(database.exitDatabase("test"));
		assertThrows(RuntimeException.class, () -> database.createDatabase("test"));
	}
}
