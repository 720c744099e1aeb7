/*
 * Expands work-card component lists. For saved lists that reference a work card, it finds each
 * card's enabled material requirement list and pushes those lists into the target component-list
 * entity through a conversion rule. It then appends the pushed rows to the saved lists and loads
 * material and owner base data into the shared OrderBaseData. Finally it computes each row's
 * demand date, standard and demand quantities, issue limits and open quantities. Saved lists that
 * carry an organization must all share it, and a failed push throws a KDBizException that aborts
 * the whole expansion.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class CreateStockCardUtils {
	private CreateStockCardUtils() {
	}

	private static final Log logger = LogFactory.getLog(CreateStockCardUtils.class);

	/**
	 * Changes saveGKStocks in place and fills baseData; stockname is the push target entity.
	 * Nothing happens after collection when no list has a work card; otherwise lists without a
	 * card skip the merge but still get quantities recomputed.
	 */
	public static void expandGKStocks(List<DynamicObject> saveGKStocks, OrderBaseData baseData, String stockname) {
		// 收集工卡id
		Set<Long> workCardIdSet = new HashSet<>(16);

		// 0 means no organization has been seen yet; the first non-null org fixes the value, and a
		// later different org throws.
		Long orgId = 0L;
		for (DynamicObject saveGKStock : saveGKStocks) {
			// 衍生清单的组织，校验组织是否一样
			DynamicObject mtfOrg = saveGKStock.getDynamicObject("org");
			if (mtfOrg != null) {
				if (orgId != 0L && !orgId.equals((Long) mtfOrg.getPkValue())) {
					throw new KDBizException(new ErrorCode("CardAutoGenerateStock",
							ResManager.loadKDString("不支持多个组织同时更新组件清单。", "CreateStockCardUtils_0",
									"bd-mpdm-common", new Object[0])));
				}
				orgId = (Long) mtfOrg.getPkValue();
			}

			DynamicObject workcard = saveGKStock.getDynamicObject("workcard");
			if (workcard != null) {
				workCardIdSet.add((Long) workcard.getPkValue());
			}
		}
		logger.info("工卡id集合长度" + workCardIdSet.size());

		// 查询工卡物料需求清单
		if (!workCardIdSet.isEmpty()) {
			// Loads only lists for the collected cards with status C and enable 1, narrowed by the
			// base-data filter of orgId, which is 0 if no list had an org.
			QFilter filter = new QFilter("workcard", "in", workCardIdSet);
			filter.and(new QFilter("status", "=", "C"));
			filter.and(new QFilter("enable", "=", "1"));
			QFilter planFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_cardmatcommand", orgId);
			Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache("mpdm_cardmatcommand",
					"workcard,number", new QFilter[] { planFilter, filter });
			logger.info("查询的工卡物料清单长度" + loads.size());

			// 查找工卡对应的需求清单
			Map<Long, Long> workCardCommandMap = new HashMap<>(16);
			for (Entry<Object, DynamicObject> entry : loads.entrySet()) {
				DynamicObject value = entry.getValue();
				DynamicObject wcard = value.getDynamicObject("workcard");
				// If two requirement lists point to the same card, the one iterated last wins.
				workCardCommandMap.put((Long) wcard.getPkValue(), (Long) value.getPkValue());
			}

			// 执行下推
			Map<Long, DynamicObject> botpStockMap = getBotpStockMap(stockname, loads);
			logger.info("工卡下推的组件清单长度" + botpStockMap.size());

			// 开始合并单据
			for (DynamicObject saveGKStock : saveGKStocks) {
				DynamicObject workcard = saveGKStock.getDynamicObject("workcard");
				if (workcard == null) {
					continue;
				}
				// A card without a requirement list gives a null id, which finds no pushed bill,
				// so that list is skipped.
				Long cardComId = workCardCommandMap.get((Long) workcard.getPkValue());
				DynamicObject botpStock = botpStockMap.get(cardComId);
				if (botpStock == null) {
					continue;
				}

				DynamicObjectCollection saveEntry = saveGKStock.getDynamicObjectCollection("stockentry");
				DynamicObjectCollection botpEntry = botpStock.getDynamicObjectCollection("stockentry");

				if (botpEntry != null) {
					// 添加深拷贝
					DynamicObject botpStockNew = (DynamicObject) OrmUtils.clone(botpStock, false, true);
					saveEntry.addAll(botpStockNew.getDynamicObjectCollection("stockentry"));
				}
				saveGKStock.set("stockentry", saveEntry);
				saveGKStock.set("sourcebillid", botpStock.get("sourcebillid"));
			}

			// 加载物料基础资料和货主信息
			setGKStockBaseData(baseData, saveGKStocks);

			// 衍生清单
			for (DynamicObject saveGKStock : saveGKStocks) {
				// The order entry supplies the planned start time that every row of this list gets
				// as its demand date.
				Long orderEntryId = CreateStockByBomUtils.getOrderEntryIdByStock(saveGKStock);
				DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
				Object planbegintime = orderEntry.get("planbegintime");

				DynamicObject mtfOrg = saveGKStock.getDynamicObject("org");
				orgId = (Long) mtfOrg.getPkValue();
				DynamicObjectCollection stockEntrys = saveGKStock.getDynamicObjectCollection("stockentry");

				// 校验物料信息基础资料
				if (CreateStockUtils.checkMterialErr(baseData, stockEntrys, orgId, saveGKStock)) {
					// 设置数量
					logger.info("设置工卡物料需求展开的组件清单数量");
					setGKQty(saveGKStock, stockEntrys, baseData, planbegintime);

					for (DynamicObject stockEntry : stockEntrys) {
						// 来源单据的子类型
						stockEntry.set("sourcetype", "B");
					}
				}
			}
		}
	}

	/**
	 * Fills owner, demand date and all quantity fields of each row in place; the parent list's
	 * baseqty drives the standard quantity.
	 */
	private static void setGKQty(DynamicObject saveGKStock, DynamicObjectCollection stockEntrys, OrderBaseData baseData,
			Object planbegintime) {
		for (DynamicObject stockEntry : stockEntrys) {
			// 供货信息
			if ("bos_org".equals(stockEntry.get("supplymode"))) {
				logger.info("设置工卡物料需求展开的组件清单业务单元" + stockEntry.get("supplymode"));
				// The owner is looked up only for rows with supply mode bos_org and a supply org;
				// other rows keep their owner.
				DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
				if (orgfield != null) {
					Long orgfieldId = (Long) orgfield.getPkValue();
					stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
					logger.info("设置工卡物料需求展开的组件清单货主"
							+ CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
				}
			}
			// 需求信息
			// 需求日期取计划开工时间
			stockEntry.set("demanddate", planbegintime);
			// 数量
			// 1.标准用量

			DynamicObject entryunit = stockEntry.getDynamicObject("materialunitid");
			int precision = MPDMMftGenStocksUtils.getPrecision(entryunit);
			String qtyType = stockEntry.getString("qtytype");
			// Converts a percentage to a ratio at 4 decimals, half up: 12.345 gives 0.1235.
			BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100), 4,
					RoundingMode.HALF_UP);
			BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
			BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
			BigDecimal baseqty = saveGKStock.getBigDecimal("baseqty");
			BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtyType, useratio, baseqty,
					qtynumerator, qtydenominator);
			// 2.需求数量
			BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
			BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
			// Uses the precision of the row's unit, taken above, together with scrap rate and
			// fixed scrap.
			BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, false, standqty, scraprate,
					fixscrap, "");
			stockEntry.set("standqty", standqty);
			stockEntry.set("demandqty", demandQty);
			// 3.最大领料量和最小领料量
			String over = stockEntry.getString("overissuecontrl");
			// Under control B the limits scale demand by the percentages: demand 50, high 10 and
			// low 5 give 55 and 47.5. Any other value sets both limits to demand.
			if ("B".equals(over)) {
				stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty")
						.multiply(BigDecimal.ONE.add(stockEntry.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4,
								RoundingMode.HALF_UP))));
				stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
						.multiply(BigDecimal.ONE.subtract(stockEntry.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100),
								4, RoundingMode.HALF_UP))));
			} else {
				stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
				stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
			}
			// 4.可发数量
			stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
			// 5.未领数量
			stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));

		}

	}

	/**
	 * Gathers material master ids per organization from every row, fills loss and manufacturing
	 * info per org, loads owners for the supply orgs, and hands all three maps to baseData.
	 */
	private static void setGKStockBaseData(OrderBaseData baseData, List<DynamicObject> saveGKStocks) {
		// 汇总组织、物料
		Set<Long> orgIdSet = new HashSet<>(16);
		Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
		Set<Long> supplyOrgIdSet = new HashSet<>(16);
		for (DynamicObject saveGKStock : saveGKStocks) {
			DynamicObject org = saveGKStock.getDynamicObject("org");
			Long orgId = (Long) org.getPkValue();
			orgIdSet.add(orgId);
			// Reusing the org's existing set merges materials from several lists of the same
			// organization.
			Set<Long> masterSet = orgMasterMap.get(orgId);
			if (masterSet == null) {
				masterSet = new HashSet<>(16);
			}
			for (DynamicObject stockEntry : saveGKStock.getDynamicObjectCollection("stockentry")) {
				masterSet.add((Long) stockEntry.getDynamicObject("materielmasterid").getPkValue());
			}
			orgMasterMap.put(orgId, masterSet);
		}

		Map<Long, Object> orgMasterWastMap = new HashMap<>(orgIdSet.size());
		Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(orgIdSet.size());
		for (Long orgId : orgIdSet) {
			// supplyOrgIdSet starts empty and reaches getSupplyMap only after passing through this
			// call, so this loop must run first.
			CreateStockUtils.getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMasterMap,
					supplyOrgIdSet);
		}

		// 查询货主信息
		Map<Long, Object> supplyMap = new HashMap<>(16);
		CreateStockUtils.getSupplyMap(supplyMap, supplyOrgIdSet);

		baseData.setOrgMasterWastMap(orgMasterWastMap);
		baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
		baseData.setSupplyMap(supplyMap);
	}

	/**
	 * 将工卡物料需求清单下推为组件清单，并删除制单必备或跳步的物料行
	 * 
	 * @param stockname 目标组件清单实体标识
	 * @param loads 工卡物料需求清单
	 * @return key是原单据id value是目标单据dy
	 */
	private static Map<Long, DynamicObject> getBotpStockMap(String stockname, Map<Object, DynamicObject> loads) {
		// Empty input returns an empty map without calling the conversion service.
		if (loads.isEmpty()) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> botpStockMap = new HashMap<>(16);
		PushArgs pushArgs = new PushArgs();
		pushArgs.setTargetEntityNumber(stockname);
		// The push is marked as authorized, and a conversion report is built so that failure text
		// can be read from the result.
		pushArgs.setHasRight(true);
		pushArgs.setRuleId("1392938988158872576");
		pushArgs.setBuildConvReport(true);
		pushArgs.setSourceEntityNumber("mpdm_cardmatcommand");
		List<ListSelectedRow> needPushRows = new ArrayList<>(16);
		for (Entry<Object, DynamicObject> entry : loads.entrySet()) {
			// Each loaded requirement list is selected for the push by its primary key.
			ListSelectedRow srcBill = new ListSelectedRow(entry.getKey());
			needPushRows.add(srcBill);
		}
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
		// Logs the same message that is thrown, so the whole expansion stops on any push failure.
		if (!pushResult.isSuccess()) {
			logger.info(MPDMMftGenStocksUtils.getErrByRes(pushResult));
			throw new KDBizException(
					new ErrorCode("StockAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
		}
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
				targetMainType);
		// 加载结果，删减掉制单必备或跳步的物料行
		for (DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection stockEntrys = targetBillObj.getDynamicObjectCollection("stockentry");
			List<DynamicObject> delEntrys = new ArrayList<>(16);
			for (DynamicObject stockEntry : stockEntrys) {
				// 发料方式不是M且非跳步的行保留
				if (!"M".equals(stockEntry.get("issuemode"))
						&& !stockEntry.getBoolean("isstep")) {
					continue;
				}
				// Rows are collected first and removed after the loop, so the collection is not
				// changed while it is being iterated.
				delEntrys.add(stockEntry);
			}
			for (DynamicObject delEntry : delEntrys) {
				stockEntrys.remove(delEntry);
			}
			// Keyed by the source requirement list id, which matches the values of
			// workCardCommandMap in expandGKStocks.
			botpStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
		}
		return botpStockMap;
	}

}
