// Stand-in for the Kingdee platform's TXHandle: a transaction on the stand-in's H2 database, committed on close
// unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	private final Connection connection;
	private boolean rollback;

	TXHandle(Connection connection) {
		this.connection = connection;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			TX.end(this);
		}
	}

	public Connection getConnection() {
		return connection;
	}
}
