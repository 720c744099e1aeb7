/*
 * Works out, for each tree entry of the given production orders, how many complete sets the
 * material issued so far supports. calPickPairs collects the order, entry and transaction-type
 * ids. It then makes one query for every matching stock row (getStockMap), one for the precision
 * of the units those rows use (getStockUnit, getMeasureunitData) and one load of the transaction
 * types (getTransTypes). For each entry that has stock rows, calPickQty filters the rows, groups
 * them by substitution plan or group, and sums per-priority results within each group. It then
 * takes the largest or smallest group total. The max flag switches every reduction between maximum
 * and minimum, and it also picks which row filter applies.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Holds no state: every lookup map is built per call in calPickPairs and passed down explicitly.
 */
public class CalPickMaterialUtils {

	/**
	 * 计算生产订单-分录的应领套数
	 *
	 * @param max 针对结构+计划分组 ：true 取max，false取min
	 */
	public static Map<String, BigDecimal> calPickPairs(List<DynamicObject> orderEntitys, boolean max) {
		// Keys have the form "billno@entryPk", matching the keys getStockMap builds from orderno
		// and orderentryid; entries without stock rows get no key at all rather than a zero.
		Map<String, BigDecimal> entrysPickQty = new HashMap<>(orderEntitys.size());
		List<String> orderIdList = orderEntitys.stream().map(k -> k.getString("id")).collect(Collectors.toList());
		List<Long> orderEntryIdList = orderEntitys.stream()
				.flatMap(k -> k.getDynamicObjectCollection("treeentryentity").stream())
				.map(k -> k.getLong("id")).collect(Collectors.toList());
		// Every order must carry a transactiontype, since a null one makes getLong throw inside
		// this stream.
		List<Long> transactiontypeList = orderEntitys.stream()
				.map(k -> k.getDynamicObject("transactiontype").getLong("id"))
				.collect(Collectors.toList());

		// Both id lists go into one filter, so all orders share a single stock query instead of
		// one query per entry.
		QFilter filter = new QFilter("orderid", "in", orderIdList);
		filter.and(new QFilter("orderentryid", "in", orderEntryIdList));

		Map<String, List<Map<String, Object>>> stockMap = getStockMap(filter);
		// 接收返回的单位，1.精度 , 2.精度类型
		Map<String, String> stockUnit = getStockUnit(stockMap);
		Map<String, DynamicObject> transactiontypeMap = getTransTypes(transactiontypeList);

		for (DynamicObject orderEntity : orderEntitys) {
			DynamicObjectCollection entrys = orderEntity.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject entry : entrys) {
				// Concatenating the pk here and the orderentryid value in getStockMap must give
				// the same text, or the lookup below misses and the entry is left out of the
				// result.
				String key = orderEntity.getString("billno") + "@" + entry.getPkValue();
				BigDecimal qty = entry.getBigDecimal("qty");
				List<Map<String, Object>> stockCol = stockMap.get(key);
				if (CollectionUtils.isNotEmpty(stockCol)) {
					BigDecimal pickQty = calPickQty(max, transactiontypeMap, orderEntity, stockCol, qty, stockUnit);
					entrysPickQty.put(key, pickQty);
				}
			}
		}
		return entrysPickQty;
	}

	private static Map<String, DynamicObject> getTransTypes(List<Long> transactiontypeList) {
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", transactiontypeList);

		DynamicObject[] transList = BusinessDataServiceHelper.load("mpdm_transactproduct",
				"id,isvolcal,controlscope,isautoclose", filters);
		Map<String, DynamicObject> map = Stream.of(transList)
				.collect(Collectors.toMap(trans -> trans.getPkValue().toString(), o -> o));
		return map;
	}

	private static BigDecimal calPickQty(boolean max, Map<String, DynamicObject> transactiontypeMap,
										 DynamicObject manuBill, List<Map<String, Object>> stockentrys,
										 BigDecimal qty, Map<String, String> stockUnit) {
		// 应发套数
		BigDecimal pickQty = BigDecimal.ZERO;

		// An empty or null row list yields zero sets without looking up the control scope.
		if (stockentrys == null || stockentrys.size() < 1) {
			return pickQty;
		}
		// Null when the order's transaction type was not loaded; isPickPairValid then applies
		// neither the line-side nor the warehouse rule.
		String controlscope = getControlScope(manuBill, transactiontypeMap);

		// 分组（替代方案、替代组，子单据）
		Map<Long, List<Map<String, Object>>> groupedByGroupId = stockentrys.stream()
				.filter(stockEntry -> max ? isCompletePairValid(stockEntry) : isPickPairValid(controlscope, stockEntry))
				.collect(Collectors.groupingBy(entry -> {
					// A row in a plan but no group joins the plan's bucket, a row with a group
					// joins the group's bucket, and a plain row forms its own bucket; e.g. plan 7
					// with group 0 goes to 7, group 5 goes to 5, and both zero uses the stock
					// entry id. All three kinds of id share one key space.
					if ((long) entry.get("replaceplanId") != 0 && (long) entry.get("replacegroupid") == 0) {
						return (long) entry.get("replaceplanId");
					} else {
						return (long) entry.get("replacegroupid") != 0 ? (long)entry.get("replacegroupid") : (long)entry.get("stockEntryId");
					}
		}));

		// Despite the name, each value holds the per-priority maximum when max is true and the
		// minimum otherwise.
		Map<Long, Map<Long, BigDecimal>> minQuantityByPriorityInGroups = new HashMap<>(groupedByGroupId.size());
		for (Map.Entry<Long, List<Map<String, Object>>> groupEntry : groupedByGroupId.entrySet()) {
			Long groupId = groupEntry.getKey();
			List<Map<String, Object>> groupObjects = groupEntry.getValue();
			// 在每个分组中，按优先级分组并取最大/小值
			Map<Long, List<Map<String, Object>>> groupedByPriority = groupObjects.stream()
					.collect(Collectors.groupingBy(map -> (Long) map.get("priority")));
			Map<Long, BigDecimal> quantityByPriority = new HashMap<>(groupedByPriority.size());
			for (Map.Entry<Long, List<Map<String, Object>>> priorityEntry : groupedByPriority.entrySet()) {
				Long priority = priorityEntry.getKey();
				List<Map<String, Object>> priorityObjects = priorityEntry.getValue();
				// Rows at the same priority are alternatives to each other, so they are reduced to
				// one figure rather than added.
				Stream<BigDecimal> stream = priorityObjects.stream()
						.map(stockEntry -> calPickQtyByEntry(controlscope, stockEntry, qty, stockUnit));
				Optional<BigDecimal> quantity;
				// 计算多个分组程中每个优先级下的所有分录 取大/小
				if (max) {
					quantity = stream.max(BigDecimal::compareTo);
				}else {
					quantity = stream.min(BigDecimal::compareTo);
				}
				// groupingBy never produces an empty list, so the zero fallback only guards the
				// Optional.
				quantityByPriority.put(priority, quantity.orElse(BigDecimal.ZERO));
			}
			minQuantityByPriorityInGroups.put(groupId, quantityByPriority);
		}

		// 计算每个组内各优先级数量总和
		Map<Long, BigDecimal> groupFinalQuantities = new HashMap<>(minQuantityByPriorityInGroups.size());
		for (Map.Entry<Long, Map<Long, BigDecimal>> groupEntry : minQuantityByPriorityInGroups.entrySet()) {
			Long groupId = groupEntry.getKey();
			Map<Long, BigDecimal> minQuantityByPriority = groupEntry.getValue();
			// Different priorities inside a group add up; e.g. priority 1 giving 3 sets and
			// priority 2 giving 2 sets makes the group total 5.
			BigDecimal finalQuantity = minQuantityByPriority.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			groupFinalQuantities.put(groupId, finalQuantity);
		}

		// 多个分组事取最大/小 数量
		if (max) {
			// Across groups, e.g. totals 5 and 8, max mode returns 8 and min mode returns 5; if
			// the filter removed every row, the result is zero.
			pickQty = groupFinalQuantities.values().stream()
					.max(BigDecimal::compareTo)
					.orElse(BigDecimal.ZERO);
		} else {
			pickQty = groupFinalQuantities.values().stream()
					.min(BigDecimal::compareTo)
					.orElse(BigDecimal.ZERO);
		}
		return pickQty;
	}

	/**
	 * 计算分录的应领套数
	 */
	private static BigDecimal calPickQtyByEntry(String controlscope, Map<String, Object> stockentry, BigDecimal qty, Map<String, String> stockUnit) {
		// helpqty below is the net quantity consumed: issued plus quota-to-consumption, minus
		// received back and scrapped.
		BigDecimal pickQty = BigDecimal.ZERO;
		BigDecimal actissueqty = stockentry.get("actissueqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("actissueqty"); // 实发数量
		BigDecimal rejectedqty = stockentry.get("rejectedqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("rejectedqty");// 实收数量
		BigDecimal feedingqty = stockentry.get("feedingqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("feedingqty");// 定额转消耗数量
		BigDecimal scrapqty = stockentry.get("scrapqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("scrapqty");// 报废数量
		BigDecimal demandqty = stockentry.get("demandqty") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("demandqty");// 标准需求数量
		BigDecimal fixscrap = stockentry.get("fixscrap") == null ? BigDecimal.ZERO
				: (BigDecimal) stockentry.get("fixscrap");// 固定损耗
		BigDecimal useratio = stockentry.get("useratio") == null ? BigDecimal.ZERO
				: ((BigDecimal) stockentry.get("useratio")).divide(new BigDecimal("100.0"), 4, 4);
		String unitId = (String) stockentry.get("materialunitid");
		String qtytype = (String) stockentry.get("qtytype");
		BigDecimal helpqty = actissueqty.add(feedingqty).subtract(rejectedqty).subtract(scrapqty);
		// Type "B" is all-or-nothing: once net consumption reaches the standard demand, the result
		// is the full order quantity times the ratio; otherwise it is zero. In max mode
		// isCompletePairValid drops these rows, so only the proportional branch runs there.
		if ("B".equals(qtytype)) {
			// 直接领料
			if (helpqty.compareTo(demandqty) >= 0) {
				pickQty = qty.multiply(useratio);
			}
		} else {
			int precision;
			String precisionaccount;
			try {
				// The unit map stores "precision@@precisiontype"; a unit with no entry, or a
				// malformed value, fails here and is rethrown as a KDException.
				String[] split = stockUnit.get(unitId).split("@@");
				precision = Integer.parseInt(split[0]);
				precisionaccount = split[1];
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("unitcal", "stock materialunitid not exist"));
			}
			int deal = 4;
			// Picks a legacy BigDecimal rounding mode from the precision type: "2" gives
			// ROUND_DOWN (1), "3" gives ROUND_UP (0), and anything else gives ROUND_HALF_UP (4).
			switch (precisionaccount) {
				case "2":
					deal = 1;
					break;
				case "3":
					deal = 0;
					break;
				default:
					deal = 4;
					break;
			}

			// Skipping the case where demand equals fixed scrap avoids dividing by zero and leaves
			// the result at zero.
			if (demandqty.compareTo(fixscrap) != 0) {
				// For example, helpqty 30, qty 100, useratio 1.0000, demand 60, fixscrap 0 and
				// precision 2 give 3000 / 60 = 50.00 sets.
				pickQty = helpqty.multiply(qty).multiply(useratio).divide(demandqty.subtract(fixscrap), precision, deal);
			}
		}
		return pickQty;
	}

	/**
	 * Used in min mode: drops rows whose issue mode is "C" or whose demand is zero. Scope "A" also
	 * drops backflush "B" rows, and scope "B" drops rows that are not key parts.
	 */
	private static boolean isPickPairValid(String controlscope, Map<String, Object> stockEntry) {
		boolean valid = true;
		String isbackflush = (String) stockEntry.get("isbackflush");// 倒冲
		boolean iskeypart = (boolean) stockEntry.get("iskeypart");// 关键件
		String issuemode = (String) stockEntry.get("issuemode");
		BigDecimal demandqty = stockEntry.get("demandqty") == null ? BigDecimal.ZERO : (BigDecimal) stockEntry.get("demandqty");
		if ("C".equals(issuemode)) {
			valid = false;
		}
		if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
			valid = false;
		}
		if ("A".equals(controlscope) && "B".equals(isbackflush)) {
			valid = false;
		}
		if ("B".equals(controlscope) && !iskeypart) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Used in max mode and independent of control scope: keeps only rows with backflush "A",
	 * nonzero demand, an issue mode other than "C" and a quantity type other than "B".
	 */
	private static boolean isCompletePairValid(Map<String, Object> stockEntry) {
		boolean valid = true;
		String qtytype = (String) stockEntry.get("qtytype");
		String isbackflush = (String) stockEntry.get("isbackflush");// 倒冲
		String issuemode = (String) stockEntry.get("issuemode");
		BigDecimal demandqty = stockEntry.get("demandqty") == null ? BigDecimal.ZERO : (BigDecimal) stockEntry.get("demandqty");
		if ("C".equals(issuemode)) {
			valid = false;
		}
		if ("B".equals(qtytype)) {
			valid = false;
		}
		if (demandqty.compareTo(BigDecimal.ZERO) == 0) {
			valid = false;
		}
		if (!"A".equals(isbackflush)) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns stock rows grouped per order entry; because the query sorts by orderno and
	 * orderentryid, each list keeps that order.
	 */
	private static Map<String, List<Map<String, Object>>> getStockMap(QFilter filter) {
		Map<String, List<Map<String, Object>>> stockMap = new HashMap<>();
		try (DataSet stockData = QueryServiceHelper.queryDataSet("query_stockdata",
				"pom_mftstock", selectStockProperties(), new QFilter[]{filter}, " orderno,orderentryid");) {
			for (Row row : stockData) {
				String billnoKey = row.getString("orderno");
				// The Long from row.get is turned into text by concatenation, the same way the
				// entry pk is in calPickPairs.
				String stockMapkey = billnoKey + "@" + row.get("orderentryid");

				if (stockMap.containsKey(stockMapkey)) {
					List<Map<String, Object>> rowList = stockMap.get(stockMapkey);
					// Rows are copied into plain maps because the DataSet is closed when this try
					// block ends.
					Map<String, Object> rowMap = getrowMap(row);
					rowList.add(rowMap);
				}
				else {
					List<Map<String, Object>> rowList = new ArrayList<>();
					Map<String, Object> rowMap = getrowMap(row);
					rowList.add(rowMap);
					stockMap.put(stockMapkey, rowList);
				}
			}
		}
		return stockMap;
	}

	private static String selectStockProperties() {
		StringBuilder selector = new StringBuilder();
		selector.append("id");
		selector.append(",orderid"); // 用作过滤条件
		selector.append(",orderno");
		selector.append(",orderentryid");
		selector.append(",stockentry.qtytype");
		selector.append(",stockentry.wipqty");// 在制数量
		selector.append(",stockentry.id");// 单据体主键
		selector.append(",stockentry.actissueqty");// 实发数量
		selector.append(",stockentry.feedingqty");// 定额转消耗数量
		selector.append(",stockentry.rejectedqty");// 实收数量
		selector.append(",stockentry.scrapqty");// 报废数量
		selector.append(",stockentry.demandqty");// 标准需求数量
		selector.append(",stockentry.standqty");// 个单位标准用量
		selector.append(",stockentry.fixscrap");// 固定损耗
		selector.append(",stockentry.unissueqty");// 未发数量
		selector.append(",stockentry.isbackflush"); // 倒冲
		selector.append(",stockentry.iskeypart");// 关键件
		selector.append(",stockentry.issuemode");// 领料方式='C'时,不计算
		selector.append(",stockentry.materialunitid");
		selector.append(",stockentry.useratio");
		selector.append(",stockentry.priority");
		selector.append(",stockentry.replacegroupid");
		selector.append(",stockentry.replaceplan");

		selector.append(",transactiontypeid");  // 生产事务类型
		selector.append(",transactiontypeid.isconsiderloss"); // 损耗

		return selector.toString();
	}

	/**
	 * Renames two columns on the way: replaceplan becomes replaceplanId and stockentry.id becomes
	 * stockEntryId, the keys the grouping in calPickQty reads.
	 */
	private static Map<String, Object> getrowMap(Row row) {
		Map<String, Object> rowMap = new HashMap<>(24);
		rowMap.put("actissueqty", row.getBigDecimal("stockentry.actissueqty"));
		rowMap.put("feedingqty", row.getBigDecimal("stockentry.feedingqty"));
		rowMap.put("rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
		rowMap.put("scrapqty", row.getBigDecimal("stockentry.scrapqty"));
		rowMap.put("demandqty", row.getBigDecimal("stockentry.demandqty"));
		rowMap.put("fixscrap", row.getBigDecimal("stockentry.fixscrap"));
		rowMap.put("qtytype", row.getString("stockentry.qtytype"));
		rowMap.put("isbackflush", row.getString("stockentry.isbackflush"));
		rowMap.put("issuemode", row.getString("stockentry.issuemode"));
		rowMap.put("iskeypart", row.getBoolean("stockentry.iskeypart"));
		rowMap.put("standqty", row.getBigDecimal("stockentry.standqty"));
		rowMap.put("materialunitid", row.getString("stockentry.materialunitid"));
		rowMap.put("useratio", row.getBigDecimal("stockentry.useratio"));
		rowMap.put("replacegroupid", row.getLong("stockentry.replacegroupid"));
		rowMap.put("priority", row.getLong("stockentry.priority"));
		rowMap.put("replaceplanId", row.getLong("stockentry.replaceplan"));
		rowMap.put("stockEntryId", row.getLong("stockentry.id"));
		return rowMap;
	}

	private static Map<String, String> getStockUnit(Map<String, List<Map<String, Object>>> stockMap) {

		Set<String> basunitList = new HashSet<>(20);
		if (stockMap != null && CollectionUtils.isNotEmpty(stockMap.values())) {

			// The Set removes duplicates, so a unit shared by many rows is queried only once.
			stockMap.values().forEach(stocks -> stocks.forEach(entry -> basunitList.add((String) entry.get("materialunitid"))));
		}
		return getMeasureunitData(basunitList);
	}

	/**
	 * 获取生产事务类型的控制范围
	 */
	private static String getControlScope(DynamicObject manuBill, Map<String, DynamicObject> transactiontypeMap) {
		DynamicObject transactiontype = manuBill.getDynamicObject("transactiontype");
		DynamicObject transtype = transactiontypeMap.get(transactiontype.getPkValue().toString());
		if (transtype != null) {
			return transtype.getString("controlscope"); // A:生产线，B仓库
		}
		// Returned when the order's transaction type is missing from the loaded map.
		return null;
	}

	/**
	 * 单位
	 */
	private static Map<String, String> getMeasureunitData(Set<String> unitList) {
		Map<String, String> map = new HashMap<>();
		// 无单位时不查询，避免生成 in () 的非法语句
		if (unitList.isEmpty()) {
			return map;
		}
		// Joins the ids with commas and no trailing comma; e.g. ids 11 and 12 give "11,12".
		int index = 0;
		StringBuilder msb = new StringBuilder();
		for (String unitId : unitList) {
			index++;
			if (index == unitList.size()) {
				msb.append(unitId);
			} else {
				msb.append(unitId);
				msb.append(",");
			}
		}
		String queryMainSql = "select fid,fprecision,fprecisiontype from T_bd_Measureunit where  fid in (" + msb + ") ";
		// The ids are placed directly into the SQL text and the query runs on the base route;
		// try-with-resources closes the DataSet.
		try (DataSet queryMainData = DB.queryDataSet("queryMeasureunitData", DBRoute.base, queryMainSql);) {
			for (Row row : queryMainData) {
				String fid = row.getString("fid");
				String precision = row.getString("fprecision");
				String precisiontype = row.getString("fprecisiontype");
				// Stored in the "precision@@precisiontype" form that calPickQtyByEntry splits on
				// "@@".
				map.put(fid, precision + "@@" + precisiontype);

			}
		}
		return map;
	}


}
