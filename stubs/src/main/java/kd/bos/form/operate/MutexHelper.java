// Stand-in for the Kingdee platform's MutexHelper: network locks held in memory, keyed by entity, data id and
// operation; a lock held already cannot be taken again until it is released.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {
	private static final Set<String> HELD = new HashSet<>();

	public static synchronized boolean require(String entity, Object id, String opKey, boolean strict, StringBuilder msg) {
		if (HELD.add(key(entity, String.valueOf(id), opKey))) {
			return true;
		}
		msg.append(String.format("数据（%s %s）正在被操作“%s”锁定，请稍后再试。", entity, id, opKey));
		return false;
	}

	public static synchronized void release(String entity, String opKey, String id) {
		HELD.remove(key(entity, id, opKey));
	}

	private static String key(String entity, String id, String opKey) {
		return entity + "#" + id + "#" + opKey;
	}
}
