// Stand-in for the Kingdee platform's Row: one row of a DataSet, read by name or by select position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
	Object get(String key);

	Object get(int index);

	BigDecimal getBigDecimal(String key);

	Boolean getBoolean(String key);

	Date getDate(String key);

	Integer getInteger(String key);

	Long getLong(String key);

	Long getLong(int index);

	String getString(String key);
}
