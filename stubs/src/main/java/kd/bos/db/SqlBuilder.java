// Stand-in for the Kingdee platform's SqlBuilder: SQL text with its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder() {
	}

	public SqlBuilder append(String text, Object... args) {
		sql.append(text);
		params.addAll(Arrays.asList(args));
		return this;
	}

	public SqlBuilder appendIn(String column, Object[] values) {
		sql.append(' ').append(column).append(" IN (");
		sql.append(values.length == 0 ? "NULL" : String.join(",", Collections.nCopies(values.length, "?")));
		sql.append(") ");
		params.addAll(Arrays.asList(values));
		return this;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}
}
