/*
 * Exercises MergeDatabase: validating a dictionary against a database, syncing one table, checking
 * stored data against a planned change, comparing two dictionaries, and applying a change to a
 * database. Dictionaries are assembled from XML fragments by the small builders below, with every
 * table given RecId and RecIdx. Outcomes are read from a RecordingMonitor, which collects messages
 * and exceptions and records the started and completed flags. Tests that validate read the
 * database through database(prefix), so tables left in the shared schema by other tests are
 * skipped.
 */
package info.dravedor.got.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TestSupport;
import info.dravedor.got.TestSupport.RecordingMonitor;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.database.DatabaseConfigImpl;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MergeDatabaseImplTest {
	static final String REC_ID = "<TableField id=\"f-rec\" name=\"RecId\" type=\"Long\"/>";
	static final String REC_IDX = """
			<TableIndex id="ix-rec" name="RecIdx"><Property name="Unique">true</Property>
			  <TableIndexItem name="RecId"><Property name="Field" innerid="f-rec"/></TableIndexItem></TableIndex>
			""";

	/**
	 * Both objects are created per test, so the monitor's lists start empty in each test.
	 */
	MergeDatabase merge = MergeDatabaseFactory.createMergeDatabase();
	RecordingMonitor monitor = new RecordingMonitor();

	/** A table with RecId first and RecIdx as its primary key. */
	static String table(String id, String name, String fields, String indexes) {
		return String.format("<Table id=\"%s\" name=\"%s\"><TableFields>%s%s</TableFields><TableIndexes>%s%s</TableIndexes></Table>", id, name, REC_ID, fields, REC_IDX, indexes);
	}

	/**
	 * Builds a String field whose length comes from its StringSize property.
	 */
	static String string(String id, String name, int size) {
		return String.format("<TableField id=\"%s\" name=\"%s\" type=\"String\"><Property name=\"StringSize\">%s</Property></TableField>", id, name, size);
	}

	/**
	 * Builds a single-item index. The item references its field by innerid, and fieldName is used
	 * only as the item's name.
	 */
	static String index(String id, String name, boolean unique, String fieldId, String fieldName) {
		return String.format("<TableIndex id=\"%s\" name=\"%s\"><Property name=\"Unique\">%s</Property><TableIndexItem name=\"%s\"><Property name=\"Field\" innerid=\"%s\"/></TableIndexItem></TableIndex>", id, name, unique, fieldName, fieldId);
	}

	/** The database as seen with every table outside the prefix skipped. */
	static Database database(String tablePrefix) {
		// The pattern (?!prefix).* matches every table name that does not start with the prefix,
		// and matched names are skipped. With got_v, got_v_same is read while got_s is skipped;
		// note that any name beginning with the prefix is read.
		return DatabaseFactory.createDatabase(TestSupport.DATA_SOURCE, new DatabaseConfigImpl(List.of("(?!" + tablePrefix + ").*")));
	}

	static Table create(Datadictionary dictionary, String tableName, Database database) {
		// Dropping first lets createTable succeed over leftovers from earlier runs.
		TestSupport.dropTables(tableName);
		Table table = dictionary.readerTable(tableName);
		database.createTable(table);
		return table;
	}

	static List<String> columnNames(Database database, String tableName) {
		return database.readerTable(tableName).getTableFields().stream().map(TableField::getFieldName).collect(Collectors.toList());
	}

	@Test
	void validateGotDatabaseReportsDifferencesBothWays() {
		Database database = database("got_v");
		// The dictionary has three tables. got_v has Code 20 and Note. got_v_same has a component
		// field and a nullable Day, with an index on Dim's Dept item added by inserting an
		// ArrayItem property. got_v_gone is never created.
		Datadictionary dictionary = TestSupport.dictionary(table("tb-v", "got_v", string("f-code", "Code", 20) + string("f-note", "Note", 100), "")
				+ table("tb-same", "got_v_same", "<TableField id=\"f-dim\" name=\"Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"dt-dim\">Dimension</Property></TableField>"
						+ "<TableField id=\"f-day\" name=\"Day\" type=\"Date\"><Property name=\"NotNull\">false</Property></TableField>", index("ix-dim", "DimIdx", false, "f-dim", "Dim").replace("/></TableIndexItem>", "/><Property name=\"ArrayItem\">Dept</Property></TableIndexItem>"))
				+ table("tb-gone", "got_v_gone", "", ""));
		TestSupport.dropTables("got_v_gone");
		// got_v is created from a different dictionary, with Code 10 and Extra, to produce
		// differences in both directions.
		create(TestSupport.dictionary(table("tb-v", "got_v", string("f-code", "Code", 10) + string("f-x", "Extra", 5), "")), "got_v", database);
		// got_v_same matches the dictionary exactly, so it must produce no report.
		create(dictionary, "got_v_same", database);

		merge.validateGotDatabase(dictionary, database, monitor);
		assertTrue(monitor.started && monitor.completed);
		assertEquals(List.of(), monitor.exceptions);
		// The messages are sorted so the check does not depend on report order. The four reports
		// concern Extra, Code's 20 against 10, got_v_gone and Note.
		assertEquals(List.of("GOT【got_v】表不存在【Extra】字段", "【got_v】表【Code】字段长度【GOT：20，数据库：10】不一致", "数据库【got_v_gone】表不存在", "数据库【got_v】表不存在【Note】字段"),
				monitor.messages.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void syncDatabaseTableAddsWidensAndDrops() {
		Database database = TestSupport.database();
		// The table starts with Code 10, Old 5 and a non-unique CodeIdx.
		create(TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "Code", 10) + string("f-old", "Old", 5), index("ix-code", "CodeIdx", false, "f-code", "Code"))), "got_s", database);
		// The target drops Old, widens Code to 20, adds Note and the component Dim, and makes
		// CodeIdx unique.
		Datadictionary target = TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "Code", 20) + string("f-note", "Note", 30)
				+ "<TableField id=\"f-dim\" name=\"Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"dt-dim\">Dimension</Property></TableField>", index("ix-code", "CodeIdx", true, "f-code", "Code")));

		merge.syncDatabaseTable(target.readerTable("got_s"), database);
		// Old is gone, and the new columns follow Code in dictionary field order, with Dim stored
		// as Dim_Dept.
		assertEquals(List.of("RecId", "Code", "Note", "Dim_Dept"), columnNames(database, "got_s"));
		assertEquals(20, database.readerColumn("got_s", "Code").getMax_length());
		assertTrue(database.readerIndex("got_s", "CodeIdx").isUnique());
		// After the sync, validation against the target reports nothing.
		merge.validateGotDatabase(target, database("got_s"), monitor);
		assertEquals(List.of(), monitor.messages);
	}

	@Test
	void syncDatabaseTableKeepsColumnsAndIndexesNamedInAnotherCase() {
		Database database = TestSupport.database();
		// The starting names are lowercase while the target uses Code and CodeIdx.
		create(TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "code", 10), index("ix-code", "codeidx", false, "f-code", "code"))), "got_s", database);
		TestSupport.JDBC.update("INSERT INTO got_s (code) VALUES ('kept')");
		Datadictionary target = TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "Code", 20), index("ix-code", "CodeIdx", true, "f-code", "Code")));

		merge.syncDatabaseTable(target.readerTable("got_s"), database);
		// The row survives, so the case-only difference did not drop and recreate the column.
		assertEquals("kept", TestSupport.JDBC.queryForObject("SELECT Code FROM got_s", String.class));
		merge.validateGotDatabase(target, database("got_s"), monitor);
		assertEquals(List.of(), monitor.messages);
	}

	@Test
	void syncDatabaseTableRefusesToCutStoredText() {
		Database database = TestSupport.database();
		create(TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "Code", 10), "")), "got_s", database);
		// An 8-character value is stored, which the target's length of 5 cannot hold.
		TestSupport.JDBC.update("INSERT INTO got_s (Code) VALUES ('abcdefgh')");
		Table shorter = TestSupport.dictionary(table("tb-s", "got_s", string("f-code", "Code", 5), "")).readerTable("got_s");
		// The sync throws instead of shrinking the column, with a message naming the table, the
		// field and the limit 5.
		RuntimeException exception = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> merge.syncDatabaseTable(shorter, database));
		assertEquals("表【got_s】字段【Code】数据库数据长度大于5导致数据溢出，无法同步", exception.getMessage());
	}

	@Test
	void validateDatabaseDataReportsDataTheChangeWouldBreak() {
		Database database = TestSupport.database();
		Datadictionary source = TestSupport.dictionary(table("tb-d", "got_d", string("f-code", "Code", 20) + string("f-memo", "Memo", 20), index("ix-code", "CodeIdx", false, "f-code", "Code")));
		Datadictionary target = TestSupport.dictionary(table("tb-d", "got_d", string("f-code", "Code", 10) + string("f-memo", "Memo", 20), index("ix-code", "CodeIdx", true, "f-code", "Code")
				+ index("ix-memo", "MemoIdx", true, "f-memo", "Memo")));
		create(source, "got_d", database);
		// Both rows hold the same 15-character Code, so shrinking 20 to 10 would overflow and a
		// unique CodeIdx cannot hold. The Memo values differ, so the new unique MemoIdx is not
		// reported.
		TestSupport.JDBC.update("INSERT INTO got_d (Code, Memo) VALUES ('abcdefghijklmno', 'a'), ('abcdefghijklmno', 'b')");

		merge.validateDatabaseData(source, target, database, monitor);
		assertEquals(List.of(), monitor.exceptions);
		assertEquals(List.of("【got_d】表【Code】字段长度改小【20-->10】，存在数据溢出", "【got_d】表【CodeIdx】索引修改为唯一索引，数据不满足唯一性"), monitor.messages);
	}

	@Test
	void compareGotDatabaseReportsRenamesNewFieldsAndEnumValues() {
		// The enum template's placeholder is the value of item Open: 0 in the source and 5 in the
		// target.
		String status = "<Enum id=\"en-status\" name=\"Status\"><Property name=\"Label\">Status</Property><EnumItem id=\"ei-open\" name=\"Open\"><Property name=\"Label\">Open</Property><Property name=\"Value\">%s</Property></EnumItem></Enum>";
		String state = "<TableField id=\"f-st\" name=\"State\" type=\"Enum\"><Property name=\"Extends\" refentityid=\"en-status\">Status</Property></TableField>";
		Datadictionary source = TestSupport.dictionary(String.format(status, 0) + table("tb-c", "got_c", string("f-code", "Code", 20) + state, ""));
		// The field keeps id f-code but is renamed CodeNo, and Note is new.
		Datadictionary target = TestSupport.dictionary(String.format(status, 5) + table("tb-c", "got_c", string("f-code", "CodeNo", 20) + state + string("f-note", "Note", 30), ""));

		merge.compareGotDatabase(source, target, monitor);
		// The rename is reported from the shared id, the enum value change is reported through the
		// State field, and Note is reported as new. No database is involved.
		assertEquals(List.of("【got_c】表【Code】字段重命名【Code-->CodeNo】", "【got_c】表【State】字段继承的Enum【Status Status】枚举项【Open Open】值调整【0-->5】", "【got_c】表新增【Note】字段"), monitor.messages);
	}

	@Test
	void modifyDatabaseSwapsNamesThroughTemporaryNames() {
		Database database = TestSupport.database();
		// The two items swap names between source and target, and fields A and B swap names as
		// well, so each rename targets a name still in use.
		String dim = "<DataType id=\"dt-two\" name=\"Two\"><DataTypeArray>"
				+ "<DataTypeArrayItem id=\"it-a\" name=\"%s\"><Property name=\"RefDataType\">Code</Property></DataTypeArrayItem>"
				+ "<DataTypeArrayItem id=\"it-b\" name=\"%s\"><Property name=\"RefDataType\">Code</Property></DataTypeArrayItem></DataTypeArray></DataType>";
		String fields = string("f-a", "%s", 10) + string("f-b", "%s", 10) + "<TableField id=\"f-dim\" name=\"Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"dt-two\">Two</Property></TableField>";
		Datadictionary source = TestSupport.dictionary(String.format(dim, "X", "Y") + table("tb-w", "got_w", String.format(fields, "A", "B"), ""));
		Datadictionary target = TestSupport.dictionary(String.format(dim, "Y", "X") + table("tb-w", "got_w", String.format(fields, "B", "A"), ""));
		create(source, "got_w", database);
		// Each column gets a distinct value, so the result shows which column moved where.
		TestSupport.JDBC.update("INSERT INTO got_w (A, B, Dim_X, Dim_Y) VALUES ('a', 'b', 'x', 'y')");

		merge.modifyDatabase(List.of("tb-w"), source, target, database, monitor);
		assertEquals(List.of(), monitor.exceptions);
		// Values follow ids: field f-a held 'a' as A and is named B in the target, and the items
		// move the same way. RecId is 1 because the table was created fresh.
		assertEquals(Map.of("B", "a", "A", "b", "Dim_Y", "x", "Dim_X", "y", "RecId", 1L), TestSupport.JDBC.queryForMap("SELECT * FROM got_w"));
	}

	@Test
	void modifyDatabaseAppliesTheDifference() {
		// The prefix got_mod reads both got_mod1 and got_mod2.
		Database database = database("got_mod");
		String dim = "<TableField id=\"f-dim\" name=\"Dim\" type=\"Component\"><Property name=\"Extends\" refentityid=\"%s\">Dimension</Property></TableField>";
		Datadictionary source = TestSupport.dictionary(table("tb-m", "got_mod1", string("f-code", "Code", 20) + String.format(dim, "dt-dim"), index("ix-code", "CodeIdx", false, "f-code", "Code")));
		// The target renames the table to got_mod2 and Code to CodeNo, gives Dim a two-item data
		// type, and makes CodeIdx unique.
		Datadictionary target = TestSupport.dictionary("""
				<DataType id="dt-dim2" name="Dimension2"><DataTypeArray>
				  <DataTypeArrayItem id="it-dept" name="Dept"><Property name="RefDataType">Code</Property></DataTypeArrayItem>
				  <DataTypeArrayItem id="it-proj" name="Proj"><Property name="RefDataType">Code</Property></DataTypeArrayItem>
				</DataTypeArray></DataType>
				""" + table("tb-m", "got_mod2", string("f-code", "CodeNo", 20) + String.format(dim, "dt-dim2"), index("ix-code", "CodeIdx", true, "f-code", "CodeNo")));
		// got_mod2 is dropped so the table rename does not collide with a leftover.
		TestSupport.dropTables("got_mod2");
		create(source, "got_mod1", database);

		merge.modifyDatabase(List.of("tb-m"), source, target, database, monitor);
		assertEquals(List.of(), monitor.exceptions);
		assertFalse(database.exitTable("got_mod1"));
		assertEquals(List.of("RecId", "CodeNo", "Dim_Dept", "Dim_Proj"), columnNames(database, "got_mod2"));
		assertEquals(List.of("CodeNo"), database.readerIndex("got_mod2", "CodeIdx").getIndexFields());
		assertTrue(database.readerIndex("got_mod2", "CodeIdx").isUnique());
		RecordingMonitor validation = new RecordingMonitor();
		merge.validateGotDatabase(target, database, validation);
		assertEquals(List.of(), validation.messages);

		// The second change retypes CodeNo from String to Long.
		Datadictionary retyped = TestSupport.dictionary(table("tb-m", "got_mod2", "<TableField id=\"f-code\" name=\"CodeNo\" type=\"Long\"/>", ""));
		RecordingMonitor failing = new RecordingMonitor();
		merge.modifyDatabase(List.of("tb-m"), target, retyped, database, failing);
		// The failure is recorded on the monitor rather than thrown, the run still completes, and
		// CodeNo is left in place.
		assertEquals(1, failing.exceptions.size());
		assertTrue(failing.completed);
		assertTrue(database.exitColumn("got_mod2", "CodeNo"));
	}
}
