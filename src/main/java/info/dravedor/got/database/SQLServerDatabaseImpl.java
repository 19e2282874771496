/*
 * Implements the Database operations for SQL Server within one schema, the one SCHEMA_NAME()
 * returns when the object is built. Here a "database" means a schema listed in sys.schemas.
 * Existence checks and metadata reads query INFORMATION_SCHEMA and the sys catalog, passing schema
 * and table as bound parameters. DDL is built as text, with quote() around each identifier.
 * Changes that SQL Server cannot make in one statement are split into steps: default constraints
 * are dropped before a column is dropped or altered, a case-only table rename goes through a
 * temporary name, and a Component field fans out to one column per array item. Column order is
 * never adjusted.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * SQL Server：当前模式为SCHEMA_NAME()，元数据读自INFORMATION_SCHEMA与sys目录，标识符用双引号。主键约束名在模式内唯一，
 * 与DMDatabaseImpl一样写成“表编号#索引名”，读取时去掉前缀；其余索引名按表区分，直接使用。
 */
public class SQLServerDatabaseImpl extends AbstractDatabase {
	
	/**
	 * Handed to the shared column-definition builders as the auto-increment clause, with seed 1
	 * and step 1.
	 */
	private static final String IDENTITY = "IDENTITY(1,1)";
	/**
	 * Resolves a table's object id from two bound parameters, schema then table. QUOTENAME
	 * brackets each part, so names containing spaces or dots still resolve; for example, dbo and
	 * Sales Order become OBJECT_ID('[dbo].[Sales Order]').
	 */
	private static final String OBJECT_ID = "OBJECT_ID(QUOTENAME(?) + '.' + QUOTENAME(?))";
	/**
	 * Returns one row per column, with schema and table as the two bound parameters; callers
	 * append either ORDER BY or an extra COLUMN_NAME condition. CHARACTER_MAXIMUM_LENGTH is -1 for
	 * MAX types, so an nvarchar of length -1 is reported as nvarchar(MAX), the form getGOTDataType
	 * maps to Clob. AUTO_INCREMENT is 1 for identity columns and 0 otherwise.
	 */
	private static final String COLUMNS_SQL = "SELECT TABLE_NAME, COLUMN_NAME, CASE WHEN CHARACTER_MAXIMUM_LENGTH = -1 THEN DATA_TYPE + '(MAX)' ELSE DATA_TYPE END AS DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT, COLUMNPROPERTY(OBJECT_ID(QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME)), COLUMN_NAME, 'IsIdentity') AS AUTO_INCREMENT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=?";
	
	/**
	 * A field initializer runs after the super constructor returns, so this query runs once the
	 * AbstractDatabase part is fully built. The constructor then rejects a blank result. Every
	 * later catalog query and schema-qualified name uses this value.
	 */
	private String currentSchema = query("SELECT SCHEMA_NAME()", FIRST_STRING);
	
