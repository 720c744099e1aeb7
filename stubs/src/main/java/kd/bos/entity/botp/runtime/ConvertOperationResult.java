// Stand-in for the Kingdee platform's ConvertOperationResult: the unsaved target bills a push built, with one report
// per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public class ConvertOperationResult {
	private final List<DynamicObject> targets = new ArrayList<>();
	private final List<SourceBillReport> billReports = new ArrayList<>();

	public boolean isSuccess() {
		for (SourceBillReport report : billReports) {
			if (!report.isFullSuccess()) {
				return false;
			}
		}
		return true;
	}

	public String getMessage() {
		return isSuccess() ? "" : "下推失败：";
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	/** The target bills built; references held by id are read with the reader (entity records, not entry rows). */
	public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, DynamicObject[]> reader, DynamicObjectType type) {
		for (DynamicObject target : targets) {
			loadReferences(target, reader);
		}
		return new ArrayList<>(targets);
	}

	private static void loadReferences(DynamicObject obj, BiFunction<Object[], DynamicObjectType, DynamicObject[]> reader) {
		for (String name : obj.valueNames()) {
			Object v = obj.rawValue(name);
			DynamicProperty p = obj.getDataEntityType().getProperty(name);
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					loadReferences(row, reader);
				}
			} else if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject) && DynamicObject.toLong(v) != 0L) {
				String base = ((BasedataProp) p).getBaseEntityId();
				if (base != null && base.indexOf('.') < 0) {
					DynamicObject[] found = reader.apply(new Object[] { v }, EntityMetadataCache.getDataEntityType(base));
					if (found.length > 0) {
						obj.set(name, found[0]);
					}
				}
			}
		}
	}

	/** Adds a target bill built by the push (stand-in accessor for ConvertServiceHelper). */
	public void addTarget(DynamicObject target) {
		targets.add(target);
	}
}
