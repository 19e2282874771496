/*
 * Callbacks for merge progress: start, per-table messages, exceptions and completion.
 */
package info.dravedor.got.merge;

/**
 * 接收MergeDatabase的进度与结果，由调用方提供。onWorked可能被多个线程同时调用。
 */
public interface ProgressMonitor {
	
	void onStart();
	
	void onWorked(String tableId, String tableName, String message);
	
	void onException(Throwable throwable);
	
	void onComplete();
}
