/*
 * Expands component lists (stock records) from the recipe each one references, adding one stock
 * entry for each recipe group row that qualifies. expandStocks first loads every referenced recipe
 * from cache, gathers the child and parent material ids of group rows with production type D, and
 * loads manufacturing info for those materials into the shared OrderBaseData for each production
 * org. It then walks each record's group rows, filters them by jump-level permission and validity
 * dates, and builds entries through createAndSetStockEntry, which reads that preloaded data.
 * Materials without usable manufacturing info are collected into one error message per order
 * entry. isShowJump is a separate public check on transaction types.
 */
package kd.bd.mpdm.common.programe.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 按配方展开－操作组件信息
 */
public class ProgrameOperateStockUtils {
    /**
     * Private constructor: the class only has static members and is never instantiated.
     */
    private ProgrameOperateStockUtils() {
    }

    /**
     * log
     */
    private static final Log logger = LogFactory.getLog(ProgrameOperateStockUtils.class);
    /**
     * 配方
     */
    private static final String PROGRAMMME = "programme";

    /**
     * <p>
     * description：按配方更新组件清单－查询物料信息<br>
     * </p>
     */
    public static void expandStocks(List<DynamicObject> saveProgrameStocks, OrderBaseData baseData) {
        logger.info("--按配方展开开始--");
        // Distinct pk values of the referenced recipes, so each recipe is loaded once; records
        // without a recipe add nothing here and are skipped later too.
        Set<Object> programmeIdSet = saveProgrameStocks.stream()
                .filter(
                        x -> null != x.getDynamicObject(PROGRAMMME)
                )
                .map(
                        x -> x.getDynamicObject(PROGRAMMME).getPkValue()
                )
                .collect(Collectors.toSet());
        logger.info("--配方id--" + JSON.toJSONString(programmeIdSet));
        // The returned map is keyed by recipe pk, and the per-record loop below looks recipes up
        // by that same pk.
        Map<Object, DynamicObject> programeCacheMap = BusinessDataServiceHelper.loadFromCache(programmeIdSet
                .toArray(), "fmm_programe");
        Collection<DynamicObject> programeCacheSet = programeCacheMap.values();

        // One union of material ids across all recipes, not one set per recipe, so every org is
        // queried for every material found.
        Set<Long> materialIdSet = new HashSet<Long>(16);
        for (DynamicObject programmeObj : programeCacheSet) {
            // Only group rows that have a material and production type D contribute ids; the
            // per-record loop later filters on type D alone.
            Set<DynamicObject> effectiveGroupRowSet = programmeObj.getDynamicObjectCollection("groupentity")
                    .stream()
                    .filter(
                            x -> null != x.get("entrymaterial")
                                    && "D".equals(x.getString("prodtype"))
                    )
                    .collect(Collectors.toSet());
            // 收集子项信息
            materialIdSet.addAll(effectiveGroupRowSet.stream()
                    .map(
                            x -> x.getDynamicObject("entrymaterial")
                                    .getLong("id")
                    )
                    .collect(Collectors.toSet())
            );
            // 收集“父物料”信息
            materialIdSet.addAll(effectiveGroupRowSet.stream()
                    .filter(
                            x -> null != x.getDynamicObject("parentmat")
                    )
                    .map(
                            x -> x.getDynamicObject("parentmat")
                                    .getLong("id")
                    ).collect(Collectors.toSet())
            );
        }
        // One map instance is handed to the loader for every org and then stored on baseData, so
        // baseData ends up holding this single map for all orgs.
        Map<Long, Object> orgMaterialMftInfoMap = new HashMap<Long, Object>(16);
        Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
        // Distinct production org ids; records with no org contribute none, and
        // createAndSetStockEntry later rejects such a record if it has a recipe.
        Set<Long> orgIdSet = saveProgrameStocks.stream()
                .filter(
                        x -> null != x.getDynamicObject("org")
                )
                .map(
                        x -> x.getDynamicObject("org").getLong("id")
                )
                .collect(Collectors.toSet());
        for (Long orgId : orgIdSet) {
            // A fresh single-key map per org, each pointing at the same shared materialIdSet.
            Map<Long, Set<Long>> orgMasterMap = new HashMap<Long, Set<Long>>(16);
            orgMasterMap.put(orgId, materialIdSet);
            CreateStockUtils.getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap,
                    orgMasterMap, supplyOrgIdSet);
            // Set on every pass, but always with the same map reference, so the final state is the
            // map after the last org was processed.
            baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        }

