/*
 * Compares table structures held in a data dictionary model (the GOT side) with a live database
 * and with another dictionary version, and alters the database to match. validateGotDatabase and
 * compareGotDatabase only report differences. validateDatabaseData queries stored data to predict
 * whether a target structure would fit it. syncDatabaseTable brings one database table in line
 * with one dictionary table, and modifyDatabase applies a source-to-target change set inside one
 * database transaction. Dictionary versions are paired by table, field, array-item and index ids,
 * while dictionary and database are paired by names; every public method except syncDatabaseTable
 * reports findings through ProgressMonitor.onWorked, failures through onException, and brackets
 * its work with onStart and a finally-called onComplete.
 */
package info.dravedor.got.merge;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Holds no instance fields, only the static logger, so each call works purely on its arguments;
 * the private helpers used by modifyDatabase share only the table collections and the Database
 * passed down to them.
 */
class MergeDatabaseImpl implements MergeDatabase {
	private static Logger log = Logger.getLogger(MergeDatabaseImpl.class);

	/**
	 * 校验GOT文件是否与Database一致
	 * @param datadictionary
	 * @param database
	 * @param monitor
	 */
	@Override
	public void validateGotDatabase(Datadictionary datadictionary,Database database,ProgressMonitor monitor)
	{
		// Reads the dictionary tables and the database tables concurrently, then checks both
		// directions concurrently: every dictionary table against the database and every database
		// table against the dictionary, paired by GOT table name. Because the checks run on
		// parallel streams inside two async tasks, monitor.onWorked can be called from several
		// threads at once and in no fixed order, so a monitor used here must tolerate concurrent
		// calls.
		log.info("validateGotDatabase...");
		long startTimeMillis=System.currentTimeMillis();
		try {
			monitor.onStart();
			// supplyAsync without an executor runs on the common ForkJoinPool; thenAcceptBoth runs
			// the comparison lambda only after both readers have finished, and a failure in either
			// reader skips the lambda and surfaces from the outer get as an ExecutionException.
			CompletableFuture.supplyAsync(()->{
				log.debug("reader Datadictionary Tables");
				return datadictionary.readerTables();
			}).thenAcceptBoth(CompletableFuture.supplyAsync(()->{
				log.debug("reader Database Tables");
				return database.readerTables();
			}), (datadictionaryTables,databaseTables)->{
				long startTimeMills=System.currentTimeMillis();
				try {
					CompletableFuture.allOf(CompletableFuture.runAsync(()->{
						// Collectors.toMap throws IllegalStateException when two tables share a
						// GOT table name, so duplicate names end this check through the
						// ExecutionException handler below instead of one table silently replacing
						// the other. Null entries are dropped before mapping.
						Map<String, Table> databaseTableMap = databaseTables.stream().filter(databaseTable -> databaseTable != null).collect(Collectors.toMap(databaseTable -> databaseTable.getGOTTableName(), databaseTable -> databaseTable));
						datadictionaryTables.parallelStream().forEach(datadictionaryTable->{
							// A dictionary table with no database table of the same GOT name gets
							// null here, which the helper reports as a missing database table.
							Table databaseTable=databaseTableMap.get(datadictionaryTable.getGOTTableName());
							doValidateGotTableToDatabase(datadictionaryTable,databaseTable, monitor);
						});
					}), CompletableFuture.runAsync(()->{
						Map<String, Table> datadictionaryTableMap = datadictionaryTables.stream().filter(datadictionaryTable -> datadictionaryTable != null).collect(Collectors.toMap(datadictionaryTable -> datadictionaryTable.getGOTTableName(), datadictionaryTable -> datadictionaryTable));
						databaseTables.parallelStream().forEach(databaseTable->{
							Table datadictionaryTable=datadictionaryTableMap.get(databaseTable.getGOTTableName());
							doValidateDatabaseTableToGot(databaseTable, datadictionaryTable, monitor);
						});
					})).get();
				} catch (ExecutionException | InterruptedException e1) {
					// The inner failure is reported but not rethrown, so the outer get returns
					// normally and the timing log still runs; the outer catch therefore only sees
					// failures from reading the tables.
					monitor.onException(e1);
				}
				log.debug(String.format("database <--> got compare %s ms",System.currentTimeMillis()-startTimeMills));
			}).get();
		} catch (Exception e) {
			// Catches failures from either reader and interruption of the outer wait; the finally
			// block calls onComplete once whether or not an exception was reported.
			monitor.onException(e);
		}finally {
			monitor.onComplete();
		}
		log.debug(String.format("validateGotDatabase finish %s ms",System.currentTimeMillis()-startTimeMillis));
	}
	/**
	 * 校验GOT对应的表结构是存在所有字段,索引，以及字段的数据类型，长度等是否正确
	 * @param datadictionaryTable
	 * @param databaseTable
	 * @param monitor
	 */
	private void doValidateGotTableToDatabase(Table datadictionaryTable,Table databaseTable,ProgressMonitor monitor)
	{
		// Reports every structural difference of one dictionary table against its database
		// counterpart and never changes the database. A null database table yields a single
		// missing-table report and nothing else is checked.
		if(databaseTable!=null)
		{
			 // The primary index is compared by index name only; a missing primary index on either
			 // side counts as a mismatch, so a table with no primary index in both places is still
			 // reported.
			 TableIndex pk_datadictionary=datadictionaryTable.getPrimaryIndex();
			 TableIndex pk_database=databaseTable.getPrimaryIndex();
			 //校验主键索引
			 if(pk_datadictionary==null||pk_database==null||!pk_datadictionary.getIndexName().equals(pk_database.getIndexName()))
			 {
		    	monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】主键索引不一致",datadictionaryTable.getTableName()));
			 }
			 //校验字段是否存在，长度,数据类型等是否一致
			 List<TableField> datadictionaryFields=datadictionaryTable.getTableFields();
			 for(TableField datadictionaryField:datadictionaryFields)
			 {
				 // A Component field has no column of its own: each array item maps to a column
				 // named "<DB field name>_<item name>". For example a field with DB name amt and
				 // items cny and usd is checked against columns amt_cny and amt_usd.
				 if(datadictionaryField.getDataType()==GOTDataType.Component)
				 {
					 List<ArrayItem> datadictionaryArrayItems=datadictionaryField.getArrayItems();
					 for(ArrayItem datadictionaryArrayItem:datadictionaryArrayItems)
					 {
						 TableField databaseField=databaseTable.getTableFieldByName(String.format("%s_%s", datadictionaryField.getDBFieldName(),datadictionaryArrayItem.getItemName()));
						 if( databaseField == null){
							 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("数据库【%s】表不存在【%s_%s】字段", datadictionaryTable.getTableName(),datadictionaryField.getFieldName(),datadictionaryArrayItem.getItemName()));
							 // A missing column is reported once and its type, length and scale
							 // checks are skipped.
							 continue;
						 }
						 // Length is compared only for String items and scale only for Decimal
						 // items, and only after the data types agree, so a type mismatch produces
						 // one report rather than several.
						 if (datadictionaryArrayItem.getDataType() != databaseField.getDataType()) {
							 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】字段维度项【%s】数据类型不一致【GOT：%s，数据库：%s】", datadictionaryTable.getTableName(),datadictionaryField.getFieldName(),datadictionaryArrayItem.getItemName(),datadictionaryArrayItem.getDataType(), databaseField.getDataType()));
						 }else {
							 if (datadictionaryArrayItem.getDataType() == GOTDataType.String && datadictionaryArrayItem.getMax_length() != databaseField.getMax_length()) {
								 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s_%s】字段长度【GOT：%s，数据库：%s】不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(),datadictionaryArrayItem.getItemName(), datadictionaryArrayItem.getMax_length(), databaseField.getMax_length()));
							 }
							 if (datadictionaryArrayItem.getDataType() == GOTDataType.Decimal && datadictionaryArrayItem.getScale() != databaseField.getScale()) {
								 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s_%s】字段小数位数【GOT：%s ，数据库：%s】不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName(), datadictionaryArrayItem.getScale(), databaseField.getScale()));
							 }
						 }
					 }
				 }else {
					 // Plain fields are looked up by their DB field name, the same name the
					 // database side exposes.
					 TableField databaseField=databaseTable.getTableFieldByName(datadictionaryField.getDBFieldName());
					 if( databaseField == null){
						 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("数据库【%s】表不存在【%s】字段", datadictionaryTable.getTableName(),datadictionaryField.getFieldName()));
						 continue;
					 }
					 if (datadictionaryField.getDataType() != databaseField.getDataType()) {
						 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】字段数据类型不一致【GOT：%s，数据库：%s】", datadictionaryTable.getTableName(),databaseField.getFieldName(), datadictionaryField.getDataType(), databaseField.getDataType()));
					 }else {
						 if (datadictionaryField.getDataType() == GOTDataType.String && datadictionaryField.getMax_length() != databaseField.getMax_length()) {
							 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】字段长度【GOT：%s，数据库：%s】不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryField.getMax_length(), databaseField.getMax_length()));
						 }
						if (datadictionaryField.getDataType() == GOTDataType.Decimal && datadictionaryField.getScale() != databaseField.getScale()) {
							monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】字段小数位数【GOT：%s，数据库：%s】不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryField.getScale(), databaseField.getScale()));
						}
						// Nullability is compared only for Date, Time and DateTime fields; other
						// types whose allowNull differs produce no report here.
						if ((datadictionaryField.getDataType() == GOTDataType.Date
								|| datadictionaryField.getDataType() == GOTDataType.Time
								|| datadictionaryField.getDataType() == GOTDataType.DateTime)
								&& datadictionaryField.isAllowNull() != databaseField.isAllowNull()) {
							monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】字段NotNull不一致【GOT：%s，数据库：%s】",
									datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryField.isAllowNull(),databaseField.isAllowNull()));
						}
					 }
				 }
			 }
			 //索引是否存在，线索引列还有以及索引唯一及是否一致
			 List<TableIndex> datadictionaryIndexs=datadictionaryTable.getTableIndexs();
			 // Each dictionary index is looked up by its DB index name; uniqueness is checked
			 // first, then the ordered column lists.
			 for(TableIndex datadictionaryIndex:datadictionaryIndexs)
			 {
				 TableIndex databaseIndex=databaseTable.getTableIndexByName(datadictionaryIndex.getDBIndexName());
				 if(databaseIndex==null)
				 {
					 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("数据库【%s】表不存在【%s】索引", databaseTable.getTableName(),datadictionaryIndex.getIndexName()));
					 continue;
				 }
				 if(datadictionaryIndex.isUnique()!=databaseIndex.isUnique())
				 {
					 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】索引唯一性不一致【GOT：%s，数据库：%s】",datadictionaryTable.getTableName(),datadictionaryIndex.getIndexName(), datadictionaryIndex.isUnique(),databaseIndex.isUnique()));
				 }
				 List<String> datadictionaryIndexFields=datadictionaryIndex.getIndexFields();
				 // The database side is read through getGOTIndexFields so both lists hold
				 // GOT-style column names and can be compared with equals.
				 List<String> databaseIndexFields=databaseIndex.getGOTIndexFields();
				 // A different column count is reported once and skips the positional check;
				 // otherwise the first position that differs is reported and the loop stops. For
				 // example GOT [code, name] against database [name, code] has equal sizes, differs
				 // at position 0 and gives one report.
				 if(datadictionaryIndexFields.size()!=databaseIndexFields.size())
				 {
					 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】索引的索引列不一致【GOT：%s，数据库：%s】",datadictionaryTable.getTableName(),datadictionaryIndex.getIndexName(), datadictionaryIndexFields,databaseIndexFields));
					 continue;
				 }
				 for (int i=0;i<datadictionaryIndexFields.size();i++)
				 {
					 if(!datadictionaryIndexFields.get(i).equals(databaseIndexFields.get(i)))
					 {
						 monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("【%s】表【%s】索引的索引列不一致【GOT：%s，数据库：%s】",datadictionaryTable.getTableName(),datadictionaryIndex.getIndexName(), datadictionaryIndexFields,databaseIndexFields));
						 break;
					 }
				 }
			 }
		}else
		{
			monitor.onWorked(datadictionaryTable.getTableId(),datadictionaryTable.getTableName(),String.format("数据库【%s】表不存在",datadictionaryTable.getTableName()));
		}
	}
	/**
	 * 校验表结构是否在datadictionary存在包括字段以及索引
	 * @param databaseTable
	 * @param datadictionaryTable
	 * @param monitor
	 */
	private void doValidateDatabaseTableToGot(Table databaseTable,Table datadictionaryTable,ProgressMonitor monitor)
	{
		// Reverse check: every column and index of one database table must have a counterpart in
		// the dictionary table of the same GOT name. A null dictionary table yields one report
		// carrying a null table id, because there is no dictionary id to give.
		if (datadictionaryTable != null) {
			List<TableField> databaseFields = databaseTable.getTableFields();
			for (TableField databaseField : databaseFields) {
				// Columns are first matched to a field by their GOT field name; only when that
				// fails is the column treated as a possible array-item column.
				TableField datadictionaryField=datadictionaryTable.getTableFieldByName(databaseField.getGOTFieldName());
				if (datadictionaryField==null)
				{
					// The name is split at its last underscore into a field part and an item part,
					// so a column amt_cny is accepted when field amt exists and has an item named
					// cny. A column without an underscore can only be a plain field and is
					// reported at once.
					if (databaseField.getFieldName().contains("_")) {
						int index=databaseField.getFieldName().lastIndexOf("_");
						datadictionaryField=datadictionaryTable.getTableFieldByName(databaseField.getGOTFieldName().substring(0, index));
						if(datadictionaryField==null)
						{
							monitor.onWorked(datadictionaryTable.getTableId(),databaseTable.getTableName(),String.format("GOT【%s】表不存在【%s】字段",databaseTable.getGOTTableName(),databaseField.getGOTFieldName()));
						}else
						{
							ArrayItem datadictionaryArrayItem=datadictionaryField.getArrayItemByName(databaseField.getFieldName().substring(index+1,databaseField.getGOTFieldName().length()));
							if(datadictionaryArrayItem==null)
							{
								monitor.onWorked(datadictionaryTable.getTableId(),databaseTable.getTableName(),String.format("GOT【%s】表不存在【%s】字段",databaseTable.getGOTTableName(),databaseField.getFieldName()));
							}
						}
						
					}else {
						monitor.onWorked(datadictionaryTable.getTableId(),databaseTable.getTableName(),String.format("GOT【%s】表不存在【%s】字段",databaseTable.getGOTTableName(),databaseField.getFieldName()));
					}
					
				}

			}

			List<TableIndex> databaseIndexs = databaseTable.getTableIndexs();
			for (TableIndex databaseIndex : databaseIndexs) {
				// Indexes are matched by GOT index name only; uniqueness and columns are not
				// compared in this direction.
				TableIndex datadictionaryIndex=datadictionaryTable.getTableIndexByName(databaseIndex.getGOTIndexName());
				if(datadictionaryIndex==null)
				{
					monitor.onWorked(datadictionaryTable.getTableId(),databaseTable.getTableName(),String.format("got【%s】表不存在【%s】索引",databaseTable.getGOTTableName(),databaseIndex.getIndexName()));
				}
			}
		} else {
			monitor.onWorked(null,databaseTable.getTableName(),String.format("GOT【%s】表不存在",databaseTable.getGOTTableName()));
		}
	}
	/**
	 * 同步数据库表结构以datadictionary为准,已经存在对比字段名大小写和数据类型，数据类型不一致抛出异常
	 * @param gotTable
	 * @param database
	 */
	@Override
	public void syncDatabaseTable(Table gotTable,Database database)
	{
		// Makes one database table match one dictionary table without a monitor: missing tables,
		// columns and indexes are created, differing ones changed and extra ones dropped. Problems
		// are thrown as ERPException, and this method opens no transaction and does not undo
		// changes made before a throw. A null table is a no-op.
		if(gotTable==null)
		{
			return;
		}
		// A table absent from the database is created whole from the dictionary definition, so
		// none of the column and index comparisons below are needed.
		if(!database.exitTable(gotTable.getDBTableName()))
		{
			database.createTable(gotTable);
			return;
		}
		//表名大小写不同
		Table databaseTable=database.readerTable(gotTable.getDBTableName());
		// Names that differ in more than case are left as they are; only a case-only difference
		// leads to a rename.
		if(!gotTable.getGOTTableName().equals(databaseTable.getGOTTableName()))
		{
			if(gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName()))
			{
				//表名仅大小写不同时，借临时表名分两次重命名
				String tempName=databaseTable.getDBTableName()+System.currentTimeMillis();
				// The temporary name is the current DB name followed by the current millisecond
				// count, which keeps it distinct from both the old and the new spelling.
				database.renameTable(databaseTable.getDBTableName(), tempName);
				database.renameTable(tempName,gotTable.getDBTableName());
			}
		}
		 
		for(TableField gotField:gotTable.getTableFields())
		{
			// For Component fields each array item is synced as its own column; an existing item
			// column is only changed when its max length differs, and its data type is not
			// compared here.
			if(gotField.getDataType()==GOTDataType.Component)
			{
				List<ArrayItem> gotArrayItems=gotField.getArrayItems();
				 for(ArrayItem gotArrayItem:gotArrayItems)
				 {
					 if(database.exitColumn(gotArrayItem))
					 {
						 //判断字段的长度
						 TableField databaseFieldItem=databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(),gotArrayItem.getItemName()));
						 // databaseFieldItem comes from the table as read before any change in
						 // this call.
						 if(gotArrayItem.getMax_length()!=databaseFieldItem.getMax_length())
						 {
							 database.changeColumn(gotArrayItem);
						 }
					 }else
					 {
						 // A missing item column gets a reference column for createColumn: the
						 // item returned by getFirstArrayItem when there is one, passed only if
						 // its column already exists and otherwise replaced by null, or else the
						 // field returned by getFirstTableField.
						 ArrayItem firstArrayItem=gotField.getFirstArrayItem(gotArrayItem);
						 if(firstArrayItem!=null )
						 {
							 if(database.exitColumn(firstArrayItem))
							 {
								 database.createColumn(gotArrayItem,firstArrayItem);
							 }else
							 {
								 database.createColumn(gotArrayItem,(ArrayItem) null);
							 }
						 }else
						 {
							 TableField firstTableField=gotTable.getFirstTableField(gotField);
							 if(firstTableField!=null&&database.exitColumn(firstTableField))
							 {
								 database.createColumn(gotArrayItem,firstTableField);
							 }else
							 {
								 database.createColumn(gotArrayItem,firstTableField);
							 }
						 }
					 }
				 } 
			 }else
			 {
			    // Plain fields that already exist in the database are compared for type, String
			    // length, Decimal scale, name case and date nullability.
			    if(database.exitColumn(gotField))
				{
			    	// getTableFieldByName can miss a column whose name differs only in case, so
			    	// the fallback scans all database columns comparing GOT names ignoring case
			    	// and uses the first match.
			    	TableField databaseField=databaseTable.getTableFieldByName(gotField.getDBFieldName());
			    	if(databaseField==null)
			    	{
				    	for(TableField tableField:databaseTable.getTableFields())
				    	{
				    		if(gotField.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName()))
				    		{
				    			databaseField=tableField;
				    			break;
				    		}
				    	}
			    	}
			    	// A type difference is never converted: it throws, ending the sync of this
			    	// table at this field.
			    	if(gotField.getDataType()!=databaseField.getDataType())
			    	{
			    		throw new ERPException(ERPExceptionType.WARN,String.format("got与database【%s %s】表字段数据类型不一致", gotTable.getTableName(),gotField.getGOTFieldName()));
			    	}
			    	// A column is changed when a String length differs, a Decimal scale differs,
			    	// or the name matches only when ignoring case; the case-only rename goes
			    	// through the same changeColumn call.
			    	if((gotField.getDataType()==GOTDataType.String&&gotField.getMax_length()!=databaseField.getMax_length())||(gotField.getDataType()==GOTDataType.Decimal&&gotField.getScale()!=databaseField.getScale())||(!gotField.getGOTFieldName().equals(databaseField.getGOTFieldName())&&gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName())))
			    	{
			    		// Before changing, the longest stored value must fit the new length. For
			    		// example a new max length of 20 with a stored value of 25 characters
			    		// throws, while a longest value of 18 lets changeColumn run.
			    		if((gotField.getDataType()==GOTDataType.String))
			    		{
			    			if(database.maximumLength(databaseTable.getDBTableName(), gotField.getDBFieldName())>gotField.getMax_length())
			    			  throw new ERPException(String.format("表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步", gotTable.getTableName(),gotField.getGOTFieldName(),gotField.getMax_length()));
			    		}else if((gotField.getDataType()==GOTDataType.Decimal))
			    		{
			    			// Same guard for Decimal scale: the largest scale that maximumScale
			    			// finds in stored data must not exceed the new scale.
			    			if(database.maximumScale(databaseTable.getDBTableName(), gotField.getDBFieldName())>gotField.getScale())
			    			 throw new ERPException(String.format("表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步", gotTable.getTableName(),gotField.getGOTFieldName(),gotField.getScale()));
			    		}
			    		 database.changeColumn(gotField);
			    	}else if ((gotField.getDataType() == GOTDataType.Date || gotField.getDataType() == GOTDataType.Time
							|| gotField.getDataType() == GOTDataType.DateTime)
							&& gotField.isAllowNull() != databaseField.isAllowNull()) {
			    		 // Nullability of Date, Time and DateTime columns is only checked when
			    		 // none of the conditions above applied, so one changeColumn call is made
			    		 // per field at most.
			    		 database.changeColumn(gotField);
					}
				}else
				{
					 // A missing plain column is created with the field returned by
					 // getFirstTableField as its reference column, which may be null.
					 TableField firstTableField=gotTable.getFirstTableField(gotField);
					 if(firstTableField!=null&&database.exitColumn(firstTableField))
					 {
						 database.createColumn(gotField,firstTableField);
					 }else
					 {
						 database.createColumn(gotField,firstTableField);
					 }
				}
			 }
		}
		// exitIndex decides whether the database has the index, while the snapshot lookup uses the
		// exact DB name; an index found by exitIndex but not by name in the snapshot is dropped by
		// name and recreated from the dictionary.
		List<TableIndex> gotIndexs=gotTable.getTableIndexs();
		for(TableIndex gotIndex:gotIndexs)
		{
			if(database.exitIndex(gotIndex))
			{
				TableIndex databaseIndex=databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
				if(databaseIndex==null)
				{
					database.dropIndex(databaseTable.getDBTableName(),gotIndex.getDBIndexName());
					database.createIndex(gotIndex);
				}else
				{
					// Differing uniqueness or column count recreates the index; with equal counts
					// the columns are compared position by position and the first difference
					// recreates it once.
					if(gotIndex.isUnique()!=databaseIndex.isUnique()||gotIndex.getIndexFields().size()!=databaseIndex.getIndexFields().size())
					{
						database.dropIndex(databaseIndex);
						database.createIndex(gotIndex);
					}else
					{
						List<String> gotIndexFields=gotIndex.getIndexFields();
						for(int i=0;i<gotIndexFields.size();i++)
						{
							if(!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i)))
							{
								database.dropIndex(databaseIndex);
								database.createIndex(gotIndex);
								break;
							}
						}
					}
				}
			}else
			{
				database.createIndex(gotIndex);
			}
		}
		List<TableIndex> tableIndexs = databaseTable.getTableIndexs();
		for (TableIndex tableIndex : tableIndexs) {
			// The lookup is by DB index name ignoring case, as exitIndex matched it above, so an
			// index that was only renamed in case and recreated there is kept.
			if (gotTable.getTableIndexs().stream().noneMatch(gotIndex -> gotIndex.getDBIndexName().equalsIgnoreCase(tableIndex.getIndexName()))) {
				database.dropIndex(tableIndex);
			}
		}
		// Columns with no dictionary field of the same GOT name are dropped unless they turn out
		// to belong to a Component array item.
		List<TableField> tableFields=databaseTable.getTableFields();
		for(TableField tableField:tableFields)
		{
			// Ignoring case, as the column was matched above, so a column renamed in case is kept.
			TableField gotField=gotTable.getTableFields().stream().filter(field->field.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName())).findFirst().orElse(null);
			if(gotField==null)
			{
				if(tableField.getFieldName().contains("_"))
				{
					// exit becomes true once any prefix matches and stays true for the rest of the
					// scan.
					boolean exit=false;
					int index=-1;
					// Every underscore position is tried from left to right as the end of a
					// Component field name, because field or item names may themselves contain
					// underscores. For column a_b_c the prefixes a and a_b are tried; starting
					// index at -1 makes the first search begin at position 0.
					while((index=tableField.getFieldName().indexOf("_",index+1))!=-1) {
						String prefix=tableField.getFieldName().substring(0, index);
						gotField = gotTable.getTableFieldByName(prefix);
						if(gotField!=null&&gotField.getDataType()==GOTDataType.Component)
						{
							List<ArrayItem> arrayItems=gotField.getArrayItems();
							for(ArrayItem arrayItem:arrayItems)
							{
								// The candidate name is built from getFieldName, not the DB field
								// name, and must equal the column's field name exactly for the
								// column to be kept.
								String dbFieldName=String.format("%s_%s",gotField.getFieldName(),arrayItem.getItemName());
								if(dbFieldName.equals(tableField.getFieldName()))
								{
									exit=true;
									break;
								}
							}
						}
					}
					if(!exit)
					{
						database.dropColumn(tableField);
					}
				}else
				{
					// A column without an underscore cannot be an item column, so it is dropped.
					database.dropColumn(tableField);
				}
				
			}
		}
	}
	/**
	 * 校验表结构，模拟表结构修改，确定索引可以创建成功，表字段的长度足够放下数据库数据
	 * @param sourceDatadictionary 原数据模版
	 * @param targetDatadictionary 目标数据模版
	 * @param database
	 * @param monitor
	 */
	@Override
	public void validateDatabaseData(Datadictionary sourceDatadictionary,Datadictionary targetDatadictionary,Database database,ProgressMonitor monitor)
	{
		// Predicts whether moving the database from the source dictionary to the target dictionary
		// would fail on existing data, without changing anything. Tables, fields, items and
		// indexes are paired by id, and the database is queried only when a change narrows
		// something: shorter strings, smaller scale, a date column becoming NOT NULL, a new NOT
		// NULL date column, or an index becoming unique. Tables present on only one side are
		// skipped.
		log.info("开始校验数据兼容性");
		long startTimeMillis=System.currentTimeMillis();
		try {
			monitor.onStart();
			long startReaderTimeMillis=System.currentTimeMillis();
			// The two dictionaries are read one after the other, unlike the concurrent read in
			// validateGotDatabase.
			Collection<Table> sourceTables=sourceDatadictionary.readerTables();
			log.debug(String.format("reader source datadictionary finished %s ms",System.currentTimeMillis()-startReaderTimeMillis));
			startReaderTimeMillis=System.currentTimeMillis();
			Collection<Table> targetTables=targetDatadictionary.readerTables();
			log.debug(String.format("reader target datadictionary finished %s ms",System.currentTimeMillis()-startReaderTimeMillis));
			for(Table sourceTable:sourceTables)
			{
				log.debug("validateDatabaseData "+sourceTable.getTableName());
				Table targetTable=null;
				// Target tables are searched linearly by table id for each source table, so the
				// cost grows with the product of the two table counts.
				for(Table table:targetTables)
				{
					if(sourceTable.getTableId().equals(table.getTableId()))
					{
						targetTable=table;
						break;
					}
				}
				if(targetTable!=null)
				{
					List<TableField> sourceFields=sourceTable.getTableFields();
					for(TableField sourceField:sourceFields)
					{
						TableField targetField=targetTable.getTableFieldById(sourceField.getFieldId());
						if(targetField!=null)
						{
							if(sourceField.getDataType() == GOTDataType.String)
							{
								// Only shortening is checked, and the database is queried only
								// then. For example 50 to 30 with a longest stored value of 40 is
								// reported, while a longest value of 25 is not.
								if(sourceField.getMax_length()>targetField.getMax_length())
								{
									// The query uses the source DB table and field names, because
									// the data still lives under the source structure.
									int maximumLength=database.maximumLength(sourceTable.getDBTableName(), sourceField.getDBFieldName());
									if(maximumLength>targetField.getMax_length())
									{
										monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s】字段长度改小【%s-->%s】，存在数据溢出",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getMax_length(),targetField.getMax_length()));
									}
								}
							}else if(sourceField.getDataType() == GOTDataType.Decimal){
								// Same rule for Decimal scale: reducing 4 to 2 is reported only
								// when maximumScale finds stored values with more than 2 decimals.
								if(sourceField.getScale()>targetField.getScale())
								{
									int maximumScale=database.maximumScale(sourceTable.getDBTableName(), sourceField.getDBFieldName());
									if(maximumScale>targetField.getScale())
									{
										monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s】字段小数位数改小【%s-->%s】，存在数据溢出",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getScale(),targetField.getScale()));
									}
								}
							}else  if(sourceField.getDataType() == GOTDataType.Component)
							{
								List<ArrayItem> sourceArrayItems=sourceField.getArrayItems();
								for(ArrayItem sourceArrayItem:sourceArrayItems)
								{
									ArrayItem targetArrayItem= targetField.getArrayItemById(sourceArrayItem.getItemId());
									if(targetArrayItem==null)
									{
										//被删除不在校验描述
									}else
									{
										// Only String items are supported; any other item type
										// throws, and the catch below turns that into onException,
										// which ends validation for all remaining tables.
										if(sourceArrayItem.getDataType()==GOTDataType.String)
										{
											if(sourceArrayItem.getMax_length()>targetArrayItem.getMax_length())
											{
												// The item column is addressed as "<source DB field
												// name>_<source item name>".
												int maximumLength=database.maximumLength(sourceTable.getDBTableName(), sourceField.getDBFieldName()+"_"+sourceArrayItem.getItemName());
												if(maximumLength>targetArrayItem.getMax_length())
												{
													monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s.%s】字段长度改小【%s-->%s】，存在数据溢出",sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getMax_length(),targetArrayItem.getMax_length()));
												}
											}
											
										}else
										{
											throw new RuntimeException(String.format("暂不支持的维度项数据类型【%s %s %s %s】", sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getDataType()));
										}
									}
								}
							}else if(sourceField.getDataType()==GOTDataType.Date||sourceField.getDataType()==GOTDataType.Time||sourceField.getDataType()==GOTDataType.DateTime)
							{

								// Reported only when the field goes from nullable to NOT NULL and
								// the column already holds at least one null.
								if(sourceField.isAllowNull()&&(!targetField.isAllowNull())&&database.queryColumnDataNullCount(sourceTable.getDBTableName(), sourceField.getDBFieldName())>0)
								{
									monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s】类型字段【%s】调整为不允许为空，数据库对应表字段列已存在NULL数据，无法调整字段",sourceTable.getTableName(),sourceField.getDataType().name(),sourceField.getDBFieldName()));
								}
							}
						}
					}
					//新增字段
					List<TableField> targetTableFields=targetTable.getTableFields();
					// Fields whose id is absent from the source are new; a new NOT NULL Date, Time
					// or DateTime field is reported when the table already has at least one row.
					for(TableField targetTableField:targetTableFields)
					{
						TableField sourceTableField=sourceTable.getTableFieldById(targetTableField.getFieldId());
						if(sourceTableField==null)
						{
							if(targetTableField.getDataType()==GOTDataType.Date||targetTableField.getDataType()==GOTDataType.Time||targetTableField.getDataType()==GOTDataType.DateTime)
							{
								if(!targetTableField.isAllowNull()&&database.getRowCount(sourceTable.getDBTableName())>0)
								{
									monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表新增【%s】类型字段【%s】不允许为空，数据库对应表已存在数据，无法新增字段",sourceTable.getTableName(),targetTableField.getDataType().name(),targetTableField.getDBFieldName()));
								}
							}
						}
					}
					//校验索引,如果索引从非唯一变为唯一索引，校验数据是否满足唯一性
					List<TableIndex> sourceIndexs=sourceTable.getTableIndexs();
					for(TableIndex sourceIndex:sourceIndexs)
					{

						TableIndex targetIndex=targetTable.getTableIndexById(sourceIndex.getIndexId());
						if(targetIndex!=null)
						{
							// For an index turning from non-unique to unique, the index columns
							// that already exist in the source table are gathered and the database
							// is asked whether their combined values are unique; columns that
							// exist only in the target are left out.
							if(!sourceIndex.isUnique()&&targetIndex.isUnique())
							{
								List<String> list=new ArrayList<String>();
								List<String> indexColumns=targetIndex.getIndexFields();
								for(String indexColumn:indexColumns)
								{
									//如果索引关联的维度项的字段
									if(targetIndex.getArrayItem(indexColumn)!=null)
									{
										String arrayItemName=targetIndex.getArrayItem(indexColumn);
										// The field name is recovered by cutting the item name and
										// its separating underscore off the end. For example
										// column amt_cny with item cny keeps 7 - 3 - 1 = 3
										// characters, giving amt.
										String fieldName=indexColumn.substring(0, indexColumn.length()-arrayItemName.length()-1);
 										ArrayItem targetArrayItem=targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
 										TableField sourceIndexField=sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
 										if(sourceIndexField!=null)
 										{
											ArrayItem sourceArrayItem=sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
											if(sourceArrayItem!=null)
											{
												list.add(indexColumn);
											}
 										}
									}else
									{
										// Plain columns are added under their source field name,
										// matching the table as it currently is; item columns
										// above are added under the name in the target index.
										TableField targetIndexField=targetTable.getTableFieldByName(indexColumn);
										TableField sourceIndexField=sourceTable.getTableFieldById(targetIndexField.getFieldId());
										if(sourceIndexField!=null  )
										{
											list.add(sourceIndexField.getFieldName());
										}
									}
								}
								boolean uniqueColumn=database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[list.size()]));
								if(!uniqueColumn)
								{
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
											.format("【%s】表【%s】索引修改为唯一索引，数据不满足唯一性", sourceTable.getTableName(), sourceIndex.getIndexName()));
								}
							}else if(sourceIndex.isUnique()&&targetIndex.isUnique())
							{
								// For an index unique on both sides, indexColumnChange becomes
								// true when the column count differs, or when a target column has
								// no source counterpart or maps to a source column missing from
								// the source index. Only then is uniqueness queried; an unchanged
								// column set needs no query.
								boolean indexColumnChange=false;
								if(sourceIndex.getIndexFields().size()==targetIndex.getIndexFields().size())
								{
									List<String> indexColumns=targetIndex.getIndexFields();
									for(String indexColumn:indexColumns)
									{
										//如果索引关联的维度项的字段
										if(targetIndex.getArrayItem(indexColumn)!=null)
										{
											String arrayItemName=targetIndex.getArrayItem(indexColumn);
											String fieldName=indexColumn.substring(0, indexColumn.length()-arrayItemName.length()-1);
	 										ArrayItem targetArrayItem=targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
	 										TableField sourceIndexField=sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
	 										if(sourceIndexField!=null)
	 										{
												ArrayItem sourceArrayItem=sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
												if(sourceArrayItem!=null)
												{
													// Membership is tested with contains, so the same
													// columns in a different order do not count as a
													// change.
													if(!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(),sourceArrayItem.getItemName())))
													{
														indexColumnChange=true;
													}
												}else
												{
													indexColumnChange=true;
												}
	 										}else
	 										{
	 											indexColumnChange=true;
	 										}
										}else
										{
											TableField targetIndexField=targetTable.getTableFieldByName(indexColumn);
											if (targetIndexField == null) {
												throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在",
														targetTable.getTableName(), targetIndex.getIndexName(),indexColumn));
											}
											TableField sourceIndexField=sourceTable.getTableFieldById(targetIndexField.getFieldId());
											if(sourceIndexField!=null  )
											{ 
												if(!sourceIndex.getIndexFields().contains(sourceIndexField.getFieldName()))
												{
													indexColumnChange=true;
												}
											}else
											{
												indexColumnChange=true;
											}
										}
									}
								}else
								{
									indexColumnChange=true;
								}
								if(indexColumnChange)
								{
									// The column list is rebuilt the same way; target columns with
									// no source counterpart are left out of the query.
									List<String> list=new ArrayList<String>();
									List<String> indexColumns=targetIndex.getIndexFields();
									for(String indexColumn:indexColumns)
									{
										//如果索引关联的维度项的字段
										if(targetIndex.getArrayItem(indexColumn)!=null)
										{
											String arrayItemName=targetIndex.getArrayItem(indexColumn);
											String fieldName=indexColumn.substring(0, indexColumn.length()-arrayItemName.length()-1);
	 										ArrayItem targetArrayItem=targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
	 										TableField sourceIndexField=sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
	 										if(sourceIndexField!=null)
	 										{
												ArrayItem sourceArrayItem=sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
												if(sourceArrayItem!=null)
												{
													if(!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(),sourceArrayItem.getItemName())))
													{
														indexColumnChange=true;
													}
													list.add(indexColumn);
												}else
												{
													indexColumnChange=true;
												}
	 										}else
	 										{
	 											indexColumnChange=true;
	 										}
										}else
										{
											TableField targetIndexField=targetTable.getTableFieldByName(indexColumn);
											if (targetIndexField == null) {
												throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在",
														targetTable.getTableName(), targetIndex.getIndexName(),indexColumn));
											}
											TableField sourceIndexField=sourceTable.getTableFieldById(targetIndexField.getFieldId());
											if(sourceIndexField!=null  )
											{
												list.add(sourceIndexField.getFieldName());
											}else
											{
												indexColumnChange=true;
											}
										}
									}
									boolean uniqueColumn;
									// When no index column exists in the source table yet, the
									// data is treated as unique only when the table has at most
									// one row: 0 or 1 rows pass, 2 rows are reported.
									if(list.isEmpty())
									{
										int rowCount=database.getRowCount(sourceTable.getDBTableName());
										uniqueColumn=rowCount<=1;
									}else
									{
										uniqueColumn=database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[list.size()]));
									}
									if(!uniqueColumn)
									{
										monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(), String
												.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(), targetIndex.getIndexName()));
									}
								}
							}
						}
					}
					// Unique indexes whose id is not in the source are new; the same column
					// gathering and uniqueness query decide whether existing rows allow them.
					int size = targetTable.getTableIndexs().size();
					for (int j = 0; j < size; j++) {
						TableIndex targetIndex = targetTable.getTableIndexs().get(j);
						if (sourceTable.getTableIndexById( targetIndex.getIndexId()) == null && targetIndex.isUnique()) {
							List<String> list = new ArrayList<String>();
							List<String> indexColumns = targetIndex.getIndexFields();
							for (String indexColumn : indexColumns) {
								// 如果索引关联的维度项的字段
								if (targetIndex.getArrayItem(indexColumn) != null) {
									String arrayItemName = targetIndex.getArrayItem(indexColumn);
									String fieldName = indexColumn.substring(0,indexColumn.length() - arrayItemName.length() - 1);
									ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											list.add(indexColumn);
										}
									}
								} else {
									TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										list.add(sourceIndexField.getFieldName());
									}
								}
							}
							boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(),list.toArray(new String[list.size()]));
							if (!uniqueColumn) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(),
												targetIndex.getIndexName()));
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Catching Throwable also routes Errors to the monitor; either way validation stops at
			// the first failure and onComplete still runs.
			monitor.onException(e);
		}finally {
			monitor.onComplete();
		}
		log.debug(String.format("数据兼容性校验完成，耗时：%s ms", System.currentTimeMillis()-startTimeMillis));
	}
	
	/**
	 * Lists every difference between two dictionary versions without touching a database. A first
	 * pass over source tables reports removed tables, fields, items and indexes plus renames and
	 * type, length, scale, enum and nullability changes; a second pass over target tables reports
	 * additions. Pairing by id means a renamed element is reported as a rename rather than as a
	 * removal plus an addition.
	 */
	@Override
	public void compareGotDatabase(Datadictionary sourceDatadictionary,Datadictionary targetDatadictionary,ProgressMonitor monitor) {
		log.info( "开始数据结构比较...");
		long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();
			//sourceDatadictionary表对比目标datadictionary 
			long startReaderTime=System.currentTimeMillis();
			Collection<Table> sourceTables= sourceDatadictionary.readerTables();
			log.info(String.format("reader source datadictionary finished %s ms",System.currentTimeMillis()-startReaderTime));
			startReaderTime=System.currentTimeMillis();
			Collection<Table> targetTables= targetDatadictionary.readerTables();
			log.info(String.format("reader target datadictionary finished %s ms",System.currentTimeMillis()-startReaderTime));
			for (Table sourceTable : sourceTables) {
				log.trace("compare table："+sourceTable.getTableName());
				Table targetTable = searchTableForId(sourceTable.getTableId(), targetTables);
				if (targetTable == null) {
					//表删除，这里只记录
		            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("删除【%s】表",sourceTable.getTableName()));
					continue;
				}
				if(!sourceTable.getTableName().equals(targetTable.getTableName()))
				{
					//表名修改
		            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表重命名为【%s】",sourceTable.getTableName(),targetTable.getTableName()));
				}
				List<TableField> sourceFields = sourceTable.getTableFields();
				for (TableField sourceField : sourceFields) {
					TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						// 字段删除，这里只记录
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】表【%s】字段删除", sourceTable.getTableName(), sourceField.getFieldName()));
						continue;
					}
					if(!sourceField.getFieldName().equals(targetField.getFieldName()))
					{
						//字段名修改
			            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】字段重命名【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getFieldName(),targetField.getFieldName()));
					}
					// When the type changed, the type-specific checks are skipped for that field,
					// giving one report.
					if (sourceField.getDataType() != targetField.getDataType()) {
						//字段类型修改
			            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】字段数据类型改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getDataType(),targetField.getDataType()));
					}else
					{
						if (sourceField.getDataType() == GOTDataType.String) {
							if (sourceField.getMax_length() != targetField.getMax_length()) {
								//字段长度修改
					            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】字段长度改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getMax_length(),targetField.getMax_length()));
							}
						}else if (sourceField.getDataType() == GOTDataType.Decimal) {
							if (sourceField.getScale() != targetField.getScale()) {
								//字段小数位数修改
					            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】字段小数位数改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getScale(),targetField.getScale()));
							}
						}else if (sourceField.getDataType() == GOTDataType.Component) {
							// Items are paired by item id; only String items are supported, and
							// any other item type throws, which ends the whole comparison through
							// the catch below.
							List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
							for (ArrayItem sourceArrayItem : sourceArrayItems) {
								ArrayItem targetArrayItem= targetField.getArrayItemById(sourceArrayItem.getItemId());
								if (targetArrayItem == null) {
									// 字段删除，这里只记录
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
											.format("【%s】表【%s_%s】字段删除", sourceTable.getTableName(), sourceField.getFieldName(),sourceArrayItem.getItemName()));
									continue;
								}
								if(!sourceArrayItem.getItemName().equals(targetArrayItem.getItemName()))
								{
									//字段名修改
						            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】维度字段重命名【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),targetArrayItem.getItemName()));
								}
								if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
									//字段类型修改
						            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s_%s】字段数据类型改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getDataType(),targetArrayItem.getDataType()));
								}else
								{
									if (sourceArrayItem.getDataType() == GOTDataType.String) {
										if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {
											//字段长度修改
								            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s_%s】字段长度改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getMax_length(),targetArrayItem.getMax_length()));
										}
									}else
									{
										throw new RuntimeException(String.format("维度项暂不支持的数据类型【%s %s_%s %s】",  sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getDataType()));
									}
								}
							}
						}else if (sourceField.getDataType() == GOTDataType.Enum) {
							
							// Enum fields are compared through the raw XML: table elements are
							// fetched by table name and the field element by its id attribute, so
							// the same XPath selects the paired field on both sides.
							Element sourceTableElement=sourceDatadictionary.getTableElement(sourceTable.getTableName());
							if (sourceTableElement == null) {
								throw new ERPException(String.format("源数据字典不存在%s表", sourceTable.getTableName()));
							}
							Element targetTableElement=targetDatadictionary.getTableElement(targetTable.getTableName());
							if (targetTableElement == null) {
								throw new ERPException(String.format("目标数据字典不存在%s表", targetTable.getTableName()));
							}
							String xpath=String.format("./TableFields/TableField[@id='%s']", sourceField.getFieldId());
							Element sourceFieldElement=(Element)sourceTableElement.selectSingleNode(xpath);
							Element targetFieldElement=(Element)targetTableElement.selectSingleNode(xpath);
							
							// Both fields must extend the same enum entity, read from the
							// refentityid attribute of their Extends property; when either is
							// missing or they differ, a warning is logged and the field is skipped
							// without a monitor report.
							String sourceEnumId=GOTPropertyUtils.getPropertyAttributeValue(sourceFieldElement, "Extends", "refentityid");
							String targetEnumId=GOTPropertyUtils.getPropertyAttributeValue(targetFieldElement, "Extends", "refentityid");
							if(sourceEnumId==null||targetEnumId==null||!sourceEnumId.equals(targetEnumId))
							{
								log.warn(String.format("结构错误：%s表%s字段继承不对", sourceTable.getTableName(),sourceField.getFieldName()));
								continue;
							}
							// Each side's enum element is looked up by that side's Extends
							// property value.
							Element sourceEnum=sourceDatadictionary.getEnumElement( GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends"));
							if (sourceEnum == null) {
								log.warn(String.format("%s表%s字段关联的%s枚举实体节点不存在", targetTable.getTableName(),targetField.getFieldName(),GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends")));
								continue;
							}
							Element targetEnum=targetDatadictionary.getEnumElement( GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends"));
							if (targetEnum == null) {
								log.warn(String.format("%s表%s字段关联的%s枚举实体节点不存在", sourceTable.getTableName(),sourceField.getFieldName(),GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends")));
								continue;
							}
							// Enum items are paired by their id attribute and compared by the text
							// of their Value property; only source items are walked, so items
							// added in the target produce no report.
							List<Element> sourceEnumItems = sourceEnum.selectNodes("./EnumItem");
							for (Element sourceEnumItem : sourceEnumItems) {
								Element targetEnumItem =(Element)targetEnum.selectSingleNode(String.format("./EnumItem[@id='%s']", sourceEnumItem.attributeValue("id")));
								if (targetEnumItem == null) {
									monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(), String
											.format("【%s】表【%s】字段继承的Enum【%s %s】删除枚举项【%s %s】", sourceTable.getTableName(),
													sourceField.getFieldName(),sourceEnum.attributeValue("name"),GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"),
													sourceEnumItem.attributeValue("name"),GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label")));
									continue;
								} 
								if(!GOTPropertyUtils.getPropertyValue(sourceEnumItem,"Value").equals(GOTPropertyUtils.getPropertyValue(targetEnumItem,"Value")))
								{
									monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
											.format("【%s】表【%s】字段继承的Enum【%s %s】枚举项【%s %s】值调整【%s-->%s】", sourceTable.getTableName(),sourceField.getFieldName(),
													sourceEnum.attributeValue("name"),GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"),
													sourceEnumItem.attributeValue("name"),GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label"),GOTPropertyUtils.getPropertyValue(sourceEnumItem,"Value"),GOTPropertyUtils.getPropertyValue(targetEnumItem,"Value")));
								}
							}
						}else if(sourceField.getDataType()==GOTDataType.Date||sourceField.getDataType()==GOTDataType.Time||sourceField.getDataType()==GOTDataType.DateTime)
						{
							if(!sourceField.isAllowNull()==targetField.isAllowNull())
							{
								//字段allowNull修改
					            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】字段NotNull改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),!sourceField.isAllowNull(),!targetField.isAllowNull()));
							}
						}
					}
				}
				List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						// 索引删除，这里只记录
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】表【%s】索引删除", sourceTable.getTableName(), sourceIndex.getIndexName()));
						continue;
					}
					if(!sourceIndex.getIndexName().equals(targetIndex.getIndexName()))
					{
						//索引名修改
			            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】索引重命名【%s-->%s】",sourceTable.getTableName(),sourceIndex.getIndexName(),sourceIndex.getIndexName(),targetIndex.getIndexName()));
					}
					if (sourceIndex.isUnique() != targetIndex.isUnique()) {
						//索引唯一性修改
			            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】索引唯一性改变【%s-->%s】",sourceTable.getTableName(),sourceIndex.getIndexName(),sourceIndex.isUnique(),targetIndex.isUnique()));
					}
					List<String> sourceIndexFields=sourceIndex.getIndexFields();
					List<String> targetIndexFields=targetIndex.getIndexFields();
					// A column count change is reported once and the positional check is skipped.
					if(sourceIndexFields.size()!=targetIndexFields.size())
					{
			            monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",sourceTable.getTableName(),sourceIndex.getIndexName(),sourceIndexFields,targetIndexFields));
						continue;
					}
					// Columns are compared by identity rather than name: an item column needs the
					// same owning field id and item id, a plain column the same field id. So
					// renaming a field used by an index is not reported as an index column change.
					// The first mismatch reports both lists and stops.
					for (int i = 0; i < sourceIndexFields.size(); i++) {
						String sourceIndexFieldName = sourceIndexFields.get(i);
						String targetIndexFieldName = targetIndexFields.get(i);
						// 如果索引关联的是维度项字段就需要单独处理
						if (sourceIndex.getArrayItem( sourceIndexFieldName) != null) {
							String sourceArrayItemName = sourceIndex.getArrayItem(sourceIndexFieldName);
							// Same cut as elsewhere: column amt_cny with item cny yields field
							// amt.
							String sourceFieldName = sourceIndexFieldName.substring(0, sourceIndexFieldName.length()
									- sourceArrayItemName.length() - 1);
							TableField sourceIndexField = sourceTable.getTableFieldByName(sourceFieldName);
							if (targetIndex.getArrayItem(targetIndexFieldName) == null) {
								monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",sourceTable.getTableName(), sourceIndex.getIndexName(),
												sourceIndexFields, targetIndexFields));
								break;
							}
							ArrayItem sourceArrayItem = sourceIndexField.getArrayItemByName( sourceArrayItemName);
							String targetArrayItemName = targetIndex.getArrayItem(targetIndexFieldName);
							String targetFieldName = targetIndexFieldName.substring(0, targetIndexFieldName.length()
									- targetArrayItemName.length() - 1);
							TableField targetIndexField = targetTable.getTableFieldByName(targetFieldName);
							if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
								monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",sourceTable.getTableName(), sourceIndex.getIndexName(),
												sourceIndexFields, targetIndexFields));
								break;
							}
							ArrayItem targetArrayItem = targetIndexField.getArrayItemByName( targetArrayItemName);
							if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
								monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",sourceTable.getTableName(), sourceIndex.getIndexName(),
												sourceIndexFields, targetIndexFields));
								break;
							}
						} else {
							TableField sourceIndexField = sourceTable.getTableFieldByName(sourceIndexFieldName);
							if (targetIndex.getArrayItem(targetIndexFieldName) != null) {
								monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(),sourceIndex.getIndexName(),
												sourceIndexFields, targetIndexFields));
								break;
							}
							TableField targetIndexField = targetTable.getTableFieldByName( targetIndexFieldName);
							if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
								monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】",sourceTable.getTableName(), sourceIndex.getIndexName(),
												sourceIndexFields, targetIndexFields));
								break;
							}
						}
					}
				}
			}
			//目标datadictionary表对比sourceDatadictionary
			for (Table targetTable : targetTables) {
				// Second pass: only additions are reported, since changes and removals were
				// covered by the first pass.
				Table sourceTable = searchTableForId(targetTable.getTableId(), sourceTables);
				if (sourceTable == null) {
					//表新增
		            monitor.onWorked(targetTable.getTableId(),targetTable.getTableName(), String.format("【%s】表新增",targetTable.getTableName()));
					continue;
				}
				List<TableField> targetFields = targetTable.getTableFields();
				for (TableField targetField : targetFields) {
					TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
					if (sourceField == null) {
						//字段新增
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
						continue;
					}
					// Within existing Component fields, items whose id is absent from the source
					// are reported as new columns.
					if (targetField.getDataType() == GOTDataType.Component) {
						List<ArrayItem> targetArrayItems = targetField.getArrayItems();
						for (ArrayItem targetArrayItem : targetArrayItems) {
							ArrayItem sourceArrayItem= sourceField.getArrayItemById(targetArrayItem.getItemId());
							if (sourceArrayItem == null) {
								//维度项字段新增
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
										.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(), sourceField.getFieldName(),
												targetArrayItem.getItemName()));
							}
						}
					}
				}
				List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (TableIndex targetIndex : targetIndexs) {
					TableIndex sourceIndex = sourceTable.getTableIndexById( targetIndex.getIndexId());
					if (sourceIndex == null) {
						//索引新增
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String
								.format("【%s】表新增【%s】索引", sourceTable.getTableName(), targetIndex.getIndexName()));
					}
				}
			}
		} catch (Exception e) {
			monitor.onException(e);
		}finally {
			monitor.onComplete();
		}
		log.info(String.format("数据结构比较完成，耗时:%s ms", System.currentTimeMillis()-startTimeMillis));
	}
	
	/**
	 * Applies the differences between source and target dictionaries to the database, limited to
	 * the table ids in tables; an id found in neither dictionary does nothing. All six steps run
	 * inside one transaction; any exception rolls it back and is reported, then onComplete runs.
	 */
	@Override
	public void modifyDatabase(Collection<String> tables,Datadictionary sourceDatadictionary,Datadictionary targetDatadictionary, Database database,ProgressMonitor monitor) {
		
		log.info("执行数据库结构拟合...");
		
		try {
			monitor.onStart();
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			Collection<Table> targetTables = targetDatadictionary.readerTables();
			// Removals run first, then renames, so later steps address tables and columns by their
			// target names; changed indexes are dropped before columns are added or altered, and
			// recreated last, after the columns they cover have their final names and types.
			database.beginTransaction();
			//1、删除表，
			dropTables(tables, sourceTables, targetTables, database, monitor);
			//2、表的重命名，以及表字段的重命名，
			renameTables(tables, sourceTables, targetTables, database, monitor);
			//3、删除更改索引
			changeIndexsPre(tables, sourceTables, targetTables, database, monitor);
			//4、添加表和字段
			addTables(tables, sourceTables, targetTables, database, monitor);
			//5、更改表
			changeTables(tables, sourceTables, targetTables, database, monitor);
			//6、更改索引
			changeIndexs(tables, sourceTables, targetTables, database, monitor);
			database.commitTransaction();
		} catch (Exception e) {
			// The rollback happens before the monitor is told about the failure.
			database.rollbackTransaction();
			monitor.onException(e);
		}finally {
			monitor.onComplete();
		}
		log.info("完成数据库结构拟合");
	}
	/**
	 * Step one: drops tables removed in the target, then, for kept tables, drops indexes, fields
	 * and array items whose ids are gone. A kept field whose data type changed throws here,
	 * aborting the whole modification.
	 */
	private void dropTables(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null) {
				// A table absent from the target is dropped whole; nothing else about it is
				// examined.
				if (targetTable == null) {
					database.dropTable(sourceTable.getDBTableName());
					monitor.onWorked(tableId,sourceTable.getTableName(),String.format("删除数据库【%s】表",sourceTable.getTableName()));
					continue;
				}
				// Indexes are handled before columns, so an index absent from the target is
				// removed before any column it covers is dropped.
				List<TableIndex> sourceIndexs=sourceTable.getTableIndexs();
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null){
						database.dropIndex(sourceIndex);
						monitor.onWorked(tableId,sourceTable.getTableName(),String
								.format("删除【%s】表【%s】索引", sourceTable.getTableName(), sourceIndex.getIndexName()));
					}
				}
				List<TableField> sourceFields=sourceTable.getTableFields();
				for (TableField sourceField : sourceFields) {
					TableField targetField=targetTable.getTableFieldById(sourceField.getFieldId());
					if(targetField==null)
					{
						database.dropColumn(sourceField);
						//维度字段没有维度项时，删除数据库中以该字段名为前缀且不属于源表的列
						if(sourceField.getDataType()==GOTDataType.Component&&sourceField.getArrayItems().isEmpty())
						{
							Table dbTable=database.readerTable(sourceField.getDBTableName());
							dbTable.getTableFields().forEach(dbField->{
								if(!dbField.getDBFieldName().startsWith(sourceField.getDBFieldName()))
								{
									// return inside the forEach lambda only skips to the next
									// column.
									return;
								}
								TableField field=sourceTable.getTableFieldByName(dbField.getGOTFieldName());
								if(field==null)
								{
									database.dropColumn(sourceTable.getDBTableName(), dbField.getDBFieldName());
								}
							});
						}
						monitor.onWorked(tableId,sourceTable.getTableName(),String
								.format("【%s】表删除【%s】字段", sourceTable.getTableName(), sourceField.getFieldName()));
					}else
					{
						if(sourceField.getDataType()!=targetField.getDataType())
						{
							throw new RuntimeException(String.format("【%s】表【%s】字段数据类型不一致【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(), sourceField.getDataType(),targetField.getDataType()));
						}
						if(sourceField.getDataType()==GOTDataType.Component)
						{
							List<ArrayItem> sourceArrayItems=sourceField.getArrayItems();
							for (ArrayItem sourceArrayItem : sourceArrayItems) {
								ArrayItem targetArrayItem=targetField.getArrayItemById(sourceArrayItem.getItemId());
								if(targetArrayItem==null)
								{
									database.dropColumn(sourceArrayItem);
									monitor.onWorked(tableId,sourceTable.getTableName(),String
											.format("【%s】表删除【%s.%s】字段", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName()));
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Step two: renames fields in every paired table, then renames tables whose names changed.
	 * temporaryNameMap maps each temporary table name to the final DB name; those tables get their
	 * final names only after all other renames, so a swap such as A to B and B to A can complete.
	 */
	private void renameTables(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		Map<String,String> temporaryNameMap=new HashMap<String,String>();
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null && targetTable != null) {
				// Field renames run before the table rename, while the table still has its source
				// DB name.
				renameTableField(sourceTable, targetTable, database, monitor);
				if(!sourceTable.getTableName().equals(targetTable.getTableName()))
				{
					// The target name is still carried by a source table that survives in the
					// target, so this table is parked under a temporary name and moved after the
					// loop.
					Table table=searchTableForName(targetTable.getTableName(), sourceTables);
					if(table!=null)
					{
						if(searchTableForId(table.getTableId(), targetTables)!=null)
						{
							//目标表名仍被其他表占用，先重命名为临时表名
							String temporaryName=targetTable.getTableName()+(int)((Math.random()+1)*100);
							// The suffix (int)((Math.random()+1)*100) is a whole number from 100
							// to 199, e.g. orders becomes orders137. A new suffix is drawn while
							// the candidate names a surviving source table or is already a
							// temporary name in this call.
							table=searchTableForName(temporaryName, sourceTables);
							while(table!=null&&searchTableForId(table.getTableId(), targetTables)!=null||temporaryNameMap.containsKey(temporaryName))
							{
								temporaryName=targetTable.getTableName()+(int)((Math.random()+1)*100);
								table=searchTableForName(temporaryName, sourceTables);
							}
							database.renameTable(sourceTable.getDBTableName(),temporaryName);
							// The report names the final target name although the table still
							// carries its temporary name at this point.
							monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】重命名【%s-->%s】",sourceTable.getTableName(),sourceTable.getTableName(),targetTable.getTableName()));
							temporaryNameMap.put(temporaryName, targetTable.getDBTableName());
							continue;
						}else if(database.exitTable(targetTable.getDBTableName())){
							throw new RuntimeException(String.format("数据库存在ignoreTable与datadictionary Table重名【%s】", targetTable.getTableName()));
						}
					}
					database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
					monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】重命名【%s-->%s】",sourceTable.getTableName(),sourceTable.getTableName(),targetTable.getTableName()));
				}
			}
		}
		// HashMap iteration order is unspecified; each entry is renamed on its own and every
		// temporary name is unique in the map.
		Iterator<Entry<String, String>> it=temporaryNameMap.entrySet().iterator();
		while(it.hasNext())//遍历Map对象
		{
			Entry<String, String> entry=it.next();
			database.renameTable(entry.getKey(), entry.getValue());
		}
	}
	/**
	 * Renames the columns of one table whose field or array-item names changed. When a new name is
	 * still held by a column that survives, the column first moves to a temporary name;
	 * temporaryNameMap holds temporary to final name and temporaryObjectMap a clone describing the
	 * column under its temporary name, both used in a second pass after the table's other renames.
	 */
	private void renameTableField(Table sourceTable,Table targetTable,Database database,ProgressMonitor monitor)
	{
		Map<String,String> temporaryNameMap=new HashMap<String,String>();
		Map<String,Object> temporaryObjectMap=new HashMap<String,Object>();
		for(TableField sourceField:sourceTable.getTableFields())
		{
			TableField targetField=targetTable.getTableFieldById(sourceField.getFieldId());
			if(targetField==null)
			{
				continue;
			}
			// A changed data type cannot be handled by a rename and throws, aborting the
			// modification.
			if(sourceField.getDataType()!=targetField.getDataType())
			{
				throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(),sourceField.getFieldName(), sourceField.getDataType(),targetField.getDataType()));
			}
			if(sourceField.getDataType()==GOTDataType.Component)
			{
				List<ArrayItem> sourceArrayItems=sourceField.getArrayItems();
	        	for(ArrayItem sourceArrayItem:sourceArrayItems)
	        	{
	        		ArrayItem targetArrayItem=targetField.getArrayItemById(sourceArrayItem.getItemId());
	        		if(targetArrayItem==null)
	        		{
	        			continue;
	        		}else
	        		{
	        			// An item column is named after both the field and the item, so it must be
	        			// renamed when either name changes.
	        			if(!sourceField.getFieldName().equals(targetField.getFieldName())||!sourceArrayItem.getItemName().equals(targetArrayItem.getItemName()))
	        			{
	        				// A plain source field already named "<target field>_<target item>"
	        				// that survives in the target would collide with the renamed column;
	        				// that case throws rather than being resolved.
	        				TableField tableField=sourceTable.getTableFieldByName(targetField.getFieldName()+"_"+targetArrayItem.getItemName());
							if(tableField!=null)
							{
								if(tableField.getDataType()!=GOTDataType.Component)
								{
									if (targetTable.getTableFieldById(tableField.getFieldId()) != null) {
										throw new RuntimeException(String.format("【%s】表【%s %s】与【%s %s %s】字段名称冲突",
												sourceTable.getTableName(), tableField.getDataType(),
												tableField.getFieldName(), targetField.getDataType(),
												targetField.getFieldName(),targetArrayItem.getItemName()));
									}
								}
							}
	        				// nameConflict is set when the wanted item column belongs to another
	        				// surviving item: another item of this same Component field already
	        				// named as the target item, or, when a different Component field
	        				// currently carries the new field name, an item of its target version
	        				// with the wanted item name.
	        				boolean nameConflict=false;
	        				//存在字段维度项名称未修改前,在数据库中对应的是targetArray.item,字段和维度项的组合存在名称冲突
	        				TableField s_tableField=sourceTable.getTableFieldByName(targetField.getFieldName());
	        				if(s_tableField!=null)
	        				{
	        					if(s_tableField.getDataType()==GOTDataType.Component)
	        					{
	        						if(s_tableField.getFieldId().equals(sourceField.getFieldId()))
		        					{
	        							ArrayItem arrayItem=s_tableField.getArrayItemByName(targetArrayItem.getItemName());
	        							if(arrayItem!=null&&(!arrayItem.getItemId().equals(sourceArrayItem.getItemId())))
	        							{
	        								if(targetField.getArrayItemById(arrayItem.getItemId())!=null)
	        								{
	        									nameConflict=true;
	        								}
	        							}
		        					}else
		        					{
		        						TableField t_tableField=targetTable.getTableFieldById(s_tableField.getFieldId());
		        						if(t_tableField!=null)
		        						{
		        							ArrayItem arrayItem=t_tableField.getArrayItemByName(targetArrayItem.getItemName());
		        							if(arrayItem!=null)
		        							{
		        								nameConflict=true;
		        							}
		        						}
		        					}
	        					}
	        				}
		        			if(nameConflict)
		        			{
		        				//维度项名称重命名后并没有同数据库保存的信息一直，所以无法对数据库操作，这里先给维度项取一个临时的名称
		        				String temporaryName=targetArrayItem.getItemName()+(int)((Math.random()+1)*100);
		        				// The temporary item name is the target item name plus a number
		        				// from 100 to 199; each candidate is run through the same conflict
		        				// test and redrawn while it collides or was already used in this
		        				// table.
		        				while(true)
		        				{
		        					boolean exit=false;
		        					// s_tableField is non-null here, since nameConflict can only
		        					// be set after it was found.
		        					if(s_tableField.getFieldId().equals(sourceField.getFieldId()))
		    	        			{
		        						ArrayItem arrayItem=s_tableField.getArrayItemByName(temporaryName);
		        						if(arrayItem!=null&&(!arrayItem.getItemId().equals(sourceArrayItem.getItemId())))
		        						{
		        							if(targetField.getArrayItemById(arrayItem.getItemId())!=null)
		        							{
		        								exit=true;
		        							}
		        						}
		    	        			}else
		    	        			{
		    	        				TableField t_tableField=targetTable.getTableFieldById(s_tableField.getFieldId());
		        						if(t_tableField!=null)
		        						{
		        							ArrayItem arrayItem=t_tableField.getArrayItemByName(temporaryName);
		        							if(arrayItem!=null)
		        							{
		        								exit=true;
		        							}
		        						}
		    	        			}
		        					if(exit||temporaryNameMap.containsKey(temporaryName))
		    	        			{
		    	        				temporaryName=targetArrayItem.getItemName()+(int)((Math.random()+1)*100);
		    	        			}else
		    	        			{
		    	        				break;
		    	        			}
		        				}
		        				
		        				database.renameColumn(sourceArrayItem,targetField.getDBFieldName(), temporaryName);
		        				monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String
										.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(), sourceField.getFieldName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),targetField.getFieldName(),
												targetArrayItem.getItemName()));
		        				// The clone describes the column as it now exists, under the
		        				// target field name and the temporary item name, so the second
		        				// pass can rename it to the target item name.
		        				ArrayItem arrayItem=sourceArrayItem.clone();
		        				arrayItem.getTableField().setFieldName(targetField.getFieldName());
			        			arrayItem.setItemName(temporaryName);
		        				temporaryNameMap.put(temporaryName, targetArrayItem.getItemName());
		        				temporaryObjectMap.put(temporaryName, arrayItem);
		        			}else
		        			{
		        				database.renameColumn(sourceArrayItem,targetField.getDBFieldName(),targetArrayItem.getItemName());
		        				monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String
										.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(), sourceField.getFieldName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),
												targetField.getFieldName(),targetArrayItem.getItemName()));
		        			}
	        			}
	        		}
	        	} 
			}else
			{
				if(!sourceField.getFieldName().equals(targetField.getFieldName()))
				{
					//如果存在需要重命名的字段名已经存在数据库中,需要先给字段取一个临时名称
					TableField tableField=sourceTable.getTableFieldByName(targetField.getFieldName());
					if(tableField!=null)
					{
						if(targetTable.getTableFieldById(tableField.getFieldId())!=null)
						{
							
							String suffix=String.valueOf((int)((Math.random()+1)*100));
							String temporaryName=targetField.getFieldName()+suffix;
							tableField=sourceTable.getTableFieldByName(temporaryName);
							while((tableField != null && targetTable.getTableFieldById(tableField.getFieldId()) != null)
									|| temporaryNameMap.containsKey(temporaryName)) {
								suffix=String.valueOf((int)((Math.random()+1)*100));
								temporaryName = targetField.getFieldName() + suffix;
								tableField=sourceTable.getTableFieldByName(temporaryName);
							} 
							// The temporary DB column name is the target DB field name plus the
							// same suffix, e.g. code becomes code142; it is also the key in both
							// maps.
							String temporaryDBFieldName=targetField.getDBFieldName()+suffix;
							database.renameColumn(sourceField,temporaryDBFieldName);
							monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String
									.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(),sourceField.getFieldName(),targetField.getFieldName()));
							tableField=sourceField.clone();
							tableField.setFieldName(temporaryDBFieldName);
							temporaryNameMap.put(temporaryDBFieldName, targetField.getDBFieldName());
							temporaryObjectMap.put(temporaryDBFieldName, tableField);
						}else
						{
							// The field holding the name is absent from the target, so dropTables,
							// which runs earlier for the same ids, has already dropped its column
							// and the name is free.
							database.renameColumn(sourceField,targetField.getDBFieldName());
							monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s】字段重命名【%s-->%s】",sourceTable.getTableName(), sourceField.getFieldName(),sourceField.getFieldName(),targetField.getFieldName()));
						}
					}else
					{
						database.renameColumn(sourceField,targetField.getDBFieldName());
						monitor.onWorked(sourceTable.getTableId(),sourceTable.getTableName(),String.format("【%s】表【%s】字段重命名【%s-->%s】",sourceTable.getTableName(), sourceField.getFieldName(),sourceField.getFieldName(),targetField.getFieldName()));
					}
				}
			}
		}
		// Second pass: every parked column is renamed from its temporary name to its final name,
		// using the clone to address the column as it currently is.
		Iterator<Entry<String, String>> it=temporaryNameMap.entrySet().iterator();
		while(it.hasNext())//遍历Map对象
		{
			Entry<String, String> entry=it.next();
			Object object=temporaryObjectMap.get(entry.getKey());
			if(object instanceof TableField)
			{
				TableField tableField=(TableField)object;
				database.renameColumn(tableField,entry.getValue());
			}else if(object instanceof ArrayItem)
			{
				ArrayItem arrayItem=(ArrayItem)object;
				database.renameColumn(arrayItem,arrayItem.getTableField().getDBFieldName(),entry.getValue());
			}
			
		}
	}
	/**
	 * Step four: creates tables new in the target and adds fields and array items new in the
	 * target, placing each new column relative to the previous target field.
	 */
	private void addTables(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (targetTable != null) {
				if (sourceTable == null) {
					database.createTable(targetTable);
					monitor.onWorked(tableId,targetTable.getTableName(),String.format("【%s】表新增",targetTable.getTableName()));
				}else
				{
			    	List<TableField> targetFields=targetTable.getTableFields();
					for(int i=0;i<targetFields.size();i++)
					{
						TableField targetField=targetFields.get(i);
						TableField sourceField=sourceTable.getTableFieldById(targetField.getFieldId());
						// The reference column for a new field is the field before it in target
						// order; the first field gets null.
						TableField beforeColumn=i>0?targetFields.get(i-1):null;
		    			//字段新增
				    	if(sourceField==null)
				    	{
				    		database.createColumn(targetField,beforeColumn);
				    		monitor.onWorked(tableId,sourceTable.getTableName(), String.format(
									"【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
				    	}else
				    	{
				    		if(targetField.getDataType()!=sourceField.getDataType())
				    		{
				    			throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型发生改变",sourceTable.getTableName(), sourceField.getDataType(),targetField.getDataType()));
				    		}
				    		if(sourceField.getDataType()==GOTDataType.Component)
			    			{
				    			List<ArrayItem> targetArrayItems=targetField.getArrayItems();
				    			for(int j=0;j<targetArrayItems.size();j++)
				    			{
				    				ArrayItem  targetArrayItem=targetArrayItems.get(j);
				    				ArrayItem targetFirstArrayItem=targetField.getFirstArrayItem(targetArrayItem);
				    				ArrayItem sourceArrayItem=sourceField.getArrayItemById(targetArrayItem.getItemId());
				    				if(sourceArrayItem==null)
				    				{
				    					// An item column may already exist in the database under
				    					// the target name; it is then altered to the target
				    					// definition instead of created, provided its data type
				    					// matches.
				    					if(database.exitColumn(targetArrayItem))
					    				{
					    					Table dbTable=database.readerTable(targetTable.getDBTableName());
					    					TableField dbField=dbTable.getTableFieldByName(String.format("%s_%s",targetField.getDBFieldName(),targetArrayItem.getItemName()));
					    					if(dbField.getDataType()!=targetArrayItem.getDataType())
					    					{
					    						throw new ERPException(String
												.format("数据库【%s】表【%s】字段添加失败，存在同名字段且数据类型不一致",
														targetTable.getDBTableName(), dbField.getDBFieldName()));
					    					}
					    					database.changeColumn(targetArrayItem);
					    					monitor.onWorked(tableId,sourceTable.getTableName(),String
													.format("【%s】表调整【%s_%s】字段", sourceTable.getTableName(), targetField.getFieldName(),targetArrayItem.getItemName()));
					    					continue;
					    				}
				    					// The item from getFirstArrayItem is preferred as the
				    					// reference column; without one, the previous target field
				    					// is used.
				    					if( targetFirstArrayItem!=null)
					    				{
					    					database.createColumn(targetArrayItem,targetFirstArrayItem);
					    				}else{
					    					database.createColumn(targetArrayItem,beforeColumn);
					    				}
				    					monitor.onWorked(tableId,sourceTable.getTableName(),String
												.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(), targetField.getFieldName(),targetArrayItem.getItemName()));
				    				}
				    			}
			    			}
				    	}
					}
				}
			}
		}
	}
	/**
	 * Step five: alters surviving fields and items in two passes over the same fields. The first
	 * pass applies String shortenings, Decimal scale changes, Date/Time/DateTime nullability
	 * changes and, for every other type, auto-increment changes; the second applies String
	 * lengthenings. Any data type change throws.
	 */
	private void changeTables(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		
		for (String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null && targetTable != null) {
				List<TableField> sourceFields = sourceTable.getTableFields();
				for (TableField sourceField : sourceFields) {
					TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						continue;
					}
					if (sourceField.getDataType() != targetField.getDataType()) {
						throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getDataType(), targetField.getDataType()));
					}
					if (sourceField.getDataType() == GOTDataType.Component) {
						List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (ArrayItem sourceArrayItem : sourceArrayItems) {
							ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
							if (targetArrayItem == null) {
								continue;
							} else {
								if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
									throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变",sourceTable.getTableName(), sourceField.getFieldName(),sourceArrayItem.getItemName(), sourceField.getDataType(), targetField.getDataType()));
								}
								if (sourceArrayItem.getDataType() == GOTDataType.String) {
									// 维度项长度变短
									if (sourceArrayItem.getMax_length() > targetArrayItem.getMax_length()) {
										database.changeColumn(targetArrayItem);
										monitor.onWorked(tableId,sourceTable.getTableName(),String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(),sourceArrayItem.getMax_length(),targetArrayItem.getMax_length()));
									}
								} else {
									throw new RuntimeException(
											String.format("不支持的维度项数据类型【tableName=%s，tableFieldName=%s，arrayItem=%s，dataType=%s】",
													sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(), sourceField.getDataType()));
								}
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.String) {
						// 字段长度变短
						if (sourceField.getMax_length() > targetField.getMax_length()) {
							database.changeColumn(targetField);
							monitor.onWorked(tableId,sourceTable.getTableName(),String.format("【%s】表【%s】字段长度调整【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getMax_length(),targetField.getMax_length()));
						}
					} else if (sourceField.getDataType() == GOTDataType.Decimal) {
						// 字段小数位数变化
						if (sourceField.getScale() != targetField.getScale()) {
							database.changeColumn(targetField);
							monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表【%s】字段小数位数调整【%s-->%s】", sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getScale(),targetField.getScale()));
						}
					}else if(sourceField.getDataType()==GOTDataType.Date||sourceField.getDataType()==GOTDataType.Time||sourceField.getDataType()==GOTDataType.DateTime)
					{
						//字段类型是否为空的变化
			            if(sourceField.isAllowNull()!=targetField.isAllowNull())
			            {
			            	database.changeColumn(targetField);
			            	 monitor.onWorked(tableId,sourceTable.getTableName(),String.format("【%s】表【%s】字段NotNull调整【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),!sourceField.isAllowNull(),!targetField.isAllowNull()));
			            }
					} else { 
						// 字段是否自增长变化
						if ((sourceField.isAutoIncrement() != targetField.isAutoIncrement())) {
							database.changeColumn(targetField);
							monitor.onWorked(tableId,sourceTable.getTableName(),String.format("【%s】表【%s】字段自增长发生改变【%s-->%s】",sourceTable.getTableName(),sourceField.getFieldName(),sourceField.isAutoIncrement(),targetField.isAutoIncrement()));
						}
					}
				}
				
				// Second pass, run after every shortening of this table: only String fields and
				// String items that grew are altered.
				for (TableField sourceField : sourceFields) {
					TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						continue;
					}
					if (sourceField.getDataType() != targetField.getDataType()) {
						throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(),sourceField.getFieldName(),sourceField.getDataType(), targetField.getDataType()));
					}
					if (sourceField.getDataType() == GOTDataType.Component) {
						List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (ArrayItem sourceArrayItem : sourceArrayItems) {
							ArrayItem targetArrayItem = targetField.getArrayItemById(
									sourceArrayItem.getItemId());
							if (targetArrayItem == null) {
								continue;
							} else {
								if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
									throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(),sourceField.getFieldName(),sourceArrayItem.getItemName(), sourceField.getDataType(), targetField.getDataType()));
								}
								if (sourceArrayItem.getDataType() == GOTDataType.String) {
									// 维度项长度变长
									if (sourceArrayItem.getMax_length() < targetArrayItem.getMax_length()) {
										database.changeColumn(targetArrayItem);
										monitor.onWorked(tableId, sourceTable.getTableName(),
												String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】", sourceTable.getTableName(),sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getMax_length(),
														targetArrayItem.getMax_length()));
									}
								} else {
									throw new RuntimeException(
											String.format("不支持的维度项数据类型【%s %s %s %s】", sourceTable.getTableName(),sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceField.getDataType()));
								}
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.String) {
						// 字段长度变长直接修改
						if (sourceField.getMax_length() < targetField.getMax_length()) {
							database.changeColumn(targetField);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s】字段长度调整【%s-->%s】", sourceTable.getTableName(),sourceField.getFieldName(), sourceField.getMax_length(), targetField.getMax_length()));
						}
					}
				}
			}
		}
	}
	/**
	 * Step three: drops every surviving index whose name, uniqueness, column count or column
	 * identity changed, so changeIndexs can recreate it after the columns are final. Removed
	 * indexes were dropped in dropTables and new ones are left to changeIndexs.
	 */
	private void changeIndexsPre(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		// 表索引修改，先删除发生变化的索引
		for (String tableId : tables) {
			log.debug("changeIndexs "+tableId);
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null&& targetTable != null) {
				List<TableIndex> sourceIndexs=sourceTable.getTableIndexs();
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if(targetIndex!=null)
					{
						boolean indexChange=false;
						//如果索引出现修改先删除
						if(!sourceIndex.getIndexName().equals(targetIndex.getIndexName()))
						{
							indexChange=true;
						}else if(sourceIndex.isUnique()!=targetIndex.isUnique())
						{
							indexChange=true;
						}else if(sourceIndex.getIndexFields().size()!=targetIndex.getIndexFields().size())
						{
							indexChange=true;
						}else 
						{
							List<String> sourceIndexColumns = sourceIndex.getIndexFields();
							List<String> targetIndexColumns = targetIndex.getIndexFields();
							for (int i = 0; i < sourceIndexColumns.size(); i++) {
								String sourceIndexColumnName = sourceIndexColumns.get(i);
								String targetIndexColumnName = targetIndexColumns.get(i);
								// 如果索引关联的是维度项字段就需要单独处理
								if (sourceIndexColumnName.contains("_")
										&& sourceIndex.getArrayItem(sourceIndexColumnName) != null) {
									if (!targetIndexColumnName.contains("_")
											|| targetIndex.getArrayItem(targetIndexColumnName) == null) {
										indexChange=true;
										break;
									}
									TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName.substring(0,sourceIndexColumnName.lastIndexOf("_")));
									TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName.substring(0,	targetIndexColumnName.lastIndexOf("_")));
									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange=true;
										break;
									}
									ArrayItem sourceArrayItem = sourceField.getArrayItemByName(sourceIndexColumnName.substring(sourceIndexColumnName.lastIndexOf("_") + 1));
									ArrayItem targetArrayItem = targetField.getArrayItemByName(targetIndexColumnName.substring(targetIndexColumnName.lastIndexOf("_") + 1));
									if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
										indexChange=true;
										break;
									}
								} else {
									// Plain columns compare field ids, so a renamed column alone
									// does not mark the index as changed.
									TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName);
									if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
										indexChange=true;
										break;
									}
									TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName);
									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange=true;
										break;
									}
								}
							}
						}
						if(indexChange)
						{
							TableIndex index=sourceIndex.clone();
							//如果表名修改了，那么这里索引需要改成新的数据库表名
							index.setTableName(targetTable.getTableName());
							database.dropIndex(index);
						}
					}
				}
			}
		}
	}
	/**
	 * Step six: uses the same change test as changeIndexsPre to create the target version of each
	 * changed index, then creates indexes that are new in the target.
	 */
	private void changeIndexs(Collection<String> tables,Collection<Table> sourceTables,Collection<Table> targetTables,Database database,ProgressMonitor monitor) {
		// 表索引修改，new添加
		for (String tableId : tables) {
			log.debug("changeIndexs "+tableId);
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);
			if (sourceTable != null&& targetTable != null) {
				List<TableIndex> sourceIndexs=sourceTable.getTableIndexs();
				for (TableIndex sourceIndex : sourceIndexs) {
					TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if(targetIndex!=null)
					{
						boolean indexChange=false;
						//索引是否发生修改
						if(!sourceIndex.getIndexName().equals(targetIndex.getIndexName()))
						{
							indexChange=true;
						}else if(sourceIndex.isUnique()!=targetIndex.isUnique())
						{
							indexChange=true;
						}else if(sourceIndex.getIndexFields().size()!=targetIndex.getIndexFields().size())
						{
							indexChange=true;
						}else 
						{
							List<String> sourceIndexColumns = sourceIndex.getIndexFields();
							List<String> targetIndexColumns = targetIndex.getIndexFields();
							for (int i = 0; i < sourceIndexColumns.size(); i++) {
								String sourceIndexColumnName = sourceIndexColumns.get(i);
								String targetIndexColumnName = targetIndexColumns.get(i);
								// 如果索引关联的是维度项字段就需要单独处理
								if (sourceIndexColumnName.contains("_")
										&& sourceIndex.getArrayItem(sourceIndexColumnName) != null) {
									if (!targetIndexColumnName.contains("_")
											|| targetIndex.getArrayItem(targetIndexColumnName) == null) {
										indexChange=true;
										break;
									}
									TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName.substring(0,sourceIndexColumnName.lastIndexOf("_")));
									TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName.substring(0,	targetIndexColumnName.lastIndexOf("_")));
									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange=true;
										break;
									}
									ArrayItem sourceArrayItem = sourceField.getArrayItemByName(sourceIndexColumnName.substring(sourceIndexColumnName.lastIndexOf("_") + 1));
									ArrayItem targetArrayItem = targetField.getArrayItemByName(targetIndexColumnName.substring(targetIndexColumnName.lastIndexOf("_") + 1));
									if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
										indexChange=true;
										break;
									}
								} else {
									TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName);
									if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
										indexChange=true;
										break;
									}
									TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName);
									if (!sourceField.getFieldId().equals(targetField.getFieldId())) {
										indexChange=true;
										break;
									}
								}
							}
						}
						if(indexChange)
						{
							TableIndex index=sourceIndex.clone();
							//如果表名修改了，那么这里索引需要改成新的数据库表名
							index.setTableName(targetTable.getTableName());
							// changeIndexsPre has dropped changed indexes, so finding this one
							// still present means the name is taken; the throw rolls back the
							// whole modification.
							if(database.exitIndex(index))
							{
								 throw new ERPException(ERPExceptionType.ERROR,String.format("数据库【%s】表【%s】索引新增失败，索引已存在", targetTable.getTableName(),targetIndex.getIndexName()));
							}
							database.createIndex(targetIndex);
							monitor.onWorked(tableId, sourceTable.getTableName(), String
									.format("【%s】表【%s】索引调整", targetTable.getTableName(), targetIndex.getIndexName()));
						}
					}
				}
				List<TableIndex> targetIndexs=targetTable.getTableIndexs();
				for (TableIndex targetIndex : targetIndexs) {
					 
					// Indexes whose id is absent from the source are created last.
					if (sourceTable.getTableIndexById(targetIndex.getIndexId()) == null)
					{
						database.createIndex(targetIndex);
						monitor.onWorked(tableId,sourceTable.getTableName(),String
								.format("【%s】表新增【%s】索引", targetTable.getTableName(), targetIndex.getIndexName()));
					}
				}
			}
		}
	}
	
	
	/**
	 * Linear search returning the first table with the given id, or null when none matches.
	 */
	private Table searchTableForId(String tableId,Collection<Table> tables)
	{
		for(Table table:tables)
		{
			if(table.getTableId().equals(tableId))
			{
				return table;
			}
		}
		return null;
	}
	/**
	 * Exact, case-sensitive search by table name returning the first match, or null when none
	 * matches.
	 */
	private Table searchTableForName(String tableName,Collection<Table> tables)
	{
		for(Table table:tables)
		{
			if(table.getTableName().equals(tableName))
			{
				return table;
			}
		}
		return null;
	}
	 
	 
}
