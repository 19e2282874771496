/*
 * Describes one table column in data-dictionary terms: type, nullability, default, length,
 * precision and scale, auto-increment, and for Component fields a list of ArrayItem entries that
 * are each expanded into their own column. ArrayItem is an inner class bound to the field that
 * created it. clone keeps that binding consistent by making the copied field the owner of the
 * copied items.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表字段。维度（Component）字段没有自己的列，每个维度项保存为“字段名_维度项名”列。
 */
public class TableField implements Cloneable {
	private String tableId;
	private String tableName;
	private String fieldId;
	private String fieldName;
	private GOTDataType dataType;
	private boolean allowNull;
	private String defaultValue;
	/**
	 * Maximum character count, used as the VARCHAR length for String fields.
	 */
	private int max_length;
	/**
	 * Decimal places; MySQL column definitions use it in DECIMAL(38,scale).
	 */
	private int scale;
	private int precision;
	private boolean autoIncrement;
	/**
	 * Ordered, and this order decides where item columns are placed when they are created or
	 * reordered.
	 */
	private List<ArrayItem> arrayItems = new ArrayList<ArrayItem>();
	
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
	
	public String getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getGOTFieldName() {
		return fieldName;
	}
	
	public String getDBFieldName() {
		return fieldName;
	}
	
	public GOTDataType getDataType() {
		return dataType;
	}
	
	public void setDataType(GOTDataType dataType) {
		this.dataType = dataType;
	}
	
	public boolean isAllowNull() {
		return allowNull;
	}
	
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public int getMax_length() {
		return max_length;
	}
	
	public void setMax_length(int max_length) {
		this.max_length = max_length;
	}
	
	public int getScale() {
		return scale;
	}
	
	public void setScale(int scale) {
		this.scale = scale;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public void setPrecision(int precision) {
		this.precision = precision;
	}
	
	public boolean isAutoIncrement() {
		return autoIncrement;
	}
	
	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}
	
	public List<ArrayItem> getArrayItems() {
		return arrayItems;
	}
	
	public void addArrayItem(ArrayItem arrayItem) {
		arrayItems.add(arrayItem);
	}
	
	public ArrayItem getArrayItemByName(String itemName) {
		for (ArrayItem arrayItem : arrayItems) {
			// Case-sensitive exact match, and the first item with that name wins.
			if (arrayItem.getItemName().equals(itemName)) {
				return arrayItem;
			}
		}
		return null;
	}
	
	public ArrayItem getArrayItemById(String itemId) {
		for (ArrayItem arrayItem : arrayItems) {
			if (itemId != null && itemId.equals(arrayItem.getItemId())) {
				return arrayItem;
			}
		}
		return null;
	}
	
	/**
	 * 维度项的前一个维度项，第一个维度项返回null。
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		// Uses the same identity-based predecessor lookup as Table.getFirstTableField: for items
		// [X, Y], Y gives X and X gives null.
		int index = arrayItems.indexOf(arrayItem);
		return index > 0 ? arrayItems.get(index - 1) : null;
	}
	
	/**
	 * 复制字段及其维度项，复制出的维度项属于复制出的字段。
	 */
	@Override
	public TableField clone() {
		try {
			// Object.clone copies every field shallowly, so the list is replaced next to stop the
			// copy from sharing items with this field.
			TableField tableField = (TableField) super.clone();
			tableField.arrayItems = new ArrayList<ArrayItem>();
			for (ArrayItem arrayItem : arrayItems) {
				// Each copy is rebound to the new field, so its getTableField() points at the
				// clone rather than at this field.
				tableField.arrayItems.add(arrayItem.copyTo(tableField));
			}
			return tableField;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 维度项，通过field.new ArrayItem()创建，属于创建它的字段。
	 */
	public class ArrayItem implements Cloneable {
		/**
		 * Set from the enclosing instance when the item is created; only copyTo changes it
		 * afterwards.
		 */
		private TableField tableField = TableField.this;
		private String itemId;
		private String itemName;
		private GOTDataType dataType;
		private String defaultValue;
		private int max_length;
		private int scale;
		
		public TableField getTableField() {
			return tableField;
		}
		
		public String getItemId() {
			return itemId;
		}
		
		public void setItemId(String itemId) {
			this.itemId = itemId;
		}
		
		public String getItemName() {
			return itemName;
		}
		
		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
		
		public GOTDataType getDataType() {
			return dataType;
		}
		
		public void setDataType(GOTDataType dataType) {
			this.dataType = dataType;
		}
		
		public String getDefaultValue() {
			return defaultValue;
		}
		
		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}
		
		public int getMax_length() {
			return max_length;
		}
		
		public void setMax_length(int max_length) {
			this.max_length = max_length;
		}
		
		public int getScale() {
			return scale;
		}
		
		public void setScale(int scale) {
			this.scale = scale;
		}
		
		private ArrayItem copyTo(TableField tableField) throws CloneNotSupportedException {
			// Makes a shallow copy of the item's values; the owner is reassigned on the next line
			// because Object.clone would keep the old one.
			ArrayItem arrayItem = (ArrayItem) super.clone();
			arrayItem.tableField = tableField;
			return arrayItem;
		}
		
		/**
		 * 复制维度项，其getTableField()也是复制品，修改它不影响原字段。
		 */
		@Override
		public ArrayItem clone() {
			try {
				// Cloning the owner first gives the copy a separate field, and this item's values
				// are then copied onto it.
				return copyTo(tableField.clone());
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
