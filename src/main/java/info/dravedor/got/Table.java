/*
 * Holds one table's definition: its id and name plus ordered lists of fields and indexes. It also
 * offers lookups by name or id and a helper that returns the field before a given one in that
 * order. The lists are returned directly, so a caller that changes them changes the table.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据表结构：字段与索引按加入顺序保存。GOT名称与数据库名称相同。
 */
public class Table {
	private String tableId;
	private String tableName;
	private List<TableField> tableFields = new ArrayList<TableField>();
	private List<TableIndex> tableIndexs = new ArrayList<TableIndex>();
	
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
	
	public String getGOTTableName() {
		return tableName;
	}
	
	public String getDBTableName() {
		return tableName;
	}
	
	public void addTableField(TableField tableField) {
		tableFields.add(tableField);
	}
	
	public void addAllTableField(List<TableField> tableFields) {
		this.tableFields.addAll(tableFields);
	}
	
	public void addTableIndex(TableIndex tableIndex) {
		tableIndexs.add(tableIndex);
	}
	
	public void addAllTableIndex(List<TableIndex> tableIndexs) {
		this.tableIndexs.addAll(tableIndexs);
	}
	
	public List<TableField> getTableFields() {
		return tableFields;
	}
	
	public List<TableIndex> getTableIndexs() {
		return tableIndexs;
	}
	
	/**
	 * 主键索引，不存在时返回null。
	 */
	public TableIndex getPrimaryIndex() {
		// Returns the first index flagged as primary, so any later index with the same flag is
		// never reached.
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.isPrimarykey()) {
				return tableIndex;
			}
		}
		return null;
	}
	
	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields) {
			if (tableField.getFieldName().equals(fieldName)) {
				return tableField;
			}
		}
		return null;
	}
	
	public TableField getTableFieldById(String fieldId) {
		for (TableField tableField : tableFields) {
			// A null id never matches, not even a field whose own id is null.
			if (fieldId != null && fieldId.equals(tableField.getFieldId())) {
				return tableField;
			}
		}
		return null;
	}
	
	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexs) {
			if (tableIndex.getIndexName().equals(indexName)) {
				return tableIndex;
			}
		}
		return null;
	}
	
	public TableIndex getTableIndexById(String indexId) {
		for (TableIndex tableIndex : tableIndexs) {
			if (indexId != null && indexId.equals(tableIndex.getIndexId())) {
				return tableIndex;
			}
		}
		return null;
	}
	
	/**
	 * 字段的前一个字段，第一个字段返回null。
	 */
	public TableField getFirstTableField(TableField tableField) {
		// indexOf relies on equals, which TableField does not override, so only the same instance
		// is found. For fields [A, B, C], B gives A and A gives null, and a field not in the list
		// gives -1 and so null.
		int index = tableFields.indexOf(tableField);
		return index > 0 ? tableFields.get(index - 1) : null;
	}
}
