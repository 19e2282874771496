/*
 * Describes one index: its owning table, id and name, unique and primary flags, its columns in
 * order, and a map from column name to the array item that column stands for. clone copies the
 * column list and the map, so a copy can be edited without changing the original.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表索引。维度项索引列名为“字段名_维度项名”，并记录该列对应的维度项名称。
 */
public class TableIndex implements Cloneable {
	private String tableId;
	private String tableName;
	private String indexId;
	private String indexName;
	private boolean unique;
	private boolean primarykey;
	private boolean cluster;
	/**
	 * Column names in index order; the plain, DB and GOT getters all return this same list.
	 */
	private List<String> indexFields = new ArrayList<String>();
	/**
	 * Keyed by column name, for example Dim_Dept mapped to Dept; columns of ordinary fields have
	 * no entry.
	 */
	private Map<String, String> arrayItems = new HashMap<String, String>();
	
	public String getTableId() {
		return tableId;
	}
	
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getDBTableName() {
		return tableName;
	}
	
	public String getIndexId() {
		return indexId;
	}
	
	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}
	
	public String getIndexName() {
		return indexName;
	}
	
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	public String getDBIndexName() {
		return indexName;
	}
	
	public String getGOTIndexName() {
		return indexName;
	}
	
	public boolean isUnique() {
		return unique;
	}
	
	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	
	public boolean isPrimarykey() {
		return primarykey;
	}
	
	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}
	
	public void setCluster(boolean cluster) {
		this.cluster = cluster;
	}
	
	public void addIndexField(String indexField) {
		indexFields.add(indexField);
	}
	
	public void addIndexFields(List<String> indexFields) {
		this.indexFields.addAll(indexFields);
	}
	
	public List<String> getIndexFields() {
		return indexFields;
	}
	
	public List<String> getDBIndexFields() {
		return indexFields;
	}
	
	public List<String> getGOTIndexFields() {
		return indexFields;
	}
	
	/**
	 * 记录索引列对应的维度项名称。
	 */
	public void setArrayItem(String column, String itemName) {
		// A later call for the same column replaces the earlier item name.
		arrayItems.put(column, itemName);
	}
	
	/**
	 * 索引列对应的维度项名称，普通字段列返回null。
	 */
	public String getArrayItem(String column) {
		return arrayItems.get(column);
	}
	
	@Override
	public TableIndex clone() {
		try {
			// Object.clone would share the list and the map, so both are replaced with copies; the
			// names and flags are immutable or primitive.
			TableIndex tableIndex = (TableIndex) super.clone();
			tableIndex.indexFields = new ArrayList<String>(indexFields);
			tableIndex.arrayItems = new HashMap<String, String>(arrayItems);
			return tableIndex;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
