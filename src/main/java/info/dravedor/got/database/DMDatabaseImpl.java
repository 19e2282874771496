/*
 * Maps the program's table, field and index models to DDL for a database reached through its "SYS"
 * catalog views, and reads existing tables, columns and indexes back into those models. Every
 * catalog lookup is filtered by the connection's current schema, which is resolved while the
 * object is built, so a constructed instance is already bound to one schema. DDL is assembled as
 * strings and sent through the inherited execute(), while lookups go through query() with a
 * ResultSetExtractor. Index names are stored as "<tableId with dots as underscores>#<name>", and
 * most lookups accept either that full name or just the part after the last '#'. Primary keys are
 * matched by constraint name rather than by index name, and Component fields become one column per
 * array item, named "<field>_<item>".
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class DMDatabaseImpl extends AbstractDatabase {
	
	/**
	 * This initializer runs after the super constructor returns and before the body of the
	 * constructor below, so query() already has the executor passed to super, and the
	 * constructor's blank check sees its result.
	 */
	private String currentSchema = query("SELECT SYS_CONTEXT('userenv', 'current_schema') FROM DUAL", new ResultSetExtractor<String>() {
		@Override
		public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
			if (resultSet.next()) {
				return resultSet.getString(1);
			}
			return null;
		}
	});
	/**
	 * Numeric id of the current schema, read from SYSOBJECTS in the constructor; construction
	 * fails rather than leave it null.
	 */
	private Integer currentSchemaId;
	
	public DMDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		super(jdbcExecuter, databaseConfig);
		// Nearly every catalog query below filters by OWNER or TABLE_OWNER equal to currentSchema,
		// so an instance without a schema name is rejected here instead of silently matching
		// nothing.
		if (StringUtils.isBlank(currentSchema)) {
			throw new RuntimeException("获取数据库连接当前模式名称错误");
		}
		// Looks the schema name up among objects of type 'SCH'; no row yields null, which the
		// check after this call turns into a failure.
		currentSchemaId = query("SELECT ID FROM \"SYS\".\"SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=?", new Object[] { currentSchema }, new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					return resultSet.getInt(1);
				}
				return null;
			}
		});
		// A schema name that the connection reports but SYSOBJECTS cannot find ends construction
		// here.
		if (currentSchemaId == null) {
			throw new RuntimeException("获取数据库连接当前模式编号错误");
		}
	}
	
	/**
	 * Treats databaseName as a schema name and returns true when at least one 'SCH' object with
	 * exactly that name exists; the extractor only tests whether a first row is present.
	 */
	@Override
	public boolean exitDatabase(String databaseName) {
		return query("SELECT * FROM \"SYS\".\"SYSOBJECTS\" WHERE TYPE$='SCH' AND NAME=?", new Object[] { databaseName }, new ResultSetExtractor<Boolean>() {
			@Override
			public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				return resultSet.next();
			}
		});
	}
	
	/**
	 * Matches owner, table and column names exactly as passed, so the caller must supply them in
	 * the case under which they are stored.
	 */
	@Override
	public boolean exitColumn(final String tableName, final String columnName) {
		return query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] { currentSchema, tableName, columnName }, new ResultSetExtractor<Boolean>() {
			@Override
			public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				return resultSet.next();
			}
		});
	}
	
	/**
	 * Lists the table's non-generated indexes in the current schema and accepts one whose name
	 * matches either in full or by its suffix after '#'. If none matches, it falls back to the
	 * primary key check, because a primary key is known by its constraint name, which can differ
	 * from the name of the index behind it.
	 */
	@Override
	public boolean exitIndex(final String tableName, final String indexName) {
		return query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'", new Object[] { currentSchema, tableName }, new ResultSetExtractor<Boolean>() {
			@Override
			public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				String dbIndexName;
				while(resultSet.next()) {
					dbIndexName = resultSet.getString("INDEX_NAME");
					// Example: with indexName "IDX_CODE" and a stored name "a_b#idx_code", the
					// suffix after the last '#' matches ignoring case. When indexName itself
					// contains '#', only a full-name match counts.
					if (dbIndexName.equalsIgnoreCase(indexName) || (!indexName.contains("#") && dbIndexName.contains("#") && dbIndexName.substring(dbIndexName.lastIndexOf("#") + 1).equalsIgnoreCase(indexName)))
						return true;
				}
				// Reached once every listed index has failed to match, including when the table
				// has no non-generated index at all.
				return isDMPrimaryKey(tableName, indexName);
			}
		});
	}
	
	/**
	 * Refuses to run CREATE SCHEMA when a schema of that name already exists, so calling it twice
	 * with the same name throws on the second call.
	 */
	@Override
	public void createDatabase(String databaseName) {
		if (exitDatabase(databaseName)) { //如果数据库已存在，则不允许重复新建
			throw new RuntimeException(String.format("模式【%s】已存在，不允许重复新建", databaseName));
		}
		// The name is quoted, so it is created with exactly the case it is given here, which is
		// also the case exitDatabase compares against.
		String sql = String.format("CREATE SCHEMA \"%s\"", databaseName);
		execute(sql);
	}
	
	/**
	 * Builds one CREATE TABLE statement that holds every column plus, at most, the first primary
	 * key index as an inline constraint. All other indexes are created afterwards, one statement
	 * each, through createIndex.
	 */
	@Override
	public void createTable(final Table table) {
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(String.format("CREATE TABLE \"%s\" (", table.getDBTableName()));
		for (int i = 0; i < table.getTableFields().size(); i++) {
			if (i > 0) {
				sqlBuilder.append(",");
			}
			TableField tableField = table.getTableFields().get(i);
			// A Component field adds one comma-separated column per array item instead of a single
			// column.
			if (tableField.getDataType() == GOTDataType.Component) {
				List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
				for (int j = 0; j < arrayItems.size(); j++) {
					if (j > 0) {
						sqlBuilder.append(",");
					}
					sqlBuilder.append(getColumnDefineClause(tableField, arrayItems.get(j)));
				}
			} else {
				sqlBuilder.append(getColumnDefineClause(tableField, null));
			}
		}
		for (TableIndex tableIndex : table.getTableIndexs()) {
			if (tableIndex.isPrimarykey()) {
				// The primary key is declared CLUSTER only when the table has no Blob or Clob
				// field. Otherwise the format below leaves the slot empty and no cluster keyword
				// is written.
				boolean clusterPrimaryKey = table.getTableFields().stream().filter(tableField -> {
					if (tableField.getDataType() == GOTDataType.Blob || tableField.getDataType() == GOTDataType.Clob) {
						return true;
					} else {
						return false;
					}
				}).count() <= 0;
				// Example: a tableId "a.b" with index name "PK" and key field "ID", on a table
				// without large columns, yields ,CONSTRAINT "a_b#PK" CLUSTER PRIMARY KEY( "ID").
				sqlBuilder.append(String.format(",CONSTRAINT \"%s\" %s PRIMARY KEY", getDBIndexName(tableIndex), clusterPrimaryKey ? "CLUSTER" : ""));
				sqlBuilder.append("(");
				List<String> indexFields = tableIndex.getDBIndexFields();
				for (int i = 0; i < indexFields.size(); i++) {
					if (i > 0) {
						sqlBuilder.append(", ");
					}
					sqlBuilder.append(String.format(" \"%s\"", indexFields.get(i)));
				}
				sqlBuilder.append(")");
				// Stops after the first primary key index, so any further index flagged as a
				// primary key is never added to this statement.
				break;
			}
		}
		sqlBuilder.append(")");
		String sql = sqlBuilder.toString();
		// The table must exist before the secondary indexes below can be created on it, so this
		// statement has to run first.
		execute(sql);
		// 创建普通索引
		table.getTableIndexs().stream().filter(tableIndex -> !tableIndex.isPrimarykey()).forEach(this::createIndex);
	}
	
	/**
	 * Returns a single column definition. Examples: a String field NAME with max length 50 gives
	 * "NAME" VARCHAR(50) DEFAULT '' NOT NULL; a Decimal with scale 4 gives DECIMAL(38,4) DEFAULT 0
	 * NOT NULL; a Component item ZH on field TITLE gives "TITLE_ZH" VARCHAR(n) DEFAULT '' NOT
	 * NULL. createTable, createColumn and changeColumn all use it.
	 */
	private String getColumnDefineClause(final TableField tableField, final TableField.ArrayItem arrayItem) {
		StringBuilder clauseBuilder = new StringBuilder();
		if (tableField.getDataType() == GOTDataType.Component) {
			// Component columns cannot be named or typed without an item, so a null arrayItem
			// fails at this point.
			Objects.requireNonNull(arrayItem, "维度项为空");
			clauseBuilder.append(String.format("\"%s_%s\" %s", tableField.getDBFieldName(), arrayItem.getItemName(), getColumnDataType(tableField, arrayItem)));
			clauseBuilder.append(" ").append("DEFAULT ''");
			clauseBuilder.append(" ").append("NOT NULL");
		} else {
			clauseBuilder.append(String.format("\"%s\" %s", tableField.getDBFieldName(), getColumnDataType(tableField, null)));
			// An auto-increment column receives identity(1, 1) and skips the default value that
			// its type would otherwise get.
			if (tableField.isAutoIncrement()) {
				clauseBuilder.append(" identity(1, 1)");
			} else {
				if (tableField.getDataType() == GOTDataType.String) {
					clauseBuilder.append(" ").append("DEFAULT ''");
				} else if (tableField.getDataType() == GOTDataType.Long
						|| tableField.getDataType() == GOTDataType.Decimal
						|| tableField.getDataType() == GOTDataType.Enum
						|| tableField.getDataType() == GOTDataType.Boolean) {
					clauseBuilder.append(" ").append("DEFAULT 0");
				}
			}
			// Nullability is configurable only for the date, time and large-object types, and
			// these types receive no default value. Every other type is forced to NOT NULL and
			// depends on the default chosen above.
			if (tableField.getDataType().equals(GOTDataType.Date)
					|| tableField.getDataType().equals(GOTDataType.Time)
					|| tableField.getDataType().equals(GOTDataType.DateTime)
					|| tableField.getDataType().equals(GOTDataType.Blob)
					|| tableField.getDataType().equals(GOTDataType.Clob)) {
				if (tableField.isAllowNull()) {
					clauseBuilder.append(" NULL"); //允许为空
				} else {
					clauseBuilder.append(" NOT NULL");
				}
			} else {
				clauseBuilder.append(" NOT NULL");
			}
		}
		return clauseBuilder.toString();
	}
	
	/**
	 * Adds one column with ALTER TABLE ... ADD COLUMN, appended at the table's end. A Component
	 * field is expanded into one added column per array item.
	 */
	@Override
	public void createColumn(TableField tableColumn, final TableField beforeColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
			for (int j = 0; j < arrayItems.size(); j++) {
				// Each item goes through the array item overload, which builds the
				// "<field>_<item>" column from the item's owning field.
				createColumn(arrayItems.get(j), (TableField)null);
			}
			return;
		}
		// Before a Blob or Clob column is added, the table is checked for a non-generated CLUSTER
		// index; if one exists, the operation is rejected with an ERPException and no DDL runs.
		if (tableColumn.getDataType() == GOTDataType.Blob || tableColumn.getDataType() == GOTDataType.Clob) {
			String clusterIndexName = query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_TYPE='CLUSTER' AND GENERATED='N'", new Object[] { currentSchema, tableColumn.getDBTableName() }, new ResultSetExtractor<String>() {
				@Override
				public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
					if (resultSet.next()) {
						return resultSet.getString("INDEX_NAME");
					}
					return null;
				}
			});
			if (StringUtils.isNotBlank(clusterIndexName)) { //存在Cluster聚集索引时，不允许添加大字段列
				throw new ERPException(ERPExceptionType.ERROR, "操作不支持，大字段仅支持在新建表时增加");
			}
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// The definition comes from getColumnDefineClause, so the new column gets the same default
		// and nullability rules as in createTable.
		sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableColumn.getDBTableName()));
		sqlBuilder.append(getColumnDefineClause(tableColumn, null));
		sqlBuilder.append(")");
		execute(sqlBuilder.toString());
	}
	
	/**
	 * Adds the single column for one array item of a Component field; the table name and field
	 * name come from the item's owning TableField.
	 */
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, final TableField beforeColumn) {
		if (arrayItem.getDataType() == GOTDataType.Blob || arrayItem.getDataType() == GOTDataType.Clob) {
			throw new ERPException("此功能暂未实现");
		}
		StringBuilder sqlBuilder = new StringBuilder();
		TableField tableField = arrayItem.getTableField();
		sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD COLUMN(", tableField.getDBTableName()));
		sqlBuilder.append(getColumnDefineClause(tableField, arrayItem));
		sqlBuilder.append(")");
		execute(sqlBuilder.toString());
	}
	
	@Override
	public void createColumn(TableField.ArrayItem arrayItem, final TableField.ArrayItem beforeColumn) {
		createColumn(arrayItem, (TableField)null);
	}
	
	/**
	 * Adds an index to an existing table. A primary key becomes an ALTER TABLE ... ADD CONSTRAINT
	 * whose clustering depends on the table's current state, and anything else becomes a CREATE
	 * [UNIQUE] INDEX with every column in ascending order.
	 */
	@Override
	public void createIndex(TableIndex tableIndex) {
		StringBuilder sqlBuilder = new StringBuilder();
		if (tableIndex.isPrimarykey()) { //主键索引
			boolean existBigColumn = query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND (DATA_TYPE='BLOB' OR DATA_TYPE='CLOB')", new Object[] { currentSchema, tableIndex.getDBTableName() }, new ResultSetExtractor<Boolean>() {
				@Override
				public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
					return resultSet.next();
				}
			});
			Boolean existClusterIndex = query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_TYPE='CLUSTER' AND GENERATED='N'", new Object[] { currentSchema, tableIndex.getDBTableName() }, new ResultSetExtractor<Boolean>() {
				@Override
				public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
					return resultSet.next();
				}
			});
			// The key is CLUSTER only when the table has no BLOB or CLOB column and no other
			// non-generated cluster index; if either exists, it is NOT CLUSTER. This is the same
			// large-column rule createTable applies, here checked against the catalog instead of
			// the model.
			if (!existBigColumn && !existClusterIndex) {
				sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" CLUSTER PRIMARY KEY(", tableIndex.getDBTableName(), getDBIndexName(tableIndex)));
			} else {
				sqlBuilder.append(String.format("ALTER TABLE \"%s\" ADD CONSTRAINT \"%s\" NOT CLUSTER PRIMARY KEY(", tableIndex.getDBTableName(), getDBIndexName(tableIndex)));
			}
			List<String> indexFields = tableIndex.getDBIndexFields();
			for (int i = 0; i < indexFields.size(); i++) {
				if (i > 0) {
					sqlBuilder.append(", ");
				}
				sqlBuilder.append(String.format(" \"%s\"", indexFields.get(i)));
			}
			sqlBuilder.append(")");
		} else {
			// Secondary indexes get the same "<tableId>#<name>" name as primary keys, so the
			// suffix matching in exitIndex and queryDMIndexName can find them again.
			sqlBuilder.append("CREATE ");
			if (tableIndex.isUnique()) {
				sqlBuilder.append(" UNIQUE ");
			}
			sqlBuilder.append(String.format(" INDEX \"%s\" ON \"%s\" (", getDBIndexName(tableIndex), tableIndex.getDBTableName()));
			List<String> indexFields = tableIndex.getDBIndexFields();
			for (int i = 0; i < indexFields.size(); i++) {
				if (i > 0) {
					sqlBuilder.append(", ");
				}
				sqlBuilder.append(String.format(" \"%s\" ASC", indexFields.get(i)));
			}
			sqlBuilder.append(")");
		}
		String sql = sqlBuilder.toString();
		execute(sql);
	}
	
	/**
	 * Builds the stored index name from the index's own table id. Example: tableId "sys.user" and
	 * index name "IDX1" give "sys_user#IDX1".
	 */
	private String getDBIndexName(TableIndex index) {
		return new StringBuilder(index.getTableId().replace(".", "_")).append("#").append(index.getDBIndexName()).toString();
	}
	
	/**
	 * Does nothing when the table is missing from the current schema. RESTRICT makes the database
	 * refuse the drop if other objects depend on the table.
	 */
	@Override
	public void dropTable(final String tableName) {
		if (!exitTable(tableName)) {
			return;
		}
		String sql = String.format("DROP TABLE \"%s\".\"%s\" RESTRICT", currentSchema, tableName);
		execute(sql);
	}
	
	/**
	 * Drops a column through its (table, column) form. A Component field drops the
	 * "<field>_<item>" column of each of its array items.
	 */
	@Override
	public void dropColumn(TableField column) {
		if (column.getDataType() == GOTDataType.Component) {
			List<TableField.ArrayItem> arrayItems = column.getArrayItems();
			for (int j = 0; j < arrayItems.size(); j++) {
				dropColumn(arrayItems.get(j));
			}
			return;
		}
		dropColumn(column.getDBTableName(), column.getDBFieldName());
	}
	
	@Override
	public void dropColumn(TableField.ArrayItem arrayItem) {
		// Example: an item "EN" of field "TITLE" drops the column "TITLE_EN".
		dropColumn(arrayItem.getTableField().getDBTableName(), String.format("%s_%s", arrayItem.getTableField().getDBFieldName(), arrayItem.getItemName()));
	}
	
	/**
	 * Drops nothing when exitColumn finds no exact-name match, so repeated calls do not fail.
	 */
	@Override
	public void dropColumn(String tableName, String columnName) {
		if (exitColumn(tableName, columnName)) {
			execute(String.format("ALTER TABLE \"%s\".\"%s\" DROP COLUMN \"%s\"", currentSchema, tableName, columnName));
		}
	}
	
	@Override
	public void dropIndex(TableIndex index) {
		dropIndex(index.getDBTableName(), index.getDBIndexName());
	}
	
	/**
	 * Works from a logical or full index name. The actual stored name is resolved first, and then
	 * either the primary key constraint or a plain index is dropped.
	 */
	@Override
	public void dropIndex(final String tableName, final String indexName) {
		if (exitIndex(tableName, indexName)) {
			String dbIndexName = queryDMIndexName(tableName, indexName);
			boolean primaryKey = isDMPrimaryKey(tableName, indexName);
			if (primaryKey) {
				Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableName);
				// A primary key is removed through its constraint, named by the catalog's
				// CONSTRAINT_NAME and not by the name the caller passed.
				execute(String.format("ALTER TABLE \"%s\".\"%s\" DROP CONSTRAINT \"%s\"", currentSchema, tableName, primaryKeyInfo.get("CONSTRAINT_NAME")));
			} else {
				// dbIndexName comes from queryDMIndexName, so a bare name such as "IDX1" is
				// expanded to its stored form, for example "a_b#IDX1".
				execute(String.format("DROP INDEX \"%s\".\"%s\"", currentSchema, dbIndexName));
			}
		}
	}
	
	/**
	 * Renames a table inside the current schema and throws if the source table is not there.
	 */
	@Override
	public void renameTable(String sourceName, String targetName) {
		if (!exitTable(sourceName)) {
			throw new IllegalArgumentException(String.format("数据库模式【%s】不存在表【%s】", currentSchema, sourceName));
		}
		// When the names differ only in case, the rename is split into two steps through a
		// temporary name. Neither step compares equal ignoring case, so each recursive call takes
		// the direct ALTER branch.
		if (sourceName.equalsIgnoreCase(targetName)) { // 表名仅大小写不同时，通过临时名称进行修改。
			String tempName = null;
			// The temporary name is the source name followed by System.nanoTime(), for example
			// "Foo" plus 123456789. The loop sleeps 100 ms and retries while a table of that name
			// already exists, and an interruption during the sleep becomes a RuntimeException.
			while (exitTable(tempName = new StringBuilder(sourceName).append(System.nanoTime()).toString())) {
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(String.format("数据库模式【%s】表【%s】重命名错误", currentSchema, sourceName));
				}
			}
			renameTable(sourceName, tempName);
			renameTable(tempName, targetName);
			return;
		}
		execute(String.format("ALTER TABLE \"%s\".\"%s\" RENAME TO \"%s\"", currentSchema, sourceName, targetName));
	}
	
	/**
	 * Renames a column in place. For a Component field, every item column is renamed to the new
	 * field name while keeping its item name, so "TITLE_EN" becomes "HEAD_EN" when the target is
	 * "HEAD".
	 */
	@Override
	public void renameColumn(TableField tableColumn, String targetColumnName) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
			for (TableField.ArrayItem arrayItem : arrayItems) {
				renameColumn(arrayItem, targetColumnName, arrayItem.getItemName());
			}
			return;
		}
		String sql = String.format("ALTER TABLE \"%s\" ALTER COLUMN \"%s\" RENAME TO \"%s\";", tableColumn.getDBTableName(), tableColumn.getDBFieldName(), targetColumnName);
		execute(sql);
	}
	
	@Override
	public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
		TableField tableColumn = arrayItem.getTableField();
		String sql = String.format("ALTER TABLE \"%s\" ALTER COLUMN \"%s_%s\" RENAME TO \"%s_%s\";", tableColumn.getDBTableName(), tableColumn.getDBFieldName(), arrayItem.getItemName(), targetColumnName, targetArrayItemName);
		execute(sql);
	}
	
	/**
	 * Uses MODIFY with the complete definition from getColumnDefineClause, so type, default and
	 * nullability are all reapplied from the model, not just the property that changed. A
	 * Component field modifies each item column.
	 */
	@Override
	public void changeColumn(TableField tableColumn) {
		if (tableColumn.getDataType() == GOTDataType.Component) {
			List<TableField.ArrayItem> arrayItems = tableColumn.getArrayItems();
			for (TableField.ArrayItem arrayItem : arrayItems) {
				changeColumn(arrayItem);
			}
			return;
		}
		String sql = String.format("ALTER TABLE \"%s\" MODIFY %s", tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, null));
		execute(sql);
	}
	
	@Override
	public void changeColumn(TableField.ArrayItem arrayItem) {
		TableField tableColumn = arrayItem.getTableField();
		String sql = String.format("ALTER TABLE \"%s\" MODIFY %s", tableColumn.getDBTableName(), getColumnDefineClause(tableColumn, arrayItem));
		execute(sql);
	}
	
	@Override
	public void synchronizeColumnOrder(Table table) {
		// 不调整列顺序
	}
	
	/**
	 * Returns the longest value length, in characters, stored in the column. For an empty table or
	 * an all-NULL column, MAX yields SQL NULL, which getInt reports as 0.
	 */
	@Override
	public int maximumLength(final String tableName, String columnName) {
		String sql = String.format("SELECT MAX(CHARACTER_LENGTH(\"%s\")) FROM \"%s\"", columnName, tableName);
		return query(sql, new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			}
		});
	}
	
	/**
	 * Estimates the largest number of decimal places in use. The inner query keeps only the
	 * fractional part, and REPLACE strips a "0." before the characters are counted; for example
	 * 12.345 gives 0.345, then "345", a length of 3. Rows with no fraction are excluded by c > 0,
	 * so a column of whole numbers yields NULL, which getInt reads as 0.
	 */
	@Override
	public int maximumScale(final String tableName, String columnName) {
		final String sql = String.format("SELECT MAX(CHARACTER_LENGTH(REPLACE(c, '0.',''))) FROM (SELECT (\"%s\" - FLOOR(\"%s\")) AS c FROM \"%s\".\"%s\") WHERE c > 0", columnName, columnName, currentSchema, tableName);
		return query(sql, new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					return resultSet.getInt(1);
				}
				return 0;
			}
		});
	}
	
	/**
	 * Reverse of getColumnDataType for catalog DATA_TYPE values, compared ignoring case; for
	 * example TINYINT maps back to Boolean and INT to Enum. Any other type name throws, which also
	 * aborts readerTable or readerColumn for a table that contains such a column.
	 */
	@Override
	public GOTDataType getGOTDataType(String columnType) {
		if ("VARCHAR".equalsIgnoreCase(columnType)) {
			return GOTDataType.String;
		} else if ("BIGINT".equalsIgnoreCase(columnType)) {
			return GOTDataType.Long;
		} else if ("DECIMAL".equalsIgnoreCase(columnType)) {
			return GOTDataType.Decimal;
		} else if ("DATE".equalsIgnoreCase(columnType)) {
			return GOTDataType.Date;
		} else if ("TIME".equalsIgnoreCase(columnType)) {
			return GOTDataType.Time;
		} else if ("DATETIME".equalsIgnoreCase(columnType)) {
			return GOTDataType.DateTime;
		} else if ("TINYINT".equalsIgnoreCase(columnType)) {
			return GOTDataType.Boolean;
		} else if ("INT".equalsIgnoreCase(columnType)) {
			return GOTDataType.Enum;
		} else if ("CLOB".equalsIgnoreCase(columnType)) {
			return GOTDataType.Clob;
		} else if ("BLOB".equalsIgnoreCase(columnType)) {
			return GOTDataType.Blob;
		}
		throw new IllegalArgumentException(String.format("无效的数据类型【%s】", columnType));
	}
	
	/**
	 * Chooses the SQL type from the field's data type: String uses the field's max length, Decimal
	 * uses precision 38 with the field's scale, and Time and DateTime use zero fractional digits.
	 */
	@Override
	public String getColumnDataType(final TableField field, final TableField.ArrayItem arrayItem) {
		GOTDataType dataType = field.getDataType();
		if (dataType == GOTDataType.String) {
			return String.format("VARCHAR(%s)", field.getMax_length());
		} else if (dataType == GOTDataType.Long) {
			return "BIGINT";
		} else if (dataType == GOTDataType.Decimal) {
			return String.format("DECIMAL(38,%s)", field.getScale());
		} else if (dataType == GOTDataType.Date) {
			return "DATE";
		} else if (dataType == GOTDataType.Time) {
			return "TIME(0)";
		} else if (dataType == GOTDataType.DateTime) {
			return "DATETIME(0)";
		} else if (dataType == GOTDataType.Boolean) {
			return "TINYINT";
		} else if (dataType == GOTDataType.Enum) {
			return "INT";
		} else if (dataType == GOTDataType.Component) {
			// For a Component field, only String items can be mapped, and they become VARCHAR
			// sized by the item's own max length; any other item type throws.
			if (arrayItem.getDataType() == GOTDataType.String) {
				return String.format("VARCHAR(%s)", arrayItem.getMax_length());
			}
			throw new RuntimeException(String.format("不支持的数据类型【%s %s】", dataType, arrayItem.getDataType()));
		} else if (dataType == GOTDataType.Blob) {
			return "BLOB";
		} else if (dataType == GOTDataType.Clob) {
			return "CLOB";
		}
		throw new RuntimeException(String.format("不支持的数据类型【%s】", dataType));
	}
	
	/**
	 * Returns null for a table that the configuration ignores or that is missing from the current
	 * schema. Otherwise it fills a Table from four catalog views: the table row, its columns
	 * (minus ignored ones), its non-generated indexes (minus ignored ones), and each index's
	 * columns.
	 */
	@Override
	public Table readerTable(final String tableName) {
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		if (!exitTable(tableName)) {
			return null;
		}
		Table table = query("SELECT * FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] {currentSchema, tableName}, new ResultSetExtractor<Table>() {
			@Override
			public Table extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					Table table = new Table();
					table.setTableName(resultSet.getString("TABLE_NAME"));
					return table;
				}
				return null;
			}
		});
		if (table == null) {
			return null;
		}
		// For each column, a String field takes its max length from DATA_LENGTH; a Decimal field
		// takes its precision from DATA_LENGTH and its scale from DATA_SCALE.
		List<TableField> tableFields = query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] {currentSchema, tableName}, new ResultSetExtractor<List<TableField>>() {
			@Override
			public List<TableField> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				List<TableField> tableFields = new ArrayList<TableField>();
				while (resultSet.next()) {
					if (getDatabaseConfig().ignoreReadColumn(resultSet.getString("TABLE_NAME"), resultSet.getString("COLUMN_NAME"))) {
						continue;
					}
					TableField tableField = new TableField();
					tableField.setTableName(resultSet.getString("TABLE_NAME"));
					tableField.setFieldName(resultSet.getString("COLUMN_NAME"));
					tableField.setDataType(getGOTDataType(resultSet.getString("DATA_TYPE")));
                    if (tableField.getDataType() == GOTDataType.String) {
                        tableField.setMax_length(resultSet.getInt("DATA_LENGTH"));
                    } else if (tableField.getDataType() == GOTDataType.Decimal) {
                        tableField.setPrecision(resultSet.getInt("DATA_LENGTH"));
                        tableField.setScale(resultSet.getInt("DATA_SCALE"));
                    }
					tableField.setAllowNull("Y".equalsIgnoreCase(resultSet.getString("NULLABLE")));
					tableField.setDefaultValue(resultSet.getString("DATA_DEFAULT"));
					tableFields.add(tableField);
				}
				return tableFields;
			}
		});
		table.addAllTableField(tableFields);
        // The primary key info is read once before the index loop, so each index row can be
        // compared with the key's INDEX_NAME without querying again.
        final Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(table.getDBTableName());
		List<TableIndex> tableIndexs = query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'", new Object[] {currentSchema, tableName}, new ResultSetExtractor<List<TableIndex>>() {
			@Override
			public List<TableIndex> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				List<TableIndex> tableIndexs = new ArrayList<TableIndex>();
				while (resultSet.next()) {
					// Index rows are filtered with the index-ignore rule, keyed by the index
					// name.
					if (getDatabaseConfig().ignoreReadIndex(table.getDBTableName(), resultSet.getString("INDEX_NAME"))) {
						continue;
					}
					TableIndex tableIndex = new TableIndex();
					tableIndex.setTableName(tableName);
					String indexName = resultSet.getString("INDEX_NAME");
					// The primary key's index is exposed under the constraint's name, and other
					// indexes under their own name. In both cases the text after the last '#' is
					// kept, so "a_b#PK" becomes "PK", matching what the model passes back into the
					// lookup methods.
					if (primaryKeyInfo != null && primaryKeyInfo.containsKey("INDEX_NAME") && indexName.equalsIgnoreCase(primaryKeyInfo.get("INDEX_NAME"))) { //主键索引
                        tableIndex.setPrimarykey(true);
						String constraint_name = primaryKeyInfo.get("CONSTRAINT_NAME");
						if (constraint_name.contains("#")) {
							tableIndex.setIndexName(constraint_name.substring(constraint_name.lastIndexOf("#") + 1));
						} else {
							tableIndex.setIndexName(constraint_name);
						}
					} else {
                        tableIndex.setPrimarykey(false);
						if (indexName.contains("#")) {
							tableIndex.setIndexName(indexName.substring(indexName.lastIndexOf("#") + 1));
						} else {
							tableIndex.setIndexName(indexName);
						}
                    }
					tableIndex.setCluster("CLUSTER".equalsIgnoreCase(resultSet.getString("INDEX_TYPE")));
					tableIndex.setUnique("UNIQUE".equalsIgnoreCase(resultSet.getString("UNIQUENESS")));
					// Runs one extra query per index, with columns ordered by COLUMN_POSITION so
					// that composite index fields keep their declared order.
					List<String> indexColumns = query("SELECT COLUMN_NAME,DESCEND FROM \"SYS\".\"ALL_IND_COLUMNS\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? ORDER BY COLUMN_POSITION ASC", new Object[] {currentSchema, tableName, resultSet.getString("INDEX_NAME")}, new ResultSetExtractor<List<String>>() {
						@Override
						public List<String> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
							List<String> indexColumns = new ArrayList<String>();
							while (resultSet.next()) {
								indexColumns.add(resultSet.getString("COLUMN_NAME"));
							}
							return indexColumns;
						}
					});
					tableIndex.addIndexFields(indexColumns);
					tableIndexs.add(tableIndex);
				}
				return tableIndexs;
			}
		});
		table.addAllTableIndex(tableIndexs);
		return table;
	}
	
	/**
	 * Reads a single column by exact owner, table and column name, and returns null when no row
	 * matches. Unlike readerTable, it applies no column-ignore rule and no table existence check.
	 */
	@Override
	public TableField readerColumn(final String tableName, final String columnName) {
		log.debug(String.format("Reader Column:%s %s", tableName, columnName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		return query("SELECT * FROM \"SYS\".\"ALL_TAB_COLUMNS\" WHERE OWNER=? AND TABLE_NAME=? AND COLUMN_NAME=?", new Object[] {currentSchema, tableName, columnName}, new ResultSetExtractor<TableField>() {
			@Override
			public TableField extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					TableField tableField = new TableField();
					tableField.setTableName(resultSet.getString("TABLE_NAME"));
					tableField.setFieldName(resultSet.getString("COLUMN_NAME"));
					tableField.setDataType(getGOTDataType(resultSet.getString("DATA_TYPE")));
					if (tableField.getDataType() == GOTDataType.String) {
						tableField.setMax_length(resultSet.getInt("DATA_LENGTH"));
					} else if (tableField.getDataType() == GOTDataType.Decimal) {
						tableField.setPrecision(resultSet.getInt("DATA_LENGTH"));
						tableField.setScale(resultSet.getInt("DATA_SCALE"));
					}
					tableField.setAllowNull("Y".equalsIgnoreCase(resultSet.getString("NULLABLE")));
					tableField.setDefaultValue(resultSet.getString("DATA_DEFAULT"));
					return tableField;
				}
				return null;
			}
		});
	}
	
	/**
	 * Returns null for an ignored table or an index that exitIndex cannot find. Otherwise it
	 * resolves the stored index name and reads that index, throwing if the name cannot be
	 * resolved.
	 */
	@Override
	public TableIndex readerIndex(String tableName, String indexName) {
		log.debug(String.format("Reader Index:%s %s", tableName, indexName));
		if (getDatabaseConfig().ignoreReader(tableName)) {
			return null;
		}
		if (!exitIndex(tableName, indexName)) {
			return null;
		}
		String dbIndexName = queryDMIndexName(tableName, indexName);
		if (StringUtils.isBlank(dbIndexName)) {
			throw new IllegalArgumentException(String.format("数据库表【%s】不存在索引【%s】", tableName, indexName));
		}
		return doReaderIndex(tableName, dbIndexName);
	}
	
	/**
	 * Reads one non-generated index by its exact stored name and builds a TableIndex with the same
	 * naming and primary key rules as readerTable; it returns null when no row matches.
	 */
	private TableIndex doReaderIndex(final String tableName, String indexName) {
		return query("SELECT * FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? AND GENERATED='N'", new Object[] {currentSchema, tableName, indexName}, new ResultSetExtractor<TableIndex>() {
			@Override
			public TableIndex extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					TableIndex tableIndex = new TableIndex();
					tableIndex.setTableName(resultSet.getString("TABLE_NAME"));
					// 数据库中的索引名称
					String _indexName = resultSet.getString("INDEX_NAME");
					// 主键相关信息
					Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableIndex.getDBTableName());
					// When the table has no primary key, the info map is empty and get returns
					// null. equalsIgnoreCase(null) is false, so the index is treated as an
					// ordinary one.
					if (primaryKeyInfo != null && _indexName.equalsIgnoreCase(primaryKeyInfo.get("INDEX_NAME"))) { // 主键索引
						String constraint_name = primaryKeyInfo.get("CONSTRAINT_NAME");
						if (constraint_name.contains("#")) {
							tableIndex.setIndexName(constraint_name.substring(constraint_name.lastIndexOf("#") + 1));
						} else {
							tableIndex.setIndexName(constraint_name);
						}
						tableIndex.setPrimarykey(true);
					} else {
						if (_indexName.contains("#")) {
							tableIndex.setIndexName(_indexName.substring(_indexName.lastIndexOf("#") + 1));
						} else {
							tableIndex.setIndexName(_indexName);
						}
						tableIndex.setPrimarykey(false);
					}
					tableIndex.setCluster("CLUSTER".equalsIgnoreCase(resultSet.getString("INDEX_TYPE")));
					tableIndex.setUnique("UNIQUE".equalsIgnoreCase(resultSet.getString("UNIQUENESS")));
					List<String> indexColumns = query("SELECT COLUMN_NAME,DESCEND FROM \"SYS\".\"ALL_IND_COLUMNS\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_NAME=? ORDER BY COLUMN_POSITION ASC", new Object[] {currentSchema, tableIndex.getDBTableName(), resultSet.getString("INDEX_NAME")}, new ResultSetExtractor<List<String>>() {
						@Override
						public List<String> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
							List<String> indexColumns = new ArrayList<String>();
							while (resultSet.next()) {
								indexColumns.add(resultSet.getString("COLUMN_NAME"));
							}
							return indexColumns;
						}
					});
					tableIndex.addIndexFields(indexColumns);
					return tableIndex;
				}
				return null;
			}
		});
	}
	
	/**
	 * Counts matching tables, so the result is true for any count above zero and false when the
	 * count query returns no row.
	 */
	@Override
	public boolean exitTable(String tableName) {
		return query("SELECT COUNT(*) FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=? AND TABLE_NAME=?", new Object[] { currentSchema, tableName }, new ResultSetExtractor<Boolean>() {
			@Override
			public Boolean extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				if (resultSet.next()) {
					if (resultSet.getInt(1) > 0) {
						return true;
					}
					return false;
				}
				return false;
			}
		});
	}
	
	@Override
	public boolean exitIndex(TableIndex index) {
		return exitIndex(index.getDBTableName(), index.getDBIndexName());
	}
	
	/**
	 * Lists every table in the current schema, in the order the catalog returns them.
	 */
	@Override
	protected List<String> readTableNames() {
		return query("SELECT TABLE_NAME FROM \"SYS\".\"ALL_TABLES\" WHERE OWNER=?", new Object[] { currentSchema }, new ResultSetExtractor<List<String>>() {
			@Override
			public List<String> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				List<String> tableNames = new ArrayList<String>();
				while (resultSet.next()) {
					tableNames.add(resultSet.getString(1));
				}
				return tableNames;
			}
		});
	}
	
	/**
	 * Adds the "<tableId>#" prefix to the base class's index name, turning dots in the id into
	 * underscores; a null tableId returns the base name unchanged.
	 */
	@Override
	public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
		if (tableId == null) {
			return super.getDBIndexName(tableId, tableName, indexId, indexName);
		}
		return new StringBuilder(tableId.replace(".", "_")).append("#").append(super.getDBIndexName(tableId, tableName, indexId, indexName)).toString();
	}
	
	/**
	 * Returns null when exitIndex fails. Otherwise it returns the primary key's backing INDEX_NAME
	 * if the name given is the key's constraint name, and if not, the first non-generated index
	 * whose full name or '#' suffix matches.
	 */
	private String queryDMIndexName(final String tableName, final String indexName) {//查询达梦数据库表中真正的索引名称
		if (!exitIndex(tableName, indexName)) {
			return null;
		}
		String dbIndexName = null;
		Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableName);
		if (primaryKeyInfo != null && !primaryKeyInfo.isEmpty()) { //存在主键
			String constraint_name = primaryKeyInfo.get("CONSTRAINT_NAME");
			// Example: with constraint "a_b#PK" and indexName "PK", the suffix matches and the
			// system-named index behind the constraint is returned instead of the constraint name.
			if (constraint_name.equalsIgnoreCase(indexName) || (constraint_name.contains("#") && !indexName.contains("#") && constraint_name.substring(constraint_name.lastIndexOf("#") + 1).equalsIgnoreCase(indexName))) {
				dbIndexName = primaryKeyInfo.get("INDEX_NAME");
			}
		}
		if (StringUtils.isNotBlank(dbIndexName)) {
			return dbIndexName;
		}
		return query("SELECT INDEX_NAME FROM \"SYS\".\"ALL_INDEXES\" WHERE TABLE_OWNER=? AND TABLE_NAME=? AND GENERATED='N'", new Object[] {currentSchema, tableName}, new ResultSetExtractor<String>() {
			@Override
			public String extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				String name;
				while (resultSet.next()) {
					name = resultSet.getString(1);
					// In this fallback the suffix after '#' is compared ignoring case, as a
					// full-name match and exitIndex do.
					if (name.equalsIgnoreCase(indexName) || (name.contains("#") && name.substring(name.lastIndexOf("#") + 1).equalsIgnoreCase(indexName))) {
						return name;
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * With a '#' in indexName, the constraint name must match it in full; without one, only the
	 * constraint's suffix after '#' is compared. Example: a constraint "a_b#PK" matches "PK" and
	 * "a_b#pk" but not "x#PK". An empty map means the table has no primary key, so the result is
	 * false.
	 */
	private boolean isDMPrimaryKey(String tableName, String indexName) {
		Map<String, String> primaryKeyInfo = queryDMPrimaryKeyInfo(tableName);
		if (primaryKeyInfo == null || primaryKeyInfo.isEmpty()) {
			return false;
		} else {
			if (primaryKeyInfo.containsKey("CONSTRAINT_NAME")) {
				String constraintName = primaryKeyInfo.get("CONSTRAINT_NAME");
				if (indexName.contains("#")) {
					return constraintName.equalsIgnoreCase(indexName);
				} else {
					if (constraintName.contains("#")) {
						return constraintName.substring(constraintName.lastIndexOf("#") + 1).equalsIgnoreCase(indexName);
					} else {
						return constraintName.equalsIgnoreCase(indexName);
					}
				}
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns a map with CONSTRAINT_NAME and INDEX_NAME for the table's primary key constraint
	 * ('P'), or an empty map when the table has none.
	 */
	private Map<String, String> queryDMPrimaryKeyInfo(final String tableName) {
		return query("SELECT * FROM \"SYS\".\"ALL_CONSTRAINTS\" WHERE OWNER=? AND TABLE_NAME=? AND CONSTRAINT_TYPE='P'", new Object[] { currentSchema, tableName }, new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
				Map<String, String> primaryKeyInfo = new HashMap<String, String>();
				// Only the first row is read, which is enough because a table carries at most one
				// primary key constraint.
				if (resultSet.next()) {
					primaryKeyInfo.put("CONSTRAINT_NAME", resultSet.getString("CONSTRAINT_NAME"));
					primaryKeyInfo.put("INDEX_NAME", resultSet.getString("INDEX_NAME"));
				}
				return primaryKeyInfo;
			}
		});
	}
	
}
