/*
 * A Database implementation in which no operation has any effect. Every existence check returns
 * false, and every reader and type lookup returns null. maximumLength and maximumScale return 0.
 * Each create, drop, rename, change and column-order method returns without doing anything. It
 * passes the executor and config to AbstractDatabase and keeps no state of its own.
 */
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.jdbc.JDBCExecuter;

import java.util.List;

public class KESDatabaseImpl extends AbstractDatabase {

    /**
     * Only forwards both arguments to AbstractDatabase; nothing in this class uses them directly.
     */
    public KESDatabaseImpl(JDBCExecuter jdbcExecuter, DatabaseConfig databaseConfig) {
        super(jdbcExecuter, databaseConfig);
    }

    /**
     * Returns false for any name. A caller that creates a missing database would therefore call
     * createDatabase, which does nothing.
     */
    @Override
    public boolean exitDatabase(String databaseName) {
        return false;
    }

    @Override
    public boolean exitColumn(String tableName, String columnName) {
        return false;
    }

    @Override
    public boolean exitIndex(String tableName, String indexName) {
        return false;
    }

    @Override
    public void createDatabase(String databaseName) {
    }

    @Override
    public void createTable(Table table) {
    }

    @Override
    public void createColumn(TableField tableColumn, TableField beforeColumn) {
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField beforeColumn) {
    }

    @Override
    public void createColumn(TableField.ArrayItem arrayItem, TableField.ArrayItem beforeColumn) {
        
    }

    @Override
    public void createIndex(TableIndex tableIndex) {
    }

    @Override
    public void dropTable(String tableName) {
    }

    @Override
    public void dropColumn(TableField column) {
    }

    @Override
    public void dropColumn(TableField.ArrayItem arrayItem) {
        
    }

    @Override
    public void dropColumn(String tableName, String columnName) {
    }

    @Override
    public void dropIndex(TableIndex index) {
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
    }

    @Override
    public void renameTable(String sourceName, String targetName) {
    }

    @Override
    public void renameColumn(TableField tableColumn, String targetColumnName) {
    }

    @Override
    public void renameColumn(TableField.ArrayItem arrayItem, String targetColumnName, String targetArrayItemName) {
        
    }

    @Override
    public void changeColumn(TableField tableColumn) {
    }

    @Override
    public void changeColumn(TableField.ArrayItem arrayItem) {
        
    }

    @Override
    public void synchronizeColumnOrder(Table table) {
    }

    /**
     * Returns 0 for any table and column, whatever data they hold.
     */
    @Override
    public int maximumLength(String tableName, String columnName) {
        return 0;
    }

    @Override
    public int maximumScale(String tableName, String columnName) {
        return 0;
    }

    @Override
    public GOTDataType getGOTDataType(String columnType) {
        return null;
    }

    @Override
    public String getColumnDataType(TableField field, TableField.ArrayItem arrayItem) {
        return null;
    }

    /**
     * Returns null for any name rather than an empty Table, so the result must be null-checked
     * before use.
     */
    @Override
    public Table readerTable(String tableName) {
        return null;
    }

    @Override
    public TableField readerColumn(String tableName, String columnName) {
        return null;
    }

    @Override
    public TableIndex readerIndex(String tableName, String indexName) {
        return null;
    }

    /**
     * Returns null rather than an empty list, so iterating the result without a check throws a
     * NullPointerException.
     */
    @Override
    protected List<String> readTableNames() {
        return null;
    }

    /**
     * Reports every table as absent, including tables that exist in the database.
     */
    @Override
    public boolean exitTable(String tableName) {
        return false;
    }

    @Override
    public boolean exitIndex(TableIndex index) {
        return false;
    }

}