	public SQLServerDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
		if (StringUtils.isBlank(currentSchema)) {
			throw new RuntimeException("获取数据库连接当前模式名称错误");
		}
	}
	
	@Override
	public boolean exitDatabase(String databaseName) {
		// resultSet.next() yields true when a schema with that name has a row and false when there
		// is none.
		return query("SELECT 1 FROM sys.schemas WHERE name=?", new Object[] { databaseName }, resultSet -> resultSet.next());
	}
	
	@Override
	public boolean exitTable(String tableName) {
		return queryTableName(tableName) != null;
	}
	
	/**
	 * 表在目录中的名称（SQL Server的名称通常不区分大小写），不存在时返回null。
	 */
	private String queryTableName(String tableName) {
		// Returns the name as the catalog spells it; readerTable uses that spelling for all later
		// lookups. Views are excluded by the TABLE_TYPE condition.
		return query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND TABLE_TYPE='BASE TABLE'", new Object[] { currentSchema, tableName }, FIRST_STRING);
	}
	
	@Override
	public boolean exitColumn(String tableName, String columnName) {
		return query("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] { currentSchema, tableName, columnName }, resultSet -> resultSet.next());
	}
	
	@Override
	public boolean exitIndex(String tableName, String indexName) {
		// Goes through readIndexes so that the primary key is matched by its name with the table
		// prefix already removed.
		return findIndex(readIndexes(tableName), indexName) != null;
	}
	
	@Override
	public void createDatabase(String databaseName) {
		if (exitDatabase(databaseName)) {
			throw new RuntimeException(String.format("模式【%s】已存在，不允许重复新建", databaseName));
		}
		execute(String.format("CREATE SCHEMA %s", quote(databaseName)));
	}
	
	/**
	 * 主键约束随表创建，其余索引在建表后创建。
	 */
	@Override
	public void createTable(Table table) {
		// The column clauses come back as a list, so the primary key constraint can be appended to
		// the same CREATE TABLE statement.
		List<String> clauses = getColumnDefineClauses(table, IDENTITY);
		TableIndex primaryIndex = table.getPrimaryIndex();
		if (primaryIndex != null) {
			clauses.add(String.format("CONSTRAINT %s PRIMARY KEY (%s)", quote(getPrimaryKeyName(primaryIndex)), joinColumns(primaryIndex.getDBIndexFields())));
		}
		execute(String.format("CREATE TABLE %s (%s)", quote(table.getDBTableName()), String.join(", ", clauses)));
		// These indexes are created after CREATE TABLE because CREATE INDEX needs the table to
		// exist.
		table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
	}
	
	private String getPrimaryKeyName(TableIndex tableIndex) {
		// With no table id the bare index name is used, and readIndexes returns it unchanged.
		if (tableIndex.getTableId() == null) {
			return tableIndex.getDBIndexName();
		}
		// Example: table id tb.order and index PK give tb_order#PK; readIndexes then strips
		// everything up to the last #, returning PK.
		return String.format("%s#%s", tableIndex.getTableId().replace(".", "_"), tableIndex.getDBIndexName());
	}
	
	/**
	 * SQL Server不能指定列的位置，新列总在最后。
	 */
	@Override
	public void createColumn(TableField tableColumn, TableField beforeColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			// A Component field has no column of its own; each array item becomes its own column,
			// appended at the end.
			tableColumn.getArrayItems().forEach(arrayItem -> createColumn(arrayItem, (TableField) null));
			return;
		}
		execute(String.format("ALTER TABLE %s ADD %s", quote(tableColumn.getDBTableName()), getColumnDefineClause(tableColumn, null, IDENTITY)));
	}
	
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
		TableField tableField = arrayItem.getTableField();
		// The definition is built from the owning field plus this item, which gives the item
		// column its own name and type.
		execute(String.format("ALTER TABLE %s ADD %s", quote(tableField.getDBTableName()), getColumnDefineClause(tableField, arrayItem, IDENTITY)));
	}
	
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
		// Item-to-item placement is ignored as well; the call delegates to the field-anchored
		// overload with no anchor.
		createColumn(arrayItem, (TableField) null);
	}
	
	@Override
	public void createIndex(TableIndex tableIndex) {
		String columns = joinColumns(tableIndex.getDBIndexFields());
		// A primary key is added as a named constraint carrying the table-id prefix. Any other
		// index is created under its bare name, which only has to be unique within its table.
		if (tableIndex.isPrimarykey()) {
			execute(String.format("ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)", quote(tableIndex.getDBTableName()), quote(getPrimaryKeyName(tableIndex)), columns));
		} else {
			execute(String.format("CREATE %sINDEX %s ON %s (%s)", tableIndex.isUnique() ? "UNIQUE " : "", quote(tableIndex.getDBIndexName()), quote(tableIndex.getDBTableName()), columns));
		}
	}
	
	@Override
	public void dropTable(String tableName) {
		if (exitTable(tableName)) {
			// The name is schema-qualified so the drop hits the current schema even when another
			// schema has a table of the same name.
			execute(String.format("DROP TABLE %s.%s", quote(currentSchema), quote(tableName)));
		}
	}
	
	/**
	 * 列的默认值约束先于列删除。
	 */
	@Override
	public void dropColumn(String tableName, String columnName) {
		if (exitColumn(tableName, columnName)) {
			// SQL Server refuses to drop a column that has a default constraint bound to it, so
			// the constraint is removed first.
			dropDefaultConstraint(tableName, columnName);
			execute(String.format("ALTER TABLE %s DROP COLUMN %s", quote(tableName), quote(columnName)));
		}
	}
	
	private void dropDefaultConstraint(String tableName, String columnName) {
		// The name comes from the catalog because alterColumn adds defaults without naming them,
		// leaving the server to generate a name. There are three parameters: schema and table for
		// OBJECT_ID, then the column. The result is null when the column has no default.
		String constraintName = query("SELECT d.name FROM sys.default_constraints d JOIN sys.columns c ON c.object_id = d.parent_object_id AND c.column_id = d.parent_column_id WHERE d.parent_object_id = " + OBJECT_ID + " AND c.name = ?", new Object[] { currentSchema, tableName, columnName }, FIRST_STRING);
		if (constraintName != null) {
			execute(String.format("ALTER TABLE %s DROP CONSTRAINT %s", quote(tableName), quote(constraintName)));
		}
	}
	
	/**
	 * 主键通过其约束删除，其余索引用DROP INDEX … ON …删除。
	 */
	@Override
	public void dropIndex(String tableName, String indexName) {
		TableIndex tableIndex = findIndex(readIndexes(tableName), indexName);
		if (tableIndex == null) {
			return;
		}
		if (tableIndex.isPrimarykey()) {
			// The primary key is found by constraint type rather than by name, because its stored
			// name carries the table-id prefix that readIndexes removed.
			String constraintName = query("SELECT name FROM sys.key_constraints WHERE type = 'PK' AND parent_object_id = " + OBJECT_ID, new Object[] { currentSchema, tableName }, FIRST_STRING);
			execute(String.format("ALTER TABLE %s DROP CONSTRAINT %s", quote(tableName), quote(constraintName)));
		} else {
			// Non-primary indexes are stored without a prefix, so the name read back is the real
			// index name.
			execute(String.format("DROP INDEX %s ON %s", quote(tableIndex.getIndexName()), quote(tableName)));
		}
	}
	
	/**
	 * 表名仅大小写不同时，通过临时名称分两次重命名。
	 */
	@Override
	public void renameTable(String sourceName, String targetName) {
		if (!exitTable(sourceName)) {
			throw new IllegalArgumentException(String.format("数据库模式【%s】不存在表【%s】", currentSchema, sourceName));
		}
		if (sourceName.equalsIgnoreCase(targetName)) {
			// The nanoTime suffix yields a name that differs from both spellings. For example,
			// renaming order to Order goes from order to order123456789 to Order, and each inner
			// call checks again that its source exists.
			String tempName = sourceName + System.nanoTime();
			renameTable(sourceName, tempName);
			renameTable(tempName, targetName);
			return;
		}
		// sp_rename takes the old name schema-qualified and the new name bare; both are bound as
		// parameters.
		execute("EXEC sp_rename ?, ?", new Object[] { String.format("%s.%s", currentSchema, sourceName), targetName });
	}
	
	@Override
	public void renameColumn(TableField tableColumn, String targetColumnName) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			for (TableField.ArrayItem arrayItem : tableColumn.getArrayItems()) {
				// Each item column is renamed to the new field name plus the item name; for
				// example, renaming Dim to Area turns item Dept into Area_Dept.
				renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
			}
			return;
		}
		renameColumn(tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName);
	}
	
	@Override
	public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
		TableField tableColumn = arrayItem.getTableField();
		renameColumn(tableColumn.getDBTableName(), getColumnName(tableColumn, arrayItem), String.format("%s_%s", targetColumnName, targetArrayItemName));
	}
	
	private void renameColumn(String tableName, String columnName, String targetColumnName) {
		// The third argument, COLUMN, makes sp_rename treat the schema.table.column name as a
		// column, for example dbo.SalesOrder.Note.
		execute("EXEC sp_rename ?, ?, 'COLUMN'", new Object[] { String.format("%s.%s.%s", currentSchema, tableName, columnName), targetColumnName });
	}
	
	@Override
	public void changeColumn(TableField tableColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			// A Component field alters one column per array item, since the field itself has no
			// column.
			tableColumn.getArrayItems().forEach(this::changeColumn);
			return;
		}
		alterColumn(tableColumn, null);
	}
	
	@Override
	public void changeColumn(TableField.ArrayItem arrayItem) {
		alterColumn(arrayItem.getTableField(), arrayItem);
	}
	
	/**
	 * ALTER COLUMN不能带默认值：先删除列的默认值约束，修改类型与可空性后再加回默认值。
	 */
	private void alterColumn(TableField tableField, TableField.ArrayItem arrayItem) {
		String tableName = tableField.getDBTableName();
		String columnName = getColumnName(tableField, arrayItem);
		dropDefaultConstraint(tableName, columnName);
		execute(String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", quote(tableName), quote(columnName), getColumnDataType(tableField, arrayItem), isNullable(tableField, arrayItem) ? "NULL" : "NOT NULL"));
		String defaultValue = getDefaultValue(tableField, arrayItem);
		if (defaultValue != null) {
			// The default is added back without a name, so the server generates one. That is why
			// dropDefaultConstraint looks defaults up by column rather than by name.
			execute(String.format("ALTER TABLE %s ADD DEFAULT %s FOR %s", quote(tableName), defaultValue, quote(columnName)));
		}
	}
	
	@Override
	public void synchronizeColumnOrder(Table table) {
		// 不调整列顺序
	}
	
	@Override
	public int maximumLength(String tableName, String columnName) {
		// LEN ignores trailing spaces, so a space-padded value counts only up to its last
		// non-space character.
		return query(String.format("SELECT MAX(LEN(%s)) FROM %s", quote(columnName), quote(tableName)), FIRST_INT);
	}
	
	/**
	 * 小数部分去掉末尾的0后的最大长度，只统计有小数部分的行。
	 */
	@Override
	public int maximumScale(String tableName, String columnName) {
		String column = quote(columnName);
		// Example: 12.3400 is cast to text. PARSENAME(...,1) takes the part after the last dot,
		// 3400. The zeros become spaces, RTRIM drops the trailing ones, and the remaining spaces
		// turn back into zeros, leaving 34, so LEN gives 2. The WHERE clause skips whole numbers.
		return query(String.format("SELECT MAX(LEN(REPLACE(RTRIM(REPLACE(PARSENAME(CAST(%s AS VARCHAR(50)), 1), '0', ' ')), ' ', '0'))) FROM %s WHERE %s <> FLOOR(%s)", column, quote(tableName), column, column), FIRST_INT);
	}
	
	@Override
	public GOTDataType getGOTDataType(String columnType) {
		// The input is the DATA_TYPE column from COLUMNS_SQL, so it carries no length apart from
		// the (MAX) suffix. This is the inverse of getColumnDataType: TINYINT stands for Boolean
		// and INT for Enum, and any other type, such as smallint, throws.
		switch (columnType.toUpperCase()) {
			case "NVARCHAR":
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
			case "DATETIME2":
				return GOTDataType.DateTime;
			case "TINYINT":
				return GOTDataType.Boolean;
			case "INT":
				return GOTDataType.Enum;
			case "NVARCHAR(MAX)":
			case "VARCHAR(MAX)":
				return GOTDataType.Clob;
			case "VARBINARY(MAX)":
				return GOTDataType.Blob;
			default:
				throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
		}
	}
	
	@Override
	public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
		// Example: a String field with max length 100 gives NVARCHAR(100), and a Decimal with
		// scale 2 gives DECIMAL(38,2). TIME and DATETIME2 are fixed at whole seconds.
		switch (field.getDataType()) {
			case String:
				return String.format("NVARCHAR(%s)", field.getMax_length());
			case Long:
				return "BIGINT";
			case Decimal:
				return String.format("DECIMAL(38,%s)", field.getScale());
			case Date:
				return "DATE";
			case Time:
				return "TIME(0)";
			case DateTime:
				return "DATETIME2(0)";
			case Boolean:
				return "TINYINT";
			case Enum:
				return "INT";
			case Component:
				// A Component only has columns per array item, so arrayItem must not be null here,
				// and only String items are supported.
				if (arrayItem.getDataType() == GOTDataType.String) {
					return String.format("NVARCHAR(%s)", arrayItem.getMax_length());
				}
				throw new RuntimeException(String.format("不支持的数据类型【%s %s】", field.getDataType(), arrayItem.getDataType()));
			case Blob:
				return "VARBINARY(MAX)";
			case Clob:
				return "NVARCHAR(MAX)";
			default:
				throw new RuntimeException(String.format("不支持的数据类型【%s】", field.getDataType()));
		}
	}
	
	@Override
	public Table readerTable(String tableName) {
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		// Later lookups use the catalog spelling rather than the caller's, so the returned Table
		// reports the stored name.
		String dbTableName = queryTableName(tableName);
		if (dbTableName == null) {
			return null;
		}
		// Columns arrive in ORDINAL_POSITION order, which is the order they have in the table.
		return readTable(dbTableName, readColumns(COLUMNS_SQL + " ORDER BY ORDINAL_POSITION", new Object[] { currentSchema, dbTableName }), readIndexes(dbTableName));
	}
	
	@Override
	public TableField readerColumn(String tableName, String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		// The appended condition adds a third bound parameter after schema and table. A missing
		// column gives an empty list, and so null.
		List<TableField> tableFields = readColumns(COLUMNS_SQL + " AND COLUMN_NAME=?", new Object[] { currentSchema, tableName, columnName });
		return tableFields.isEmpty() ? null : tableFields.get(0);
	}
	
	@Override
	public TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		return findIndex(readIndexes(tableName), indexName);
	}
	
	/**
	 * 索引名去掉最后一个#及其之前的前缀。
	 */
	private List<TableIndex> readIndexes(String tableName) {
		// Example: for tb_order#PK, REVERSE plus '#' puts the first # at position 3, and
		// RIGHT(name, 2) gives PK; a name without # finds only the appended # and is kept whole.
		// key_ordinal > 0 leaves out included columns. Primary key rows come first, then key
		// columns in their order.
		return readIndexes(tableName, "SELECT RIGHT(i.name, CHARINDEX('#', REVERSE(i.name) + '#') - 1) AS INDEX_NAME, CAST(i.is_unique AS INT) AS UNIQUE_INDEX, CAST(i.is_primary_key AS INT) AS PRIMARY_KEY, c.name AS COLUMN_NAME FROM sys.indexes i JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id WHERE i.object_id = " + OBJECT_ID + " AND ic.key_ordinal > 0 ORDER BY i.is_primary_key DESC, i.name, ic.key_ordinal", new Object[] { currentSchema, tableName });
	}
	
	@Override
	protected List<String> readTableNames() {
		// Returns only the base tables of the current schema; views are left out.
		return query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND TABLE_TYPE='BASE TABLE'", new Object[] { currentSchema }, FIRST_COLUMN_VALUES);
	}
}
