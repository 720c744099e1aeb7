/*
 * Builds, refreshes and re-expands component lists (stock bills) for the entries of production,
 * outsourcing, purchase, maintenance and formula orders, and moves existing lists back and forth
 * through submit and audit around reverse operations. getStocks drives the save path:
 * getOrderBasedataMap fills one OrderBaseData with existing stocks, order entries, code rules and
 * mapping config; readDelOrderEntryIds and readStocks then decide per order entry whether to
 * create, refresh or delete a stock; expandStocks sorts the new stocks by the transaction type's
 * expansion mode and hands each group to its expander. OrderBaseData is the shared state every
 * helper reads and writes, so its maps must be filled before the helpers that look them up run.
 * The warehouse helpers choose supply org, warehouse and location from BOM rows, material
 * manufacturing info, inner supply orgs, work centers and plan scopes.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.mftorderbom.utils.InnerProStocksUtils;
import kd.bd.mpdm.common.programe.utils.ProgrameOperateStockUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.helper.WwTransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.ext.mmc.business.query.helper.OrgQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>
 * description :组件清单生成过程中，生成相关基础数据类信息
 * </p>
 * 
 */
public class CreateStockUtils {
  private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
  private static final String REPLACENO = "replaceno";
  private static final String BOMREPLACENONAME = "bomreplacenoname";
  private static final String ISQUOTACONTROL2 = "isquotacontrol";
  private static final String PRODUCTMASTERID = "productmasterid";
  /**
   * Key of the formula reference on order entries and stocks; createHeadOfStockInfo copies it for
   * prop_mftorder, and isUpdateStock compares it when the expansion mode is D.
   */
  public static final String PROGRAMME = "programme";

  /**
   * handle save or delete operation
   * 
   * @param orderList
   * @param operation
   * @param stockname
   * @return
   */
  public static OrderBaseData getStocks(List<DynamicObject> orderList, String operation, String stockname) {

    // orderName is the order entity paired with stockname; it chooses the entry collection name,
    // which is billentry for pm_om_purorderbill and treeentryentity for every other order.
    String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
    // StockCulUtils thread-local state is cleared both before and after the work, so values left
    // by an earlier call on the same thread are not seen here and this call leaves none behind.
    StockCulUtils.removeThreadLocal();

    // Stays null for any operation other than save or delete, and the caller then gets null back.
    OrderBaseData baseData = null;
    if ("save".equals(operation)) {
      long start = System.currentTimeMillis();
      // Loads all lookup data in one pass; every later step reads its maps from baseData instead
      // of querying again.
      baseData = getOrderBasedataMap(orderList, stockname);
      logger.info("生成组件清单：1、获取组件清单相关基础数据耗时--------------" + (System.currentTimeMillis() - start));
      // 判断被删除的分录
      readDelOrderEntryIds(baseData, orderList, orderName);
      // 读取传入的订单id对应的组件清单
      long startreadStocks = System.currentTimeMillis();
      // At this point stockMap holds only stocks loaded from the database, which is what
      // readDelOrderEntryIds just compared against; readStocks then adds the newly created stocks
      // to the same map.
      CreateStockUtils.readStocks(baseData, stockname);
      logger.info("生成组件清单：2、判断是否已生成组件清单耗时--------------" + (System.currentTimeMillis() - startreadStocks));
      // Only stocks that readStocks placed in saveStocks are expanded; stocks refreshed in place
      // keep their existing component rows.
      long startexpandStocks = System.currentTimeMillis();
      // 生成组件清单展开
      CreateStockUtils.expandStocks(baseData, stockname);
      logger.info("生成组件清单：3、组件清单展开耗时--------------" + (System.currentTimeMillis() - startexpandStocks));
    } else if ("delete".equals(operation)) {
      // The delete path does no lookups: every entry id of every passed order is marked for
      // deletion, and the save and update lists of the fresh baseData stay empty.
      baseData = new OrderBaseData();
      Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
      Set<Long> orderEntryids = new HashSet<>();
      for (DynamicObject order : orderList) {
        DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection(getOrderEntryName(orderName));
        for (DynamicObject orderEntry : orderEntrys) {
          // The primary key is cast straight to Long, so the entries must carry Long keys.
          orderEntryids.add((Long) orderEntry.getPkValue());
        }
      }
      deleteOrderEntryIds.addAll(orderEntryids);
    }
    StockCulUtils.removeThreadLocal();

    return baseData;
  }

  /*
   * 按展开方式分类并展开组件清单
   */
  private static void expandStocks(OrderBaseData baseData, String stockname) {
    // Nothing to expand when every order entry already had a stock that was kept and refreshed.
    List<DynamicObject> saveStocks = baseData.getSaveStocks();
    if (saveStocks.isEmpty()) {
      return;
    }

    // Defaults are for production stocks: the transaction type field stockmaterials holds the
    // mode, and B means main-product expansion.
    String srcbillentity = "sourcebilltype";
    String field = "stockmaterials";
    String bomField = "B";
    List<DynamicObject> saveMainStocks = new ArrayList<>(16);
    List<DynamicObject> saveBomStocks = new ArrayList<>(16);
    List<DynamicObject> savePlanStocks = new ArrayList<>(16);
    List<DynamicObject> saveGKStocks = new ArrayList<>(16);
    List<DynamicObject> saveProgrammeStocks = new ArrayList<>(16);
    List<DynamicObject> saveInnerProStocks = new ArrayList<>(16);

    // Outsourcing component lists read the mode from feedtype, use E for main-product expansion
    // and read the order source from srcbillentity; their transaction types are loaded up front
    // because getTran resolves them from that map.
    if ("om_componentlist".equals(stockname)) {
      field = "feedtype";
      bomField = "E";
      srcbillentity = "srcbillentity";
      putWWBaseData(saveStocks, baseData);
    } else if ("pom_mrostock".equals(stockname)) {
      field = "expandstock";
      bomField = "A";
    }

    for (DynamicObject saveStock : saveStocks) {
      // 根据事务类型判断生成组件方式
      DynamicObject tran = CreateStockUtils.getTran(saveStock, stockname, baseData);
      // A stock whose transaction type cannot be resolved stops the whole batch, since its
      // expansion mode is unknown.
      if (tran == null) {
        throw new KDBizException(new ErrorCode("PlanAutoGenerateStock",
            ResManager.loadKDString("工单事务类型为空。", "CreateStockUtils_1", "bd-mpdm-common", new Object[0])));
      }
      // Mode D (formula) is checked before any other rule and applies to every stock kind.
      if ("D".equalsIgnoreCase(tran.getString(field))) {
        saveProgrammeStocks.add(saveStock);
        continue;
      }

      // Only maintenance stocks use the expandstock field, so they leave the loop here whether or
      // not they were queued.
      if ("expandstock".equals(field)) {
        if ("A".equals(tran.getString(field))) {
          saveGKStocks.add(saveStock);
        }
        continue;
      }
      // 根据是否内加工展开方式
      boolean isInnerProcess = false;
      // The stock's order entry id is the key into the entry map built by putOrderMap.
      Long inStockorderEntryId = saveStock.getLong("orderentryid");
      DynamicObject orderEntry = baseData.getOrderEntry(inStockorderEntryId);
      // Production and outsourcing-production entries with noextendbom set get no rows;
      // containsProperty keeps order types that lack the field from failing.
      if (("pom_mftstock".equals(stockname) || "om_mftstock".equals(stockname))
          && orderEntry != null && orderEntry.containsProperty("noextendbom")
          && orderEntry.getBoolean("noextendbom")) {
        // 不展开BOM
        continue;
      } else if ("pom_mftstock".equals(stockname) && orderEntry != null) {
        // 内协加工单
        long srcorderentryid = orderEntry.getLong("srcorderentryid");
        // For pom_mftstock an entry that carries both a source order entry id and an operation
        // entry id is routed to inner-process expansion instead of the BOM.
        long oprentryid = orderEntry.getLong("oprentryid");
        // 内协加工单不展开
        if (srcorderentryid != 0 && oprentryid != 0) {
          isInnerProcess = true;
        }
      }

      if (isInnerProcess) {
        saveInnerProStocks.add(saveStock);
        continue;
      }

      // Finds the order entry by scanning for a matching id field; it stays null when putOrderMap
      // filtered the entry out, and then the source checks below see an empty source.
      DynamicObject orderEntryDym = null;
      Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
      if (null != orderEntryMap) {
        for (Map.Entry<Long, DynamicObject> entry : orderEntryMap.entrySet()) {
          DynamicObject orderEntryDyn = entry.getValue();
          if (null != orderEntryDyn) {
            Long orderEntryId = orderEntryDyn.getLong("id");
            Long orderEntryIdInStock = saveStock.getLong("orderentryid");
            if (orderEntryId.equals(orderEntryIdInStock)) {
              orderEntryDym = orderEntryDyn;
              break;
            }
          }
        }
      }
      // Empty source and false material spread are the defaults when no order entry was found.
      String orderSrcbillentity = "";
      boolean materialspread = false;

      if (orderEntryDym != null) {
        orderSrcbillentity = orderEntryDym.getString(srcbillentity);
        materialspread = orderEntryDym.getBoolean("materialspread");
      }

      // Plan-order sources without material spread go to plan expansion before the mode is even
      // checked; restructure-bill sources are barred from both the BOM and main-product routes, so
      // such a stock gets no rows. Example: mode A, source mrp_planorder, materialspread false
      // gives plan expansion, not BOM expansion.
      if (orderEntryDym != null && !materialspread && "mrp_planorder".equals(orderSrcbillentity)) {
        // 根据计划订单展开且非物料展开不按BOM展开
        savePlanStocks.add(saveStock);
      } else if ("A".equals(tran.getString(field)) && !"pom_restructurbill".equals(orderSrcbillentity)) {
        // 按BOM展开
        saveBomStocks.add(saveStock);
      } else if (bomField.equals(tran.getString(field)) && !"pom_restructurbill".equals(orderSrcbillentity)) {
        // 按主产品展开
        saveMainStocks.add(saveStock);
      }
    }

    long start = System.currentTimeMillis();
    // getMainStocksBaseData has to run first, since it fills the mft info, wastage and supply maps
    // that expandMainStocks reads.
    if (!saveMainStocks.isEmpty()) {
      // 获取物料生产信息
      CreateStockUtils.getMainStocksBaseData(saveMainStocks, baseData);
      logger.info("获取组件清单相关基础数据耗时(主产品展开)--------------" + (System.currentTimeMillis() - start));
      CreateStockUtils.expandMainStocks(saveMainStocks, baseData, stockname);
    }

    if (!saveBomStocks.isEmpty()) {
      logger.info("按BOM展开");
      long startSaveBom = System.currentTimeMillis();
      // 按BOM展开
      CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
      logger.info("生成组件清单：按BOM展开耗时--------------" + (System.currentTimeMillis() - startSaveBom));
    }

    // putPlanStockMap has to run before expandPlanStocks: it pushes the plan orders into draft
    // stocks and loads the base data those drafts need.
    if (("B".equals(bomField) || "E".equals(bomField)) && !savePlanStocks.isEmpty()) {
      logger.info("按计划订单展开");
      long startPlanStock = System.currentTimeMillis();
      // 按计划订单展开
      CreateStockUtils.putPlanStockMap(baseData, stockname);
      expandPlanStocks(savePlanStocks, baseData, stockname);
      logger.info("按计划订单展开耗时--------------" + (System.currentTimeMillis() - startPlanStock));
    }

    if (!saveGKStocks.isEmpty()) {
      logger.info("按工卡展开");
      // Work-card, inner-process and formula expansion are handed to their own utilities with the
      // same shared baseData.
      CreateStockCardUtils.expandGKStocks(saveGKStocks, baseData, stockname);
    }

    if (!saveInnerProStocks.isEmpty()) {
      logger.info("内协加工组件清单");
      InnerProStocksUtils.expandGKStocks(saveInnerProStocks, baseData, stockname);
    }

    if (!saveProgrammeStocks.isEmpty()) {
      logger.info("按配方展开");
      ProgrameOperateStockUtils.expandStocks(saveProgrammeStocks, baseData);
    }
  }

  /*
   * 按计划订单展开
   */
  private static void expandPlanStocks(List<DynamicObject> savePlanStocks, OrderBaseData baseData, String stockname) {
    // Plan expansion is done per stock; the batch-wide fields are set after the loop.
    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
    // 按计划订单展开
    for (DynamicObject savePlanStock : savePlanStocks) {
      Long orderEntryId = savePlanStock.getLong("orderentryid");
      DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
      // Uses the same filter as putPlanStockMap, so only entries whose plan order was pushed into
      // a draft reach expandPlanStockentry.
      if (orderEntry.getBoolean("materialspread")) {
        continue;
      }
      if (!("om_componentlist".equals(stockname)
          || "mrp_planorder".equals(orderEntry.getString("sourcebilltype")))) {
        continue;
      }
      expandPlanStockentry(savePlanStock, orderEntry, baseData, stockname);
    }
    // After every stock is filled, the step flag, the replacement parent ids and the parent stock
    // entry ids are set across the whole batch.
    setIsStep(savePlanStocks);
    MPDMMftGenStocksUtils.updateRepPid(savePlanStocks);
    CreateStockByBomUtils.setPStockEntryId(savePlanStocks);
  }

  private static void expandPlanStockentry(DynamicObject savePlanStock, DynamicObject orderEntry, OrderBaseData baseData,
      String stockname) {
    Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
    DynamicObject tran = null;
    // Outsourcing keeps only the transaction type id on the order, so it is read from the cache; a
    // lookup failure is only logged and tran stays null, which falls back to material source A, no
    // backflush time and removal of jump rows.
    if ("om_componentlist".equals(stockname)) {
      Long tranId = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getLong("transactiontype");
      try {
        tran = WwTransactionTypeQueryHelper.getDataCacheByID(tranId);
      } catch (Exception e) {
        logger.info(e.getMessage());
      }

    } else {
      // Other stock kinds read the transaction type reference straight from the order header.
      tran = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getDynamicObject("transactiontype");
    }
    logger.info("计划展开：");
    // The entry's link to its plan order is kept in sourceentryseq for production and in
    // srcbillentryid for outsourcing; the parsed value is the key of planStockMap.
    String srcbillentryidStr = "sourceentryseq";
    if ("om_componentlist".equals(stockname)) {
      srcbillentryidStr = "srcbillentryid";
    }
    String planBillId = orderEntry.getString(srcbillentryidStr);
    // Without a plan link the stock keeps the rows it already has and the loop below works on
    // those.
    if (planBillId != null && !planBillId.isEmpty()) {
      DynamicObject stock = planStockMap.get(Long.parseLong(planBillId));

      boolean showjump = false;
      if (tran != null && tran.containsProperty("showjump")) {
        showjump = tran.getBoolean("showjump");
      }
      // Jump-level rows are dropped from the pushed draft unless the transaction type has showjump
      // set.
      if (!showjump) {
        removeJumpEntry(stock);
      }

      logger.info("计划展开组件清单单据体：");
      // 表头信息
      savePlanStock.set("stockentry", stock.get("stockentry"));
      // The stock takes over the draft's row collection and source bill id, so every change below
      // is made on rows that came from the plan push.
      savePlanStock.set("sourcebillid", stock.get("sourcebillid"));
    }

    // 生成产品基础数据
    DynamicObject mtfOrg = savePlanStock.getDynamicObject("org");
    // Org of the stock; mft info for each material is looked up in this org.
    Long orgId = (Long) mtfOrg.getPkValue();
    Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();

    DynamicObjectCollection stockEntrys = savePlanStock.getDynamicObjectCollection("stockentry");
    // If any material lacks usable mft info, the error is recorded, the stock is dropped from
    // saveStocks and none of its rows is filled.
    if (!checkMterialErr(baseData, stockEntrys, orgId, savePlanStock)) {
      return;
    }

    for (DynamicObject stockEntry : stockEntrys) {
      Long masterId = (Long) stockEntry.getDynamicObject("materielmasterid").getPkValue();
      DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
      // A row whose material has no mft info in this org is left as pushed.
      if (orgMaterialMftInfo == null) {
        continue;
      }

      // Sets the over- and under-issue bounds and the sendable quantities from the pushed demand
      // quantity.
      setPlanQty(stockEntry, orgMaterialMftInfo);

      DynamicObject supplyorgid = stockEntry.getDynamicObject("supplyorgid");
      // BOM-expanded rows are marked source A; every other row is forced to org supply mode and
      // source B.
      if (stockEntry.getBoolean("isbomextend")) {
        stockEntry.set("sourcetype", "A");
      } else {
        stockEntry.set("supplymode", "bos_org");
        stockEntry.set("sourcetype", "B");
      }
      // Material source A is the default when there is no transaction type; B makes the mft info,
      // not the BOM entry, the source of the row fields.
      String materialsource = "A";
      if (tran != null) {
        materialsource = tran.getString("materialsource");
      }

      // Supply org, warehouse and location are read before the branches below, and are what
      // allotment rows copy into their out fields.
      DynamicObject entrysupplyorg = stockEntry.getDynamicObject("supplyorgid");
      DynamicObject entrywarehouse = stockEntry.getDynamicObject("warehouseid");
      DynamicObject entrylocation = stockEntry.getDynamicObject("location");

      DynamicObject bomEntry = bomEntryMap.get(stockEntry.getLong("bomentryid"));
      // Material source B, rows not expanded from a BOM and rows whose BOM entry was not loaded
      // take their fields from mft info; the rest take them from the BOM entry.
      if ("B".equals(materialsource) || !stockEntry.getBoolean("isbomextend") || bomEntry == null) {
        CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo);
      } else {
        // The BOM setter overwrites childauxpropertyid with the BOM entry's value, so the pushed
        // value is saved and put back.
        Object aux = stockEntry.get("childauxpropertyid");
        CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry);
        stockEntry.set("childauxpropertyid", aux);
      }

