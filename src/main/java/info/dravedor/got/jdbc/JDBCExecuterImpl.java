/*
 * Delegates statements to one JdbcTemplate and transactions to a DataSourceTransactionManager over
 * the same DataSource. Spring binds the transaction's connection to the thread, so template calls
 * made on that thread between begin and commit or rollback join the transaction. Because status is
 * held per thread, each thread must end its own transaction.
 */
package info.dravedor.got.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 基于Spring JdbcTemplate的实现。事务由DataSourceTransactionManager管理，事务状态按线程保存。
 */
public class JDBCExecuterImpl implements JDBCExecuter {
	private final JdbcTemplate jdbcTemplate;
	private final DataSourceTransactionManager transactionManager;
	/**
	 * Holds the status from beginTransaction until commit or rollback removes it; null means this
	 * thread has no transaction.
	 */
	private final ThreadLocal<TransactionStatus> transactionStatus = new ThreadLocal<TransactionStatus>();
	
	public JDBCExecuterImpl(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		transactionManager = new DataSourceTransactionManager(dataSource);
	}
	
	@Override
	public <T> T query(String sql, ResultSetExtractor<T> resultSetExtractor) {
		return jdbcTemplate.query(sql, resultSetExtractor);
	}
	
	@Override
	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor) {
		return jdbcTemplate.query(sql, resultSetExtractor, args);
	}
	
	@Override
	public void execute(String sql) {
		jdbcTemplate.execute(sql);
	}
	
	@Override
	public void execute(String sql, Object[] args) {
		// update binds args as statement parameters, which also serves EXEC calls such as
		// sp_rename.
		jdbcTemplate.update(sql, args);
	}
	
	@Override
	public void beginTransaction() {
		transactionStatus.set(transactionManager.getTransaction(new DefaultTransactionDefinition()));
	}
	
	@Override
	public void commitTransaction() {
		try {
			transactionManager.commit(transactionStatus.get());
		} finally {
			// The status is cleared even when commit throws, so a failed commit leaves nothing
			// stale behind.
			transactionStatus.remove();
		}
	}
	
	@Override
	public void rollbackTransaction() {
		TransactionStatus status = transactionStatus.get();
		if (status != null) {
			// The status is removed before rolling back, so it is gone even if rollback throws.
			transactionStatus.remove();
			transactionManager.rollback(status);
		}
	}
}
