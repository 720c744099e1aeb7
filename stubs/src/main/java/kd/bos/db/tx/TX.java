// Stand-in for the Kingdee platform's TX: a new transaction whose statements (through kd.bos.db.DB on this thread)
// share one H2 connection until the handle is closed.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
	private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	public static TXHandle requiresNew() {
		try {
			Connection c = DB.connect();
			c.setAutoCommit(false);
			TXHandle handle = new TXHandle(c);
			CURRENT.set(handle);
			return handle;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The open transaction of this thread, or null. */
	public static TXHandle current() {
		return CURRENT.get();
	}

	static void end(TXHandle handle) {
		if (CURRENT.get() == handle) {
			CURRENT.remove();
		}
	}
}
