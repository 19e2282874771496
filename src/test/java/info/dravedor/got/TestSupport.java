/*
 * Builds the fixtures the integration tests share. It provides a DataSource on the database given
 * by the got.test.url system property and a Database built from it through DatabaseFactory. It
 * also parses dictionaries from XML text, wrapped in a GOT root after the shared data types, and
 * supplies a monitor that keeps what a merge reports. SALES_ORDER covers String, Long, Decimal,
 * Component, Enum and Date fields, plus a unique index that mixes a plain field with a component
 * item.
 */
package info.dravedor.got;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryImpl;
import info.dravedor.got.merge.ProgressMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Shared test setup: the local MariaDB's test database, GOT dictionaries from XML text, and a
 * monitor that records what it receives.
 */
public final class TestSupport {
	/**
	 * The got.test.url system property overrides this default, so tests can target another server
	 * without code changes.
	 */
	public static final String URL = System.getProperty("got.test.url", "jdbc:mysql://127.0.0.1:3306/test");
	/**
	 * DriverManagerDataSource opens a new connection on each request without pooling.
	 */
	public static final DataSource DATA_SOURCE = new DriverManagerDataSource(URL, "root", "");
	/**
	 * Shares DATA_SOURCE with database(), so setup statements and the code under test reach the
	 * same database.
	 */
	public static final JdbcTemplate JDBC = new JdbcTemplate(DATA_SOURCE);

	/** Data types that the test dictionaries extend. */
	public static final String DATA_TYPES = """
			<DataType id="dt-code" name="Code"><Property name="StringSize">20</Property></DataType>
			<DataType id="dt-amount" name="Amount"><Property name="NumOfDecimals">2</Property></DataType>
			<DataType id="dt-dim" name="Dimension"><DataTypeArray>
			  <DataTypeArrayItem id="it-dept" name="Dept"><Property name="RefDataType">Code</Property></DataTypeArrayItem>
			</DataTypeArray></DataType>
			""";

	/** The sales order table of the GOT layout: every kind of field, a component index and RecIdx. */
	public static final String SALES_ORDER = """
			<Enum id="en-status" name="Status"><Property name="Label">Status</Property></Enum>
			<Table id="tb-order" name="SalesOrder"><TableFields>
			  <TableField id="f-rec" name="RecId" type="Long"/>
			  <TableField id="f-code" name="OrderCode" type="String"><Property name="Extends" refentityid="dt-code">Code</Property></TableField>
			  <TableField id="f-note" name="Note" type="String"><Property name="StringSize">100</Property></TableField>
			  <TableField id="f-amt" name="Amount" type="Decimal"><Property name="Extends" refentityid="dt-amount">Amount</Property></TableField>
			  <TableField id="f-dim" name="Dim" type="Component"><Property name="Extends" refentityid="dt-dim">Dimension</Property></TableField>
			  <TableField id="f-st" name="State" type="Enum"><Property name="Extends" refentityid="en-status">Status</Property></TableField>
			  <TableField id="f-day" name="ShipDate" type="Date"><Property name="NotNull">false</Property></TableField>
			</TableFields><TableIndexes>
			  <TableIndex id="ix-rec" name="RecIdx"><Property name="Unique">true</Property>
			    <TableIndexItem name="RecId"><Property name="Field" innerid="f-rec"/></TableIndexItem></TableIndex>
			  <TableIndex id="ix-code" name="CodeIdx"><Property name="Unique">true</Property>
			    <TableIndexItem name="OrderCode"><Property name="Field" innerid="f-code"/></TableIndexItem>
			    <TableIndexItem name="Dim"><Property name="Field" innerid="f-dim"/><Property name="ArrayItem">Dept</Property></TableIndexItem></TableIndex>
			</TableIndexes></Table>
			""";

	private TestSupport() {
	}

	public static Database database() {
		// Each call builds a fresh Database, so no instance state carries over between tests.
		return DatabaseFactory.createDatabase(DATA_SOURCE, null);
	}

	public static void dropTables(String... tableNames) {
		for (String tableName : tableNames) {
			// Backquotes are MySQL identifier quoting, and IF EXISTS turns dropping an absent
			// table into a no-op, so cleanup works whether or not a test created the table.
			JDBC.execute("DROP TABLE IF EXISTS `" + tableName + "`");
		}
	}

	/** A dictionary whose document holds DATA_TYPES followed by the given elements. */
	public static Datadictionary dictionary(String elements) {
		try {
			// Everything sits under one GOT root, so DatadictionaryImpl's //DataType lookups find
			// Code, Amount and Dimension in the same document as the tables.
			return new DatadictionaryImpl(DocumentHelper.parseText("<GOT>" + DATA_TYPES + elements + "</GOT>"));
		} catch (DocumentException e) {
			// Malformed fixture XML surfaces as an unchecked exception, which keeps the checked
			// DocumentException out of test method signatures.
			throw new IllegalArgumentException(e);
		}
	}

	/** A ProgressMonitor that keeps every message and exception. */
	public static class RecordingMonitor implements ProgressMonitor {
		/**
		 * Copy-on-write lists are used because onWorked may be called from several threads at
		 * once; iterating reads a snapshot.
		 */
		public final List<String> messages = new CopyOnWriteArrayList<String>();
		public final List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
		/**
		 * These flags become true when onStart or onComplete is called, so a test can check that
		 * both ends of a run happened.
		 */
		public boolean started;
		public boolean completed;

		@Override
		public void onStart() {
			started = true;
		}

		@Override
		public void onWorked(String tableId, String tableName, String message) {
			// Only the message is kept and tableId and tableName are discarded, so assertions
			// match on message text alone.
			messages.add(message);
		}

		@Override
		public void onException(Throwable throwable) {
			exceptions.add(throwable);
		}

		@Override
		public void onComplete() {
			completed = true;
		}
	}
}
