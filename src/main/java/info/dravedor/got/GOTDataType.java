/*
 * Lists the field data types and, for each one, the SQL default text written when a column is
 * defined, or null where no default is written.
 */
package info.dravedor.got;

/**
 * GOT字段数据类型，带有建表时写入的列默认值（与DMDatabaseImpl写入的默认值一致，无默认值时为null）。
 */
public enum GOTDataType {
	String("''"), Long("0"), Decimal("0"), Date(null), Time(null), DateTime(null), Boolean("0"), Enum("0"), Component("''"), Blob(null), Clob(null);
	
	private final java.lang.String defalutValue;
	
	private GOTDataType(java.lang.String defalutValue) {
		this.defalutValue = defalutValue;
	}
	
	/**
	 * 列默认值的SQL文本，例如String为''，Long为0；日期、时间与大字段没有默认值，返回null。
	 */
	public java.lang.String getDefalutValue() {
		return defalutValue;
	}
}
