/*
 * Abstracts SQL access for the database layer. Queries return whatever the extractor builds from
 * the result set, and begin, commit and rollback bracket statements run on the same thread.
 */
package info.dravedor.got.jdbc;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 执行SQL与事务。同一线程在事务中执行的SQL使用该事务的连接。
 */
public interface JDBCExecuter {
	
	<T> T query(String sql, ResultSetExtractor<T> resultSetExtractor);
	
	<T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor);
	
	void execute(String sql);
	
	/**
	 * 执行带参数的语句，参数值由驱动绑定。
	 */
	void execute(String sql, Object[] args);
	
	void beginTransaction();
	
	void commitTransaction();
	
	/**
	 * 回滚当前线程的事务，没有事务时不做任何操作。
	 */
	void rollbackTransaction();
}
