// Stand-in for the Kingdee platform's ConvertOperationResult: not written yet (compile only).
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
	public boolean isSuccess() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public String getMessage() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public List<SourceBillReport> getBillReports() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, DynamicObject[]> reader, DynamicObjectType type) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
