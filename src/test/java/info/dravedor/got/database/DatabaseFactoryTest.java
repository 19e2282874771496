/*
 * Exercises DatabaseFactory's entry points against the live MySQL test database that TestSupport
 * reaches. The entry points are a JDBC URL with credentials, an open Connection, a DataSource with
 * a caller's DatabaseConfig, and data-area XML files found under a container directory named by
 * the dravedor.container.dir system property. A @BeforeAll step creates got_keep and sys_skip once
 * for the class so that table skipping and column and index filtering can be observed. The
 * data-area tests write their XML into a JUnit temp directory and point the property at it, and
 * @AfterEach clears the property again.
 */
package info.dravedor.got.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.dravedor.got.Table;
import info.dravedor.got.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseFactoryTest {
	/**
	 * JUnit gives each test a fresh empty directory here, and writeContainerFile and the failure
	 * test use it as the container root.
	 */
	@TempDir
	Path containerDir;

	@BeforeAll
	static void createTables() {
		// The tables are dropped first so the class can rerun on a database left over from an
		// earlier run, where CREATE TABLE would fail on an existing table.
		TestSupport.dropTables("got_keep", "sys_skip");
		// got_keep has two columns and two indexes, with the primary key commented RecIdx and a
		// secondary index NoteIdx on note. This lets the DataSource test filter out one column and
		// one index and still see the primary key under the name RecIdx.
		TestSupport.JDBC.execute("CREATE TABLE got_keep (id BIGINT NOT NULL, note VARCHAR(10) NOT NULL DEFAULT '', PRIMARY KEY (id) COMMENT 'RecIdx', INDEX NoteIdx (note))");
		TestSupport.JDBC.execute("CREATE TABLE sys_skip (id BIGINT NOT NULL)");
	}

	@AfterEach
	void clearContainerDir() {
		// The property is JVM-wide, so leaving it set would point later tests at a temp directory
		// JUnit has already removed.
		System.clearProperty("dravedor.container.dir");
	}

	/**
	 * Lists the names of the tables the database lets through, in the order readerTables returns
	 * them.
	 */
	static List<String> tableNames(Database database) {
		return database.readerTables().stream().map(Table::getTableName).collect(Collectors.toList());
	}

	@Test
	void opensFromUrlAndSkipsTablesMatchingTheRegexes() {
		// The regex sys_.* excludes sys_skip. The assertions below show the table is absent from
		// readerTables and readerTable, yet exitTable still finds it, so skipping applies to
		// reading only.
		Database database = DatabaseFactory.createDatabase(TestSupport.URL, "root", "", List.of("sys_.*"));
		assertInstanceOf(MySQLDatabaseImpl.class, database);
		assertTrue(tableNames(database).contains("got_keep"));
		assertFalse(tableNames(database).contains("sys_skip"));
		assertNull(database.readerTable("sys_skip"));
		assertTrue(database.exitTable("sys_skip"));
	}

	@Test
	void opensFromAConnectionAndLeavesItOpen() throws Exception {
		try (Connection connection = DriverManager.getConnection(TestSupport.URL, "root", "")) {
			// With a null config sys_skip is listed, so no table is skipped by default.
			Database database = DatabaseFactory.createDatabase(connection, null);
			assertTrue(tableNames(database).contains("sys_skip"));
			// The factory leaves the caller's connection open, and try-with-resources closes it
			// here.
			assertFalse(connection.isClosed());
		}
	}

	@Test
	void opensFromADataSourceWithACallersColumnAndIndexFilter() {
		// This config reads every table but drops the column note and the index NoteIdx while
		// reading.
		Database database = DatabaseFactory.createDatabase(TestSupport.DATA_SOURCE, new DatabaseConfig() {
			@Override
			public boolean ignoreReader(String tablename) {
				return false;
			}

			@Override
			public boolean ignoreReadColumn(String tablename, String columnname) {
				return "note".equals(columnname);
			}

			@Override
			public boolean ignoreReadIndex(String tablename, String indexname) {
				return "NoteIdx".equals(indexname);
			}
		});
		Table table = database.readerTable("got_keep");
		// Only id is left of got_keep's two columns once note is filtered out.
		assertEquals(1, table.getTableFields().size());
		assertEquals(List.of("RecIdx"), table.getTableIndexs().stream().map(index -> index.getIndexName()).collect(Collectors.toList()));
	}

	/**
	 * Writes content to a path below containerDir, creating parent directories. It sets the
	 * property on every call, so the factory resolves its WEB-INF paths under this directory.
	 */
	void writeContainerFile(String path, String content) throws IOException {
		Path file = containerDir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		System.setProperty("dravedor.container.dir", containerDir.toString());
	}

	@Test
	void opensFromTheDevDataAreaElseTheDefaultOne() throws IOException {
		// The file for data area 001 holds Hibernate-style connection properties that point at the
		// same test URL and user.
		writeContainerFile("WEB-INF/config/dataArea/dataArea.001.xml", String.format("""
				<dataArea><hibernate-configuration><session-factory>
				  <property name="hibernate.connection.url">%s</property>
				  <property name="hibernate.connection.username">root</property>
				  <property name="hibernate.connection.password"></property>
				  <property name="hibernate.connection.driver_class">com.mysql.cj.jdbc.Driver</property>
				</session-factory></hibernate-configuration></dataArea>
				""", TestSupport.URL));
		// dev_data_area holds only a space, and the test expects area 001 to be opened, so a blank
		// dev area falls back to default_data_area.
		writeContainerFile("WEB-INF/config/DataArea.xml", """
				<configuration><section name="general-configuration">
				  <property name="dravedor.framework.data.dev_data_area"> </property>
				  <property name="dravedor.framework.data.default_data_area">001</property>
				</section></configuration>
				""");
		// This is the same skip regex as in the URL test, so sys_skip must again be missing.
		Database database = DatabaseFactory.createDatabaseByDevDataArea(List.of("sys_.*"));
		assertTrue(database.exitTable("got_keep"));
		assertFalse(tableNames(database).contains("sys_skip"));
	}

	@Test
	void refusesUnknownUrlsAndBadDataAreas() throws IOException {
		// An H2 URL is refused with one message prefix. An Oracle URL fails with a different
		// prefix, so the two failure points can be told apart.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabase("jdbc:h2:mem:x", "sa", "", null));
		assertTrue(unknown.getMessage().startsWith("无法识别的数据库类型"));
		RuntimeException oracle = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabase("jdbc:oracle:thin:@localhost:1/x", "u", "p", null));
		assertTrue(oracle.getMessage().startsWith("创建Database对象错误"));

		// A null area code ends in a NullPointerException rather than one of the factory's wrapped
		// RuntimeExceptions.
		assertThrows(NullPointerException.class, () -> DatabaseFactory.createDatabaseFromDataArea(null, (DatabaseConfig) null));
		// The property is set while the directory is still empty, so no file exists for area 404.
		System.setProperty("dravedor.container.dir", containerDir.toString());
		RuntimeException missing = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabaseFromDataArea("404", List.of()));
		assertEquals("账套【404】配置文件不存在。", missing.getMessage());
		// An area file whose hibernate-configuration has no session-factory is reported as a parse
		// failure of that area.
		writeContainerFile("WEB-INF/config/dataArea/dataArea.002.xml", "<dataArea><hibernate-configuration/></dataArea>");
		RuntimeException unreadable = assertThrows(RuntimeException.class, () -> DatabaseFactory.createDatabaseFromDataArea("002", List.of()));
		assertTrue(unreadable.getMessage().startsWith("解析账套【002】配置文件异常"));
	}
}