        for (DynamicObject saveProgramStock : saveProgrameStocks) {
            DynamicObject programme = saveProgramStock.getDynamicObject(PROGRAMMME);
            // Mirrors the filter used when collecting recipe ids: a record without a recipe gets
            // no entries and no error.
            if (null == programme) {
                // 不存在配方
                continue;
            }
            // Returns 0 when the record has no order entry reference; the order and entry are then
            // resolved through baseData.
            Long orderEntryId = getOrderEntryIdByStock(saveProgramStock);
            DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
            // Jump permission comes straight from the order's transaction type flag here, not from
            // isShowJump.
            boolean showJump = order.getDynamicObject("transactiontype").
                    getBoolean("showjump");
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            // 获取规定用料时间
            Date expendTime = orderEntry.getDate("expendbomtime");
            // Starts empty and only grows when some material lacked usable manufacturing info,
            // which decides whether an error is recorded below.
            StringBuilder errInfo = new StringBuilder(200);
            List<String> materialNameList = new ArrayList<>(16);
            StringBuilder materialName = new StringBuilder();
            // Assumes every referenced recipe came back from the cache load above.
            DynamicObject programeQueryObj = programeCacheMap.get(programme.getPkValue());
            // 配方分录
            DynamicObjectCollection entryEntity = programeQueryObj.getDynamicObjectCollection("entryentity");
            // 只对生产类型为D的配方组件分录进行展开
            Set<DynamicObject> groupEntitySet = programeQueryObj.getDynamicObjectCollection("groupentity")
                    .stream()
                    .filter(
                            x -> "D".equals(x.getString("prodtype")))
                    .collect(Collectors.toSet());
            // Rows are collected into a Set, so they are visited in the set's iteration order, not
            // necessarily recipe order; seq is renumbered after each row.
            logger.info("--groupEntitySet size--" + groupEntitySet.size());

            // Each surviving row yields one new stock entry, or one material description when its
            // manufacturing info is missing or unusable.
            for (DynamicObject groupRow : groupEntitySet) {
                logger.info("--groupRow.getPkValue() 跳层和有效期校验--" + groupRow.getPkValue());
                // 交易类型不可跳层时跳过跳层分录行；用料时间不在分录有效期内的也跳过
                if (!showJump && groupRow.getBoolean("entryisjumplevel")
                        || expendTime.before(groupRow.getDate("entryvaliddate"))
                        || expendTime.after(groupRow.getDate("entryinvaliddate"))) {
                    // Because && binds tighter than ||, a row is skipped when it is jump-level and
                    // jumps are not allowed, or when the planned material-use time lies outside
                    // its validity window. A use time equal to either boundary is neither before
                    // nor after it, so the row is kept. expendbomtime must be set on the order
                    // entry.
                    continue;
                }
                logger.info("--groupRow.getPkValue() 跳层和有效期校验通过--" + groupRow.getPkValue());
                // res is "0" when an entry was added, otherwise a "number,name" string for the
                // material that could not be used.
                String res = createAndSetStockEntry(order, orderEntry, saveProgramStock,
                        baseData, groupRow, entryEntity);
                // materialName 处理
                if (!"0".equals(res) && !"1".equals(res)) {
                    // Anything other than "0" or "1" is treated as a material description for the
                    // error text.
                    materialNameList.add(res);
                }
                // Renumbers every entry in the list, including any that were already there, so
                // with three entries seq becomes 1, 2, 3.
                DynamicObjectCollection stockEntrys = saveProgramStock.getDynamicObjectCollection("stockentry");
                int size = stockEntrys.size();
                for (int i = 0; i < size; i++) {
                    stockEntrys.get(i).set("seq", i + 1);
                }
            }
            // Joins the collected names as 【a】,【b】; an empty list leaves materialName empty, so no
            // order message is built.
            appendErrInfo(materialNameList, materialName);
            if (materialName.length() > 0) {
                appendErrInfoOrder(materialName, orderEntry, order, errInfo);
            }
            // An error is recorded against the order entry and record only when the text is
            // non-empty.
            if (!"".equals(errInfo.toString())) {
                CreateStockUtils.setErr(orderEntryId, baseData, errInfo.toString(),saveProgramStock);
            }
        }
        // Runs once after all records are expanded, over the whole list.
        CreateStockUtils.setStockWareHouse(saveProgrameStocks, baseData);
        logger.info("--按配方展开结束--");
    }

    /**
     * <p>
     * description：新建组件清单行, 并设置默认值<br>
     * </p>
     *
     * @return 成功时返回"0"，找不到可用物料生产信息时返回物料编码和名称
     */
    private static String createAndSetStockEntry(DynamicObject order, DynamicObject orderEntry, DynamicObject
            saveProgrammeStock, OrderBaseData baseData, DynamicObject groupRow, DynamicObjectCollection entryEntity) {
        logger.info("--createAndSetStockEntry in--");
        // Entity type name of the record, passed to getTran to resolve the transaction product
        // settings.
        String stockName = saveProgrammeStock.getDataEntityType().getName();
        DynamicObject org = saveProgrammeStock.getDynamicObject("org");
        // A missing production org is a hard failure that names the order's bill number.
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "工单[%1$s]生成的组件清单的生产组织为空.", "ProgrameOperateStockUtils_0", "bd-mpdm-common",
                    new Object[0]), order.getString("billno")));
        }
        logger.info("--createAndSetStockEntry pass orgcheck--");
        // Casts the pk directly, so the org pk must be a Long.
        Long orgId = (Long) org.getPkValue();

        // Null here only triggers the diagnostics below; the decision to skip the row is made by
        // the usability check further down.
        DynamicObject entrymaterial = getMaterialMftFromProgramme(groupRow, baseData, orgId);
        if (entrymaterial == null) {
            logger.info("找不到物料生产信息：可能是配方未配置物料生产信息,配方分录的" +
                    "ID=" + groupRow.getPkValue().toString());
            String programeNumber = saveProgrammeStock.getDynamicObject("programme")
                    .getString("number");
            Long masterId = getMaterialId(groupRow);
            // A group row with no material yields master id 0, which stops the whole expansion
            // with an exception naming the recipe number.
            if (masterId == null || masterId.equals(0L)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "配方[%1$s]的分录存在物料生产信息为空的数据，请核查.",
                        "ProgrameOperateStockUtils_1", "bd-mpdm-common",
                        new Object[0]), programeNumber));
            }
            // 记录缓存中物料生产信息的情况
            DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
            // Encodes the cached lookup for the log: "0" means not in baseData, "1" means present
            // but without a pk, otherwise the pk itself.
            String materialmftInfoStr = "";
            if (materialmftInfo == null) {
                materialmftInfoStr = "0";
            } else if (materialmftInfo.getPkValue() == null) {
                materialmftInfoStr = "1";
            } else {
                materialmftInfoStr = materialmftInfo.getPkValue().toString();
            }
            logger.info("找不到物料生产信息：可能是配方组件信息未配置物料生产信息," + materialmftInfoStr);
            // 重新查询物料生产信息，仅记录查询结果
            DynamicObject dataCacheByMaterialID = MaterialMftQueryHelper.
                    getDataCacheByMaterialID(masterId, orgId, null);
            // Same encoding for a fresh query. The result is only logged and never used to build
            // the entry.
            String dataCacheByMaterialIDStr = "";
            if (dataCacheByMaterialID == null) {
                dataCacheByMaterialIDStr = "0";
            } else if (dataCacheByMaterialID.getPkValue() == null) {
                dataCacheByMaterialIDStr = "1";
            } else {
                dataCacheByMaterialIDStr = dataCacheByMaterialID.getPkValue().toString();
            }
            logger.info("找不到物料生产信息：可能是配方组件明细未配置物料生产信息,重新查询结果" + dataCacheByMaterialIDStr);
        }
        logger.info("--createAndSetStockEntry entrymaterial != null--");

        // Uses the material's masterid field, which is the key for baseData's manufacturing-info
        // lookups.
        Long masterid = getMaterialId(groupRow);
        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
        // Usable info must exist, be enabled and have status C (case-insensitive). Otherwise the
        // material's "number,name" is returned and no entry is added. The master id is never 0
        // here, because that case threw above.
        if (materialmftInfo == null || !materialmftInfo.getBoolean("enable") || !"C".equalsIgnoreCase(materialmftInfo.getString("status"))) {
            DynamicObject material = MaterialQueryHelper.getDataCacheByID(masterid);
            logger.info("找不到物料生产信息：:" + material.getPkValue().toString());
            return material.getString("number") + "," + material.getString("name");
        }
        DynamicObjectCollection stockEntrys = saveProgrammeStock.getDynamicObjectCollection("stockentry");
        // The entry is created only after the usability check, so skipped rows leave no empty
        // entry behind.
        DynamicObject stockEntry = stockEntrys.addNew();
        logger.info("--createAndSetStockEntry addNew--");
        // May be null; the defaults then stay as material source A, no loss rate and no backflush
        // time.
        DynamicObject transactproduct = CreateStockUtils.getTran(saveProgrammeStock, stockName, baseData);
        Date planbegintime = orderEntry.getDate("planbegintime");
        Date planendtime = orderEntry.getDate("planendtime");
        // Computed from the new entry's leadtime at this point and capped at the planned end time;
        // see getDemandDate.
        stockEntry.set("demanddate", getDemandDate(planbegintime, stockEntry, planendtime));
        String materialsource = "A";
        // 默认不考虑损耗率
        boolean isconsiderloss = false;
        Object backflushtime = null;
        if (transactproduct != null) {
            isconsiderloss = transactproduct.getBoolean("isconsiderloss");
            materialsource = transactproduct.getString("materialsource");
            backflushtime = transactproduct.get("backflushtime");
        }

        // 配方组件分录行ID
        long groupRowid = groupRow.getLong("id");
        // Registers the group row in baseData by row id, the same id stored as progentryid on the
        // entry.
        baseData.getProgEntryMap().put(groupRowid, groupRow);
        // 配方组件FK 主键
        stockEntry.set("progentryid", groupRowid);
        // 设置是否展开
        stockEntry.set("isbomextend", Boolean.FALSE);
        // 计量单位
        DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(groupRow, materialmftInfo);
        // The unit is derived from both the group row and the manufacturing info.
        stockEntry.set("materialunitid", entryunit);
        // 子项物料取物料生产信息
        stockEntry.set("materialid", materialmftInfo);
        // 设置物料主数据
        stockEntry.set("materielmasterid", masterid);
        // 使用比例固定为100
        stockEntry.set("useratio", 100);
        // 设置pid
        stockEntry.set("pid", 0L);
        // Quantity type, fixed scrap and scrap rate are copied from the group row as they are.
        stockEntry.set("qtytype", groupRow.getString("entryqtytype"));
        stockEntry.set("fixscrap", groupRow.get("assignrate"));
        stockEntry.set("scraprate", groupRow.get("scraprate"));
        // 需求数量分子
        stockEntry.set("qtynumerator", groupRow.get("qtynumerator"));
        // 需求数量分母
        stockEntry.set("qtydenominator", groupRow.get("qtydenominator"));
        // 是否跳层
        stockEntry.set("isjumplevel", groupRow.get("entryisjumplevel"));
        // 标准用量
        stockEntry.set("standqty", MPDMMftGenStocksUtils
                .getStandQty(groupRow, orderEntry, stockEntry));
        // 损耗计算公式：优先取物料生产信息的配置，否则不考虑损耗率时为空
        String wastagerateformula = "B";
        // An org/material wastage setting always wins. Without one, the formula is "B" when loss
        // is considered and empty when it is not, so with no setting and loss ignored it becomes
        // "".
        String orgMasterWast = baseData.getOrgMasterWast(orgId, masterid);
        if (orgMasterWast != null) {
            wastagerateformula = orgMasterWast;
        } else {
            if (!isconsiderloss) {
                wastagerateformula = "";
            }
        }
        // Must be set before demandqty is computed, since that calculation receives the chosen
        // formula.
        stockEntry.set("wastagerateformula", wastagerateformula);
        // 计算需求数量
        stockEntry.set("demandqty", MPDMMftGenStocksUtils
                .getDemandQty(groupRow, isconsiderloss, stockEntry, wastagerateformula));
        // BOM版本
        stockEntry.set("bomreversion", groupRow.getDynamicObject("entryversion"));
        // 产品特征取配方分录
        stockEntry.set("childauxpropertyid", groupRow.get("entryauxproperty"));
        // 考虑最小生产批量
        stockEntry.set("considerminbatch", materialmftInfo.get("considerminbatch"));
        // 父级物料
        DynamicObject parentMatObj = groupRow.getDynamicObject("parentmat");
        // The parent is looked up by the parent material's id key, the same key used when
        // collecting parent ids in the first phase.
        if (null != parentMatObj) {
            stockEntry.set("parentmaterial", baseData
                    .getOrgMaterialMftInfo(orgId, parentMatObj
                            .getLong("id")));
        }

        // 超发控制：启用定额控制时按领取上下限比例计算建议取用量和领货不足数量
        Boolean isquotacontrol = materialmftInfo.get("isquotacontrol") == null ? false : materialmftInfo.getBoolean("isquotacontrol");
        // A null flag counts as false. With quota control on, demandqty 200, an upper limit of 5
        // and a lower limit of 10 give 200 × 1.05 = 210 suggested and 200 × 0.90 = 180 short
        // quantity. Limits are divided by 100 at scale 4, half-up, so 12.345 becomes 0.1235. Both
        // limit fields must then be non-null.
        if (isquotacontrol) {
            // B marks over-issue control as active; A below marks it off.
            stockEntry.set("overissuecontrl", "B");
            // 领取上限比例
            stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));
            //建议取用量=需求数量*（1+领取上限比例）
            stockEntry.set("extraratioqty",
                    stockEntry.getBigDecimal("demandqty")
                            .multiply(BigDecimal.ONE.add(
                                    materialmftInfo.getBigDecimal("issinhighlimit")
                                            .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)
                            )));

            // 领取不足比例
            stockEntry.set("issinlowlimit",
                    materialmftInfo.get("issinlowlimit"));
            //领货不足数量=需求数量*（1-领货不足比例）
            stockEntry.set("lackraitioqty",
                    stockEntry.getBigDecimal("demandqty")
                            .multiply(BigDecimal.ONE.subtract(
                                    materialmftInfo.getBigDecimal("issinlowlimit")
                                            .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)
                            )));
        } else {
            // Without quota control, both the suggested and short quantities equal the demand
            // quantity.
            stockEntry.set("overissuecontrl", "A");
            //建议取用量=需求数量
            stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
            //领货不足数量=需求数量
            stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
        }
        // 0 because the entry comes from a recipe, not from a BOM entry.
        stockEntry.set("bomentryid", 0L);
        // 可发料数量
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 未发料数量
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));

        // 设置来源类型
        stockEntry.set("sourcetype", "F");

        // Copies issue mode, warehouse, location, supply and feature fields from the group row.
        // This runs before the steps below, which may override some of them.
        setStockEntryByProgrameInfoExPandWarehouse(stockEntry, groupRow);

        // 供料来源为B时按物料生产信息设置仓库等信息
        if ("B".equals(materialsource)) {
            // With material source B, the manufacturing-info warehouse settings are applied after
            // the recipe ones, so they take precedence.
            CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo);
        }
        // 设置跳层
        if (hasProperties(stockEntry, "isjumplevel")) {
            // Only for entity types that define isjumplevel; the flag is set again from the group
            // row.
            logger.info("--createAndSetStockEntry 跳层逻辑处理--");
            stockEntry.set("isjumplevel", groupRow.get("entryisjumplevel"));
            // Jump-level entries always end up with issue mode C, overriding whatever the copying
            // steps above set.
            if (stockEntry.getBoolean("isjumplevel") == true) {
                // 跳层时发料模式设为C
                stockEntry.set("issuemode", "C");
            }

        }
        // Checked because not every stock entity type has this field.
        if (hasProperties(stockEntry, "pstockentryid")) {
            // 父分录行ID置为0
            stockEntry.set("pstockentryid", 0L);
        }

        // isbackflush comes from the copying steps above; the transaction product's backflush time
        // is kept only for B and cleared otherwise.
        if ("B".equals(stockEntry.get("isbackflush"))) {
            stockEntry.set("backflushtime", backflushtime);
        } else {
            stockEntry.set("backflushtime", null);
        }

        // 从配方分录带出工序信息
        String proentryIdStr = groupRow.getString("proentryid");
        // Operation info is copied only when the row names an operation entry and the recipe has
        // operation rows. The first row whose pk string equals proentryid is used, and no match
        // leaves the operation fields unset.
        if (StringUtils.isNotEmpty(proentryIdStr) && CollectionUtils.isNotEmpty(entryEntity)) {
            Optional<DynamicObject> optional = entryEntity.stream().filter(x ->
                    proentryIdStr.equals(String.valueOf(x.getPkValue()))).findFirst();
            if (optional.isPresent()) {
                DynamicObject entryRow = optional.get();
                stockEntry.set("oprno", entryRow.get("processno"));
                stockEntry.set("workprocedureid", entryRow.get("prostatge"));
                stockEntry.set("operationdesc", entryRow.get("prostatgedesc"));
            }
        }

        logger.info("--createAndSetStockEntry out--");
        // "0" tells expandStocks that an entry was added.
        return "0";
    }

    /**
     * <p>
     * description：从组件清单的字段取值获取工单／采购订单行的ID<br>
     * </p>
     */
    private static Long getOrderEntryIdByStock(DynamicObject saveBomStock) {
        // The field may hold either a referenced object or a raw id.
        Object orderEntryObj = saveBomStock.get("orderentryid");
        if (null != orderEntryObj) {
            // For a referenced object its pk is used. NumberUtils.toLong turns "123" into 123 and
            // a non-numeric value into 0.
            Object newObj = (orderEntryObj instanceof DynamicObject) ? (((DynamicObject) orderEntryObj).getPkValue()) : orderEntryObj;
            return NumberUtils.toLong(newObj.toString());
        }
        // No reference at all also yields 0.
        return 0L;
    }

    /**
     * <p>
     * description：将配方组件分录的仓库，库位信息填充到组件清单中<br>
     * </p>
     */
    public static void setStockEntryByProgrameInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject programmeRow) {

        // A missing recipe row is only logged, and the entry is left unchanged.
        if(programmeRow==null) {
            logger.info("组件清单分录id对应的配方组件分录为空，" + stockEntry.getLong("id"));
            return;
        }

        // 发料模式
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(programmeRow.get("entryissuemode"));
        // The row's raw issue-mode value is converted before being stored.
        stockEntry.set("issuemode", issuemodestr);
        // 是否库存调拨
        stockEntry.set("isstockallot", programmeRow.get("entryisstockalloc"));
        // 是否倒冲
        stockEntry.set("isbackflush", programmeRow.get("entryisbackflush"));

        // 发出组织,发出仓库,发出货位
        stockEntry.set("outorgunitid", programmeRow.get("entryoutorg"));
        // The out warehouse and location are copied as they are, even when null.
        stockEntry.set("outwarehouseid", programmeRow.get("entryoutwarehouse"));
        stockEntry.set("outlocation", programmeRow.get("entryoutlocation"));
        // 供料方式
        stockEntry.set("supplymode", programmeRow.get("entryownertype"));
        // 供应商ID
        stockEntry.set("supplierid", programmeRow.get("entryowner"));
        // 供货组织
        stockEntry.set("supplyorgid", programmeRow.get("entrysupplyorg"));
        // 仓库
        stockEntry.set("warehouseid", programmeRow.get("entrywarehouse"));
        // 货位
        stockEntry.set("location", programmeRow.get("entrylocation"));
        //产品特征
        stockEntry.set("childauxpropertyid", programmeRow.get("entryauxproperty"));
    }

    /**
     * <p>
     * description：（按配方展开）从引用的配方组件分录，获取对应子项物料在物料生产的信息<br>
     * </p>
     */
    private static DynamicObject getMaterialMftFromProgramme(DynamicObject programmeEntry, OrderBaseData baseData, Long orgId) {
        // Rows without a material give 0 here and then null, which createAndSetStockEntry turns
        // into an exception.
        Long masterid = getMaterialId(programmeEntry);
        if (masterid == null || masterid.equals(0L)) {
            return null;
        }
        // Reads only from the preloaded baseData map and does no query of its own.
        return baseData.getOrgMaterialMftInfo(orgId, masterid);
    }

    /**
     * <p>
     * description：需求日期=计划开始日期+先行期；<br>
     * 先行期为空——>需求日期=计划开始日期；<br>
     * 日期相加后大于完工日期，则等于完工日期.<br>
     * </p>
     */
    private static Object getDemandDate(Date planbegintime, DynamicObject stockEntry, Date planendtime) {
        // Read from the entry itself; a fractional leadtime is truncated by intValue, so 2.7 adds
        // 2 days.
        BigDecimal leadtime = stockEntry.getBigDecimal("leadtime");
        // Example: a plan start on day 10 with a leadtime of 3 gives day 13; if the plan ends on
        // day 12, the result is capped to day 12.
        Calendar c = Calendar.getInstance();
        c.setTime(planbegintime);
        // A null leadtime leaves the demand date equal to the plan start, and a negative leadtime
        // moves it earlier.
        if (leadtime != null) {
            c.add(Calendar.DATE, leadtime.intValue());
        }
        Date replanbegintime = c.getTime();
        if (replanbegintime == null) {
            replanbegintime = planbegintime;
        } else {
            // Only an upper cap is applied; nothing stops a result before the plan start.
            if (replanbegintime.after(planendtime)) {
                replanbegintime = planendtime;
            }
        }
        return replanbegintime;
    }

    /**
     * <p>
     * description：（按配方展开）从引用的配方组件分录，获取其子项物料的主数据ID，没有子项物料时返回0<br>
     * </p>
     */
    private static Long getMaterialId(DynamicObject programmeEntry) {
        // Returns the masterid of the row's material, or 0 when the row has no material.
        DynamicObject entrymaterial = programmeEntry.getDynamicObject("entrymaterial");
        if (entrymaterial == null) {
            return 0L;
        }
        return entrymaterial.getLong("masterid");
    }

    /**
     * <p>
     * description：判断属性是否存在<br>
     * </p>
     */
    private static boolean hasProperties(DynamicObject data, String propertiesNumber) {
        // Checks the entity's metadata, not whether a value is set, so one code path can serve
        // stock entity types with and without optional fields.
        return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
    }

    /**
     * <p>
     * description：展开，提示找不到物料生产信息<br>
     * </p>
     */
    private static void appendErrInfo(List<String> materialNameList, StringBuilder materialName) {
        // For ["M1,A", "M2,B"] this appends 【M1,A】,【M2,B】, with the comma only between items; an
        // empty list appends nothing.
        if (!materialNameList.isEmpty()) {
            if (materialNameList.size() == 1) {
                materialName.append("【");
                materialName.append(materialNameList.get(0));
                materialName.append("】");
            } else if (materialNameList.size() > 1) {
                for (int i = 0; i < materialNameList.size(); i++) {
                    if (i == materialNameList.size() - 1) {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                    } else {
                        materialName.append("【");
                        materialName.append(materialNameList.get(i));
                        materialName.append("】");
                        materialName.append(",");
                    }
                }
            }

        }
    }

    /**
     * <p>
     * description：按配方展开提示错误信息<br>
     * </p>
     */
    private static void appendErrInfoOrder(StringBuilder materialName, DynamicObject orderEntry, DynamicObject order, StringBuilder errInfo) {
        // The org shown comes from the entry's requiring org for pm_om_purorderbill orders and
        // from the header org for any other order type.
        String orderName = order.getDataEntityType().getName();
        String mtfOrgName = "";
        if ("pm_om_purorderbill".equals(orderName)) {
            mtfOrgName = orderEntry.getDynamicObject("entryreqorg").getString("name");
        } else {
            mtfOrgName = order.getDynamicObject("org").getString("name");
        }

        // Appends one localized message, with the org name and the bracketed material list filled
        // in.
        errInfo.append(String.format(ResManager.loadKDString(
                "组织[%1$s]上不存在配方组件分录中\"组件\"为%2$s可用的物料生产信息;",
                "ProgrameOperateStockUtils_2", "bd-mpdm-common",
                new Object[0]), mtfOrgName, materialName));
    }

    /**
     * 功能说明：是否可以跳层
     */
    public static boolean isShowJump(DynamicObject transactionType) {
        // A null transaction type never allows jumps.
        if (transactionType == null) {
            return false;
        }
        // 备料原则
        String stockmaterials = "";
        boolean showjump;
        // mpdm_transactout types keep their stock principle in feedtype; all other types use
        // stockmaterials.
        if (isWWTransactionType(transactionType)) {
            // Reloaded when either needed property is missing from the passed object, so a partly
            // loaded object still gives both values.
            if (!transactionType.containsProperty("feedtype") || !transactionType.containsProperty("showjump")) {
                transactionType = BusinessDataServiceHelper
                        .loadSingleFromCache(transactionType.getPkValue(), transactionType.getDataEntityType().getName());
            }
            stockmaterials = transactionType.getString("feedtype");
        } else {
            if (!transactionType.containsProperty("stockmaterials") || !transactionType.containsProperty("showjump")) {
                // Same reload rule for other transaction types, through the transaction type query
                // helper.
                transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionType.getPkValue());
            }
            stockmaterials = transactionType.getString("stockmaterials");
        }
        // Jumps are allowed only when showjump is true and the stock principle is A.
        showjump = transactionType.getBoolean("showjump");
        // 备料原则是A，且可跳层时，组件分录可以勾选是否跳层，可以切换备料模式
        return showjump && "A".equals(stockmaterials);
    }

    /**
     * Compares the entity type name without regard to case.
     */
    private static boolean isWWTransactionType(DynamicObject transactionType) {
        return "mpdm_transactout".equalsIgnoreCase(transactionType.getDataEntityType().getName());
    }
}
