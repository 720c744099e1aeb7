// Stand-in for the Kingdee platform's ConvertServiceHelper: a push builds new, unsaved target bills from the selected
// source rows in the store, copying the source's values, and fills the link rows (<entry>_lk / billhead_lk with
// stableid, sbillid, sid) that BFTrackerServiceHelper reads back once the targets are saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;

/**
 * How targets are built:
 * <ul>
 * <li>rows of an entry selected, target entity other than the source (order → component list): one target per row;
 * the head takes the source head's values, then the row's; {@code orderid} = source pk (text), {@code orderentryid}
 * = the row; link in {@code billhead_lk};</li>
 * <li>rows of an entry selected, target entity the source's own (a list made from another list's rows, which serves one
 * operation): one target per operation ({@code oprno} + {@code processseq}) of the rows, each built as below;</li>
 * <li>otherwise one target per source bill, head values copied; each source entry (only the selected rows when rows
 * are selected) goes to the target entry of the same key, except for the rules that put another module's rows into
 * a component list's {@code stockentry} (below); each row gets one {@code <entry>_lk} link row.</li>
 * </ul>
 * Every target gets {@code sourcebillid} = source pk, {@code billstatus} "A" and the target's default bill type.
 */
public class ConvertServiceHelper {

	/** Rules whose source rows (entry "entryentity") become component-list rows: card material command, plan order. */
	private static final Map<String, String[]> ENTRY_MAPS = new HashMap<>();
	static {
		String[] toStockEntry = { "entryentity", "stockentry" };
		for (String rule : Arrays.asList("1392938988158872576", "1361593636919432192", "1365917676513389568", "1513758473144307712")) {
			ENTRY_MAPS.put(rule, toStockEntry);
		}
	}

	private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "billtype", "seq", "sourcebillid"));

	/**
	 * Beyond choosing an entry map, the rule id is ignored here. The platform maps fields as the
	 * conversion rule defines, while this stub copies values of the same name.
	 */
	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		Map<String, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			byBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
		}
		for (Map.Entry<String, List<ListSelectedRow>> e : byBill.entrySet()) {
			DynamicObject bill = ORMImpl.load(source, e.getKey());
			if (bill == null) {
				result.getBillReports().add(new SourceBillReport(false, String.format("源单%s（%s）不存在。", e.getKey(), source)));
				continue;
			}
			String entryKey = e.getValue().get(0).getEntryEntityKey();
			Set<String> rowIds = new HashSet<>();
			for (ListSelectedRow row : e.getValue()) {
				if (row.getEntryPrimaryKeyValue() != null) {
					rowIds.add(String.valueOf(row.getEntryPrimaryKeyValue()));
				}
			}
			String missing = missingRows(bill, entryKey, rowIds);
			if (missing != null) {
				result.getBillReports().add(new SourceBillReport(false, missing));
				continue;
			}
			if (entryKey != null && !source.equals(target)) {
				for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
					if (rowIds.isEmpty() || rowIds.contains(String.valueOf(row.getPkValue()))) {
						result.addTarget(targetOfRow(bill, entryKey, row, target));
					}
				}
			} else if (entryKey != null) {
				Map<String, Set<String>> byOpr = new LinkedHashMap<>();
				for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
					String id = String.valueOf(row.getPkValue());
					if (rowIds.isEmpty() || rowIds.contains(id)) {
						byOpr.computeIfAbsent(row.getString("oprno") + "_" + row.getString("processseq"), k -> new HashSet<>()).add(id);
					}
				}
				for (Set<String> ids : byOpr.values()) {
					result.addTarget(targetOfBill(bill, entryKey, ids, target, null));
				}
			} else {
				result.addTarget(targetOfBill(bill, entryKey, rowIds, target, ENTRY_MAPS.get(args.getRuleId())));
			}
			result.getBillReports().add(new SourceBillReport(true, null));
		}
		return result;
	}

	private static String missingRows(DynamicObject bill, String entryKey, Set<String> rowIds) {
		if (entryKey == null) {
			return null;
		}
		Set<String> left = new HashSet<>(rowIds);
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			left.remove(String.valueOf(row.getPkValue()));
		}
		return left.isEmpty() ? null : String.format("源单%s的分录%s不存在。", bill.getPkValue(), left);
	}

	private static DynamicObject newTarget(DynamicObject bill, String target) {
		DynamicObject t = ORM.create().newDynamicObject(target);
		copyValues(bill, t);
		t.set("billstatus", "A");
		t.set("billtype", BillTypeQueryHelper.getBillTypesCache(target));
		t.set("sourcebillid", bill.getPkValue());
		return t;
	}

	private static DynamicObject targetOfRow(DynamicObject bill, String entryKey, DynamicObject row, String target) {
		DynamicObject t = newTarget(bill, target);
		copyValues(row, t);
		String source = bill.getDataEntityType().getName();
		t.set("orderid", String.valueOf(bill.getPkValue()));
		BasedataProp ref = t.getDataEntityType().referenceFor("orderentryid");
		ref.setBaseEntityId(source + "." + entryKey);
		t.set("orderentryid", row.getPkValue());
		addLink(t.getDynamicObjectCollection("billhead_lk"), "billhead_lk", source, entryKey, bill, row);
		return t;
	}

	private static DynamicObject targetOfBill(DynamicObject bill, String entryKey, Set<String> rowIds, String target, String[] entryMap) {
		DynamicObject t = newTarget(bill, target);
		String source = bill.getDataEntityType().getName();
		for (String name : bill.valueNames()) {
			Object v = bill.rawValue(name);
			if (!(v instanceof DynamicObjectCollection) || v instanceof MulBasedataDynamicObjectCollection || name.endsWith("_lk")
					|| (entryKey != null && !entryKey.equals(name))) {
				continue;
			}
			String targetKey = entryMap != null && entryMap[0].equals(name) ? entryMap[1] : name;
			DynamicObjectCollection rows = t.getDynamicObjectCollection(targetKey);
			for (DynamicObject row : (DynamicObjectCollection) v) {
				if (entryKey != null && !rowIds.isEmpty() && !rowIds.contains(String.valueOf(row.getPkValue()))) {
					continue;
				}
				DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
				rows.add(r);
				copyValues(row, r);
				r.set("seq", rows.size());
				addLink(r.getDynamicObjectCollection(targetKey + "_lk"), targetKey + "_lk", source, name, bill, row);
			}
		}
		return t;
	}

	/** Copies the plain values and references (not entries, links or ids) of one object onto another. */
	private static void copyValues(DynamicObject from, DynamicObject to) {
		for (String name : from.valueNames()) {
			Object v = from.rawValue(name);
			if (NOT_COPIED.contains(name) || name.endsWith("_lk") || v instanceof DynamicObjectCollection) {
				continue;
			}
			DynamicProperty p = from.getDataEntityType().getProperty(name);
			if (p instanceof BasedataProp && !(v instanceof DynamicObject)) {
				BasedataProp ref = to.getDataEntityType().referenceFor(name);
				if (ref.getBaseEntityId() == null) {
					ref.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
				}
			}
			to.set(name, v);
		}
	}

	private static void addLink(DynamicObjectCollection links, String lkKey, String source, String sourceEntry, DynamicObject bill,
			DynamicObject row) {
		DynamicObject link = new DynamicObject(links.getDynamicObjectType());
		links.add(link);
		link.set(lkKey + "_stableid", EntityMetadataCache.loadTableDefine(source, sourceEntry).getTableId());
		link.set(lkKey + "_sbillid", bill.getPkValue());
		link.set(lkKey + "_sid", row.getPkValue());
	}
}
