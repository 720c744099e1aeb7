// Stand-in for the Kingdee platform's BFTrackerServiceHelper: reads the links that target bills in the store carry
// (link rows "<entry>_lk" with <entry>_lk_stableid / _sbillid / _sid, and "billhead_lk" on the head) and follows
// them downstream.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.impl.ORMImpl;

public class BFTrackerServiceHelper {

	/** Every downstream bill of the given bills, all levels, by target entity. */
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		List<Link> links = scan();
		Map<String, HashSet<Long>> result = new HashMap<>();
		Set<String> seen = new HashSet<>();
		List<Object[]> frontier = new ArrayList<>();
		for (Long id : ids) {
			frontier.add(new Object[] { entity, id });
		}
		while (!frontier.isEmpty()) {
			List<Object[]> next = new ArrayList<>();
			for (Object[] bill : frontier) {
				for (Link l : links) {
					if (l.sourceEntity().equals(bill[0]) && l.sBill.equals(bill[1]) && seen.add(l.tEntity + "#" + l.tBill)) {
						result.computeIfAbsent(l.tEntity, k -> new HashSet<>()).add(l.tBill);
						next.add(new Object[] { l.tEntity, l.tBill });
					}
				}
			}
			frontier = next;
		}
		return result;
	}

	/** The rows made directly from each bill (a list for every id). */
	public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
		Map<Long, List<BFRow>> result = new LinkedHashMap<>();
		for (Long id : ids) {
			result.put(id, new ArrayList<>());
		}
		for (Link l : scan()) {
			if (l.sourceEntity().equals(entity) && result.containsKey(l.sBill)) {
				BFRow row = new BFRow();
				row.setSId(l.sourceRow());
				row.setId(l.targetRow());
				result.get(l.sBill).add(row);
			}
		}
		return result;
	}

	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
		return roots(entity, null, billIds, null, option);
	}

	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		return roots(entity, EntityMetadataCache.loadTableDefine(entity, entryKey).getTableId(), billIds, entryIds, option);
	}

	/** One node per source row that has rows downstream, with the tree below it (one level when only direct links are asked). */
	private static List<BFRowLinkDownNode> roots(String entity, Long tableId, Long[] billIds, Long[] entryIds, OperateOption option) {
		boolean direct = option != null && "true".equals(option.getVariableValue("botp_track_only_dirt_link", "false"));
		List<Link> links = scan();
		Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
		Set<Long> rows = entryIds == null ? null : new HashSet<>(Arrays.asList(entryIds));
		Map<BFRowId, BFRowLinkDownNode> roots = new LinkedHashMap<>();
		for (Link l : links) {
			if (l.sourceEntity().equals(entity) && bills.contains(l.sBill) && (tableId == null || tableId.equals(l.sTable))
					&& (rows == null || rows.contains(l.sRow))) {
				BFRowLinkDownNode root = roots.computeIfAbsent(l.sourceRow(), BFRowLinkDownNode::new);
				root.getTNodes().put(l.targetRow(), down(l.targetRow(), links, direct, new HashSet<>()));
			}
		}
		return new ArrayList<>(roots.values());
	}

	private static BFRowLinkDownNode down(BFRowId row, List<Link> links, boolean direct, Set<BFRowId> seen) {
		BFRowLinkDownNode node = new BFRowLinkDownNode(row);
		if (direct || !seen.add(row)) {
			return node;
		}
		for (Link l : links) {
			if (l.sTable.equals(row.getTableId()) && l.sBill.equals(row.getBillId()) && l.sRow.equals(row.getEntryId())) {
				node.getTNodes().put(l.targetRow(), down(l.targetRow(), links, false, seen));
			}
		}
		return node;
	}

	/** A link: a source row (table, bill, row) and the target row made from it. */
	private static final class Link {
		Long sTable;
		Long sBill;
		Long sRow;
		String tEntity;
		Long tTable;
		Long tBill;
		Long tMain;
		Long tRow;

		String sourceEntity() {
			TableDefine t = EntityMetadataCache.loadTableDefine(sTable);
			return t == null ? "" : t.getEntityNumber();
		}

		BFRowId sourceRow() {
			TableDefine t = EntityMetadataCache.loadTableDefine(sTable);
			Long main = t == null ? sTable : EntityMetadataCache.loadMainTableDefine(t.getEntityNumber()).getTableId();
			return new BFRowId(sTable, sBill, main, sRow);
		}

		BFRowId targetRow() {
			return new BFRowId(tTable, tBill, tMain, tRow);
		}
	}

	private static List<Link> scan() {
		List<Link> links = new ArrayList<>();
		for (String entity : ORMImpl.entities()) {
			Long main = EntityMetadataCache.loadMainTableDefine(entity).getTableId();
			for (DynamicObject bill : ORMImpl.loadAll(entity)) {
				Long billId = DynamicObject.toLong(bill.getPkValue());
				read(bill, "billhead_lk", entity, main, billId, main, billId, links);
				scanEntries(bill, entity, main, billId, links);
			}
		}
		return links;
	}

	private static void scanEntries(DynamicObject obj, String entity, Long main, Long billId, List<Link> links) {
		for (String key : obj.valueNames()) {
			Object v = obj.rawValue(key);
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection) && !key.endsWith("_lk")) {
				Long table = EntityMetadataCache.loadTableDefine(entity, key).getTableId();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					read(row, key + "_lk", entity, table, billId, main, DynamicObject.toLong(row.getPkValue()), links);
					scanEntries(row, entity, main, billId, links);
				}
			}
		}
	}

	private static void read(DynamicObject holder, String lkKey, String entity, Long table, Long billId, Long main, Long rowId,
			List<Link> links) {
		Object v = holder.rawValue(lkKey);
		if (!(v instanceof DynamicObjectCollection)) {
			return;
		}
		for (DynamicObject lk : (DynamicObjectCollection) v) {
			Link l = new Link();
			l.sTable = lk.getLong(lkKey + "_stableid");
			l.sBill = lk.getLong(lkKey + "_sbillid");
			l.sRow = lk.getLong(lkKey + "_sid");
			l.tEntity = entity;
			l.tTable = table;
			l.tBill = billId;
			l.tMain = main;
			l.tRow = rowId;
			links.add(l);
		}
	}
}
