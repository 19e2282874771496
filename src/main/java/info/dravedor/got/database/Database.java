/*
 * Declares what the merge side needs from a database. That covers existence checks, creation,
 * drops, renames and column changes for tables, columns, array items and indexes, data probes run
 * before a change, reads back into Table objects, and transaction control. AbstractDatabase
 * implements the shared parts and MySQLDatabaseImpl the rest.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.Collection;

/**
 * 数据库元数据操作：读取、校验与修改表结构，探查数据，以及事务。由DatabaseFactory创建。
 */
public interface Database {
	
	boolean exitDatabase(String databaseName);
	
	boolean exitTable(String tableName);
	
	boolean exitColumn(String tableName, String columnName);
	
	/**
	 * 维度字段在其所有维度项列都存在时才存在。
	 */
	boolean exitColumn(TableField column);
	
	boolean exitColumn(TableField.ArrayItem arrayItem);
	
	boolean exitIndex(String tableName, String indexName);
	
	boolean exitIndex(TableIndex index);
	
	/**
	 * MySQLDatabaseImpl throws when the database already exists.
	 */
	void createDatabase(String databaseName);
	
	void createTable(Table table);
	
	/**
	 * 新增列，放在beforeColumn之后（beforeColumn为null时由实现决定位置）。
	 */
	void createColumn(TableField tableColumn, TableField beforeColumn);
	
	void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn);
	
	void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn);
	
	void createIndex(TableIndex tableIndex);
	
	/**
	 * MySQLDatabaseImpl does nothing when the table is absent, and its dropColumn(String, String)
	 * and dropIndex(String, String) behave the same way.
	 */
	void dropTable(String tableName);
	
	void dropColumn(TableField column);
	
	void dropColumn(TableField.ArrayItem arrayItem);
	
	void dropColumn(String tableName, String columnName);
	
	void dropIndex(TableIndex index);
	
	void dropIndex(String tableName, String indexName);
	
	void renameTable(String sourceName, String targetName);
	
	void renameColumn(TableField tableColumn, String targetColumnName);
	
	void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName);
	
	void changeColumn(TableField tableColumn);
	
	void changeColumn(TableField.ArrayItem arrayItem);
	
	void synchronizeColumnOrder(Table table);
	
	/**
	 * 列中最长文本的长度，空表返回0。
	 */
	int maximumLength(String tableName, String columnName);
	
	/**
	 * 列中数值实际使用的最多小数位数，空表返回0。
	 */
	int maximumScale(String tableName, String columnName);
	
	int getRowCount(String tableName);
	
	/**
	 * 各列组合的值在表中是否唯一；没有列时，表中最多一行才算唯一。
	 */
	boolean isUniqueColumn(String tableName, String... columnNames);
	
	int queryColumnDataNullCount(String tableName, String columnName);
	
	/**
	 * Maps a database type name to a GOTDataType; getColumnDataType goes the other way when
	 * columns are defined.
	 */
	GOTDataType getGOTDataType(String columnType);
	
	String getColumnDataType(TableField field, TableField.ArrayItem arrayItem);
	
	/**
	 * 读取当前库所有未被忽略的表。
	 */
	Collection<Table> readerTables();
	
	Table readerTable(String tableName);
	
	TableField readerColumn(String tableName, String columnName);
	
	TableIndex readerIndex(String tableName, String indexName);
	
	/**
	 * AbstractDatabase returns indexName unchanged.
	 */
	String getDBIndexName(String tableId, String tableName, String indexId, String indexName);
	
	void beginTransaction();
	
	void commitTransaction();
	
	void rollbackTransaction();
}
