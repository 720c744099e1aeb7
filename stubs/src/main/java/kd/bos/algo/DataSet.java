// Stand-in for the Kingdee platform's DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
	boolean hasNext();

	Row next();

	@Override
	void close();

	boolean isEmpty();

	@Override
	Iterator<Row> iterator();
}
