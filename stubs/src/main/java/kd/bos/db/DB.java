// Stand-in for the Kingdee platform's DB: raw SQL on an in-memory H2 database, made on first use with the tables
// of stubs/src/main/resources/standin-ddl.sql. An "update <table> set <col> = ?, ... where <col> = ? and ..." on the
// table of a stored entity (its head "t_<entity>" or an entry "t_<entity>_<entry>", the types' aliases) that H2 does
// not hold is applied to the store's records instead, as the ORM serves them: column "f<name>" is field <name>, "fid"
// the bill's id, "fentryid" the entry row's id (not undone by a transaction rollback).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

/**
 * Each method here ignores its route, and queryDataSet also ignores its algoKey: every statement
 * runs on the one H2 database that connect() opens. The platform instead picks the database by the
 * route.
 */
public class DB {
	private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=TRUE";
	private static boolean created;
	private static final Pattern UPDATE = Pattern.compile("^\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\\?\\s*$");

	/** A connection to the stand-in's database; its tables are created on first use. */
	public static synchronized Connection connect() throws SQLException {
		Connection c = DriverManager.getConnection(URL);
		if (!created) {
			created = true;
			try (InputStream in = DB.class.getResourceAsStream("/standin-ddl.sql"); Statement st = c.createStatement()) {
				for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!ddl.trim().isEmpty()) {
						st.execute(ddl);
					}
				}
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		return c;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<String> keys = new ArrayList<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					keys.add(md.getColumnLabel(i).toLowerCase());
				}
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] row = new Object[keys.size()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
				return new ORMImpl.RowSet(keys, rows);
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		if (updateStore(sql, params.isEmpty() ? new Object[0] : params.get(0), false) >= 0) {
			int[] counts = new int[params.size()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = updateStore(sql, params.get(i), true);
			}
			return counts;
		}
		return run(c -> {
			int[] counts = new int[params.size()];
			for (int i = 0; i < counts.length; i++) {
				try (PreparedStatement ps = prepare(c, sql, params.get(i))) {
					counts[i] = ps.executeUpdate();
				}
			}
			return counts;
		});
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		if (updateStore(sql, params, true) >= 0) {
			return false;
		}
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, params)) {
				return ps.execute();
			}
		});
	}

	/**
	 * Applies an update of a stored entity's table to the store and gives the number of records it changes (only
	 * checks the statement, giving 0, when not apply); -1 when the statement is not such an update or H2 holds its
	 * table.
	 */
	private static int updateStore(String sql, Object[] params, boolean apply) {
		Matcher m = UPDATE.matcher(sql);
		if (!m.matches() || run(c -> {
			try (ResultSet rs = c.getMetaData().getTables(null, null, m.group(1).toUpperCase(), null)) {
				return rs.next();
			}
		})) {
			return -1;
		}
		for (String entity : ORMImpl.entities()) {
			MainEntityType head = EntityMetadataCache.getDataEntityType(entity);
			DynamicObjectType table = head.getAlias().equalsIgnoreCase(m.group(1)) ? head : null;
			for (EntityType entry : head.getAllEntities().values()) {
				table = table == null && entry.getAlias().equalsIgnoreCase(m.group(1)) ? entry : table;
			}
			if (table == null) {
				continue;
			}
			List<String> sets = columns(m.group(2).split(","), sql);
			List<String> wheres = columns(m.group(3).split("(?i)\\s+and\\s+"), sql);
			if (!apply) {
				return 0;
			}
			int count = 0;
			for (DynamicObject bill : ORMImpl.loadAll(entity)) {
				List<DynamicObject> rows = new ArrayList<>();
				rowsOf(bill, table, rows);
				boolean changed = false;
				for (DynamicObject row : rows) {
					boolean match = true;
					for (int i = 0; i < wheres.size() && match; i++) {
						match = QFilter.compareValues(columnValue(bill, row, wheres.get(i)), params[sets.size() + i]) == 0;
					}
					for (int i = 0; match && i < sets.size(); i++) {
						row.set(fieldOf(row, sets.get(i)), params[i]);
					}
					changed |= match;
					count += match ? 1 : 0;
				}
				if (changed) {
					ORMImpl.save(bill);
				}
			}
			return count;
		}
		return -1;
	}

	private static List<String> columns(String[] items, String sql) {
		List<String> columns = new ArrayList<>();
		for (String item : items) {
			Matcher m = PARAM.matcher(item);
			if (!m.matches()) {
				throw new IllegalStateException("stand-in: only \"<column> = ?\" items on a stored entity's table: " + sql);
			}
			columns.add(m.group(1));
		}
		return columns;
	}

	private static void rowsOf(DynamicObject obj, DynamicObjectType table, List<DynamicObject> rows) {
		if (obj.getDataEntityType() == table) {
			rows.add(obj);
			return;
		}
		for (String name : obj.valueNames()) {
			Object v = obj.rawValue(name);
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rowsOf(row, table, rows);
				}
			}
		}
	}

	private static Object columnValue(DynamicObject bill, DynamicObject row, String column) {
		if ("fid".equalsIgnoreCase(column)) {
			return bill.getPkValue();
		}
		if ("fentryid".equalsIgnoreCase(column)) {
			return row.getPkValue();
		}
		return row.get(fieldOf(row, column));
	}

	private static String fieldOf(DynamicObject row, String column) {
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			if (column.equalsIgnoreCase(p.getAlias())) {
				return p.getName();
			}
		}
		return column.toLowerCase().startsWith("f") ? column.substring(1).toLowerCase() : column.toLowerCase();
	}

	private interface Work<T> {
		T apply(Connection c) throws SQLException;
	}

	private static <T> T run(Work<T> work) {
		TXHandle tx = TX.current();
		try {
			if (tx != null) {
				return work.apply(tx.getConnection());
			}
			try (Connection c = connect()) {
				return work.apply(c);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
		}
		return ps;
	}
}
