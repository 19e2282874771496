/*
 * Supplies the shared half of Database on top of a JDBCExecuter, and every statement passes
 * through query or execute, which log the SQL first. Subclasses provide the table names and
 * single-table reads, and this class turns them into readerTables. It expands Component fields
 * into one column per array item for existence checks and drops, builds column definition clauses,
 * and turns INFORMATION_SCHEMA-style result sets into TableField and TableIndex objects. Row,
 * uniqueness and null counts run as plain COUNT queries, and transaction calls are passed straight
 * to the executer.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Database的公共部分：SQL执行、表的批量读取、维度字段的存在判断、数据探查与事务。标识符默认用双引号，
 * 使用其他引号的数据库覆盖quote。
 */
public abstract class AbstractDatabase implements Database {
	
	protected static Logger log = Logger.getLogger(AbstractDatabase.class);
	
	/**
	 * 取结果第一行第一列的整数，没有行或值为NULL时为0。
	 */
	protected static final ResultSetExtractor<Integer> FIRST_INT = resultSet -> resultSet.next() ? resultSet.getInt(1) : 0;
	
	/**
	 * 取结果第一行第一列的文本，没有行时为null。
	 */
	protected static final ResultSetExtractor<String> FIRST_STRING = resultSet -> resultSet.next() ? resultSet.getString(1) : null;
	
	/**
	 * 取结果每一行第一列的文本。
	 */
	protected static final ResultSetExtractor<List<String>> FIRST_COLUMN_VALUES = resultSet -> {
		List<String> values = new ArrayList<String>();
		while (resultSet.next()) {
			// SQL NULL values are kept as null entries in the list.
			values.add(resultSet.getString(1));
		}
		return values;
	};
	
	private final JDBCExecuter jdbcExecuter;
	/**
	 * Supplies the ignore rules applied when tables, columns and indexes are read.
	 */
	private final DatabaseConfig databaseConfig;
	
	/**
	 * 字段在子类的字段初始化之前保存，子类的字段初始化即可执行查询。
	 */
	public AbstractDatabase(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
		this.jdbcExecuter = jdbcExecuter;
		this.databaseConfig = databaseConfig;
	}
	
	protected <T> T query(String sql, ResultSetExtractor<T> resultSetExtractor) {
		log.debug(sql);
		return jdbcExecuter.query(sql, resultSetExtractor);
	}
	
