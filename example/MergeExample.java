/*
 * Builds two data dictionaries from old.got.xml and new.got.xml and recreates the demo tables from
 * the old one. It then adds a few rows over plain JDBC and runs the merge jobs in a fixed order:
 * validate the database against the old dictionary, compare the two dictionaries, check the stored
 * data against the new one, apply the change, and validate against the new dictionary.
 * PrintingMonitor is the callback type for every job, and the table ids gathered by the data-check
 * monitor decide which tables the apply step may touch.
 */
import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryImpl;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.io.SAXReader;

/**
 * Takes the demo tables of old.got.xml to new.got.xml on a MySQL database (default: the local
 * MariaDB's test database; another JDBC URL can be given as the first argument), printing what
 * each job reports.
 */
public class MergeExample {
	/** Prints what a job reports and keeps the ids of the tables it names. */
	static class PrintingMonitor implements ProgressMonitor {
		final String job;
		/**
		 * A concurrent sorted set, so adds from several threads are allowed and a repeated id is
		 * kept only once.
		 */
		final Set<String> tableIds = new ConcurrentSkipListSet<String>();
		/**
		 * Counts every onWorked call, including those that carry no table id, and is printed by
		 * onComplete.
		 */
		final AtomicInteger findings = new AtomicInteger();

		PrintingMonitor(String job) {
			this.job = job;
		}

		public void onStart() {
			System.out.println("== " + job);
		}

		public void onWorked(String tableId, String tableName, String message) {
			if (tableId != null) {
				tableIds.add(tableId);
			}
			findings.incrementAndGet();
			System.out.println("   " + message);
		}

		public void onException(Throwable throwable) {
			System.out.println("   exception: " + throwable);
		}

		public void onComplete() {
			System.out.println("   (" + findings + " reported)");
		}
	}

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "jdbc:mysql://127.0.0.1:3306/test";
		File dir = new File("example");
		Datadictionary oldGot = new DatadictionaryImpl(new SAXReader().read(new File(dir, "old.got.xml")));
		Datadictionary newGot = new DatadictionaryImpl(new SAXReader().read(new File(dir, "new.got.xml")));
		// Only the demo tables are read from the database.
		Database database = DatabaseFactory.createDatabase(url, "root", "", List.of("(?!demo_).*"));
		MergeDatabase merge = MergeDatabaseFactory.createMergeDatabase();

		// Dropping first makes each rerun start from empty tables, and dropTable does nothing when
		// a table is absent.
		for (String tableName : List.of("demo_order", "demo_sales_order", "demo_customer")) {
			database.dropTable(tableName);
		}
		// The tables must exist before the inserts below, so the old structure is created here
		// first.
		for (Table table : oldGot.readerTables()) {
			merge.syncDatabaseTable(table, database);
		}
		try (Connection connection = DriverManager.getConnection(url, "root", "")) {
			connection.createStatement().executeUpdate("INSERT INTO demo_order (OrderCode, Amount, Dim_Dept) VALUES ('SO-1', 12.5, 'D1'), ('SO-2', 3, 'D2')");
			connection.createStatement().executeUpdate("INSERT INTO demo_customer (Name, Memo) VALUES ('ACME', 'a memo longer than twenty characters')");
		}

		merge.validateGotDatabase(oldGot, database, new PrintingMonitor("validate the database against old.got.xml"));
		merge.compareGotDatabase(oldGot, newGot, new PrintingMonitor("compare old.got.xml with new.got.xml"));
		PrintingMonitor dataCheck = new PrintingMonitor("check the stored data against new.got.xml");
		merge.validateDatabaseData(oldGot, newGot, database, dataCheck);

		// Tables whose data would break are left out of the change.
		Set<String> tableIds = new TreeSet<String>(List.of("tb-order", "tb-cust"));
		// Example: if the data check named tb-cust, only tb-order is left in the set and is
		// modified.
		tableIds.removeAll(dataCheck.tableIds);
		merge.modifyDatabase(tableIds, oldGot, newGot, database, new PrintingMonitor("apply the change to " + tableIds));
		// Runs after modifyDatabase, so it checks the changed structure.
		merge.validateGotDatabase(newGot, database, new PrintingMonitor("validate the database against new.got.xml"));
	}
}
