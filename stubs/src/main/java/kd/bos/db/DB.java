// Stand-in for the Kingdee platform's DB: raw SQL on an in-memory H2 database, made on first use with the tables
// of stubs/src/main/resources/standin-ddl.sql.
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

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.ORMImpl;

public class DB {
	private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=TRUE";
	private static boolean created;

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
		return run(c -> {
			try (PreparedStatement ps = prepare(c, sql, params)) {
				return ps.execute();
			}
		});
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
