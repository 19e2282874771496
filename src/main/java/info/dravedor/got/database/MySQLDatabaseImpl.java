/*
 * Implements Database for MySQL. The constructor resolves the connection's current schema once,
 * and every metadata query filters information_schema by it. Structure changes are issued as
 * ALTER, CREATE, DROP and RENAME statements with backtick quoting and AbstractDatabase's column
 * definitions. Index reads all go through one STATISTICS query, so exitIndex, dropIndex and
 * readerIndex see the primary key under the name stored in its COMMENT. Column reads reuse
 * COLUMNS_SQL with either an ORDER BY or an extra column condition appended.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * MySQL：当前库为连接的当前数据库，元数据读自information_schema，标识符用反引号。MySQL的主键名固定为PRIMARY，
 * 数据字典的主键名保存在主键的COMMENT中，读取时作为索引名返回。
 */
public class MySQLDatabaseImpl extends AbstractDatabase {
	
	/**
	 * Written as the marker for an auto-increment column, in place of a DEFAULT clause.
	 */
	private static final String AUTO_INCREMENT = "AUTO_INCREMENT";
	/**
	 * The LIKE test yields 1 or 0, which readColumns reads as the auto-increment flag. The two
	 * placeholders are schema and table, and callers may append further conditions.
	 */
	private static final String COLUMNS_SQL = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA LIKE '%auto_increment%' AS AUTO_INCREMENT FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?";
	
	/**
	 * Field initializers run after the super call, so the executer is already stored when this
	 * query runs. DATABASE() is NULL when no schema is selected, and the constructor rejects that.
	 */
	private String currentDatabase = query("SELECT DATABASE()", FIRST_STRING);
	
