// Stand-in for the Kingdee platform's RequestContext: the current user is the first user (lowest id) in the store's
// bos_user; the trace id is one per thread.
package kd.bos.context;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;

public class RequestContext {
	private static final ThreadLocal<String> TRACE = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

	public static RequestContext get() {
		return new RequestContext();
	}

	public long getCurrUserId() {
		long id = 0L;
		for (DynamicObject user : ORMImpl.loadAll("bos_user")) {
			long userId = DynamicObject.toLong(user.getPkValue());
			id = id == 0L || userId < id ? userId : id;
		}
		return id;
	}

	public String getUserId() {
		return String.valueOf(getCurrUserId());
	}

	public String getAccountId() {
		return "standin";
	}

	public String getTraceId() {
		return TRACE.get();
	}
}
