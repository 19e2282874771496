package info.dravedor.got.merge;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;

/**
 * 比较GOT数据字典与数据库表结构，并把数据字典的修改应用到数据库。由MergeDatabaseFactory创建。
 */
public interface MergeDatabase {
	
	/**
	 * 双向报告数据字典与数据库之间的每一处差异。
	 */
	void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitor monitor);
	
	/**
	 * 使一张数据库表与数据字典表一致。
	 */
	void syncDatabaseTable(Table gotTable, Database database);
	
	/**
	 * 报告从源数据字典改为目标数据字典时数据库中会出错的数据。
	 */
	void validateDatabaseData(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor);
	
	/**
	 * 报告两个数据字典之间的每一处结构差异。
	 */
	void compareGotDatabase(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, ProgressMonitor monitor);
	
	/**
	 * 对tables中的表（按表编号）把源到目标的差异应用到数据库。
	 */
	void modifyDatabase(Collection<String> tables, Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor);
}