	public MySQLDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
		if (StringUtils.isBlank(currentDatabase)) {
			throw new RuntimeException("获取数据库连接当前数据库名称错误");
		}
	}
	
	@Override
	protected String quote(String name) {
		return String.format("`%s`", name);
	}
	
	@Override
	public boolean exitDatabase(String databaseName) {
		return query("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?", new Object[] { databaseName }, resultSet -> resultSet.next());
	}
	
	@Override
	public boolean exitTable(String tableName) {
		// Only BASE TABLE rows count, so views are not treated as tables here.
		return query("SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND TABLE_TYPE='BASE TABLE'", new Object[] { currentDatabase, tableName }, resultSet -> resultSet.next());
	}
	
	@Override
	public boolean exitColumn(String tableName, String columnName) {
		return query("SELECT 1 FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] { currentDatabase, tableName, columnName }, resultSet -> resultSet.next());
	}
	
	@Override
	public boolean exitIndex(String tableName, String indexName) {
		return queryIndex(tableName, indexName) != null;
	}
	
	@Override
	public void createDatabase(String databaseName) {
		// Checked first, so an existing database raises the message below instead of running
		// CREATE.
		if (exitDatabase(databaseName)) {
			throw new RuntimeException(String.format("数据库【%s】已存在，不允许重复新建", databaseName));
		}
		execute(String.format("CREATE DATABASE %s", quote(databaseName)));
	}
	
	/**
	 * 主键随表创建，其余索引在建表后创建。
	 */
	@Override
	public void createTable(Table table) {
		List<String> clauses = getColumnDefineClauses(table, AUTO_INCREMENT);
		List<Object> args = new ArrayList<Object>();
		TableIndex primaryIndex = table.getPrimaryIndex();
		if (primaryIndex != null) {
			// MySQL names every primary key PRIMARY, so the dictionary name goes into COMMENT as a
			// bound parameter, and readIndexes later returns it as the index name.
			clauses.add(String.format("PRIMARY KEY (%s) COMMENT ?", joinColumns(primaryIndex.getDBIndexFields())));
			args.add(primaryIndex.getDBIndexName());
		}
		execute(String.format("CREATE TABLE %s (%s)", quote(table.getDBTableName()), String.join(", ", clauses)), args.toArray());
		// Secondary indexes need the table to exist, so they are created only after CREATE TABLE.
		table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
	}
	
	/**
	 * 新列放在beforeColumn之后（维度字段之后即其最后一个维度项列之后），beforeColumn为null时放在第一列。
	 */
	@Override
	public void createColumn(TableField tableColumn, TableField beforeColumn) {
		// Example: adding Component Dim with items Dept and Proj after Amount gives Dim_Dept AFTER
		// Amount, then Dim_Proj AFTER Dim_Dept, with each item chained after the previous one.
		String afterColumn = getLastColumnName(beforeColumn);
		if (tableColumn.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : tableColumn.getArrayItems()) {
				addColumn(tableColumn, arrayItem, afterColumn);
				afterColumn = getColumnName(tableColumn, arrayItem);
			}
			return;
		}
		addColumn(tableColumn, null, afterColumn);
	}
	
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
		addColumn(arrayItem.getTableField(), arrayItem, getLastColumnName(beforeColumn));
	}
	
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
		// A null beforeColumn puts the item column FIRST.
		addColumn(arrayItem.getTableField(), arrayItem, beforeColumn == null ? null : getColumnName(beforeColumn.getTableField(), beforeColumn));
	}
	
	private void addColumn(TableField tableField, TableField.ArrayItem arrayItem, String afterColumn) {
		execute(String.format("ALTER TABLE %s ADD COLUMN %s %s", quote(tableField.getDBTableName()), getColumnDefineClause(tableField, arrayItem, AUTO_INCREMENT), getPosition(afterColumn)));
	}
	
	private String getLastColumnName(TableField tableField) {
		List<String> columnNames = tableField == null ? Collections.emptyList() : getColumnNames(tableField);
		// For a Component field the last item column is the anchor, so a new column follows the
		// whole group; no field, or a field with no items, gives null, which means FIRST.
		return columnNames.isEmpty() ? null : columnNames.get(columnNames.size() - 1);
	}
	
	private String getPosition(String afterColumn) {
		return afterColumn == null ? "FIRST" : "AFTER " + quote(afterColumn);
	}
	
	@Override
	public void createIndex(TableIndex tableIndex) {
		String columns = joinColumns(tableIndex.getDBIndexFields());
		if (tableIndex.isPrimarykey()) {
			// Primary keys go through ALTER TABLE so that the dictionary name can be kept in
			// COMMENT.
			execute(String.format("ALTER TABLE %s ADD PRIMARY KEY (%s) COMMENT ?", quote(tableIndex.getDBTableName()), columns), new Object[] { tableIndex.getDBIndexName() });
		} else {
			execute(String.format("CREATE %sINDEX %s ON %s (%s)", tableIndex.isUnique() ? "UNIQUE " : "", quote(tableIndex.getDBIndexName()), quote(tableIndex.getDBTableName()), columns));
		}
	}
	
	@Override
	public void dropTable(String tableName) {
		if (exitTable(tableName)) {
			execute(String.format("DROP TABLE %s", quote(tableName)));
		}
	}
	
	@Override
	public void dropColumn(String tableName, String columnName) {
		if (exitColumn(tableName, columnName)) {
			execute(String.format("ALTER TABLE %s DROP COLUMN %s", quote(tableName), quote(columnName)));
		}
	}
	
	@Override
	public void dropIndex(String tableName, String indexName) {
		// The name is matched case-insensitively against the indexes read, and a missing index is
		// skipped without error.
		TableIndex tableIndex = queryIndex(tableName, indexName);
		if (tableIndex == null) {
			return;
		}
		if (tableIndex.isPrimarykey()) {
			// The primary key is dropped without a name, since MySQL calls it PRIMARY whatever its
			// COMMENT says.
			execute(String.format("ALTER TABLE %s DROP PRIMARY KEY", quote(tableName)));
		} else {
			// Uses the name as read from the database rather than the caller's casing.
			execute(String.format("DROP INDEX %s ON %s", quote(tableIndex.getIndexName()), quote(tableName)));
		}
	}
	
	@Override
	public void renameTable(String sourceName, String targetName) {
		if (!exitTable(sourceName)) {
			// Unlike dropTable, a missing source table is an error here.
			throw new IllegalArgumentException(String.format("数据库【%s】不存在表【%s】", currentDatabase, sourceName));
		}
		execute(String.format("RENAME TABLE %s TO %s", quote(sourceName), quote(targetName)));
	}
	
	@Override
	public void renameColumn(TableField tableColumn, String targetColumnName) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : tableColumn.getArrayItems()) {
				// Each item column keeps its item name and only the field part changes; for
				// example, Dim_Dept becomes Area_Dept for target Area.
				renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
			}
			return;
		}
		execute(String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", quote(tableColumn.getDBTableName()), quote(tableColumn.getDBFieldName()), quote(targetColumnName)));
	}
	
	@Override
	public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
		TableField tableColumn = arrayItem.getTableField();
		execute(String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", quote(tableColumn.getDBTableName()), quote(getColumnName(tableColumn, arrayItem)), quote(String.format("%s_%s", targetColumnName, targetArrayItemName))));
	}
	
	@Override
	public void changeColumn(TableField tableColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			tableColumn.getArrayItems().forEach(this::changeColumn);
			return;
		}
		// MODIFY rewrites the whole definition, so type, default, nullability and auto-increment
		// all follow the current TableField.
		execute(String.format("ALTER TABLE %s MODIFY COLUMN %s", quote(tableColumn.getDBTableName()), getColumnDefineClause(tableColumn, null, AUTO_INCREMENT)));
	}
	
	@Override
	public void changeColumn(TableField.ArrayItem arrayItem) {
		TableField tableColumn = arrayItem.getTableField();
		execute(String.format("ALTER TABLE %s MODIFY COLUMN %s", quote(tableColumn.getDBTableName()), getColumnDefineClause(tableColumn, arrayItem, AUTO_INCREMENT)));
	}
	
	/**
	 * 按表的字段顺序依次移动已存在的列（维度字段按其维度项顺序）。
	 */
	@Override
	public void synchronizeColumnOrder(Table table) {
		String afterColumn = null;
		for (TableField tableField : table.getTableFields()) {
			// A one-element list holding null makes a plain field run the inner loop once with no
			// item.
			List<TableField.ArrayItem> arrayItems = tableField.getDataType() == GOTDataType.Component ? tableField.getArrayItems() : Collections.singletonList(null);
			for (TableField.ArrayItem arrayItem : arrayItems) {
				String columnName = getColumnName(tableField, arrayItem);
				// Missing columns are skipped and do not move the anchor. The first existing
				// column goes FIRST, and each later one follows the last column moved.
				if (exitColumn(table.getDBTableName(), columnName)) {
					execute(String.format("ALTER TABLE %s MODIFY COLUMN %s %s", quote(table.getDBTableName()), getColumnDefineClause(tableField, arrayItem, AUTO_INCREMENT), getPosition(afterColumn)));
					afterColumn = columnName;
				}
			}
		}
	}
	
	@Override
	public int maximumLength(String tableName, String columnName) {
		// MAX over no rows is NULL, which FIRST_INT turns into 0.
		return query(String.format("SELECT MAX(CHAR_LENGTH(%s)) FROM %s", quote(columnName), quote(tableName)), FIRST_INT);
	}
	
	/**
	 * 小数部分去掉末尾的0后的最大长度，只统计有小数部分的行。
	 */
	@Override
	public int maximumScale(String tableName, String columnName) {
		String column = quote(columnName);
		// Example: 12.5000 casts to '12.5000', the part after the last '.' is '5000', and trimming
		// trailing zeros leaves '5', which gives 1. Whole numbers fail the FLOOR test and are not
		// counted, and if no rows match the result is 0.
		return query(String.format("SELECT MAX(CHAR_LENGTH(TRIM(TRAILING '0' FROM SUBSTRING_INDEX(CAST(%s AS CHAR), '.', -1)))) FROM %s WHERE %s <> FLOOR(%s)", column, quote(tableName), column, column), FIRST_INT);
	}
	
	@Override
	public GOTDataType getGOTDataType(String columnType) {
		// Matching uses the upper-cased name, and any type not listed, such as INTEGER or TEXT,
		// throws.
		switch (columnType.toUpperCase()) {
			case "VARCHAR":
				return GOTDataType.String;
			case "BIGINT":
				return GOTDataType.Long;
			case "DECIMAL":
				return GOTDataType.Decimal;
			case "DATE":
				return GOTDataType.Date;
			case "TIME":
				return GOTDataType.Time;
			case "DATETIME":
				return GOTDataType.DateTime;
			case "TINYINT":
				return GOTDataType.Boolean;
			case "INT":
				return GOTDataType.Enum;
			case "LONGTEXT":
				return GOTDataType.Clob;
			case "LONGBLOB":
				return GOTDataType.Blob;
			default:
				throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
		}
	}
	
	@Override
	public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
		switch (field.getDataType()) {
			case String:
				return String.format("VARCHAR(%s)", field.getMax_length());
			case Long:
				return "BIGINT";
			case Decimal:
				// Precision is fixed at 38, and only the field's scale varies.
				return String.format("DECIMAL(38,%s)", field.getScale());
			case Date:
				return "DATE";
			case Time:
				return "TIME";
			case DateTime:
				return "DATETIME";
			case Boolean:
				return "TINYINT";
			case Enum:
				return "INT";
			case Component:
				// Item columns are supported only as strings, and any other item type throws.
				if (arrayItem.getDataType() == GOTDataType.String) {
					return String.format("VARCHAR(%s)", arrayItem.getMax_length());
				}
				throw new RuntimeException(String.format("不支持的数据类型【%s %s】", field.getDataType(), arrayItem.getDataType()));
			case Blob:
				return "LONGBLOB";
			case Clob:
				return "LONGTEXT";
			default:
				throw new RuntimeException(String.format("不支持的数据类型【%s】", field.getDataType()));
		}
	}
	
	@Override
	public Table readerTable(String tableName) {
		// Ignored tables and missing tables both return null, which readerTables filters out.
		if (getDatabaseConfig().ignoreReader(tableName) || !exitTable(tableName)) {
			return null;
		}
		return readTable(tableName, readColumns(COLUMNS_SQL + " ORDER BY ORDINAL_POSITION", new Object[] { currentDatabase, tableName }), readIndexes(tableName));
	}
	
	@Override
	public TableField readerColumn(String tableName, String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		// The extra placeholder matches the third argument, after schema and table.
		List<TableField> tableFields = readColumns(COLUMNS_SQL + " AND COLUMN_NAME=?", new Object[] { currentDatabase, tableName, columnName });
		return tableFields.isEmpty() ? null : tableFields.get(0);
	}
	
	@Override
	public TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		return queryIndex(tableName, indexName);
	}
	
	private List<TableIndex> readIndexes(String tableName) {
		// The primary key takes its COMMENT as its name when one is set and sorts first, and
		// SEQ_IN_INDEX keeps each index's columns in key order for readIndexes.
		return readIndexes(tableName, "SELECT IF(INDEX_NAME='PRIMARY' AND INDEX_COMMENT<>'', INDEX_COMMENT, INDEX_NAME) AS INDEX_NAME, NON_UNIQUE=0 AS UNIQUE_INDEX, INDEX_NAME='PRIMARY' AS PRIMARY_KEY, COLUMN_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY PRIMARY_KEY DESC, INDEX_NAME, SEQ_IN_INDEX", new Object[] { currentDatabase, tableName });
	}
	
	private TableIndex queryIndex(String tableName, String indexName) {
		return findIndex(readIndexes(tableName), indexName);
	}
	
	@Override
	protected List<String> readTableNames() {
		// Returns only the base tables of the current schema; readerTables applies the ignore
		// rules afterwards.
		return query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=? AND TABLE_TYPE='BASE TABLE'", new Object[] { currentDatabase }, FIRST_COLUMN_VALUES);
	}
}