      // pid is 0 for priority 0 rows and 1 for any other priority.
      if (stockEntry.getInt("priority") == 0) {
        stockEntry.set("pid", 0L);
      } else {
        stockEntry.set("pid", 1L);
      }

      // Puts back the supply org read at the start of the row when it was set.
      if (supplyorgid != null) {
        stockEntry.set("supplyorgid", supplyorgid);
      }

      Map<String, DynamicObject> expandConfigMap = baseData.getExpandConfigMap();
      // Optional extension point configured under this key; the class is loaded by name and
      // instantiated for each row, and any failure, including a missing class or a bad cast, is
      // only logged.
      DynamicObject expandConfig = expandConfigMap.get("ICreateStockExpandPlugin.setStockEntryByChild");
      if (expandConfig != null && !"".equals(expandConfig.getString("classpath"))) {
        try {
          Class<?> clazz = Class.forName(expandConfig.getString("classpath"));
          ICreateStockExpandPlugin newInstance = (ICreateStockExpandPlugin) clazz.newInstance();
          newInstance.setStockEntryByChild(stockEntry, savePlanStock);
        } catch (Exception e) {
          logger.info("组件清单找不到实现类");
        }
      }

      // Backflush time comes from the transaction type and is kept only for rows whose isbackflush
      // is B; every other row has it cleared.
      Object backflushtime = null;
      if (tran != null) {
        backflushtime = tran.get("backflushtime");
      }
      if ("B".equals(stockEntry.get("isbackflush"))) {
        stockEntry.set("backflushtime", backflushtime);
      } else {
        stockEntry.set("backflushtime", null);
      }

