package info.dravedor.got.database;

/**
 * Decides which tables, columns and indexes are skipped when reading database metadata. Only table
 * filtering must be implemented; column and index filtering default to keeping everything.
 */
public interface DatabaseConfig {
    /**
     * 是否忽略读取表。
     * 
     * @param tablename 表名称。
     * @return true/false|boolean 忽略返回true，否则返回false。
     */
    boolean ignoreReader(String tablename);
    
    /**
     * 是否忽略读取表字段。
     * 
     * @param tablename 表名称。
     * @param columnname 表字段名称。
     * @return true/false|boolean 忽略返回true，否则返回false。
     */
    default boolean ignoreReadColumn(String tablename, String columnname) {
        // By default no column is skipped.
        return false;
    }
    
    /**
     * 是否忽略读取表索引。
     * 
     * @param tablename 表名称。
     * @param indexname 索引名称。
     * @return true/false|boolean 忽略返回true，否则返回false。
     */
    default boolean ignoreReadIndex(String tablename, String indexname) {
        // By default no index is skipped.
        return false;
    }
}