	protected <T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor) {
		log.debug(sql);
		return jdbcExecuter.query(sql, args, resultSetExtractor);
	}
	
	protected void execute(String sql) {
		log.debug(sql);
		jdbcExecuter.execute(sql);
	}
	
	protected void execute(String sql, Object[] args) {
		log.debug(sql);
		jdbcExecuter.execute(sql, args);
	}
	
	protected DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}
	
	/**
	 * 当前库所有表的名称，可以返回null。
	 */
	protected abstract List<String> readTableNames();
	
	@Override
	public Collection<Table> readerTables() {
		List<String> tableNames = readTableNames();
		if (tableNames == null) {
			return new ArrayList<Table>();
		}
		// Ignored names are dropped before reading, and tables for which readerTable returns null
		// are dropped afterwards, so the result holds only tables that were actually read.
		return tableNames.stream().filter(tableName -> !databaseConfig.ignoreReader(tableName)).map(this::readerTable).filter(table -> table != null).collect(Collectors.toList());
	}
	
	@Override
	public boolean exitColumn(TableField column) {
		if (column.getDataType() == GOTDataType.Component) {
			// When a Component field has no items, allMatch returns true, so such a field counts
			// as existing.
			return column.getArrayItems().stream().allMatch(this::exitColumn);
		}
		return exitColumn(column.getDBTableName(), column.getDBFieldName());
	}
	
	@Override
	public boolean exitColumn(TableField.ArrayItem arrayItem) {
		return exitColumn(arrayItem.getTableField().getDBTableName(), getColumnName(arrayItem.getTableField(), arrayItem));
	}
	
	@Override
	public boolean exitIndex(TableIndex index) {
		return exitIndex(index.getDBTableName(), index.getDBIndexName());
	}
	
	@Override
	public void dropColumn(TableField column) {
		// Issues one drop per expanded column, so a Component field loses all of its item columns.
		getColumnNames(column).forEach(columnName -> dropColumn(column.getDBTableName(), columnName));
	}
	
	@Override
	public void dropColumn(TableField.ArrayItem arrayItem) {
		dropColumn(arrayItem.getTableField().getDBTableName(), getColumnName(arrayItem.getTableField(), arrayItem));
	}
	
	@Override
	public void dropIndex(TableIndex index) {
		dropIndex(index.getDBTableName(), index.getDBIndexName());
	}
	
	@Override
	public String getDBIndexName(String tableId, String tableName, String indexId, String indexName) {
		// The name passes through unchanged, and the ids are not used here.
		return indexName;
	}
	
	@Override
	public int getRowCount(String tableName) {
		return query(String.format("SELECT COUNT(*) FROM %s", quote(tableName)), FIRST_INT);
	}
	
	@Override
	public boolean isUniqueColumn(String tableName, String... columnNames) {
		if (columnNames.length == 0) {
			// With no columns given, the question becomes whether the table has at most one row.
			return getRowCount(tableName) <= 1;
		}
		String columns = joinColumns(List.of(columnNames));
		// Only groups with duplicates produce rows, and FIRST_INT reads the first such group's
		// count, or 0 when there are none. Example: values A, A, B give one group with count 2, so
		// the method returns false.
		return query(String.format("SELECT COUNT(*) FROM %s GROUP BY %s HAVING COUNT(*) > 1", quote(tableName), columns), FIRST_INT) == 0;
	}
	
	@Override
	public int queryColumnDataNullCount(String tableName, String columnName) {
		return query(String.format("SELECT COUNT(*) FROM %s WHERE %s IS NULL", quote(tableName), quote(columnName)), FIRST_INT);
	}
	
	@Override
	public void beginTransaction() {
		jdbcExecuter.beginTransaction();
	}
	
	@Override
	public void commitTransaction() {
		jdbcExecuter.commitTransaction();
	}
	
	@Override
	public void rollbackTransaction() {
		jdbcExecuter.rollbackTransaction();
	}
	
	protected String quote(String name) {
		// Double quotes by default; MySQLDatabaseImpl overrides this with backticks, and every
		// statement built in this class goes through it.
		return String.format("\"%s\"", name);
	}
	
	protected String joinColumns(List<String> columnNames) {
		return columnNames.stream().map(this::quote).collect(Collectors.joining(", "));
	}
	
	/**
	 * 字段的列名；维度项的列名为“字段名_维度项名”。
	 */
	protected String getColumnName(TableField field, TableField.ArrayItem arrayItem) {
		// Example: field Dim with item Dept gives Dim_Dept.
		return arrayItem == null ? field.getDBFieldName() : String.format("%s_%s", field.getDBFieldName(), arrayItem.getItemName());
	}
	
	/**
	 * 字段的所有列名，维度字段展开为各维度项列。
	 */
	protected List<String> getColumnNames(TableField field) {
		if (field.getDataType() == GOTDataType.Component) {
			// A Component field with no items yields an empty list, so callers issue nothing for
			// it.
			return field.getArrayItems().stream().map(arrayItem -> getColumnName(field, arrayItem)).collect(Collectors.toList());
		}
		return List.of(field.getDBFieldName());
	}
	
	/**
	 * 与DMDatabaseImpl相同的列定义：自增列写identity，其余写类型默认值；只有日期、时间与大字段按allowNull允许为空，
	 * 维度项列为DEFAULT '' NOT NULL。
	 */
	protected String getColumnDefineClause(TableField field, TableField.ArrayItem arrayItem, String identity) {
		StringBuilder clauseBuilder = new StringBuilder(quote(getColumnName(field, arrayItem))).append(" ").append(getColumnDataType(field, arrayItem));
		// Auto-increment applies only to plain fields, and its marker takes the place of DEFAULT
		// because getDefaultValue is null for them. In MySQL, a Long field Qty gives `Qty` BIGINT
		// DEFAULT 0 NOT NULL, and an auto-increment Long field Id gives `Id` BIGINT AUTO_INCREMENT
		// NOT NULL.
		if (arrayItem == null && field.isAutoIncrement()) {
			clauseBuilder.append(" ").append(identity);
		} else if (getDefaultValue(field, arrayItem) != null) {
			clauseBuilder.append(" DEFAULT ").append(getDefaultValue(field, arrayItem));
		}
		return clauseBuilder.append(isNullable(field, arrayItem) ? " NULL" : " NOT NULL").toString();
	}
	
	/**
	 * 表所有列的定义，维度字段展开为各维度项列。
	 */
	protected List<String> getColumnDefineClauses(Table table, String identity) {
		List<String> clauses = new ArrayList<String>();
		for (TableField tableField : table.getTableFields()) {
			// Clauses follow field order, and each Component field is expanded in item order.
			if (tableField.getDataType() == GOTDataType.Component) {
				tableField.getArrayItems().forEach(arrayItem -> clauses.add(getColumnDefineClause(tableField, arrayItem, identity)));
			} else {
				clauses.add(getColumnDefineClause(tableField, null, identity));
			}
		}
		return clauses;
	}
	
	/**
	 * 列的默认值，自增列与没有默认值的类型为null。
	 */
	protected String getDefaultValue(TableField field, TableField.ArrayItem arrayItem) {
		if (arrayItem == null) {
			// Example: Long gives 0 and String gives '', while DateTime gives null, so no DEFAULT
			// is written.
			return field.isAutoIncrement() ? null : field.getDataType().getDefalutValue();
		}
		return arrayItem.getDataType().getDefalutValue();
	}
	
	protected boolean isNullable(TableField field, TableField.ArrayItem arrayItem) {
		// Array item columns and all other types are NOT NULL whatever allowNull says; for
		// example, a String field with allowNull true still gets DEFAULT '' NOT NULL.
		return arrayItem == null && field.isAllowNull() && Stream.of(GOTDataType.Date, GOTDataType.Time, GOTDataType.DateTime, GOTDataType.Blob, GOTDataType.Clob).anyMatch(field.getDataType()::equals);
	}
	
	/**
	 * 按INFORMATION_SCHEMA.COLUMNS的列（TABLE_NAME、COLUMN_NAME、DATA_TYPE、CHARACTER_MAXIMUM_LENGTH、NUMERIC_PRECISION、
	 * NUMERIC_SCALE、IS_NULLABLE、COLUMN_DEFAULT）及AUTO_INCREMENT（1为自增）读取字段。
	 */
	protected List<TableField> readColumns(String sql, Object[] args) {
		return query(sql, args, resultSet -> {
			List<TableField> tableFields = new ArrayList<TableField>();
			while (resultSet.next()) {
				TableField tableField = new TableField();
				tableField.setTableName(resultSet.getString("TABLE_NAME"));
				tableField.setFieldName(resultSet.getString("COLUMN_NAME"));
				// getGOTDataType is the subclass mapping and throws for a type it does not know,
				// which fails the whole read.
				tableField.setDataType(getGOTDataType(resultSet.getString("DATA_TYPE")));
				// Length is kept only for strings, and precision and scale only for decimals;
				// other types leave them at 0.
				if (tableField.getDataType() == GOTDataType.String) {
					tableField.setMax_length(resultSet.getInt("CHARACTER_MAXIMUM_LENGTH"));
				} else if (tableField.getDataType() == GOTDataType.Decimal) {
					tableField.setPrecision(resultSet.getInt("NUMERIC_PRECISION"));
					tableField.setScale(resultSet.getInt("NUMERIC_SCALE"));
				}
				tableField.setAllowNull("YES".equalsIgnoreCase(resultSet.getString("IS_NULLABLE")));
				// Stores the database's default text exactly as it was read.
				tableField.setDefaultValue(resultSet.getString("COLUMN_DEFAULT"));
				tableField.setAutoIncrement(resultSet.getInt("AUTO_INCREMENT") == 1);
				tableFields.add(tableField);
			}
			return tableFields;
		});
	}
	
	/**
	 * 按INDEX_NAME、UNIQUE_INDEX（1为唯一）、PRIMARY_KEY（1为主键）、COLUMN_NAME读取索引，同一索引的行按列顺序排列。
	 */
	protected List<TableIndex> readIndexes(String tableName, String sql, Object[] args) {
		Map<String, TableIndex> tableIndexs = query(sql, args, resultSet -> {
			Map<String, TableIndex> indexs = new LinkedHashMap<String, TableIndex>();
			while (resultSet.next()) {
				// All rows of one index share its name, so the first row creates the entry and
				// later rows rewrite the same flags and append a column. LinkedHashMap keeps the
				// indexes in the order they first appear.
				TableIndex tableIndex = indexs.computeIfAbsent(resultSet.getString("INDEX_NAME"), indexName -> new TableIndex());
				tableIndex.setTableName(tableName);
				tableIndex.setIndexName(resultSet.getString("INDEX_NAME"));
				tableIndex.setUnique(resultSet.getInt("UNIQUE_INDEX") == 1);
				tableIndex.setPrimarykey(resultSet.getInt("PRIMARY_KEY") == 1);
				tableIndex.addIndexField(resultSet.getString("COLUMN_NAME"));
			}
			return indexs;
		});
		return new ArrayList<TableIndex>(tableIndexs.values());
	}
	
	/**
	 * 按名称（不区分大小写）查找索引，不存在时返回null。
	 */
	protected TableIndex findIndex(List<TableIndex> tableIndexs, String indexName) {
		// Matching ignores case, and if two names differ only in case, the first one wins.
		return tableIndexs.stream().filter(tableIndex -> tableIndex.getIndexName().equalsIgnoreCase(indexName)).findFirst().orElse(null);
	}
	
	/**
	 * 读取表：字段与索引按配置忽略。
	 */
	protected Table readTable(String tableName, List<TableField> tableFields, List<TableIndex> tableIndexs) {
		Table table = new Table();
		table.setTableName(tableName);
		// Ignored columns and indexes are filtered out by name through the config, so they never
		// reach the Table.
		table.addAllTableField(tableFields.stream().filter(tableField -> !databaseConfig.ignoreReadColumn(tableName, tableField.getFieldName())).collect(Collectors.toList()));
		table.addAllTableIndex(tableIndexs.stream().filter(tableIndex -> !databaseConfig.ignoreReadIndex(tableName, tableIndex.getIndexName())).collect(Collectors.toList()));
		return table;
	}
}
