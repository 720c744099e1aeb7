// Stand-in for the Kingdee platform's EntityTracer: tracing is off, so no span is made.
package kd.bos.dataentity.trace;

public class EntityTracer {

	public static EntityTraceSpan create(String type, String name) {
		return null;
	}
}
