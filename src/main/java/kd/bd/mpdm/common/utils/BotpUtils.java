/*
 * Maintains and reads the platform's business-flow links between bills. fixRowLink loads a target
 * bill and a source bill and matches target entry rows to source entry rows by the value of a
 * relation field. It writes link rows into the target entry's "_lk" subentry and saves the target
 * bill only when something was added. The two findTargetBill overloads ask the tracker service for
 * downstream link nodes and collect the entity numbers of the bills found beneath each entry or
 * bill. findTargetBillsBatch walks the botp_billtracker table one level per pass from the given
 * bills, keeps only downstream bills that still exist, and groups them per starting bill by entity
 * number.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class BotpUtils {

	/**
	 * Tracker table and column names for the direct queries; the column order in
	 * KEYS_STABLEID_SBILLID_TTABLEID_TBILLID must match the positional getLong(0..3) reads in
	 * readDownBillBFRows.
	 */
	private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";
	private static final String KEY_S_TABLEID = "stableid";
	private static final String KEY_S_BILLID = "sbillid";
	private static final String KEYS_TTABLEID_TBILLID = "ttableid, tbillid";
	private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";

	/** 补关联单据 */

	public static void fixRowLink(String targetEntityNumber, String targetEntryKey, String srcEntityNumber,
			String srcEntryKey, String targetRelationField, String srcRelationField, Long targetBillId,
			Long srcBillId) {
		// All six keys and field names must be non-blank and both bill ids non-null and non-zero;
		// otherwise the method returns without doing anything or reporting why.
		if (StringUtils.isNotBlank(targetEntityNumber) && StringUtils.isNotBlank(targetEntryKey)
				&& StringUtils.isNotBlank(srcEntityNumber) && StringUtils.isNotBlank(srcEntryKey)
				&& StringUtils.isNotBlank(srcRelationField) && StringUtils.isNotBlank(targetRelationField)
				&& null != targetBillId && !targetBillId.equals(0L) && null != srcBillId && !srcBillId.equals(0L)) {
			//目标单据
			DynamicObject targetBillObj = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntityNumber);
			TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntityNumber,
					targetEntryKey);
			//源单
			TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntryKey);
			// Loads the single source bill, selecting only its id, its bill number and the entry's
			// id and seq.
			DynamicObject[] sourceBillObjs = loadSourceBillByID(srcTableDefine, srcBillId);
			//更新关联单据
			boolean isupdate = createLinkEntity(targetTableDefine, targetBillObj, srcTableDefine, sourceBillObjs,
					srcRelationField, targetRelationField);
			// The save runs only when at least one link row was added, so a repeat call on an
			// already linked bill does not save again.
			if (isupdate) {
				//保存目标单据
				SaveServiceHelper.saveOperate(targetEntityNumber,
						new DynamicObject[]{targetBillObj}, OperateOption.create());
			}
		}
	}

	/**
	 * 加载
	 * 
	 * @param srcTableDefine
	 * @param srcBillId
	 * @return
	 */

	private static DynamicObject[] loadSourceBillByID(TableDefine srcTableDefine, Long srcBillId) {
		// The bill number field is read from the source entity's metadata, so the selection
		// follows whatever field that entity uses for its number.
		BillEntityType sourceMainType = (BillEntityType)EntityMetadataCache
				.getDataEntityType(srcTableDefine.getEntityNumber());
		Set<String> selectFields = new HashSet(16);
		selectFields.add("id");
		selectFields.add(sourceMainType.getBillNo());
		selectFields.add(srcTableDefine.getEntityKey() + ".id");
		selectFields.add(srcTableDefine.getEntityKey() + ".seq");
		QFilter filter = new QFilter("id", "=", srcBillId);
		return BusinessDataServiceHelper.load(srcTableDefine.getEntityNumber(),
				StringUtils.join(selectFields.toArray(), ","), new QFilter[]{filter});
	}

	/**
	 * 创建或更新关联实体
	 * 
	 * @param targetTableDefine
	 * @param targetBillObj
	 * @param srcTableDefine
	 * @param sourceBillObjs
	 * @param srcRelationField
	 * @param targetRelationField
	 * @return
	 */
	private static boolean createLinkEntity(TableDefine targetTableDefine, DynamicObject targetBillObj,
			TableDefine srcTableDefine, DynamicObject[] sourceBillObjs, String srcRelationField,
			String targetRelationField) {
		// Maps each source row's relation-field value, as a string, to {source bill id, source
		// entry row id}; a null value becomes key "0", and when two rows share a value the later
		// row wins.
		Map<String, Object[]> srcRowIds = new HashMap(16);
		for (DynamicObject srcObj : sourceBillObjs) {
			DynamicObjectCollection srcRows = srcObj.getDynamicObjectCollection(srcTableDefine.getEntityKey());
			for (DynamicObject srcRow : srcRows) {
				String srcRowSeq = "0";
				if (srcRow.get(srcRelationField) != null) {
					srcRowSeq = String.valueOf(srcRow.get(srcRelationField));
				}
				Object[] srcRowId = new Object[]{srcObj.getPkValue(), srcRow.getPkValue()};
				srcRowIds.put(srcRowSeq, srcRowId);
			}
		}
		Long srcTableId = srcTableDefine.getTableId();
		String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
		boolean isupdate = false;
		DynamicObjectCollection targetRows = targetBillObj.getDynamicObjectCollection(targetTableDefine.getEntityKey());
		// Target rows that already have any link row are skipped, so existing links are never
		// replaced or duplicated.
		for (DynamicObject targetRow : targetRows) {
			DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
			if (!linkRows.isEmpty()) {
				continue;
			}
			// A null relation value becomes "0" as on the source side. Example: a target row whose
			// value is 2 links to the source row keyed "2"; a row valued 3 with no source key "3"
			// stays unlinked.
			String srcRowSeq = "0";
			if (targetRow.get(targetRelationField) != null) {
				srcRowSeq = String.valueOf(targetRow.get(targetRelationField));
			}
			if (srcRowIds.containsKey(srcRowSeq)) {
				// The link row is built from the subentry's own type and added before its fields
				// are filled; stableid is the source entry table id, and sbillid and sid come from
				// the matched map value.
				DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
				linkRows.add(linkRow);
				Object[] srcRowId = srcRowIds.get(srcRowSeq);
				linkRow.set(lkEntryKey + "_stableid", srcTableId);
				linkRow.set(lkEntryKey + "_sbillid", srcRowId[0]);
				linkRow.set(lkEntryKey + "_sid", srcRowId[1]);
				isupdate = true;
			}
		}
		return isupdate;
	}

	/**
	 * Maps each returned node's entry id to the entity numbers of all its descendant nodes at any
	 * depth. For pom_mftstock the caller's option is changed first, setting
	 * botp_track_only_dirt_link to "false".
	 */
	public static Map<Long, Set<String>> findTargetBill(String entityNumber, String entryKey, Long[] billIds,
			Long[] entryIds, OperateOption option) {
		Map<Long, Set<String>> map = new HashMap(16);
		if ("pom_mftstock".equals(entityNumber)) {
			option.setVariableValue("botp_track_only_dirt_link", "false");
		}

		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, entryKey, billIds,
				entryIds, option);

		for (BFRowLinkDownNode node : bfRowLinkDownNodes) {
			BFRowId sRowId = node.getRowId();
			Set<String> entityNumbers = new HashSet(16);
			Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
			getEntityNumbers(tNodes, entityNumbers);
			// Plain put, so a later node with the same entry id replaces the earlier set.
			map.put(sRowId.getEntryId(), entityNumbers);
		}

		return map;
	}

	/**
	 * 递归调用
	 * 
	 * @param node
	 * @param entityNumbers
	 */
	private static void getEntityNumbers(Map<BFRowId, BFRowLinkDownNode> node, Set<String> entityNumbers) {
		// Ends the recursion at a node whose child map is null or empty.
		if (MapUtils.isEmpty(node)) {
			return;
		}

		node.forEach((k, v) -> {
			// Each child's main table id is resolved to its entity number; the shared set drops
			// repeats across branches.
			entityNumbers.add(EntityMetadataCache.loadTableDefine(v.getRowId().getMainTableId()).getEntityNumber());
			getEntityNumbers(v.getTNodes(), entityNumbers);
		});
	}

	/**
	 * 根据源单ID查询下游单据实体编码
	 * 
	 * @param entityNumber
	 * @param billIds
	 * @param option
	 * @return 源单ID
	 */
	public static Map<Long, Set<String>> findTargetBill(String entityNumber, Long[] billIds, OperateOption option) {
		// Unlike the entry-level overload, only direct children are collected, and sets are merged
		// per bill id, so several nodes of one bill union their entity numbers.
		Map<Long, Set<String>> map = new HashMap(16);
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, billIds,
				option);

		for (BFRowLinkDownNode node : bfRowLinkDownNodes) {
			BFRowId sRowId = node.getRowId();
			Set<String> entityNumbers = new HashSet(16);
			Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
			tNodes.forEach((k, v) -> {
				entityNumbers.add(EntityMetadataCache.loadTableDefine(v.getRowId().getMainTableId()).getEntityNumber());
			});
			map.computeIfAbsent(sRowId.getBillId(), k -> new HashSet(16)).addAll(entityNumbers);
		}

		return map;
	}

	/**
	 * 
	 * @param entityNumber
	 *            单据
	 * @param billIds
	 *            单据ID
	 * @return 1、源单 2、目标单
	 */
	public static Map<Long, Map<String, HashSet<Long>>> findTargetBillsBatch(String entityNumber, Long[] billIds) {
		// A blank entity number or no bill ids gives an empty map without any query.
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new HashMap<>();
		}

		ConvertDataService reader = new ConvertDataService();
		// Passing the entity number as both entity and entry key loads the main table, whose id
		// seeds the first pass.
		TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
		Long myMainTableId = mainTableDefine.getTableId();

		Set<Long> myBillIds = new HashSet<>(16);
		for (Long billId : billIds) {
			myBillIds.add(billId);
		}
		if (myBillIds.size() == 0) {
			return new LinkedHashMap<>();
		}

		// allLinkBills gathers every downstream bill by table id, tgtBillIds is the set still to
		// expand on the next pass, and srcBIllIdDownBillIds records direct children by source bill
		// id.
		Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		tgtBillIds.put(myMainTableId, myBillIds);
		// 查到所有下游的单据
		Map<Long, List<Long>> srcBIllIdDownBillIds = new HashMap<>(8);
		int count = 0;
		while (tgtBillIds.size() > 0) {
			// At most 100 passes run, so links deeper than 100 levels are not followed.
			if (count >= 100) {
				break;
			}
			count++;
			List<BFRowId> allBillRowIds = new ArrayList<>();
			for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
				Long sMainTableId = entry.getKey();
				Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
				List<BFRow> downRows = readDownBillBFRows(sMainTableId, sBillIds);
				for (BFRow row : downRows) {
					Long srcId = row.getSId().getBillId();
					// Children are keyed by bill id alone, not table id, and a child is appended
					// once per tracker row, so the list can hold repeats.
					List<Long> downList = srcBIllIdDownBillIds.computeIfAbsent(srcId, (k) -> new ArrayList<>());
					downList.add(row.getId().getBillId());
					allBillRowIds.add(row.getId());
				}
			}
			tgtBillIds.clear();
			// A bill joins the next pass only when addToMap first records it, so each bill is
			// expanded once even when reached by several paths.
			for (BFRowId billRowId : allBillRowIds) {
				if (addToMap(allLinkBills, billRowId.getTableId(), billRowId.getBillId())) {
					addToMap(tgtBillIds, billRowId.getTableId(), billRowId.getBillId());
				}
			}
		}

		// 过滤出来单据对应的所有下游单据id
		Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
		for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
			Long mainTableId = item.getKey();
			// Table ids with no table define are dropped, as are entities where none of the
			// collected ids still exist.
			TableDefine tableDefine = reader.loadTableDefine(mainTableId);
			if (tableDefine != null) {
				HashSet<Long> existBillIds = readExistsBillIds(tableDefine.getEntityNumber(),
						item.getValue().toArray(new Long[]{}));
				if (!existBillIds.isEmpty()) {
					linkBills.put(tableDefine.getEntityNumber(), existBillIds);
				}
			}
		}

		// Expands each requested bill into all descendants. Example: with 1 -> [5] and 5 -> [7],
		// bill 1 gets [5, 7].
		Map<Long, List<Long>> searchIdAllDownMap = new HashMap<>(16);
		for (Long billId : billIds) {
			List<Long> alldDown = searchIdAllDownMap.computeIfAbsent(billId, (k) -> new ArrayList<>());
			searchDown(billId, srcBIllIdDownBillIds, alldDown);
		}
		// 单据下游所有单据分表保存
		Map<Long, Map<String, HashSet<Long>>> srcIdDownTableInfo = new HashMap<>(16);
		// Each requested bill maps entity number to the ids that exist and are among its
		// descendants; a bill with none maps to an empty inner map.
		for (Long billId : billIds) {
			Map<String, HashSet<Long>> tableDown = srcIdDownTableInfo.computeIfAbsent(billId, k -> new HashMap<>());

			List<Long> allDown = searchIdAllDownMap.get(billId);

			for (Map.Entry<String, HashSet<Long>> item : linkBills.entrySet()) {
				String tableName = item.getKey();
				Set<Long> ids = item.getValue();
				for (Long id : ids) {
					if (allDown.contains(id)) {
						HashSet<Long> down = tableDown.computeIfAbsent(tableName, (k) -> new HashSet<>());
						down.add(id);
					}
				}
			}
		}

		return srcIdDownTableInfo;
	}

	/**
	 * Depth-first: appends a bill's direct children, then descends into each, keeping repeats in
	 * visit order.
	 */
	private static void searchDown(long srcId, Map<Long, List<Long>> srcBIllIdDownBillIds, List<Long> allDown) {
		if (srcBIllIdDownBillIds.containsKey(srcId)) {
			List<Long> downList = srcBIllIdDownBillIds.get(srcId);
			allDown.addAll(downList);
			for (Long s : downList) {
				searchDown(s, srcBIllIdDownBillIds, allDown);
			}
		}
	}

	/**
	 * 读取指定的单据，按单据查找下游行集合
	 * 
	 * @param srcMainTableId
	 *            源单据主表ID
	 * @param srcBillIds
	 *            源单据ID
	 * @return RowKey集合
	 */
	private static List<BFRow> readDownBillBFRows(Long srcMainTableId, Long[] srcBillIds) {
		// Null or empty ids return an empty list without querying.
		if (srcBillIds == null || srcBillIds.length == 0) {
			return new ArrayList<>();
		}

		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
		qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));

		List<BFRow> rows = new ArrayList<>(srcBillIds.length);

		try (DataSet ds = ORM.create().queryDataSet("botpUtils", FORM_BOTP_BILLTRACKER,
				KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long sTableId = row.getLong(0);
				Long sBillId = row.getLong(1);
				Long tTableId = row.getLong(2);
				Long tBillId = row.getLong(3);

				// Each BFRowId is built from the tracker's table id and bill id alone, so these
				// rows describe bill-level links, not entry rows.
				BFRowId sRowId = new BFRowId(sTableId, sBillId, sTableId, sBillId);
				BFRowId rowId = new BFRowId(tTableId, tBillId, tTableId, tBillId);
				BFRow bfRow = new BFRow();
				bfRow.setSId(sRowId);
				bfRow.setId(rowId);
				rows.add(bfRow);
			}
		}

		return rows;
	}

	/**
	 * 
	 * @return T2是否已附加到集合中(已存在=false、新附加=true)
	 */
	private static <T1, T2> boolean addToMap(Map<T1, Set<T2>> map, T1 groupId, T2 detail) {
		// Returns true only when the detail was not yet in its group, which is how the batch walk
		// detects bills it has not seen.
		Set<T2> set = map.get(groupId);
		if (set == null) {
			set = new HashSet<>();
			map.put(groupId, set);
		}
		return set.add(detail);
	}

	/**
	 * Returns the subset of the given ids that are found in the entity's table.
	 */
	private static HashSet<Long> readExistsBillIds(String entityNumber, Long[] billIds) {
		if (StringUtils.isBlank(entityNumber)) {
			return new HashSet<>(0);
		}
		if (billIds == null || billIds.length == 0) {
			return new HashSet<>(0);
		}

		HashSet<Long> existBillIds = new HashSet<>(billIds.length);
		QFilter idfilter = new QFilter("id", "in", billIds);
		try (DataSet dataSet = ORM.create().queryDataSet("EntryTrackReader.readExistsBillIds", entityNumber, "id",
				new QFilter[]{idfilter})) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long billId = row.getLong("id");
				existBillIds.add(billId);
			}
		}

		return existBillIds;
	}
}