      // 计划范围启用，且不为委外组件清单时
      if (PlanScopeHelper.isUsePlanscope() && !"om_componentlist".equals(stockname)) {
        // With plan scope on, allotment rows copy the pushed supply org, warehouse and location
        // into the out fields before the supply side is reset below.
        if (stockEntry.getBoolean("isstockallot")) {
          stockEntry.set("outorgunitid", entrysupplyorg);
          stockEntry.set("outwarehouseid", entrywarehouse);
          stockEntry.set("outlocation", entrylocation);
        }
        // 调拨补料时，生产模块通过使用计划范围来设置组件清单的领料
        if (stockEntry.getBoolean("isstockallot") && !"om_mftstock".equals(stockname)) {
          // Only non-outsourcing production allotment rows get their supply side reset from mft
          // info or the BOM entry, with the same source rule as above.
          if ("B".equals(materialsource) || !stockEntry.getBoolean("isbomextend") || bomEntry == null) {
            stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
            stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
            stockEntry.set("location", orgMaterialMftInfo.get("location"));
          } else {
            stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
            stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
            stockEntry.set("location", bomEntry.get("entrylocation"));
          }
        }
        // Allotment rows then get the work-center warehouse rule applied.
        if (stockEntry.getBoolean("isstockallot")) {
          setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
        }
      } else {

        // Without plan scope, the default supply side is filled only when the row has no warehouse
        // yet, and the work-center rule may then override it.
        if (stockEntry.get("warehouseid") == null) {
          if ("B".equals(materialsource) || !stockEntry.getBoolean("isbomextend") || bomEntry == null) {
            stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
            stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
            stockEntry.set("location", orgMaterialMftInfo.get("location"));
          } else {
            stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
            stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
            stockEntry.set("location", bomEntry.get("entrylocation"));
          }
          setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
        }
      }
      // Jump-level rows get issue mode C; the property check covers entities without that field.
      if (stockEntry.getDataEntityType().getProperties().containsKey("isjumplevel")
          && stockEntry.getBoolean("isjumplevel")) {
        stockEntry.set("issuemode", "C");
      }
      // Org-supplied rows get their supplier from supplyMap, keyed by the supply org id.
      if ("bos_org".equals(stockEntry.get("supplymode"))) {
        DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
        if (orgfield != null) {
          stockEntry.set("supplierid", baseData.getSupply((Long) orgfield.getPkValue()));
        }
      }
    }
  }

  private static void removeJumpEntry(DynamicObject stock) {
    // Jump-level rows are collected first and removed in one call, so the collection is not
    // changed while it is being iterated.
    DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
    List<DynamicObject> stockentryList = new ArrayList<>(16);
    for (DynamicObject stockentry : stockentrys) {
      if (stockentry.getBoolean("isjumplevel")) {
        stockentryList.add(stockentry);
      }
    }
    if (!stockentryList.isEmpty()) {
      stockentrys.removeAll(stockentryList);
    }
  }

  /**
   * 检查物料生产信息的状态
   * 
   * @param baseData baseData
   * @param stockEntrys 组件信息
   * @param orgId 生产优先组织
   * @param savePlanStock 组件清单
   * @return true 表示成功，否则没有成功
   */
  public static boolean checkMterialErr(OrderBaseData baseData, DynamicObjectCollection stockEntrys, Long orgId,
      DynamicObject savePlanStock) {
    // Collects the number of every material without usable mft info, joined by commas, so one
    // error names them all. Example: M1 usable, M2 disabled, M3 without info gives "M2,M3".
    StringBuilder sb = new StringBuilder();
    for (DynamicObject stockEntry : stockEntrys) {
      DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
      if (master != null) {
        // 检查状态
        DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, (Long) master.getPkValue());
        // Usable means the row exists, is enabled and has status C, compared ignoring case.
        if (orgMaterialMftInfo == null || !(orgMaterialMftInfo.getBoolean("enable")
            && "C".equalsIgnoreCase(orgMaterialMftInfo.getString("status")))) {
          if ("".equals(sb.toString())) {
            sb.append(master.getString("number"));
          } else {
            sb.append(",");
            sb.append(master.getString("number"));
          }
        }
      }
    }

    if (!"".equals(sb.toString())) {
      // The error is keyed by the order of the stock's entry, and setErr also removes the stock
      // from saveStocks.
      Long orderEntryId = CreateStockByBomUtils.getOrderEntryIdByStock(savePlanStock);
      CreateStockUtils.setErr(orderEntryId, baseData,
          String.format(
              ResManager.loadKDString("生成组件清单失败：不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_8",
                  "bd-mpdm-common", new Object[0]),
              sb.toString()),
          savePlanStock);
      return false;
    }
    return true;
  }

  private static void setPlanQty(DynamicObject stockEntry, DynamicObject orgMaterialMftInfo) {
    // 设置下拉超领
    Boolean isquotacontrol = (orgMaterialMftInfo.get(ISQUOTACONTROL2) != null
        && orgMaterialMftInfo.getBoolean(ISQUOTACONTROL2));
    // With quota control the bounds come from percent limits, divided by 100 at scale 4 half-up.
    // Example: demand 100, high limit 5 gives 100 × 1.0500 = 105; low limit 3 gives 100 × 0.9700 =
    // 97; a limit of 0.125 becomes 0.0013.
    if (isquotacontrol) {
      stockEntry.set("overissuecontrl", "B");
      stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
      stockEntry
          .set("extraratioqty",
              stockEntry.getBigDecimal("demandqty")
                  .multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
                      .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
      stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
      stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
          .multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
              .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
    } else {
      // Without quota control both bounds equal the demand quantity.
      stockEntry.set("overissuecontrl", "A");
      stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
      stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
    }
    // 设置可发数量
    stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
    // Sendable and unissued quantities are derived after the bounds are set.
    stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
  }

  /**
   * 根据对象和标识获取事务类型
   * 
   * @param saveStock
   * @param stockname
   * @param baseData
   * @return
   */
  public static DynamicObject getTran(DynamicObject saveStock, String stockname, OrderBaseData baseData) {
    if ("om_componentlist".equals(stockname)) {
      // Outsourcing stocks keep the transaction type id, resolved through the map that
      // putWWBaseData filled; the result is null if that map lacks it.
      return baseData.getWwTranMapById(saveStock.get("transactiontypeid"));
    } else {
      // Other stocks hold the transaction type as a reference.
      return saveStock.getDynamicObject("transactiontypeid");
    }
  }

  /**
   * 判断是否需要计算分step量.
   * 
   * @param saveBomStocks
   */
  public static void setIsStep(List<DynamicObject> saveBomStocks) {
    // Marks rows whose BOM entry has quantity type C as step rows and every other row as non-step.
    Set<Long> bomEntryIdSet = new HashSet<>(16);
    // 获取子项id
    for (DynamicObject saveBomStock : saveBomStocks) {
      DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
      for (DynamicObject stockEntry : stockEntrys) {
        bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
      }
    }
    // With no BOM entry ids, isstep is left as it is.
    if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
      return;
    }
    // 获取bom分录数据
    // 获取需要计算step的bom分录
    Map<Long, DynamicObject> bomentryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
    Map<Long, Boolean> stepMap = new HashMap<>(16);
    // If no BOM entries are found, isstep is also left untouched.
    if (bomentryMap == null || bomentryMap.size() < 1) {
      return;
    }
    for (Map.Entry<Long, DynamicObject> entry : bomentryMap.entrySet()) {
      DynamicObject query = entry.getValue();
      if ("C".equals(query.getString("entryqtytype"))) {
        // stepMap is keyed by the BOM entry's id field and holds only the type C entries.
        stepMap.put(query.getLong("id"), Boolean.TRUE);
      }
    }
    for (DynamicObject saveBomStock : saveBomStocks) {
      // 此处不存在null的情况，因此直接判断子项

      DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
      for (DynamicObject stockEntry : stockEntrys) {
        // Rows whose BOM entry is missing or not type C get false.
        if (stepMap != null && stepMap.containsKey(stockEntry.getLong("bomentryid"))) {
          stockEntry.set("isstep", Boolean.TRUE);
        } else {
          stockEntry.set("isstep", Boolean.FALSE);
        }
      }
    }
  }

  /**
   * 获取基础数据
   * 
   * @param saveMainStocks
   * @param baseData
   */
  private static void getMainStocksBaseData(List<DynamicObject> saveMainStocks, OrderBaseData baseData) {
    // Groups the product master ids of the main-product stocks by org, so each org is queried
    // once.
    Set<Long> orgIdSet = new HashSet<>(16);
    Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
    Set<Long> supplyOrgIdSet = new HashSet<>(16);

    // 分类处理基础数据
    for (DynamicObject saveMainStock : saveMainStocks) {
      DynamicObject org = saveMainStock.getDynamicObject("org");
      Long orgId = (Long) org.getPkValue();
      orgIdSet.add(orgId);
      // Each set is created on first use and written back, so several stocks of one org share one
      // set.
      Set<Long> masterSet = orgMasterMap.get(orgId);
      if (masterSet == null) {
        masterSet = new HashSet<>(16);
      }
      masterSet.add((Long) saveMainStock.getDynamicObject(CreateStockUtils.PRODUCTMASTERID).getPkValue());
      orgMasterMap.put(orgId, masterSet);
    }

    // 生产基础数据
    Map<Long, Object> orgMasterWastMap = new HashMap<>(orgIdSet.size());
    // Fresh wastage and mft info maps replace those in baseData at the end; the plan info map is
    // baseData's own and is filled in place.
    Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(orgIdSet.size());
    Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
    for (Long orgId : orgIdSet) {
      // Also fills supplyOrgIdSet with the supply orgs named in the mft info rows.
      getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap, orgMasterMap,
          supplyOrgIdSet, baseData);
    }

    Map<Long, Object> supplyMap = new HashMap<>(16);
    // Resolves a supplier for each collected supply org.
    getSupplyMap(supplyMap, supplyOrgIdSet);

    baseData.setOrgMasterWastMap(orgMasterWastMap);
    baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
    baseData.setSupplyMap(supplyMap);
  }

  /**
   * 根据组织信息读取物料计划生产数据等信息
   * 
   * @param orgId
   * @param orgMasterWastMap
   * @param orgMaterialMftInfoMap
   * @param orgMasterMap
   * @param supplyOrgIdSet
   */
  public static void getInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
      Map<Long, Object> orgMaterialMftInfoMap, Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet) {
    // Loads plan and mft info for the org's masters, merges the wastage formulas and mft rows into
    // per-org maps and collects supply org ids; unlike getMaterialMftInfoByMaster it does not copy
    // the master number onto the mft rows.
    Set<Long> masterSet = orgMasterMap.get(orgId);
    Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);

    // Existing per-org maps are reused, so repeated calls for one org merge instead of replace.
    Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
    if (masterWastagerateformulaMap == null) {
      masterWastagerateformulaMap = new HashMap<>(16);
    }
    for (Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
      DynamicObject load = loadMap.getValue();
      // Cache results can contain null values, which are skipped.
      if (load == null) {
        continue;
      }
      masterWastagerateformulaMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
          load.getString("wastagerateformula"));
    }
    Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);

    Map<Long, DynamicObject> materialMftInfoMap =
        (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
    if (materialMftInfoMap == null) {
      materialMftInfoMap = new HashMap<>(16);
    }
    for (Map.Entry<Object, DynamicObject> loadMap : mftMap.entrySet()) {
      DynamicObject load = loadMap.getValue();
      if (load == null) {
        continue;
      }
      materialMftInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(), load);
      DynamicObject supply = load.getDynamicObject("supplyorgunitid");
      if (supply != null) {
        supplyOrgIdSet.add((Long) supply.getPkValue());
      }
    }
    // The per-org maps are put back, which also covers ones created just now.
    orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
    orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
  }

  public static void getInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
      Map<Long, Object> orgMaterialMftInfoMap, Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap,
      Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet, OrderBaseData baseData) {
    // Plan info is loaded first, which also refreshes the supply network map; mft info and supply
    // org ids follow.
    getMaterialPlanInfoByMaster(orgId, orgMasterWastMap,
        orgMaterialPlanInfoMap, orgMasterMap, baseData);
    getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
  }

  /*
   * 按主产品展开
   */
  private static void expandMainStocks(List<DynamicObject> saveMainStocks, OrderBaseData baseData, String stockname) {

    // 按主产品展开
    if (saveMainStocks.isEmpty()) {
      return;
    }

    // One new row is added per stock and stands for the product itself.
    ORM orm = ORM.create();
    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
    for (DynamicObject saveMainStock : saveMainStocks) {
      DynamicObjectCollection stockEntrys = saveMainStock.getDynamicObjectCollection("stockentry");

      Long orderEntryId = saveMainStock.getLong("orderentryid");
      // stockname + ".stockentry" names the row type of the stock entity.
      DynamicObject stockEntry = CreateStockUtils.getNewDynamicObject(stockname + ".stockentry", orm);
      DynamicObject orderEntry = orderEntryMap.get(orderEntryId);

      // The row is added before it is filled; if mft info is missing, the row stays but setErr
      // removes its stock from saveStocks.
      stockEntrys.add(stockEntry);

      expandMainStockentry(stockEntry, saveMainStock, orderEntry, baseData, stockname);
      // Source type B is set even when the row was left unfilled.
      stockEntry.set("sourcetype", "B");
    }

    // 设置领料仓库信息
    CreateStockUtils.setStockWareHouse(saveMainStocks, baseData);
  }

  /**
   * Accepts a DynamicObject (its id field), a Long or a numeric string; null or any other type
   * gives 0, as does a non-numeric string through NumberUtils.toLong.
   */
  private static Long getPkid(Object obj) {
    Long objId = 0L;
    if (obj instanceof DynamicObject) {
      objId = ((DynamicObject) obj).getLong("id");
    } else if (obj instanceof Long) {
      objId = (Long) obj;
    } else if (obj instanceof String) {
      objId = NumberUtils.toLong(obj.toString());
    }
    return objId;
  }

  public static DynamicObject getNewDynamicObject(String name, ORM orm) {
    // Creates a blank object of the named entity type.
    return orm.newDynamicObject(name);
  }

  private static void expandMainStockentry(DynamicObject stockEntry, DynamicObject saveMainStock,
      DynamicObject orderEntry, OrderBaseData baseData, String stockname) {

    DynamicObject mtfOrg = saveMainStock.getDynamicObject("org");
    Long orgId = (Long) mtfOrg.getPkValue();
    DynamicObject tran = CreateStockUtils.getTran(saveMainStock, stockname, baseData);
    DynamicObject master = saveMainStock.getDynamicObject(CreateStockUtils.PRODUCTMASTERID);
    DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
    // 生产数据
    Long masterId = (Long) master.getPkValue();

    // Outsourcing takes the demand date and aux property from the delivery date and auxpty; other
    // stocks compute the demand date from the planned begin and end times and copy the BOM version
    // and lot.
    if ("om_componentlist".equals(stockname)) {
      stockEntry.set("demanddate", orderEntry.get("deliverdate"));
      stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));
    } else {
      Date planbegintime = orderEntry.getDate("planbegintime");
      Date planendtime = orderEntry.getDate("planendtime");
      stockEntry.set("demanddate",
          MPDMMftGenStocksUtils.getDemandDate(mtfOrg, planbegintime, stockEntry, planendtime));
      if (orderEntry.getDynamicObject("bomid") == null) {
        stockEntry.set("bomreversion", null);
      } else {
        stockEntry.set("bomreversion", orderEntry.getDynamicObject("bomid").get("version"));
      }
      stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));
      stockEntry.set("lot", orderEntry.get("lot"));
    }
    stockEntry.set("batchno", orderEntry.get("batchno"));

    // Wastage formula from plan info, or null when the plan info has none.
    String orgMasterWast = baseData.getOrgMasterWast(orgId, masterId);
    DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
    // Usable mft info means enabled and status C; otherwise the error is recorded and the row is
    // left unfilled.
    if (orgMaterialMftInfo == null || !(orgMaterialMftInfo.getBoolean("enable")
        && "C".equalsIgnoreCase(orgMaterialMftInfo.getString("status")))) {
      Long orderEntryId = (Long) orderEntry.getPkValue();
      CreateStockUtils.setErr(orderEntryId, baseData,
          String.format(ResManager.loadKDString("不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_7",
              "bd-mpdm-common", new Object[0]), master.getString("number")),
          saveMainStock);
      return;
    }

    // Example: a plan info formula present is used as it is; none and considerloss true gives "B";
    // none and considerloss false gives an empty formula.
    boolean isconsiderloss = false;
    if (tran != null) {
      isconsiderloss = tran.getBoolean("isconsiderloss");
    }
    String wastagerateformula = "B";
    if (orgMasterWast != null) {
      wastagerateformula = orgMasterWast;
    } else if (!isconsiderloss) {
      wastagerateformula = "";
    }

    // 生产信息
    CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo);
    stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));
    stockEntry.set("supplymode", "bos_org");
    stockEntry.set("materielmasterid", master);
    stockEntry.set("materialunitid", entryunit);
    // setMainDefault must precede setMainQty, which reads the ratio, numerator, denominator and
    // scrap values it sets.
    CreateStockUtils.setMainDefault(stockEntry);
    stockEntry.set("wastagerateformula", wastagerateformula);
    Object backflushtime = null;
    if (tran != null) {
      backflushtime = tran.get("backflushtime");
    }
    // Unlike plan expansion, the backflush check here reads mft info rather than the row.
    if ("B".equals(orgMaterialMftInfo.get("isbackflush"))) {
      stockEntry.set("backflushtime", backflushtime);
    } else {
      stockEntry.set("backflushtime", null);
    }
    CreateStockUtils.setMainQty(stockEntry, orderEntry, orgMaterialMftInfo, isconsiderloss);
  }

  public static void setErr(Long orderEntryId, OrderBaseData baseData, String format, DynamicObject saveBomStock) {
    // The order is found through baseData's order map by entry id.
    DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
    // 记录产品错误信息
    Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
    // Messages for one order are joined with commas. Example: "A" then "B" gives "A,B".
    String err = orderErrInfoMap.get(order.getPkValue());
    if (err == null) {
      err = format;
    } else {
      err = String.format("%s,%s", err, format);
    }

    orderErrInfoMap.put((Long) order.getPkValue(), err);
    baseData.setOrderErrInfoMap(orderErrInfoMap);

    List<DynamicObject> saveStocks = baseData.getSaveStocks();
    // Removing the stock keeps it out of the save; the callers loop over their own lists, not
    // saveStocks.
    saveStocks.remove(saveBomStock);
  }

  private static void setMainDefault(DynamicObject stockEntry) {
    // 默认组件信息
    stockEntry.set("seq", 1);

    // 默认生产信息
    stockEntry.set("isbomextend", false);
    // The single product row is not BOM-expanded and is flagged as rework.
    stockEntry.set("rework", true);

    // 用量
    stockEntry.set("qtytype", "A");
    // Ratio 100 percent, numerator and denominator 1 and no scrap, so the quantity is driven by
    // the order's base quantity alone.
    stockEntry.set("useratio", 100);
    stockEntry.set("qtynumerator", BigDecimal.ONE);
    stockEntry.set("qtydenominator", BigDecimal.ONE);
    stockEntry.set("fixscrap", BigDecimal.ZERO);
    stockEntry.set("scraprate", BigDecimal.ZERO);
  }

  /**
   * 生成数量
   * 
   * @param stockEntry
   * @param orderEntry
   * @param orgMaterialMftInfo
   */
  public static void setMainQty(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject orgMaterialMftInfo,
      boolean isconsiderloss) {
    // 生成组件数量
    DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
    // Formula set by expandMainStockentry; empty means no wastage formula.
    String wastagerateformula = stockEntry.getString("wastagerateformula");
    // Precision comes from the order's base unit, the same unit given to the row.
    int precision = MPDMMftGenStocksUtils.getPrecision(entryunit);

    // 计算标准用量。将字符给数字赋初值，用于计算标准用量
    String qtyType = stockEntry.getString("qtytype");
    // Percent to fraction at scale 4 half-up. Example: 100 gives 1.0000 and 33.333 gives 0.3333.
    BigDecimal useratio =
        stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
    BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
    BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
    BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");

    // Standard quantity from the order base quantity with the row's quantity type, ratio and
    // fraction.
    BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtyType, useratio,
        baseqty, qtynumerator, qtydenominator);
    // 计算需求数量
    BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
    BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
    // Demand quantity adds scrap according to the loss flag and formula, rounded to the unit
    // precision.
    BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss,
        standqty, scraprate, fixscrap, wastagerateformula);

    stockEntry.set("standqty", standqty);
    stockEntry.set("demandqty", demandQty);

    // 设置下拉超领
    Boolean isquotacontrol = (orgMaterialMftInfo.get(ISQUOTACONTROL2) != null
        && orgMaterialMftInfo.getBoolean(ISQUOTACONTROL2));
    // Same bound logic as setPlanQty, applied to the freshly computed demand quantity.
    if (isquotacontrol) {
      stockEntry.set("overissuecontrl", "B");
      stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
      stockEntry
          .set("extraratioqty",
              stockEntry.getBigDecimal("demandqty")
                  .multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
                      .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
      stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
      stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
          .multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
              .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
    } else {
      stockEntry.set("overissuecontrl", "A");
      stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
      stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));
    }
    // 设置可发数量
    stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
    stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
  }

  /**
   * 设置生产基础数据字段信息
   * 
   * @param stockEntry
   * @param orgMaterialMftInfo
   */
  public static void setStockEntryByMftInfo(DynamicObject stockEntry, DynamicObject orgMaterialMftInfo) {
    // materialid takes the mft info row itself.
    stockEntry.set("materialid", orgMaterialMftInfo);

    //// 物料
    stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart"));
    stockEntry.set("considerminbatch", orgMaterialMftInfo.get("considerminbatch"));

    // Issue mode is converted by MPDMMftGenStocksUtils.getIssuemode before it is stored.
    String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
    stockEntry.set("issuemode", issuemodestr);

    // 默认供应信息
    stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
    stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
    stockEntry.set("location", orgMaterialMftInfo.get("location"));

    stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));
    stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));
    stockEntry.set("isbackflush", orgMaterialMftInfo.get("isbackflush"));
    stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
    stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));

    stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
    stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
    stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));

    // 工序
    DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
    // Only entities with a processseq field get default process 1 and operation 10.
    if (properties.containsKey("processseq")) {
      stockEntry.set("processseq", "1");
      stockEntry.set("oprno", "10");
    }
  }

  /**
   * 设置生产基础数据字段信息
   * 
   * @param stockEntry
   * @param orgMaterialMftInfo
   */
  public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry,
      DynamicObject orgMaterialMftInfo) {
    // Leaves supply org, warehouse and location untouched, so the warehouse logic can set them
    // later.
    stockEntry.set("materialid", orgMaterialMftInfo);

    //// 物料
    stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart"));
    stockEntry.set("considerminbatch", orgMaterialMftInfo.get("considerminbatch"));

    String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
    stockEntry.set("issuemode", issuemodestr);

    stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));
    stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));
    stockEntry.set("isbackflush", orgMaterialMftInfo.get("isbackflush"));
    stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
    stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));

    stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
    stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
    stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));

    // 工序
    DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
    // Same default process and operation as setStockEntryByMftInfo for entities that have
    // processseq.
    if (properties.containsKey("processseq")) {
      stockEntry.set("processseq", "1");
      stockEntry.set("oprno", "10");
    }
  }

  /**
   * 设置BOM分录字段信息
   * 
   * @param stockEntry
   * @param bomEntry
   */
  public static void setStockEntryByBomInfo(DynamicObject stockEntry, DynamicObject bomEntry) {
    // A missing BOM entry is logged and the row is left unchanged.
    if (bomEntry == null) {
      logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
      return;
    }
    // bom分录信息
    stockEntry.set("iskeypart", bomEntry.get("entryiskey"));

    String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(bomEntry.get("entryissuemode"));
    stockEntry.set("issuemode", issuemodestr);

    stockEntry.set("isbulkmaterial", bomEntry.get("entryisbulkmaterial"));
    stockEntry.set("isstockallot", bomEntry.get("entryisstockalloc"));
    stockEntry.set("isbackflush", bomEntry.get("entryisbackflush"));

    stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
    stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
    stockEntry.set("location", bomEntry.get("entrylocation"));
    stockEntry.set("outorgunitid", bomEntry.get("entryoutorg"));
    stockEntry.set("outwarehouseid", bomEntry.get("entryoutwarehouse"));
    stockEntry.set("outlocation", bomEntry.get("entryoutlocation"));

    // Supply mode comes from the BOM entry's owner type.
    stockEntry.set("supplymode", bomEntry.get("entryownertype"));
    stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
    stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));

    // 工序
    DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
    // Process sequence is copied only when the stock row has that field.
    if (properties.containsKey("processseq")) {
      stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
    }
  }

  /**
   * 设置BOM分录字段信息
   * 
   * @param stockEntry
   * @param bomEntry
   */
  public static void setStockEntryByBomInfoExPandWarehouse(DynamicObject stockEntry,
      DynamicObject bomEntry) {
    // Same null handling as setStockEntryByBomInfo.
    if (bomEntry == null) {
      logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
      return;
    }
    // bom分录信息
    stockEntry.set("iskeypart", bomEntry.get("entryiskey"));

    String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(bomEntry.get("entryissuemode"));
    stockEntry.set("issuemode", issuemodestr);

    stockEntry.set("isbulkmaterial", bomEntry.get("entryisbulkmaterial"));
    stockEntry.set("isstockallot", bomEntry.get("entryisstockalloc"));
    stockEntry.set("isbackflush", bomEntry.get("entryisbackflush"));

    // Out fields are set here, but supply org, warehouse and location are left as they are.
    stockEntry.set("outorgunitid", bomEntry.get("entryoutorg"));
    stockEntry.set("outwarehouseid", bomEntry.get("entryoutwarehouse"));
    stockEntry.set("outlocation", bomEntry.get("entryoutlocation"));

    stockEntry.set("supplymode", bomEntry.get("entryownertype"));
    // Unlike setStockEntryByBomInfo, the supplier is taken from the BOM entry's owner.
    stockEntry.set("supplierid", bomEntry.get("entryowner"));
    stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
    stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));

    // 工序
    DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
    if (properties.containsKey("processseq")) {
      stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
    }
  }

  public static OrderBaseData getOrderBasedataMap(List<DynamicObject> orderList, String stockname) {

    // Fills a new OrderBaseData; the later steps depend on the maps set here.
    OrderBaseData baseData = new OrderBaseData();
    String orderName = EntityNameUtils.getEntityName(1, 0, stockname);

    // Order ids as strings, used in the orderid filter of putStockMap.
    List<String> orderIdList = new ArrayList<>(orderList.size());
    for (DynamicObject order : orderList) {
      orderIdList.add(order.getPkValue().toString());
    }

    // 获取组件清单
    CreateStockUtils.putStockMap(orderIdList, baseData, stockname);
    // 获取工单map
    CreateStockUtils.putOrderMap(orderList, baseData, stockname);
    // Code rules per org, needed when batchSetBillNumber numbers new stocks.
    CreateStockUtils.putStockCodeMap(orderList, baseData, stockname);

    // 获取组件清单创建配置
    QFilter orderfilter = new QFilter("order", "=", orderName);
    // Mapping config for this order and stock pair; when none exists, createHeadOfStockInfo skips
    // the config mapping.
    QFilter stockfilter = new QFilter("stock", "=", stockname);
    DynamicObject ordertostockDym =
        BusinessDataServiceHelper.loadSingleFromCache("mpdm_ordertostock",
            "otsentry,otsentry.entityname,otsentryentity,otsentryentity.orderident," + "otsentryentity.stockident",
            new QFilter[] {orderfilter, stockfilter});

    baseData.setOrdertostockDym(ordertostockDym);
    baseData.setBilltypeObj(BillTypeQueryHelper.getBillTypesCache(stockname));

    // User and time are read once, so every stock created or changed in this run gets the same
    // values.
    baseData.setUser(UserServiceHelper.getCurrentUser("id"));
    baseData.setNowDate(TimeServiceHelper.now());
    return baseData;
  }

  private static void putPlanStockMap(OrderBaseData baseData, String stockname) {
    // Collects the plan order ids behind the entries that plan expansion will handle.
    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
    Set<Long> planIdList = new HashSet<>(10);
    for (Map.Entry<Long, DynamicObject> m : orderEntryMap.entrySet()) {
      DynamicObject orderEntry = m.getValue();
      // Same filter as expandPlanStocks: no material spread, and a plan-order source unless the
      // stock is an outsourcing list.
      if (orderEntry.getBoolean("materialspread")) {
        continue;
      }
      if (!("om_componentlist".equals(stockname)
          || "mrp_planorder".equals(orderEntry.getString("sourcebilltype")))) {
        continue;
      }

      String srcbillentryidStr = "sourceentryseq";
      if ("om_componentlist".equals(stockname)) {
        srcbillentryidStr = "srcbillentryid";
      }

      String planBillId = orderEntry.getString(srcbillentryidStr);
      if (planBillId != null && !planBillId.isEmpty()) {
        // Long.parseLong throws on a non-numeric link value.
        planIdList.add(Long.parseLong(planBillId));
      }
    }

    if (!planIdList.isEmpty()) {
      // Pushes all plan orders in one call and keeps the drafts keyed by plan order id.
      Map<Long, DynamicObject> planStockMap = planToStock(planIdList, stockname);
      baseData.setPlanStockMap(planStockMap);
      // Loads base data for the materials in the drafts.
      setPlanStockBaseData(baseData);
    }
  }

  private static void setPlanStockBaseData(OrderBaseData baseData) {
    // Groups the drafts' material master ids by org and collects their BOM entry ids.
    Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
    Set<Long> orgIdSet = new HashSet<>(16);
    Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
    Set<Long> supplyOrgIdSet = new HashSet<>(16);
    Set<Long> bomEntryIdSet = new HashSet<>(16);

    // 分类处理基础数据
    for (Map.Entry<Long, DynamicObject> r : planStockMap.entrySet()) {
      DynamicObject stock = r.getValue();
      DynamicObject org = stock.getDynamicObject("org");
      Long orgId = (Long) org.getPkValue();
      orgIdSet.add(orgId);

      Set<Long> masterSet = orgMasterMap.get(orgId);
      if (masterSet == null) {
        masterSet = new HashSet<>(16);
      }
      // A row without a material master would fail on getPkValue.
      for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
        DynamicObject proMaster = stockEntry.getDynamicObject("materielmasterid");
        masterSet.add((Long) proMaster.getPkValue());
        bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
      }
      orgMasterMap.put(orgId, masterSet);
    }
    // 获取跟生产相关基础数据
    Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
    // baseData's own maps are used and filled in place, so data loaded for main-product stocks is
    // kept.
    Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
    Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
    for (Long orgId : orgIdSet) {
      getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap,
          orgMaterialPlanInfoMap, orgMasterMap, supplyOrgIdSet, baseData);
    }

    Map<Long, Object> supplyMap = baseData.getSupplyMap();
    // Adds suppliers for the new supply orgs to the existing supplyMap.
    getSupplyMap(supplyMap, supplyOrgIdSet);

    // 产品
    setBomEntryMapById(bomEntryIdSet, baseData);

    // Writing the maps back keeps baseData consistent even where they were created by the getters.
    baseData.setOrgMasterWastMap(orgMasterWastMap);
    baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
    baseData.setSupplyMap(supplyMap);
  }

  /**
   * For each supply org, the supplier is the first entry of getOwners, or the org itself when the
   * list is empty and the org is an accounting org. Example: owners [3] gives 3; owners [] with
   * accounting org 7 gives 7.
   */
  public static void getSupplyMap(Map<Long, Object> supplyMap, Set<Long> supplyOrgIdSet) {
    if (!supplyOrgIdSet.isEmpty()) {
      Map<Object, DynamicObject> loadFromCache = OrgQueryHelper.getOrgBySet(supplyOrgIdSet);

      for (Long supplyOrgId : supplyOrgIdSet) {
        List<Object> owners = MPDMMftGenStocksUtils.getOwners(supplyOrgId);
        DynamicObject supplyOrg = loadFromCache.get(supplyOrgId);
        if ((boolean) supplyOrg.get("fisaccounting")) {
          // Appended to the end, so it wins only when no owner came before it.
          owners.add(supplyOrg.getPkValue());
        }
        // Orgs with no owner and no accounting flag get no supplier entry.
        if (!owners.isEmpty()) {
          supplyMap.put(supplyOrgId, owners.get(0));
        }
      }
    }
  }

  public static void setBomEntryMapById(Set<Long> bomEntryIdSet, OrderBaseData baseData) {
    Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
    // The BOM entry map in baseData is replaced, not merged.
    bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
    baseData.setBomEntryMap(bomEntryMap);
  }

  private static Map<Long, DynamicObject> planToStock(Set<Long> planIdList, String stockname) {
    // Pushes plan orders into draft stocks through the conversion service and returns the drafts
    // keyed by their source bill id.
    Map<Long, DynamicObject> planStockMap = new HashMap<>(1);
    String orderName = "mrp_planorder";
    PushArgs pushArgs = new PushArgs();
    pushArgs.setTargetEntityNumber(stockname);
    // The push runs with rights already granted and builds a conversion report.
    pushArgs.setHasRight(true);

    // Rule id chosen by target: the first value for production stocks, replaced for om_mftstock
    // and om_componentlist.
    pushArgs.setRuleId("1361593636919432192");
    pushArgs.setBuildConvReport(true);
    if (stockname.equals("om_mftstock")) {
      pushArgs.setRuleId("1365917676513389568");
    } else if (StringUtils.equals("om_componentlist", stockname)) {
      pushArgs.setRuleId("1513758473144307712");
    }

    pushArgs.setSourceEntityNumber(orderName);
    List<ListSelectedRow> needPushRows = new ArrayList<>(16);
    for (Long planId : planIdList) {
      ListSelectedRow srcBill = new ListSelectedRow(planId);
      needPushRows.add(srcBill);
    }
    pushArgs.setSelectedRows(needPushRows);

    ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
    MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
    // On failure the collected messages are logged and thrown, which stops the whole generation.
    if (!pushResult.isSuccess()) {
      logger.info("计划订单下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
      throw new KDBizException(
          new ErrorCode("PlanAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
    }

    // Targets are loaded with their references resolved against the stock entity type.
    List<DynamicObject> targetBillObjs =
        pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

    for (DynamicObject targetBillObj : targetBillObjs) {
      // When two drafts share a source bill id, the later one replaces the earlier.
      planStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
    }
    return planStockMap;
  }

  private static void putWWBaseData(List<DynamicObject> stocks, OrderBaseData baseData) {

    // Transaction types may be held as an object or a raw id; both are reduced to the id.
    Set<Object> tranList = new HashSet<>(stocks.size());
    for (DynamicObject stock : stocks) {
      Object orderEntryObj = stock.get("transactiontypeid");
      Object newObj = (orderEntryObj instanceof DynamicObject) ? ((DynamicObject) orderEntryObj).getPkValue()
          : orderEntryObj;
      tranList.add(newObj);
    }

    // 根据事务类型id获取委外事务类型
    Map<Object, DynamicObject> wwtran = WwTransactionTypeQueryHelper.getDataCacheBySet(tranList);
    // getTran reads outsourcing transaction types from this map.
    baseData.setWwTranMap(wwtran);
  }

  /**
   * 组件清单按照组织获取编码规则
   * 
   * @param orderList
   * @param baseData
   * @param stockname
   */
  public static void putStockCodeMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {

    // Collects each order's org id as a string, the key of the code-rule map.
    Set<String> orgIdSet = new HashSet<>(16);
    for (DynamicObject order : orderList) {
      DynamicObject org = order.getDynamicObject("org");
      orgIdSet.add(org.getPkValue().toString());
    }

    ORM orm = ORM.create();
    // One blank stock object serves as the sample for every org's code rule lookup.
    DynamicObject orderStock = orm.newDynamicObject(stockname);

    Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(orgIdSet.size());
    for (String orgId : orgIdSet) {
      CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(stockname, orderStock, orgId);
      codeRuleInfoMap.put(orgId, codeRuleInfo);
    }
    baseData.setCodeRuleInfoMap(codeRuleInfoMap);
  }

  public static void putOrderMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
    // Keeps only entries that get a stock: purchase entries whose line type has storage set, and
    // other orders' entries with product type C.
    Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    List<Long> orderEntryList = new ArrayList<>(16);

    String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
    String orderEntryName = getOrderEntryName(orderName);

    Set<String> orgIdSet = new HashSet<>(16);
    for (DynamicObject order : orderList) {
      DynamicObject org = order.getDynamicObject("org");
      orgIdSet.add(org.getPkValue().toString());
      DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
      // Orders without an entry collection contribute only their org.
      if (entrys == null) {
        continue;
      }
      for (DynamicObject entry : entrys) {
        if ("pm_om_purorderbill".equals(orderName)) {
          DynamicObject linetype = entry.getDynamicObject("linetype");
          // A purchase entry without a line type would fail here.
          if (linetype.getBoolean("storage")) {
            Long pkValue = (Long) entry.getPkValue();
            orderMap.put(pkValue, order);
            orderEntryMap.put(pkValue, entry);
            orderEntryList.add(pkValue);
          }
        } else {
          String producttype = entry.getString("producttype");
          if (!StringUtils.equals("C", producttype)) {
            continue;
          }
          Long pkValue = (Long) entry.getPkValue();
          orderMap.put(pkValue, order);
          orderEntryMap.put(pkValue, entry);
          orderEntryList.add(pkValue);
        }
      }
    }

    // The warehouse source parameter is read once per org and stored by org id string, which
    // setStockEntryWarehouse reads.
    Map<String, Object> warehouseOrgMap = new HashMap<>(orgIdSet.size());
    for (String orgId : orgIdSet) {
      Map<String, Object> pmAppParameterMap =
          MPDMMftGenStocksUtils.getPmAppParameterMap(Long.parseLong(orgId), stockname);
      Object warehousesource = pmAppParameterMap.get("fwarehousesource");
      warehouseOrgMap.put(orgId, warehousesource);
    }
    baseData.setWarehouseOrgMap(warehouseOrgMap);
    baseData.setOrderMap(orderMap);
    baseData.setOrderEntryMap(orderEntryMap);
    // orderEntryList fixes the order in which readStocks handles entries.
    baseData.setOrderEntryList(orderEntryList);
  }

  static String getOrderEntryName(String orderName) {
    String entryName = "treeentryentity";
    if ("pm_om_purorderbill".equals(orderName)) {
      entryName = "billentry";
    }
    return entryName;
  }

  public static void putStockMap(List<String> orderIdList, OrderBaseData baseData, String stockname) {
    // Loads existing stocks of the orders and maps each to its order entry id, which comes from a
    // separate header query.
    Map<Long, DynamicObject> stockMap = new HashMap<>(16);

    QFilter qf = new QFilter("orderid", "in", orderIdList);

    String stockEntity = EntityNameUtils.getEntityName(1, 0, stockname);
    String selectProp = MPDMMftGenStocksUtils.selectStockProperties(stockEntity);

    // 加载字段中去掉orderentryid，改由表头查询获取
    String fixOrderEntryProp = ",orderentryid";
    // orderentryid is removed from the loaded fields and read from the header query instead.
    if (selectProp.contains(fixOrderEntryProp)) {
      selectProp = selectProp.replace(fixOrderEntryProp, "");
    }
    DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname, selectProp, qf.toArray());

    DynamicObjectCollection mftStockHeadCol = QueryServiceHelper.query(stockname,
        MPDMMftGenStocksUtils.selectStockHeadProp(stockname), qf.toArray());

    // Header rows grouped by stock id; the first row of each group is used.
    Map<Long, List<DynamicObject>> mftStockHeadMap =
        mftStockHeadCol.stream()
            .collect(Collectors.groupingBy(v -> v.getLong("id")));
    logger.info("---mftStockHeadMap--" + mftStockHeadMap);
    for (DynamicObject stock : stocks) {
      //获取组件清单主键id
      Long stockId = stock.getLong("id");
      logger.info("---stockId---" + stockId);
      List<DynamicObject> stockHeadLst = mftStockHeadMap.get(stockId);
      // Stocks without a header row are left out and their entries look new to readStocks.
      if (stockHeadLst == null || stockHeadLst.size() <= 0) {
        continue;
      }
      //获取组件清单头
      DynamicObject stockHead = stockHeadLst.get(0);
      Long orderentryid = stockHead.getLong("orderentryid");
      // A stock with order entry id 0 is also left out.
      if (orderentryid > 0) {
        stockMap.put(orderentryid, stock);
      }
    }

    // The header map is kept for readStocks, updateStock and isUpdateStock.
    baseData.setMftStockHeadMap(mftStockHeadMap);
    baseData.setStockMap(stockMap);
  }

  /**
   * 判断生产订单是否需要更新组件清单
   */
  private static void readStocks(OrderBaseData baseData, String stockname) {
    // Per entry: no stock means a new one; an existing stock that isUpdateStock keeps is refreshed
    // in place; otherwise the old stock is queued for deletion and a new one is created.
    ORM orm = ORM.create();
    List<Long> orderEntryIdList = baseData.getOrderEntryList();

    Map<Long, DynamicObject> stockMap = baseData.getStockMap();
    Map<Long, List<DynamicObject>> stockHeadMap = baseData.getMftStockHeadMap();
    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
    Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
    List<DynamicObject> saveStocks = baseData.getSaveStocks();
    List<DynamicObject> updateStocks = baseData.getUpdateStocks();
    Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();

    for (Long orderEntryId : orderEntryIdList) {
      DynamicObject stock = stockMap.get(orderEntryId);
      DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
      List<DynamicObject> stockHeadLst = null;
      // Header rows exist only for stocks loaded from the database.
      if (stockHeadMap != null && stock != null) {
        stockHeadLst = stockHeadMap.get(stock.getPkValue());
      }
      if (stock == null) {
        // 新增组件清单
        DynamicObject orderStock = CreateStockUtils.getNewDynamicObject(stockname, orm);
        CreateStockUtils.createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
        // stockMap now points the entry at its new stock.
        stockMap.put(orderEntryId, orderStock);
        saveStocks.add(orderStock);
      } else {
        // A false result means the BOM, route, version, config, programme or expansion time
        // changed, so the stock is rebuilt.
        if (CreateStockUtils.isUpdateStock(stock, orderEntry, stockname, stockHeadLst)) {
          // 更新组件信息
          CreateStockUtils.updateStock(orderMap.get(orderEntryId), orderEntry, stock, baseData);
          updateStocks.add(stock);
        } else {
          // 删除添加(1、生产订单逆操作回来时重新创建组件清单和展开规则；2、生产订单的BOM等发生改变，(组件清单会删除重新创建，单据编号变了))
          deleteOrderEntryIds.add(orderEntryId);

          // 新增组件清单
          DynamicObject orderStock = CreateStockUtils.getNewDynamicObject(stockname, orm);
          CreateStockUtils.createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
          stockMap.put(orderEntryId, orderStock);
          saveStocks.add(orderStock);
        }
      }
    }
    // Numbers are assigned only after every new stock of the run is known, so each org gets one
    // batch request.
    CreateStockUtils.batchSetBillNumber(baseData, stockname);

  }

  private static void updateStock(DynamicObject order, DynamicObject orderEntry, DynamicObject stock,
      OrderBaseData baseData) {

    // Nothing is done when the order, its entry or the stock is missing.
    if (order != null && orderEntry != null && stock != null) {

      stock.set("modifytime", baseData.getNowDate());
      stock.set("modifier", baseData.getUser());

      stock.set("qty", orderEntry.get("qty"));
      stock.set("unitid", orderEntry.get("unit"));
      BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
      // The old base quantity is read before it is overwritten, so the change check below can
      // compare them.
      BigDecimal oldQty = stock.getBigDecimal("baseqty");
      stock.set("baseqty", baseqty);
      stock.set("baseunitid", orderEntry.get("baseunit"));
      stock.set("orderno", order.get("billno"));
      stock.set("configuredcode", orderEntry.get("configuredcode"));
      stock.set("tracknumber", orderEntry.get("tracknumber"));

      String orderName = order.getDataEntityType().getName();
      DynamicObject mtfOrg = null;
      DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
      String feedtype = "";
      // Stays false unless the work-center comparison below runs, and updateStockEntrys refreshes
      // warehouses when it is false.
      Boolean workCenter = false;

      DynamicObject stockHead = null;
      if (baseData.getMftStockHeadMap() != null) {
        List<DynamicObject> stockHeadLst = baseData.getMftStockHeadMap().get(stock.getPkValue());
        // Header of the stock, used for the old work center.
        stockHead = stockHeadLst.get(0);
      }
      if ("pm_om_purorderbill".equals(orderName)) {
        stock.set("replaceno", orderEntry.get(CreateStockUtils.BOMREPLACENONAME));
        stock.set("auxproperty", orderEntry.get("auxpty"));
        stock.set("billauxqty", orderEntry.get("auxqty"));
        stock.set("billauxunit", orderEntry.get("auxunit"));
        stock.set("supplier", order.get("supplier"));
        feedtype = transactiontype.getString("feedtype");

        // Purchase orders copy entry fields to the first row only for feed type E.
        if ("E".equals(feedtype)) {
          CreateStockUtils.updateStockEntry(orderEntry, stock, orderName);
        }
      } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
          || "prop_mftorder".equals(orderName)) {
        stock.set("replaceno", orderEntry.get(CreateStockUtils.REPLACENO));
        if ("om_mftorder".equals(orderName)) {
          stock.set("planpreparetime", orderEntry.get("planpreparetime"));
        }
        stock.set("auxproperty", orderEntry.get("auxproperty"));
        stock.set("billauxqty", orderEntry.get("auxptyqty"));
        stock.set("billauxunit", orderEntry.get("auxptyunit"));
        stock.set("mftdeptorgid", orderEntry.get("producedept"));
        mtfOrg = order.getDynamicObject("org");
        feedtype = transactiontype.getString("stockmaterials");
        // Production-type orders copy them only for mode B.
        if ("B".equals(feedtype)) {
          CreateStockUtils.updateStockEntry(orderEntry, stock, orderName);
        }
        if ("prop_mftorder".equals(orderName)) {
          stock.set("productline", orderEntry.get("productline"));
        } else {
          Long oldWorkCenterId = 0L;
          if (stockHead != null) {
            oldWorkCenterId = stockHead.getLong("orderentryid.workcenter");
          }
          DynamicObject newWorkCenter = orderEntry.getDynamicObject("workcenter");
          // Both ternaries give primitive long values, so == compares ids by value and a missing
          // work center counts as 0. Example: old 0 and no new work center count as equal, so
          // warehouses are not refreshed.
          workCenter = (oldWorkCenterId == null ? 0L : oldWorkCenterId) == (newWorkCenter == null ? 0L
              : (Long) newWorkCenter.getPkValue());

        }
      } else if ("pom_mroorder".equals(orderName)) {
        // Maintenance stocks take customer, work card and project from the entry.
        stock.set("customer", orderEntry.get("customer"));
        stock.set("workcard", orderEntry.get("workcard"));
        stock.set("project", orderEntry.get("project"));
      }
      Boolean isQtyChange = true;
      // compareTo ignores scale, so 10 and 10.00 count as unchanged and no recalculation happens.
      if (oldQty.compareTo(baseqty) == 0) {
        isQtyChange = false;
      }
      CreateStockUtils.updateStockEntrys(stock, orderEntry, orderName, workCenter, mtfOrg, baseData, isQtyChange);
    }

  }

  private static void updateStockEntrys(DynamicObject stock, DynamicObject orderEntry, String orderName,
      Boolean workCenter, DynamicObject mtfOrg, OrderBaseData baseData, Boolean isQtyChange) {
    DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
    DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
    // BOM entry ids are collected only for purchase orders, so other orders pass an empty set and
    // get a null lead-time map.
    Set<Long> bomentryIDSet = new HashSet<>(stockEntrys.size());
    // 如果是采购 需要处理提前期
    for (DynamicObject stockEntry : stockEntrys) {
      if ("pm_om_purorderbill".equals(orderName)) {
        bomentryIDSet.add(stockEntry.getLong("bomentryid"));
      }
    }
    Map<Long, BigDecimal> bomLeadTimeMap = CreateStockUtils.getBomEntryLeadTimeMap(bomentryIDSet);
    for (DynamicObject stockEntry : stockEntrys) {
      // Warehouses are set again only when the work center changed or was not compared, for
      // production-type orders whose stock is still in status A.
      if (!workCenter) {
        if (("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
            || "prop_mftorder".equals(orderName)) && "A".equals(stock.getString("billstatus"))) {
          CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
        }
      }
      // Step rows have their quantities reset only when the base quantity changed.
      if (stockEntry.getBoolean("isstep") && isQtyChange) {
        MPDMMftGenStocksUtils.setQtyByType(stockEntry, stock, orderEntry);
      }
      if ("pm_om_purorderbill".equals(orderName)) {
        // Purchase rows take the delivery date shifted by the BOM lead time; production and
        // outsourcing rows recompute from planned times; formula orders keep their dates.
        stockEntry.set("demanddate", CreateStockUtils.getLeadTimeByBomEntryId(stockEntry, orderEntry, bomLeadTimeMap));
      } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
        stockEntry.set("demanddate", MPDMMftGenStocksUtils.getDemandDate(mtfOrg,
            orderEntry.getDate("planbegintime"), stockEntry, orderEntry.getDate("planendtime")));
      }
    }

    if (isQtyChange) {
      // Every row is recalculated from the new base quantity only when it changed.
      CreateStockUtils.changeStockQtyByOrder(stock, orderEntry, transactiontype, orderName);
    }
  }

  private static Date getLeadTimeByBomEntryId(DynamicObject stockEntry, DynamicObject orderEntry,
      Map<Long, BigDecimal> bomLeadTimeMap) {
    Object bomentryid = stockEntry.get("bomentryid");
    BigDecimal leadtime = BigDecimal.ZERO;
    // A missing map or missing entry leaves the lead time at zero.
    if (bomLeadTimeMap != null && bomLeadTimeMap.containsKey(bomentryid)) {
      leadtime = bomLeadTimeMap.get(bomentryid);
    }
    // Lead time is in days and truncated by intValue; 0 gives the delivery date. Example: lead 2.7
    // adds 2 days, lead -3 goes back 3 days. Entries with lead time exactly 1 are left out of the
    // map, so they also get the delivery date.
    if (leadtime.intValue() == 0) {
      return orderEntry.getDate("deliverdate");
    } else {
      Calendar c = Calendar.getInstance();
      c.setTime(orderEntry.getDate("deliverdate"));
      c.add(Calendar.DAY_OF_MONTH, leadtime.intValue());
      return c.getTime();
    }
  }

  public static void setStockEntryWarehouse(DynamicObject mtfOrg, DynamicObject stockEntry, DynamicObject orderEntry,
      OrderBaseData baseData) {
    // The row's parent stock must be a DynamicObject, since its entity name selects the parameter
    // set.
    String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();
    // 工单的生产订单视图单独增加字段isbackflush
    if ("A".equals(stockEntry.getString("isbackflush"))) {
      // Rows with backflush type A keep their warehouse.
      return;
    }

    // A missing org gives the key "0".
    Long pk = 0L;
    if (mtfOrg != null) {
      pk = (Long) mtfOrg.getPkValue();
    }

    // The cache lives only for this call.
    Map<String, Object> cacheMap = new HashMap<>(16);
    Object warehousesource;
    // With baseData the per-org parameter read in putOrderMap is used; without it the parameter is
    // read now.
    if (baseData != null) {
      Map<String, Object> warehouseOrgMap = baseData.getWarehouseOrgMap();
      warehousesource = warehouseOrgMap.get(pk.toString());
    } else {
      Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pk, stockName);
      warehousesource = pmAppParameterMap.get("fwarehousesource");
    }
    // Only warehouse source "0" applies the work-center rule; any other value leaves the row
    // unchanged.
    if (warehousesource != null && "0".equals(warehousesource.toString())) {
      // 生产订单 工作中心仓库
      DynamicObject workCenter = null;

      // The entry's work center is used when the entity has it, otherwise its product line.
      if (orderEntry.containsProperty("workcenter")) {
        workCenter = orderEntry.getDynamicObject("workcenter");
      } else if (orderEntry.containsProperty("productline")) {
        workCenter = orderEntry.getDynamicObject("productline");
      }

      logger.info("orderEntry---工作中心--" + workCenter);
      Long wcID = workCenter == null ? 0L : (Long) workCenter.getPkValue();
      if (wcID != 0L) {
        if (baseData == null) {
          if (cacheMap.containsKey("wh_" + wcID)) {
            workCenter = (DynamicObject) cacheMap.get("wh_" + wcID);
          } else {
            workCenter = WorkcenterQueryHelper.getDataCacheByID(wcID);
            cacheMap.put("wh_" + wcID, workCenter);
          }
        } else {
          // With baseData the work center is read from its work-center map.
          workCenter = baseData.getWcBlackWHMap(wcID);
        }
      }

      // 工序 工作中心仓库
      Object workCenterEntry = null;
      if (stockEntry.containsProperty("oprworkcenter")) {
        workCenterEntry = stockEntry.get("oprworkcenter");
      }

      Long entryWcID = 0L;
      if (workCenterEntry != null) {
        // The operation work center may be held as an object or a raw id.
        if (workCenterEntry instanceof DynamicObject) {
          entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
        } else {
          entryWcID = (Long) workCenterEntry;
        }
      }

      DynamicObject workCenterEntryDym = null;
      if (entryWcID != 0L) {
        if (baseData == null) {
          if (cacheMap.containsKey("wh_" + entryWcID)) {
            workCenterEntryDym = (DynamicObject) cacheMap.get("wh_" + entryWcID);
          } else {
            workCenterEntryDym = WorkcenterQueryHelper.getDataCacheByID(entryWcID);
            cacheMap.put("wh_" + entryWcID, workCenterEntry);
          }
        } else {
          workCenterEntryDym = baseData.getWcBlackWHMap(entryWcID);
        }
      }

      // Priority: the order's work center warehouse, then the operation work center warehouse,
      // else both fields cleared.
      if (workCenter != null && workCenter.get("warehouse") != null) {
        stockEntry.set("warehouseid", workCenter.get("warehouse"));
        stockEntry.set("location", workCenter.get("location"));
      } else {
        if (workCenterEntryDym != null && workCenterEntryDym.get("warehouse") != null) {
          stockEntry.set("warehouseid", workCenterEntryDym.get("warehouse"));
          stockEntry.set("location", workCenterEntryDym.get("location"));
        } else {
          stockEntry.set("warehouseid", null);
          stockEntry.set("location", null);
        }
      }
    }
  }

  private static void changeStockQtyByOrder(DynamicObject stock, DynamicObject orderEntry, DynamicObject transactiontype,
      String orderName) {
    // Recomputes every quantity of every row from the new base quantity.
    boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
    BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
    DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");

    for (DynamicObject stockEntry : stockEntrys) {
      DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
      String wastagerateformula = (String) stockEntry.get("wastagerateformula");
      // Precision comes from the row's own material unit.
      int precision = MPDMMftGenStocksUtils.getPrecision(unit);

      // 计算标准用量。将字符给数字赋初值，用于计算标准用量
      String qtyType = stockEntry.getString("qtytype");
      // Same percent-to-fraction conversion as setMainQty.
      BigDecimal useratio =
          stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
      BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
      BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");

      BigDecimal standqty =
          MPDMMftGenStocksUtils.calculateStandQty(unit, qtyType, useratio, baseqty, qtynumerator, qtydenominator);
      stockEntry.set("standqty", standqty);

      BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
      BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
      BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision,
          isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);

      // 需求数量
      stockEntry.set("demandqty", demandQty);
      // Bounds use the limits stored on the row, with no quota check. Example: demand 50, high
      // limit 10, low limit 4 gives 55 and 48.
      stockEntry
          .set("extraratioqty",
              stockEntry.getBigDecimal("demandqty")
                  .multiply(BigDecimal.ONE.add(stockEntry.getBigDecimal("issinhighlimit")
                      .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));
      stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty")
          .multiply(BigDecimal.ONE.subtract(stockEntry.getBigDecimal("issinlowlimit")
              .divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP))));

      // 发料数量
      stockEntry.set("actissueqty", MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
      // 设置可发数量
      stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
      // Issued, sendable, unissued, used and in-process quantities are derived after the new
      // demand and bounds, in this order.
      stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));

      // 使用数量
      stockEntry.set("useqty",
          MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, orderName));

      // 在制数量
      stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
    }
  }

  // 在保存组件清单前，保存数据准备，壳
  private static void createHeadOfStockInfo(DynamicObject manufactureOrder, DynamicObject orderEntry,
      DynamicObject orderStock, OrderBaseData baseData) {
    // New stocks start in status A with order and entry ids stored as strings.
    String orderEntryid = orderEntry.getPkValue().toString();

    orderStock.set("billstatus", "A");
    orderStock.set("orderentryid", orderEntryid);
    orderStock.set("orderid", manufactureOrder.getPkValue().toString());

    String orderName = manufactureOrder.getDataEntityType().getName();
    DynamicObject material = null;
    // 按工单与组件清单的字段对应配置赋值
    DynamicObject ordertostockDym = baseData.getOrdertostockDym();
    // Config mapping runs first, so the fixed fields set below win over mapped ones.
    if (ordertostockDym != null) {
      setStockFieldByDym(ordertostockDym, orderStock, orderEntry, manufactureOrder);
    }

    String masterName = "materielmasterid";
    switch (orderName) {

      // Purchase orders set the product from the material, the org from the requesting org and the
      // purchase org from the order org, and read the master from materialmasterid.
      case "pm_om_purorderbill":
        material = orderEntry.getDynamicObject("material");
        if (null != material) {
          orderStock.set("productid", material);
        }
        orderStock.set("org", orderEntry.get("entryreqorg"));
        orderStock.set("purorg", manufactureOrder.get("org"));
        masterName = "materialmasterid";
        break;
      case "prop_mftorder":
        // Formula orders copy the programme; all other orders copy the process route.
        orderStock.set("programme", orderEntry.get(CreateStockUtils.PROGRAMME));
        break;
      default:
        orderStock.set("processroute", orderEntry.get("processroute"));
        break;
    }
    // Bill type, product master and audit fields are set for every kind.
    orderStock.set("billtype", baseData.getBilltypeObj());
    orderStock.set(CreateStockUtils.PRODUCTMASTERID, orderEntry.getDynamicObject(masterName));
    orderStock.set("createtime", baseData.getNowDate());
    orderStock.set("modifytime", baseData.getNowDate());
    orderStock.set("creator", baseData.getUser());
    orderStock.set("modifier", baseData.getUser());
  }

  private static void setStockFieldByDym(DynamicObject ordertostockDym, DynamicObject orderStock,
      DynamicObject orderEntry, DynamicObject manufactureOrder) {
    // Each config row says whether its child rows copy from the order header (A) or the order
    // entry (B); each child pairs a stock field with an order field.
    DynamicObjectCollection otsentryDyms = ordertostockDym.getDynamicObjectCollection("otsentry");
    for (int i = 0; i < otsentryDyms.size(); i++) {
      DynamicObject otsentryDym = otsentryDyms.get(i);
      DynamicObjectCollection otsentryentityDyms = otsentryDym.getDynamicObjectCollection("otsentryentity");
      for (int j = 0; j < otsentryentityDyms.size(); j++) {

        // Rows with any other entityname copy nothing.
        if ("A".equals(otsentryDym.getString("entityname"))) {
          orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
              manufactureOrder.get(otsentryentityDyms.get(j).getString("orderident")));
        } else if ("B".equals(otsentryDym.getString("entityname"))) {
          orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
              orderEntry.get(otsentryentityDyms.get(j).getString("orderident")));
        }
      }
    }
  }

  private static String getFieldId(DynamicObject orderEntry, String orderName, String key) {
    // Returns the referenced id as a string, or "0" when there is none.
    String fieldId = "0";
    // Purchase orders read only bomid, as a plain stored value; other keys stay "0" on both sides
    // of a comparison.
    if ("pm_om_purorderbill".equals(orderName)) {
      if ("bomid".equals(key)) {
        // 采购bom为非下拉框的
        fieldId = orderEntry.getString(key);
      }
    } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
        || "prop_mftorder".equals(orderName)) {
      // Production-type orders read the reference's key; other orders always give "0".
      DynamicObject field = orderEntry.getDynamicObject(key);
      if (field != null) {
        fieldId = field.getPkValue().toString();
      }
    }
    return fieldId;
  }

  /**
   * 逆操作时反审核或反提交组件清单
   * 
   * @param srcBill
   * @param stockname
   */
  public static Map<Long, String> unDoStock(DynamicObject srcBill, String stockname) {
    // For each stock that would be rebuilt, reverts audit or submit and records the previous state
    // per entry id for reUnDoStock.
    Map<Long, String> resultMap = new HashMap<>(16);
    Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    // Entries are read from treeentryentity only.
    DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
    for (DynamicObject orderEntry : orderEntryCollection) {
      orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
    }
    QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
    DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
        MPDMMftGenStocksUtils
            .selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)),
        qFilter.toArray());

    if (null == stocks) {
      return resultMap;
    }
    for (DynamicObject stock : stocks) {
      Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
      // With a null header list, production, outsourcing-production and formula kinds get true at
      // once, so they are never reverted here.
      boolean isUpdateStock =
          CreateStockUtils.isUpdateStock(stock, orderEntryMap.get(stockOrderEntryId), stockname, null);
      String optionKey = "";
      if (!isUpdateStock) {
        // Status C is reverted by unaudit and status B by unsubmit; other statuses are skipped.
        if (stock.getString("billstatus").equals("C")) {
          optionKey = "audit";
        }
        if (stock.getString("billstatus").equals("B")) {
          optionKey = "submit";
        }
      }
      if (StringUtils.isNotBlank(optionKey)) {
        resultMap.put(stockOrderEntryId, optionKey);
        String operateKey = "unaudit";
        String operateName = ResManager.loadKDString("反审核", "CreateStockUtils_10",
            "bd-mpdm-common", new Object[0]);
        if ("submit".equals(optionKey)) {
          operateName = ResManager.loadKDString("反提交", "CreateStockUtils_11",
              "bd-mpdm-common", new Object[0]);
          operateKey = "unsubmit";
        }
        // Warnings and interactions are ignored and strict validation is on.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("stockchangecheckplanstatus", "false");
        OperationResult executeOperate = OperationServiceHelper.executeOperate(operateKey, stockname,
            new Object[] {stock.getPkValue()}, option);
        // The first failure throws; stocks already reverted stay reverted.
        if (!executeOperate.isSuccess()) {
          throw new KDBizException(new ErrorCode("unDoStock",
              String.format(
                  ResManager.loadKDString("操作失败，%1$s组件清单异常：%2$s", "CreateStockUtils_12",
                      "bd-mpdm-common", new Object[0]),
                  operateName, OrderOpUtils.getErrDetail(executeOperate))));
        }
      }
    }
    return resultMap;
  }

  public static void reUnDoStock(DynamicObject srcBill, String stockname, Map<Long, String> map) {
    // Restores the state recorded by unDoStock for the bill's entries.
    Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
    for (DynamicObject orderEntry : orderEntryCollection) {
      orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
    }
    QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
    DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
        MPDMMftGenStocksUtils
            .selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)),
        qFilter.toArray());

    if (null == stocks) {
      return;
    }
    for (DynamicObject stock : stocks) {
      Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
      // Only stocks recorded by unDoStock are touched.
      if (map.containsKey(stockOrderEntryId)) {
        String operateKey = map.get(stockOrderEntryId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        // Submit always runs first; audit follows only for stocks that were audited before.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("submit", stockname,
            new Object[] {stock.getPkValue()}, option);
        if (!executeOperate.isSuccess()) {
          throw new KDBizException(new ErrorCode("reUnDoStock", String.format(
             ResManager.loadKDString("操作失败，提交组件清单异常：%1$s", "CreateStockUtils_13",
                  "bd-mpdm-common", new Object[0]),
              OrderOpUtils.getErrDetail(executeOperate))));
        }
        if ("audit".equals(operateKey)) {
          OperationResult auditOperate = OperationServiceHelper.executeOperate("audit", stockname,
              new Object[] {stock.getPkValue()}, option);
          if (!auditOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("reUnDoStock", String.format(
               ResManager.loadKDString("操作失败，审核组件清单异常：%1$s", "CreateStockUtils_14",
                    "bd-mpdm-common", new Object[0]),
                OrderOpUtils.getErrDetail(auditOperate))));
          }
        }
      }
    }
  }

  private static boolean isUpdateStock(DynamicObject stock, DynamicObject orderEntry, String stockname,
      List<DynamicObject> stockHeadLst) {

    // True means the existing stock is kept and refreshed; false means it is rebuilt.
    boolean expendBomTimeEquals = true;
    boolean manuversionEquals = true;
    String orderName = EntityNameUtils.getEntityName(1, 0, stockname);

    String newbomId = CreateStockUtils.getFieldId(orderEntry, orderName, "bomid");
    String newprocessrouteId = CreateStockUtils.getFieldId(orderEntry, orderName, "processroute");
    String newConfigedCodeId = CreateStockUtils.getFieldId(orderEntry, orderName, "configuredcode");

    String oldbomId = CreateStockUtils.getFieldId(stock, "bomid");
    String oldprocessrouteId = CreateStockUtils.getFieldId(stock, "processroute");
    String oldConfigedCodeId = CreateStockUtils.getFieldId(stock, "configuredcode");

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    boolean isConfigBomEquals = true;
    if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
        || "prop_mftorder".equals(orderName)) {
      // Without a header row the stock is kept.
      if (stockHeadLst == null || stockHeadLst.size() <= 0) {
        return true;
      }

      // 通过组件清单获取单据体与实体里的比较
      DynamicObject stockHead = stockHeadLst.get(0);
      /*
       * 开关打开时按时间戳比较展开时间，关闭时只比较年月日，忽略时分秒。
       */
      Long oldExpendBomTime = stockHead.getDate("orderentryid.expendbomtime").getTime();
      // Expansion times come from the stock header and from the order entry.
      Long newExpendBomTime = orderEntry.getDate("expendbomtime").getTime();

      // With the switch off only the day counts. Example: 10:00 and 15:00 on the same day are
      // equal; with the switch on they differ.
      if (!MmcCommonHelper.IsBomExpandTime()) {
        String expendBomTimeFM = sdf.format(stockHead.getDate("orderentryid.expendbomtime"));
        expendBomTimeEquals = sdf.format(orderEntry.getDate("expendbomtime")).equals(expendBomTimeFM);
      } else {
        expendBomTimeEquals = oldExpendBomTime.equals(newExpendBomTime);
      }

      String oldManuversion = stockHead.getString("orderentryid.manuversion");
      // A null version becomes "0", matching getFieldId's default for a missing reference.
      String oldManuversionStr = oldManuversion == null ? "0" : oldManuversion;
      String newManuversionStr = CreateStockUtils.getFieldId(orderEntry, orderName, "manuversion");
      manuversionEquals = oldManuversionStr.equals(newManuversionStr);

      // Config codes are compared only for these kinds.
      isConfigBomEquals = newConfigedCodeId.equals(oldConfigedCodeId);
    } else if ("pom_mrostock".equals(stockname)) {
      // Maintenance stocks are kept only if the work card id is unchanged, and nothing else is
      // checked.
      DynamicObject oldCard = stock.getDynamicObject("workcard");
      DynamicObject newCard = orderEntry.getDynamicObject("workcard");
      Long oldCardId = oldCard == null ? 0L : (Long) oldCard.getPkValue();
      Long newCardId = newCard == null ? 0L : (Long) newCard.getPkValue();
      return oldCardId.equals(newCardId);
    }

    String field = "stockmaterials";
    if ("om_componentlist".equals(stockname)) {
      field = "feedtype";
    }
    // 根据事务类型判断生成组件方式
    DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
    // A missing mode counts as A.
    String stockmaterials =
        transactiontype.get(field) == null ? "A" : transactiontype.getString(field);
    logger.info("更新组件清单" + expendBomTimeEquals + "/" + newbomId.equals(oldbomId) + "/"
        + newprocessrouteId.equals(oldprocessrouteId) + "/" + isConfigBomEquals);
    logger.info("更新组件清单" + newbomId + "/" + oldbomId + "/" + newprocessrouteId + "/" + oldprocessrouteId + "/"
        + newConfigedCodeId + "/" + oldConfigedCodeId + "/" + stockmaterials);
    // Mode A needs expansion time, BOM, route, config and version all unchanged.
    if ("A".equals(stockmaterials)) {
      return expendBomTimeEquals && newbomId.equals(oldbomId) && newprocessrouteId.equals(oldprocessrouteId)
          && isConfigBomEquals && manuversionEquals;
    } else if ("D".equals(stockmaterials)) {
      // Mode D needs expansion time and programme unchanged.
      Long newProgrammePk = DynamicObjDataUtil
          .getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orderEntry, PROGRAMME));
      Long oldProgrammePk = DynamicObjDataUtil
          .getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(stock, PROGRAMME));
      return expendBomTimeEquals && Objects.equals(newProgrammePk, oldProgrammePk);
    }
    // Any other mode keeps the stock.
    return true;
  }

  private static String getFieldId(DynamicObject stock, String key) {
    // Id string of the referenced object, or "0".
    String fieldId = "0";
    DynamicObject field = stock.getDynamicObject(key);
    if (field != null) {
      fieldId = field.getPkValue().toString();
    }
    return fieldId;
  }

  private static void readDelOrderEntryIds(OrderBaseData baseData, List<DynamicObject> orderList, String orderName) {
    String orderEntryName = CreateStockUtils.getOrderEntryName(orderName);
    // Collects every entry id of the passed orders.
    Set<Object> existsOrderEntryIds = new HashSet<>();
    for (DynamicObject order : orderList) {
      DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
      if (entrys == null) {
        continue;
      }
      for (DynamicObject entry : entrys) {
        existsOrderEntryIds.add(entry.getPkValue());
      }
    }
    Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
    Map<Long, DynamicObject> stockMap = baseData.getStockMap();
    // An existing stock whose entry is no longer in the orders is queued for deletion.
    for (Map.Entry<Long, DynamicObject> map : stockMap.entrySet()) {
      Long key = map.getKey();
      if (!existsOrderEntryIds.contains(key)) {
        deleteOrderEntryIds.add(key);
      }
    }
  }

  private static void updateStockEntry(DynamicObject orderEntry, DynamicObject stock, String orderName) {
    // 基础资料 根据业务
    DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
    if (stockEntrys == null || stockEntrys.size() < 1) {
      return;
    }
    // Only the first row is refreshed, and only if it is the product row (same master as
    // productid).
    DynamicObject stockEntry = stockEntrys.get(0);
    DynamicObject mainMaterial = stock.getDynamicObject("productid");
    DynamicObject material = stockEntry.getDynamicObject("materialid");
    if (mainMaterial == null || material == null || !mainMaterial.getDynamicObject("masterid").getPkValue()
        .equals(material.getDynamicObject("masterid").getPkValue())) {
      return;
    }

    // Purchase orders copy aux property, batch and lot; production and outsourcing also copy the
    // config code.
    if ("pm_om_purorderbill".equals(orderName)) {
      stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));
      stockEntry.set("batchno", orderEntry.get("batchno"));
      stockEntry.set("lot", orderEntry.get("lot"));
    } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
      stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));
      stockEntry.set("batchno", orderEntry.get("batchno"));
      stockEntry.set("lot", orderEntry.get("lot"));
      stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));
    }
  }

  /**
   * 批量生成编号
   * 
   * @param baseData
   * @param stockname
   */
  private static void batchSetBillNumber(OrderBaseData baseData, String stockname) {
    // Groups new stocks without a bill number (null, empty or a single space) by org.
    List<DynamicObject> saveStocks = baseData.getSaveStocks();
    DynamicObjectCollection coll;
    Map<Long, DynamicObjectCollection> orgStockNumberMap = new HashMap<>(16);
    coll = null;
    for (DynamicObject stocks : saveStocks) {
      Long orgID = stocks.getDynamicObject("org").getLong("id");
      if (stocks.get("billno") != null && !"".equals(stocks.get("billno"))
          && !" ".equals(stocks.get("billno"))) {
        continue;
      }
      if (orgStockNumberMap.containsKey(orgID)) {
        coll = orgStockNumberMap.get(orgID);
      } else {
        coll = new DynamicObjectCollection();
      }
      coll.add(stocks);
      orgStockNumberMap.put(orgID, coll);
    }
    for (Map.Entry<Long, DynamicObjectCollection> stockMaps : orgStockNumberMap.entrySet()) {
      Long orgID = stockMaps.getKey();
      coll = stockMaps.getValue();
      // One batch request per org, with the org's first stock as the sample.
      String[] numbers = CodeRuleServiceHelper.getBatchNumber(stockname, coll.get(0), orgID.toString(),
          coll.size());
      for (int i = 0; i < coll.size(); i++) {
        DynamicObject orderStock = coll.get(i);
        // A missing number gives "mo_" plus the entry id. Example: three stocks and two numbers
        // give the third one "mo_" plus its entry id.
        if (numbers != null && (numbers.length >= i + 1) && numbers[i] != null) {
          orderStock.set("billno", numbers[i]);
        } else {
          // 有设置编号规则，未申请成功，则使用默认编号
          orderStock.set("billno", "mo_" + orderStock.get("orderentryid"));
        }

      }
    }

  }

  /**
   * 通过bomentryID 获取提前期信息
   * 
   * @param bomentryIDSet
   * @return 返回提前期不为1的bom分录
   */
  private static Map<Long, BigDecimal> getBomEntryLeadTimeMap(Set<Long> bomentryIDSet) {
    // An empty set gives null, which getLeadTimeByBomEntryId treats as no lead time.
    if (bomentryIDSet == null || bomentryIDSet.size() < 1) {
      return null;
    }
    // 根据id查询赋值提前期
    Map<Long, DynamicObject> entryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIDSet);
    Map<Long, BigDecimal> returnMap = new HashMap<>(16);
    if (entryMap != null) {
      BigDecimal leadtime = BigDecimal.ZERO;
      for (Map.Entry<Long, DynamicObject> bomentrys : entryMap.entrySet()) {
        DynamicObject bomentry = bomentrys.getValue();
        leadtime = bomentry.getBigDecimal("entryleadtime");
        // compareTo ignores scale, so both 1 and 1.00 are left out of the map.
        if (leadtime.compareTo(BigDecimal.ONE) != 0) {
          returnMap.put(bomentry.getLong("id"), leadtime);
        }
      }
    }

    return returnMap;
  }

  /**
   * @param stock
   * @return 组件清单对应工单分录的工作中心
   */
  private static String getStockWorkCenterId(DynamicObject stock) {
    // A null stock gives "0"; otherwise the id of its order entry's work center.
    if (stock == null) {
      return "0";
    }
    DynamicObject orderEntryF7 = stock.getDynamicObject("orderentryid");
    return getFieldId(orderEntryF7, "workcenter");
  }

  /**
   * 组件清单信息列表设置仓库仓位
   */
  public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
      String stockName) {
    // Single-row variant: builds a throwaway OrderBaseData for this org and material, then applies
    // the same warehouse rules as setStockWareHouse.
    Long orgId = getPkid(org);
    Long entrymaterialId2 = getPkid(stockEntry.get("materielmasterid"));
    Set<Long> masterSet = new HashSet<>(16);
    masterSet.add(entrymaterialId2);
    Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
    Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap<>(16);
    Map<Long, DynamicObject> planInfoMap = new HashMap<>(16);
    for (Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
      DynamicObject load = loadMap.getValue();
      if (load == null) {
        continue;
      }
      planInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(), load);
    }
    OrderBaseData baseData = new OrderBaseData();
    Map<String, Object> warehouseOrgMap = new HashMap<>(16);
    Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
    Object warehousesource = pmAppParameterMap.get("fwarehousesource");
    warehouseOrgMap.put(orgId.toString(), warehousesource);
    baseData.setWarehouseOrgMap(warehouseOrgMap);
    // Supply networks are preloaded so getinnerOrg can find them without a query.
    Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
    supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planInfoMap.values()));
    orgMaterialPlanInfoMap.put(orgId, planInfoMap);
    baseData.setOrgMaterialPlanInfoMap(orgMaterialPlanInfoMap);

    // 生产基础数据
    Map<Long, Set<Long>> orgMasterSet = new HashMap<>(16);
    // Mft info is loaded for the org and, when there is one, for the inner supply org.
    putMapSet(orgMasterSet, getPkid(org), entrymaterialId2);

    DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, entrymaterialId2);
    if (innerOrg != null) {
      putMapSet(orgMasterSet, getPkid(innerOrg), entrymaterialId2);
    }

    if (!orgMasterSet.isEmpty()) {
      setBaseDataMftInfo(orgMasterSet, baseData);
    }

    boolean usePlanscope = PlanScopeHelper.isUsePlanscope();

    // Material source B makes mft info the source of the supply side.
    String materialsource = "B";
    // Without plan scope, and for outsourcing lists, warehouses are set directly.
    if (!usePlanscope || "om_componentlist".equals(stockName)
        || "om_xxcomponentlist".equals(stockName)) {

      // 设置仓库
      CreateStockUtils.setStockEntryWareHouseNoPlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource,
          stockName);

    } else {

      // 设置仓库
      Map<String, LinkedList<Object>> params = new HashMap<>(16);
      CreateStockUtils.getSupplyParams(stockEntry, orderEntry, org, baseData, params);
      Map<String, Map<String, Long>> supplyInfos = null;
      // The supplier service is called only when parameters were collected.
      if (params.size() > 0) {
        Long startdate = System.currentTimeMillis();
        logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks"
            + " PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
        supplyInfos =
            PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
        logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:"
            + (System.currentTimeMillis() - startdate));
        params.clear();
      }
      baseData.setSupplyInfos(supplyInfos);
      CreateStockUtils.setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource,
          stockName);
      logger.info("updateWareHouseBefore,warehouseid：" + stockEntry.get("warehouseid") + "，outwarehouseid："
          + stockEntry.get("outwarehouseid"));
      // Plan-scope check may then replace the supply side with the out side.
      CreateStockUtils.updateWareHouseFromPlanScope(stockEntry);
      logger.info("updateWareHouseAfter,warehouseid：" + stockEntry.get("warehouseid") + "，outwarehouseid："
          + stockEntry.get("outwarehouseid"));
    }
  }

  /**
   * 使用计划范围时更新warehouse数据
   */
  private static void updateWareHouseFromPlanScope(DynamicObject stockentry) {
    // Collects the out org, warehouses and supply org of an allotment row for the plan-scope
    // queries.
    Set<Long> masteridSet = new HashSet<>(16);// 物料id
    Set<Long> outorgidSet = new HashSet<>(16);
    Set<Long> warehouseIdSet = new HashSet<>(16);
    Set<Long> warehouseOrgIdSet = new HashSet<>(16);

    // 获取参数值
    DynamicObject material = stockentry.getDynamicObject("materialid");
    // Only allotment rows with a material take part.
    if (stockentry.getBoolean("isstockallot") && material != null) {
      masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
      CreateStockUtils.addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
    }

    Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap =
        CreateStockUtils.getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);
    Map<String, Long> orgWarehousePlanscopeMap =
        CreateStockUtils.getOrgWarehousePlanscopeMap(warehouseIdSet, warehouseOrgIdSet);

    if (stockentry.getBoolean("isstockallot") && material != null) {
      Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
      Object outorgunit = stockentry.get("outorgunitid");
      if (outorgunit != null && !"0".equals(outorgunit.toString())) {
        Long outorgunitId = getPkid(outorgunit);
        // Plan scopes the out org lists for this material.
        Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
        if (masterIdPlanscopeMap != null) {
          Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
          // When getIsNeedChange agrees, the out side becomes the supply side.
          if (planscopeSet != null && CreateStockUtils.getIsNeedChange(stockentry, outorgunitId,
              orgWarehousePlanscopeMap, planscopeSet)) {
            stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
            stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
            stockentry.set("location", stockentry.get("outlocation"));
            // For raw id values the _id fields are also set.
            if (stockentry.get("outwarehouseid") instanceof Long) {
              stockentry.set("warehouseid_id", stockentry.get("outwarehouseid"));
              stockentry.set("location_id", stockentry.get("outlocation"));
            }
          }
        }
      }
    }
  }

  /**
   * 设置组件清单领料仓库信息
   * 
   * @param saveBomStocks
   */
  public static void setStockWareHouse(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
    // Loads mft info for inner supply orgs, then sets the warehouses of every row either directly
    // or through the plan-scope service, followed by the plan-scope swap.
    if (saveBomStocks == null || saveBomStocks.isEmpty()) {
      return;
    }
    // Without baseData an empty one is used, and lookups then find nothing.
    if (baseData == null) {
      baseData = new OrderBaseData();
    }

    // 生产基础数据
    Map<Long, Set<Long>> orgMasterSet = new HashMap<>(16);
    for (DynamicObject saveBomStock : saveBomStocks) {
      Long orgId = getPkid(saveBomStock.get("org"));
      DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");

      for (DynamicObject stockentry : stockentrys) {
        Long masterid = getPkid(stockentry.get("materielmasterid"));
        DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, masterid);
        if (innerOrg != null) {
          // Masters supplied through an inner org get that org's mft info loaded.
          putMapSet(orgMasterSet, getPkid(innerOrg), masterid);
        }
      }
    }
    if (!orgMasterSet.isEmpty()) {
      setBaseDataMftInfo(orgMasterSet, baseData);
    }

    boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
    // Stock kind is taken from the first stock, so all stocks are handled as that kind.
    String stockName = saveBomStocks.get(0).getDataEntityType().getName();
    if (!usePlanscope || "om_componentlist".equals(stockName)
        || "om_xxcomponentlist".equals(stockName)) {

      for (DynamicObject saveBomStock : saveBomStocks) {
        DynamicObject org = saveBomStock.getDynamicObject("org");
        String materialsource = "B";
        // Material source B is the default when there is no transaction type.
        DynamicObject transactproduct = CreateStockUtils.getTran(saveBomStock, stockName, baseData);
        if (transactproduct != null) {
          materialsource = transactproduct.getString("materialsource");
        }
        Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
        DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

        DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");

        for (DynamicObject stockEntry : stockentrys) {
          // 设置仓库
          CreateStockUtils.setStockEntryWareHouseNoPlanScopeAll(stockEntry, baseData, orderEntry, org,
              materialsource, stockName);

          // 设置基础资料-供应商
          if ("bos_org".equals(stockEntry.get("supplymode"))) {
            // Org-supplied rows get their supplier from baseData.
            DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
            if (orgfield != null) {
              Long orgfieldId = (Long) orgfield.getPkValue();
              stockEntry.set("supplierid",
                  CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
            }
          }
        }
      }

    } else {

      // 设置仓库
      Map<String, LinkedList<Object>> params = new HashMap<>(16);
      // Collects supplier-service parameters for every row, then calls the service once.
      CreateStockUtils.getSupplyParams(saveBomStocks, baseData, params);
      Map<String, Map<String, Long>> supplyInfos = null;
      if (params.size() > 0) {
        Long startdate = System.currentTimeMillis();
        logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks"
            + " PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
        supplyInfos =
            PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
        logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:"
            + (System.currentTimeMillis() - startdate));
        params.clear();
      }
      // The service result is stored in baseData for the plan-scope setters.
      baseData.setSupplyInfos(supplyInfos);
      for (DynamicObject saveBomStock : saveBomStocks) {
        DynamicObject org = saveBomStock.getDynamicObject("org");
        String materialsource = "B";
        DynamicObject transactproduct = CreateStockUtils.getTran(saveBomStock, stockName, baseData);
        if (transactproduct != null) {
          materialsource = transactproduct.getString("materialsource");
        }
        Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
        DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

        DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");

        for (DynamicObject stockEntry : stockentrys) {
          // 设置仓库
          CreateStockUtils.setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org,
              materialsource, stockName);

          // 设置基础资料-供应商
          if ("bos_org".equals(stockEntry.get("supplymode"))) {
            DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
            if (orgfield != null) {
              Long orgfieldId = (Long) orgfield.getPkValue();
              stockEntry.set("supplierid",
                  CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
            }
          }
        }
      }
      // The swap runs across all stocks in one pass.
      CreateStockUtils.updateWareHouseFromPlanScope(saveBomStocks);
    }
  }

  private static void setStockEntryWareHouseNoPlanScopeAll(DynamicObject stockEntry, OrderBaseData baseData,
      DynamicObject orderEntry, DynamicObject org, String materialsource, String stockName) {
    // Ids of org and material from the row.
    Long orgId = getPkid(org);
    Long masterid = getPkid(stockEntry.get("materielmasterid"));

    DynamicObject bomOrProgRow = null;
    // Maintenance stocks have no BOM row.
    if (!"pom_mrostock".equals(stockName)) {
      Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
      Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
      bomOrProgRow = bomEntryMap.get(bomEntryId);
      // 配方委外与生产的字段名不一致，需要特殊处理
      if (null == bomOrProgRow && "prop_mftstock".equals(stockName)) {
        // Formula stocks fall back to their programme entry.
        Long progentryid = getPkid(stockEntry.get("progentryid"));
        bomOrProgRow = baseData.getProgEntryMap().get(progentryid);
      }
    }

    DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
    // No mft info in the stock's own org leaves the row unchanged, even when an inner org exists.
    if (materialmftInfo == null) {
      return;
    }

    DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, masterid);
    // Without an inner org the own org's mft info is used.
    if (innerOrg == null) {
      // 设置领料仓库
      CreateStockUtils.setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
      // 工序仓库
      if ("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName)
          || "prop_mftstock".equals(stockName)) {
        // Production-type stocks then apply the work-center rule.
        setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
      }
      // 设置调出仓库
      CreateStockUtils.setOutWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);

    } else {

      // With an inner org that has no mft info, the supply org becomes the inner org and
      // warehouses are cleared; only a BOM row under material source other than B can fill them
      // again.
      DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
      if (innerMaterialmftInfo == null) {
        stockEntry.set("supplyorgid", innerOrg);
        stockEntry.set("warehouseid", null);
        stockEntry.set("location", null);

        if (stockEntry.getBoolean("isstockallot")) {
          stockEntry.set("outorgunitid", innerOrg);
          stockEntry.set("outwarehouseid", null);
          stockEntry.set("outlocation", null);
        }
      }
      // 设置领料仓库
      CreateStockUtils.setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource,
          stockEntry);
      // 工序仓库
      if ("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName)
          || "prop_mftstock".equals(stockName)) {
        setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
      }
      // 设置调出仓库
      CreateStockUtils.setOutWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
    }
  }

  private static void setStockEntryWareHousePlanScopeAll(DynamicObject stockEntry, OrderBaseData baseData,
      DynamicObject orderEntry, DynamicObject org, String materialsource, String stockName) {
    // Same flow as the direct variant, but plan scope sets warehouses where the row is not an
    // allotment row.
    Long masterid = getPkid(stockEntry.get("materielmasterid"));
    Long orgId = getPkid(org);

    DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);

    Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
    Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
    DynamicObject bomOrProgRow = bomEntryMap.get(bomEntryId);
    // 配方委外与生产的字段名不一致，需要特殊处理
    if (null == bomOrProgRow && "prop_mftstock".equals(stockName)) {
      Long progentryid = getPkid(stockEntry.get("progentryid"));
      bomOrProgRow = baseData.getProgEntryMap().get(progentryid);
    }

    // No mft info in the own org leaves the row unchanged.
    if (materialmftInfo == null) {
      return;
    }

    DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, masterid);
    if (innerOrg == null) {

      // Allotment rows use the material-source rule, or the plan-scope service for om_mftstock,
      // then the work-center rule and the plan-scope out warehouse.
      if (stockEntry.getBoolean("isstockallot")) {

        if ("om_mftstock".equals(stockName)) {
          PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
              materialmftInfo, bomOrProgRow);
        } else {
          CreateStockUtils.setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource,
              stockEntry);
        }
        // 工序仓库
        if ("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName)
            || "prop_mftstock".equals(stockName)) {
          setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
        }
        // 设置调出仓库
        PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
            materialmftInfo, bomOrProgRow);
      } else {
        // 设置基础资料-领料仓库
        PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
            materialmftInfo, bomOrProgRow);
      }
    } else {

      // With an inner org that has no mft info, only the inner org is set and warehouses are
      // cleared.
      DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
      if (innerMaterialmftInfo == null) {
        stockEntry.set("supplyorgid", innerOrg);
        stockEntry.set("warehouseid", null);
        stockEntry.set("location", null);

        if (stockEntry.getBoolean("isstockallot")) {
          stockEntry.set("outorgunitid", innerOrg);
          stockEntry.set("outwarehouseid", null);
          stockEntry.set("outlocation", null);
        }
      } else {

        if (stockEntry.getBoolean("isstockallot")) {

          if ("om_mftstock".equals(stockName)) {
            PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
                innerMaterialmftInfo, bomOrProgRow);
          } else {
            CreateStockUtils.setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource,
                stockEntry);
          }
          // 工序仓库
          if ("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName)
              || "prop_mftstock".equals(stockName)) {
            setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
          }
          // 设置调出仓库
          PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
              innerMaterialmftInfo, bomOrProgRow);
        } else {
          // 设置基础资料-领料仓库
          PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
              innerMaterialmftInfo, bomOrProgRow);
        }
      }
    }
  }

  private static void setBaseDataMftInfo(Map<Long, Set<Long>> orgMasterSet, OrderBaseData baseData) {
    // 生产基础数据
    for (Map.Entry<Long, Set<Long>> m : orgMasterSet.entrySet()) {

      // Loads mft info for each org's masters and merges it into baseData's map.
      Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(m.getValue(), m.getKey());

      Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
      Map<Long, DynamicObject> materialMftInfoMap =
          (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(m.getKey());
      if (materialMftInfoMap == null) {
        materialMftInfoMap = new HashMap<>(16);
      }
      for (Map.Entry<Object, DynamicObject> loadMap : mftMap.entrySet()) {
        DynamicObject load = loadMap.getValue();
        if (load == null) {
          continue;
        }
        DynamicObject master = load.getDynamicObject("masterid");
        // Copies the master number onto each mft row.
        load.set("number", master.get("number"));
        materialMftInfoMap.put((Long) master.getPkValue(), load);
      }
      orgMaterialMftInfoMap.put(m.getKey(), materialMftInfoMap);
    }
  }

  /**
   * 使用计划范围时更新warehouse数据
   */
  private static void updateWareHouseFromPlanScope(List<DynamicObject> saveBomStocks) {
    // Batch version of the swap: collects ids for all rows, runs each query once, then applies the
    // rule row by row.
    Set<Long> masteridSet = new HashSet<>(16);// 物料id
    Set<Long> outorgidSet = new HashSet<>(16);
    Set<Long> warehouseIdSet = new HashSet<>(16);
    Set<Long> warehouseOrgIdSet = new HashSet<>(16);

    // 获取参数值
    for (DynamicObject data : saveBomStocks) {
      DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");

      for (DynamicObject stockentry : stockentrys) {
        DynamicObject material = stockentry.getDynamicObject("materialid");
        if (stockentry.getBoolean("isstockallot") && material != null) {
          masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
          CreateStockUtils.addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
        }
      }
    }

    Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap =
        CreateStockUtils.getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);
    Map<String, Long> orgWarehousePlanscopeMap =
        CreateStockUtils.getOrgWarehousePlanscopeMap(warehouseIdSet, warehouseOrgIdSet);

    for (DynamicObject data : saveBomStocks) {
      DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");

      for (DynamicObject stockentry : stockentrys) {
        DynamicObject material = stockentry.getDynamicObject("materialid");
        if (stockentry.getBoolean("isstockallot") && material != null) {
          Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
          Object outorgunit = stockentry.get("outorgunitid");
          if (outorgunit != null && !"0".equals(outorgunit.toString())) {
            Long outorgunitId = getPkid(outorgunit);
            Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
            if (masterIdPlanscopeMap != null) {
              Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
              // Same rule as the single-row version.
              if (planscopeSet != null && CreateStockUtils.getIsNeedChange(stockentry, outorgunitId,
                  orgWarehousePlanscopeMap, planscopeSet)) {
                stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
                stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
                stockentry.set("location", stockentry.get("outlocation"));
                if (stockentry.get("outwarehouseid") instanceof Long) {
                  stockentry.set("warehouseid_id", stockentry.get("outwarehouseid"));
                  stockentry.set("location_id", stockentry.get("outlocation"));
                }
              }
            }
          }
        }
      }
    }

  }

  private static Boolean getIsNeedChange(DynamicObject stockentry, Long outorgunitId,
      Map<String, Long> orgWarehousePlanscopeMap, Set<Long> planscopeSet) {
    // True when the plan scopes of the out warehouse and the current warehouse differ and at least
    // one is listed for the material under the out org.
    Boolean isneedChange = false;
    Long outwarehouseId = getPkid(stockentry.get("outwarehouseid"));
    Long warehouseid = getPkid(stockentry.get("warehouseid"));
    Long supplyorgid = getPkid(stockentry.get("supplyorgid"));
    // Any missing id among the out warehouse, warehouse and supply org gives false.
    if ("0".equals(Long.toString(outwarehouseId)) || "0".equals(Long.toString(warehouseid))
        || "0".equals(Long.toString(supplyorgid))) {
      return isneedChange;
    }
    Long outPlanId = orgWarehousePlanscopeMap
        .get(Long.toString(outorgunitId) + Long.toString(outwarehouseId));
    Long planId =
        orgWarehousePlanscopeMap.get(Long.toString(supplyorgid) + Long.toString(warehouseid));
    // Example: out scope 5, current scope 8, listed {5} gives true; both 5 gives false.
    if (outPlanId != null && planId != null
        && !Long.toString(outPlanId).equals(Long.toString(planId))
        && (planscopeSet.contains(outPlanId) || planscopeSet.contains(planId))) {
      isneedChange = true;
    }
    // Only the current warehouse has a scope and it is listed: true.
    if (outPlanId == null && planId != null && planscopeSet.contains(planId)) {
      isneedChange = true;
    }
    // Only the out warehouse has a scope and it is listed: true.
    if (planId == null && outPlanId != null && planscopeSet.contains(outPlanId)) {
      isneedChange = true;
    }
    return isneedChange;
  }

  private static Map<String, Long> getOrgWarehousePlanscopeMap(Set<Long> warehouseIdSet,
      Set<Long> warehouseOrgIdSet) {
    // Maps org and warehouse id strings to plan scope id; when a pair has several scopes, the last
    // one read wins.
    Map<String, Long> orgWarehousePlanscopeMap = new HashMap<>(16);
    QFilter qFilter = new QFilter("createorg", "in", warehouseOrgIdSet);
    qFilter.and("warehouse", "in", warehouseIdSet);
    DynamicObjectCollection matplanscopDym = QueryServiceHelper.query(
        "msplan_planscope_whs", "createorg.id,warehouse.id,planscope.id", new QFilter[] {qFilter});
    for (DynamicObject matplanscop : matplanscopDym) {
      Long orgId = matplanscop.getLong("createorg.id");
      Long warehouseId = matplanscop.getLong("warehouse.id");
      Long planscopeId = matplanscop.getLong("planscope.id");
      orgWarehousePlanscopeMap.put(Long.toString(orgId) + Long.toString(warehouseId), planscopeId);
    }
    return orgWarehousePlanscopeMap;
  }

  private static void addSetValue(Set<Long> outorgidSet, Set<Long> warehouseIdSet, Set<Long> warehouseOrgIdSet,
      DynamicObject stockentry) {
    // The out org is added both as out org and as warehouse org.
    Object outorgunitid = stockentry.get("outorgunitid");
    if (outorgunitid != null && !"0".equals(outorgunitid.toString())) {
      outorgidSet.add(getPkid(outorgunitid));
      warehouseOrgIdSet.add(getPkid(outorgunitid));// 仓库有所属组织
    }
    Object outwarehouseid = stockentry.get("outwarehouseid");
    if (outwarehouseid != null && !"0".equals(outwarehouseid.toString())) {
      warehouseIdSet.add(getPkid(outwarehouseid));
    }
    Object warehouseid = stockentry.get("warehouseid");
    // Both warehouses go into one set; raw id 0 is skipped.
    if (warehouseid != null && !"0".equals(warehouseid.toString())) {
      warehouseIdSet.add(getPkid(warehouseid));
    }
    Object supplyorgid = stockentry.get("supplyorgid");
    if (supplyorgid != null && !"0".equals(supplyorgid.toString())) {
      // The supply org owns the current warehouse.
      warehouseOrgIdSet.add(getPkid(supplyorgid));
    }
  }

  private static Map<Long, Map<Long, Set<Long>>> getOrgMasterIdPlanscopeMap(Set<Long> outorgidSet,
      Set<Long> masteridSet) {
    // Nested map from supply org to material to plan scope ids, for active scope entries only.
    Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = new HashMap<>(16);
    QFilter qFilter = new QFilter("entrymatplanscop.supplier_org", "in", outorgidSet);
    qFilter.and("material", "in", masteridSet);
    qFilter.and("entrymatplanscop.start_useing", "=", true);
    DynamicObjectCollection matplanscopDym = QueryServiceHelper.query(
        "msplan_matplanscop",
        "material.id,entrymatplanscop.planscope.id,entrymatplanscop.supplier_org.id",
        new QFilter[] {qFilter});
    for (DynamicObject matplanscop : matplanscopDym) {
      Long supplierorgId = matplanscop.getLong("entrymatplanscop.supplier_org.id");
      Long masterId = matplanscop.getLong("material.id");
      Long planscopeId = matplanscop.getLong("entrymatplanscop.planscope.id");
      Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(supplierorgId);
      if (masterIdPlanscopeMap == null) {
        masterIdPlanscopeMap = new HashMap<>(16);
      }
      Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterId);
      if (planscopeSet == null) {
        planscopeSet = new HashSet<>(16);
      }
      planscopeSet.add(planscopeId);
      masterIdPlanscopeMap.put(masterId, planscopeSet);
      orgMasterIdPlanscopeMap.put(supplierorgId, masterIdPlanscopeMap);
    }
    return orgMasterIdPlanscopeMap;
  }

  private static void setOutWareHouseByMaterialSource(DynamicObject orgMaterialMftInfo, DynamicObject bomOrProgRow,
      String materialsource, DynamicObject stockEntry) {

    // Only allotment rows get out fields; the BOM row wins unless material source is B; with
    // neither source the fields stay.
    if (stockEntry.getBoolean("isstockallot")) {
      // 设置基础资料-调出仓库
      if (!"B".equals(materialsource) && bomOrProgRow != null) {
        stockEntry.set("outorgunitid", bomOrProgRow.get("entryoutorg"));
        stockEntry.set("outwarehouseid", bomOrProgRow.get("entryoutwarehouse"));
        stockEntry.set("outlocation", bomOrProgRow.get("entryoutlocation"));
      } else if (orgMaterialMftInfo != null) {
        stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
        stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
        stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));
      }
    }
  }

  private static void setWareHouseByMaterialSource(DynamicObject innerMaterialmftInfo, DynamicObject bomOrProgEntry,
      String materialsource, DynamicObject stockEntry) {

    // 设置基础资料-领料仓库
    if (!"B".equals(materialsource) && bomOrProgEntry != null) {
      // BOM or programme row when material source is not B; otherwise mft info, if present.
      stockEntry.set("supplyorgid", bomOrProgEntry.get("entrysupplyorg"));
      stockEntry.set("warehouseid", bomOrProgEntry.get("entrywarehouse"));
      stockEntry.set("location", bomOrProgEntry.get("entrylocation"));
    } else if (innerMaterialmftInfo != null) {
      stockEntry.set("supplyorgid", innerMaterialmftInfo.getDynamicObject("supplyorgunitid"));
      stockEntry.set("warehouseid", innerMaterialmftInfo.get("warehouse"));
      stockEntry.set("location", innerMaterialmftInfo.get("location"));
    }
  }

  private static DynamicObject getinnerOrg(OrderBaseData baseData, Long orgId, Long masterid) {
    // 计划
    DynamicObject orgMaterialPlanInfo = baseData.getOrgMaterialPlanInfo(orgId, masterid);
    // Returns the supply org of the first network entry whose type equals the network default and
    // whose rule is A; only for plan info with materialattr 10060 that names a network; null
    // otherwise.
    if (orgMaterialPlanInfo != null && "10060".equals(orgMaterialPlanInfo.getString("materialattr"))
        && (orgMaterialPlanInfo.getDynamicObject("supplynetwork") != null)) {
      DynamicObject supplynetwork = orgMaterialPlanInfo.getDynamicObject("supplynetwork");
      if (supplynetwork != null) {
        Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
        DynamicObject supplynetworkNew = supplynetworkMap.get(supplynetwork.getPkValue());
        // A network not preloaded is read once and cached in baseData.
        if (supplynetworkNew == null) {
          DynamicObject supplynetworkQuery = BusinessDataServiceHelper.loadSingleFromCache(
              "mrp_definitionsupply",
              "number,defsupplytype,orgentry.supplyorg,orgentry.supplyproportion,orgentry.supplyrule,orgentry.supplyorgtype",
              new QFilter[] {new QFilter("id", "=", supplynetwork.getPkValue())});
          if (supplynetworkQuery != null) {
            logger.info("供应网络未做数据准备请检查。");
            supplynetworkNew = supplynetworkQuery;
            supplynetworkMap.put(supplynetworkQuery.getPkValue(), supplynetworkQuery);
          }
        }
        if (supplynetworkNew != null) {
          DynamicObject defsupplytype = supplynetworkNew.getDynamicObject("defsupplytype");
          DynamicObjectCollection orgentrys = supplynetworkNew.getDynamicObjectCollection("orgentry");
          for (DynamicObject orgentry : orgentrys) {
            DynamicObject supplyorgtype = orgentry.getDynamicObject("supplyorgtype");
            DynamicObject supplyorg = orgentry.getDynamicObject("supplyorg");
            String supplyrule = orgentry.getString("supplyrule");
            if (defsupplytype != null && supplyorgtype != null && defsupplytype.getPkValue().toString()
                .equals(supplyorgtype.getPkValue().toString()) && "A".equals(supplyrule)) {
              return supplyorg;
            }
          }
        }
      }
    }
    return null;
  }

  private static void getSupplyParams(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
      OrderBaseData baseData, Map<String, LinkedList<Object>> params) {
    // Key joins mft id, org id, version id and BOM entry id; each call appends five items (BOM
    // entry is null here).
    DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
    Long orgId = (Long) org.getPkValue();
    Long masterid = getPkid(stockEntry.get("materielmasterid"));
    DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
    Long bomEntryId = getPkid(stockEntry.get("bomentryid"));

    DynamicObject bomEntry = null;
    // With an inner org, the inner org's mft info is used.
    DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, masterid);
    if (innerOrg != null) {
      materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
    }

    Long entrymaterialId = (materialmftInfo == null) ? 0L : materialmftInfo.getLong("id");
    Long manuVersionId = (manuVersiontInfo == null) ? 0L : manuVersiontInfo.getLong("id");
    StringBuilder keystr = new StringBuilder(150);
    keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
    LinkedList<Object> param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList<>());
    param.add(bomEntry);
    param.add(materialmftInfo);
    param.add(org);
    param.add(manuVersiontInfo);
    param.add(innerOrg);
  }

  private static void getSupplyParams(List<DynamicObject> saveBomStocks, OrderBaseData baseData,
      Map<String, LinkedList<Object>> params) {

    // Same key and five items per row as the single-row variant; rows sharing a key append to one
    // list.
    Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();

    for (DynamicObject saveBomStock : saveBomStocks) {
      DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
      Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
      DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
      // Each stock's order entry must be in baseData, since its version is read without a check.
      DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
      DynamicObject org = saveBomStock.getDynamicObject("org");
      Long orgId = (Long) org.getPkValue();

      for (DynamicObject stockEntry : stockEntrys) {
        Long masterid = getPkid(stockEntry.get("materielmasterid"));
        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);

        Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
        DynamicObject bomEntry = bomEntryMap.get(bomEntryId);

        DynamicObject innerOrg = CreateStockUtils.getinnerOrg(baseData, orgId, masterid);
        if (innerOrg != null) {
          materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
        }

        Long entrymaterialId = (materialmftInfo == null) ? 0L : materialmftInfo.getLong("id");
        Long manuVersionId = (manuVersiontInfo == null) ? 0L : manuVersiontInfo.getLong("id");
        StringBuilder keystr = new StringBuilder(150);
        keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
        LinkedList<Object> param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList<>());
        param.add(bomEntry);
        param.add(materialmftInfo);
        param.add(org);
        param.add(manuVersiontInfo);
        param.add(innerOrg);
      }
    }
  }

  private static void putMapSet(Map<Long, Set<Long>> orgMasterSet, Long orgkey, Long masteridValue) {
    // Adds the master to the org's set, creating the set on first use.
    Set<Long> masteridSet = orgMasterSet.get(orgkey);
    if (masteridSet == null) {
      masteridSet = new HashSet<>(16);
    }
    masteridSet.add(masteridValue);
    orgMasterSet.put(orgkey, masteridSet);
  }

  public static void getMaterialMftInfoByMaster(Long orgId, Map<Long, Object> orgMaterialMftInfoMap,
      Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet) {
    // Merges mft info for the org's masters into the per-org map, copies each master number and
    // collects supply org ids.
    Set<Long> masterSet = orgMasterMap.get(orgId);
    Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
    Map<Long, DynamicObject> materialMftInfoMap =
        (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
    if (materialMftInfoMap == null) {
      materialMftInfoMap = new HashMap<>(16);
    }
    for (Map.Entry<Object, DynamicObject> loadMap : mftMap.entrySet()) {
      DynamicObject load = loadMap.getValue();
      if (load == null) {
        continue;
      }
      DynamicObject master = load.getDynamicObject("masterid");
      load.set("number", master.get("number"));
      materialMftInfoMap.put((Long) master.getPkValue(), load);
      DynamicObject supply = load.getDynamicObject("supplyorgunitid");
      if (supply != null) {
        // Supply orgs feed getSupplyMap.
        supplyOrgIdSet.add((Long) supply.getPkValue());
      }
    }
    orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
  }

  public static void getMaterialPlanInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
      Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap,
      Map<Long, Set<Long>> orgMasterMap, OrderBaseData baseData) {
    // Merges wastage formulas and plan rows for the org's masters; computeIfAbsent creates the
    // per-org plan map in place.
    Set<Long> masterSet = orgMasterMap.get(orgId);
    Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
    Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
    if (masterWastagerateformulaMap == null) {
      masterWastagerateformulaMap = new HashMap<>(16);
    }
    Map<Long, DynamicObject> materialPlanInfoMap =
        orgMaterialPlanInfoMap.computeIfAbsent(orgId, k -> new HashMap<>(16));
    for (Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
      DynamicObject load = loadMap.getValue();
      if (load == null) {
        continue;
      }
      // Unboxed to long, then boxed back as the map key.
      long materialmasterid = (Long) load.getDynamicObject("masterid").getPkValue();
      masterWastagerateformulaMap.put(materialmasterid, load.getString("wastagerateformula"));
      materialPlanInfoMap.put(materialmasterid, load);
    }
    Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
    // Refreshes supplynetworkMap from all plan rows of the org, which getinnerOrg reads.
    supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(materialPlanInfoMap.values()));
    orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
  }
}
