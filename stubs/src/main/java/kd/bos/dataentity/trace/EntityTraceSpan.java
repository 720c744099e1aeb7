// Stand-in for the Kingdee platform's EntityTraceSpan: a trace span that records nothing.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

	@Override
	public void close() {
	}
}
