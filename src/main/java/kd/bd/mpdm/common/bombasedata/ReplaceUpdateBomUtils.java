/*
 * Supports bulk edits of manufacturing BOMs by reading BOM entries and headers, taking and
 * releasing edit locks on BOM headers, and filling in empty replacement group numbers on entries.
 * getBomIdMap produces the header id to number map that batchRequire consumes. batchRequire adds
 * each header it locks to the caller's set, and releaseLock later frees the ids in that set.
 * updateBomEntryReplaceGroup reads and writes the entry table directly through SQL on the scm
 * route.
 */
package kd.bd.mpdm.common.bombasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ReplaceUpdateBomUtils {

	public static final DBRoute scmDBRoute = new DBRoute("scm");
	private static final String EDIT = "modify";
	public static String ENTITY_BOMENTRY = "pdm_mftbomentry";

	/**
	 * Joins entries to their headers and keeps distinct header id and number pairs, so several
	 * entries of one BOM give a single map entry.
	 */
	public static Map<Long, String> getBomIdMap(Set<Long> bomentryIdSet) {
		Map<Long, String> bomMap = new HashMap<Long, String>(16);
		SqlBuilder sql = new SqlBuilder();
		sql.append(
				" select distinct h.fid,h.fnumber from t_pdm_mftbomentry d  inner join t_pdm_mftbom h on h.fid = d.fid where ");
		sql.appendIn("d.fentryid", bomentryIdSet.toArray());
		try (DataSet ds = DB.queryDataSet(ReplaceUpdateBomUtils.class.getName() + "_getBomIds", scmDBRoute, sql);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				bomMap.put(row.getLong("fid"), row.getString("fnumber"));
			}
		}
		return bomMap;
	}

	/**
	 * 请求锁
	 */
	public static String batchRequire(Map<Long, String> bomMaps, Set<Long> lockSuccessfulIdSet) {
		StringBuilder lockMsg = new StringBuilder();
		for (Map.Entry<Long, String> entry : bomMaps.entrySet()) {
			Long key = entry.getKey();
			String value = String.format(ResManager.loadKDString("BOM编号“%1$s”。",
					"ReplaceUpdateBomUtils_01", "bd-mpdm-common", new Object[0]), entry.getValue());
			// Each BOM is locked for the edit action in map order, and lockMsg collects the lock
			// helper's messages across all calls.
			boolean mutex = MutexHelper.require("pdm_mftbom", key, EDIT, true, lockMsg);
			if (mutex) {
				lockSuccessfulIdSet.add(key);
			} else {
				// 释放已经加锁的
				for (Long successId : lockSuccessfulIdSet) {
					MutexHelper.release("pdm_mftbom", EDIT, String.valueOf(successId));
				}
				lockSuccessfulIdSet.clear();
				return String.join("： ", value, lockMsg.toString());
			}
		}
		// When every lock succeeds, all keys are in the set and the returned text is whatever
		// lockMsg gathered, which may be empty.
		return lockMsg.toString();
	}

	/**
	 * 释放已经加锁的单据
	 */
	public static void releaseLock(Set<Long> ids) {
		// An empty set returns at once, and a null set would throw here.
		if (ids.isEmpty()) {
			return;
		}
		for (Long id : ids) {
			MutexHelper.release("pdm_mftbom", EDIT, String.valueOf(id));
		}
	}

	/**
	 * 查询ID所在分录
	 */
	public static DynamicObjectCollection queryBomEntryById(Set<Long> bomentryIdSet) {

		String selectFields = getBomEntrySelectProperties();
		QFilter qfilter = new QFilter(ReplacePlanConsts.KEY_BOM_ENTRYID, QCP.in, bomentryIdSet);
		// Rows are sorted by BOM and then by entry sequence.
		return QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields, new QFilter[] { qfilter }, "bomid,entryseq");
	}

	private static String getBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(ReplacePlanConsts.KEY_BOM_ENTRYID + " ").append("," + ReplacePlanConsts.KEY_BOM_ENTRYVALIDDATE + " ")
				.append("," + ReplacePlanConsts.KEY_BOM_ENTRYINVALIDDATE + " ").append("," + ReplacePlanConsts.KEY_BOM_ENTRYREPLACEPLAN)
				.append("," + ReplacePlanConsts.KEY_BOM_ENTRYISREPLACE).append("," + ReplacePlanConsts.KEY_BOM_ENTRYREPLACEGROUP)
				.append("," + ReplacePlanConsts.KEY_BOM_MATERIALID)
				.append("," + ReplacePlanConsts.KEY_BOM_BOMBERSIONID)
				.append("," + ReplacePlanConsts.KEY_BOM_QTYNUMERATOR).append("," + ReplacePlanConsts.KEY_BOM_QTYDENOMINATOR).append(",bomid")
				.append(",entryisjumplevel").append(",auxpropertyid").append(",entrytype").append(",entryseq");
		return sb.toString();
	}

	public static boolean isIntBigdecimal(BigDecimal value) {
		int valueInt = value.intValue();

		// intValue drops the fraction, and compareTo ignores scale, so 2.00 gives true and 2.5
		// gives false. Values beyond int range wrap and compare unequal.
		return value.compareTo(new BigDecimal(valueInt)) == 0;
	}

	private static String genReplaceGroupNo(Long entryId, int seq) {
		// For example, entry 1001 with sequence 3 gives "1001_3".
		return entryId + "_" + seq;
	}

	/**
	 * 同一BOM同一替代计划的分录同替代组，
	 * 组内物料、版本、辅助属性重复出现时另起新的替代组
	 * 
	 * @param bomIdSet
	 */
	public static void updateBomEntryReplaceGroup(Set<Long> bomIdSet) {
		if (bomIdSet == null || bomIdSet.isEmpty()) {
			return;
		}
		// KEY:BOM ID + "_" + 替代计划，值为已生成的替代组号
		Map<String, String> groupMap = new HashMap<String, String>(64);

		List<Object[]> paramList = new ArrayList<>(64);
		// 行是否已经执行过
		Set<String> execIdSet = new HashSet<>(64);

		String updateSql = " update t_pdm_mftbomentry set fentryreplacegroup = ? where fentryid = ? ";

		StringBuilder sb = new StringBuilder();
		sb.append(" select d.fentryid,d.freplaceplanid ,d.fentryreplacegroup ,d.fentrymatid ,d.fauxpropertyid ,d.fversionid,h.fid,d.fseq ");
		sb.append(" from t_pdm_mftbom h ");
		sb.append(" inner join t_pdm_mftbomentry d on h.fid = d.fid  ");

		// The guard above ensures at least one id, so the IN list is never empty.
		sb.append(" where h.fid in( ");
		int size = 0;
		for (Long bomId : bomIdSet) {
			size++;
			if (size > 1) {
				sb.append(",");
			}
			sb.append("'").append(bomId).append("'");
		}
		sb.append(" ) ");

		// 替代计划为空的分录不需要同组
		sb.append(" and d.freplaceplanid > 0 ");
		// Only entries whose group is blank, empty or null are picked, so entries that already
		// have a group keep it.
		sb.append(" and (d.fentryreplacegroup = ' ' or d.fentryreplacegroup = '' or d.fentryreplacegroup is null) ");

		// 按BOM和分录序号排序
		sb.append(" order by h.fid,d.fseq ");

		try (DataSet ds = DB.queryDataSet(ReplaceUpdateBomUtils.class.getName(), scmDBRoute, sb.toString());) {
			while (ds.hasNext()) {
				Row row = ds.next();
				long entryId = row.getLong("fentryid");
				long freplaceplanid = row.getLong("freplaceplanid");
				long fentrymatid = row.getLong("fentrymatid");
				long fauxpropertyid = row.getLong("fauxpropertyid");
				long fversionid = row.getLong("fversionid");
				long fid = row.getLong("fid");
				int seq = row.getInteger("fseq");

				// Groups are keyed by BOM and replacement plan. The first entry in sequence order
				// names the group.
				String groupKeys = fid + "_" + freplaceplanid;
				String newGroupno = groupMap.get(groupKeys);// 已经生成替代组
				if (StringUtils.isEmpty(newGroupno)) {
					newGroupno = genReplaceGroupNo(entryId, seq);
					groupMap.put(groupKeys, newGroupno);
				}
				
				//判断行是否已经执行
				String rowKeys = "_" + fentrymatid + "_" + fversionid + "_" + fauxpropertyid;
				// As an example, take BOM 10 and plan 5 with entries 101 (seq 1, material A), 102
				// (seq 2, material B) and 103 (seq 3, material A). Entries 101 and 102 get
				// "101_1". Entry 103 repeats material A in "101_1", so it starts "103_3", and
				// later entries of that plan follow it.
				if( !execIdSet.add(newGroupno + rowKeys) ) {
					//重新生成替代组,重新赋值
					newGroupno = genReplaceGroupNo(entryId, seq);
					groupMap.put(groupKeys, newGroupno);
					execIdSet.add(newGroupno + rowKeys);
				}
				paramList.add(new Object[] { newGroupno, entryId });
			}
		}
		// The batch update runs only when at least one entry was selected.
		if (!paramList.isEmpty()) {
			DB.executeBatch(scmDBRoute, updateSql, paramList);
		}
	}
}
