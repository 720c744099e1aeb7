/*
 * Builds, saves and updates component-list bills (the stockname entity) from manufacturing orders,
 * and checks order data before that happens. In an order save, beforeExeData assigns keys, has
 * CreateStockUtils.getStocks fill caller-owned lists of stocks to save, stocks to update and entry
 * ids to delete, and drops orders that reported errors. After the transaction, updateStock stamps
 * order numbers onto those stocks. handleStock then deletes, creates (through a BOTP push, or a
 * direct save with hand-written link rows), updates, and finally calls
 * StockOpUtils.callOrderToStock. genStockByEvent runs the same chain for orders loaded by bill
 * number, and sendEventGenStock splits large sets of numbers into event messages.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OrderOpUtils {
    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private OrderOpUtils() {
    }

    /**
     * Separator shared by listToString and stringToList; both must use the same one for a value to
     * round-trip.
     */
    private static final String CHAR_S = ";";

    /**
     * Fills the three caller-supplied collections and narrows e's valid entities to orders without
     * generation errors. Errors are added to op rather than thrown. e.getDataEntities() must not
     * be empty, because its first element supplies the entity type.
     */
    public static void beforeExeData(BeforeOperationArgs e, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger, String stockname, OperationResult op) {

        //保存多据包中的新增单置唯一值
        DynamicObject[] objs = e.getDataEntities();
        // Keys are assigned before getStocks runs because stocks point to their order by "orderid"
        // and the error map is keyed by the order pk. A new order without a key could not be
        // matched.
        IDataEntityType type = e.getDataEntities()[0].getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(objs, type);

        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passedDataEntitys = new ArrayList(dataEntities.size());
        List<DynamicObject> orderList = new ArrayList(dataEntities.size());


        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            orderList.add(dataEntity.getDataEntity());
        }
        // With "save", getStocks returns the stocks to insert and update, the order entry ids
        // whose stocks are removed, and an error text per order pk.
        OrderBaseData baseData = CreateStockUtils.getStocks(orderList, "save", stockname);
        savedataEntities.addAll(baseData.getSaveStocks());
        updatedataEntities.addAll(baseData.getUpdateStocks());
        deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());

        Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();

        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {

            DynamicObject obj = dataEntity.getDataEntity();

            // The pk is cast to Long, so order keys must be Long values for this lookup.
            String err = orderErrInfoMap.get((Long) obj.getPkValue());
            if (err != null) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("genOneStock",
                        ErrorLevel.FatalError, obj.getPkValue());
                // strip removes leading and trailing '[' and ']' characters. For example, billno
                // "MO001" with err "[no BOM]" gives the message "MO001:no BOM".
                errorInfo.setMessage(obj.getString("billno") + ":" + StringUtils.strip(err, "[]"));
                errorInfo.setTitle(ResManager.loadKDString("生成组件清单", "OrderOpUtils_0", "bd-mpdm-common", new Object[0]));
                op.getAllErrorInfo().add(errorInfo);

                // Only the failing order's new stocks are removed. Its entries in
                // updatedataEntities and deleteStockIds stay as getStocks produced them.
                List<DynamicObject> removeStocks = new ArrayList(16);
                for (DynamicObject stock : savedataEntities) {
                    String orderId = stock.getString("orderid");
                    // The stock's orderid is a string, so it is compared with the pk's text form.
                    if (orderId.equals(obj.getPkValue().toString())) {
                        removeStocks.add(stock);
                    }
                }
                if (!removeStocks.isEmpty()) {
                    savedataEntities.removeAll(removeStocks);
                }

                continue;
            }
            passedDataEntitys.add(dataEntity);
        }

        // If every order failed, the whole operation is cancelled with a validation-failed
        // message. Otherwise the valid list is replaced so later stages only see orders that
        // passed.
        if (passedDataEntitys.isEmpty()) {
            e.cancel = true;
            e.setCancelMessage(ResManager.loadKDString("校验失败", "OrderOpUtils_1", "bd-mpdm-common", new Object[0]));
        } else {
            e.getValidExtDataEntities().clear();
            e.getValidExtDataEntities().addAll(passedDataEntitys);
        }
    }

    /**
     * Copies each order's billno onto the matching stocks from both lists, using the orders held
     * by the end-transaction args.
     */
    public static void updateStock(EndOperationTransactionArgs e, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // 更新中间表的订单编号
        if (!savedataEntities.isEmpty()) {
            setOrderNo(savedataEntities, dataEntities);
        }
        if (!updatedataEntities.isEmpty()) {
            setOrderNo(updatedataEntities, dataEntities);
        }

    }

    /**
     * Maps pk text to billno, then sets "orderno" on each stock whose orderid is in the map. For
     * example, order 1001 with billno "MO7" gives stock orderid "1001" orderno "MO7". Stocks of
     * orders not in the array keep their current orderno.
     */
    private static void setOrderNo(List<DynamicObject> savedataEntities, DynamicObject[] dataEntities) {
        Map<String, Object> cacheMap = new HashMap<>(dataEntities.length);
        for (DynamicObject order : dataEntities) {
            cacheMap.put(order.getPkValue().toString(), order.get("billno"));
        }
        for (DynamicObject saveData : savedataEntities) {
            String orderid = saveData.getString("orderid");
            if (cacheMap.containsKey(orderid)) {
                saveData.set("orderno", cacheMap.get(orderid));
            }
        }
        cacheMap.clear();
        cacheMap = null;
    }

    /**
     * Runs in order: delete the stocks for deleteStockIds, create new stocks, update changed
     * stocks, then trigger downstream processing with all new stock ids. Any failed save or push
     * throws KDBizException, which stops the later steps.
     */
    public static void handleStock(String stockname, List<DynamicObject> savedataEntities, List<DynamicObject> updatedataEntities, Set<Long> deleteStockIds, Log logger) {
        //1.将中间表的数据，下推单据
        Set<Long> stockIdSet = new HashSet(16);
        // 先删除中间表数据，再推单生成组件清单数据
        if (!deleteStockIds.isEmpty()) {
            // deleteStockIds holds order entry ids (from getDeleteOrderEntryIds), not stock bill
            // ids.
            MPDMMftGenStocksUtils.deleteOrderStock(deleteStockIds, stockname);
        }
        if (!savedataEntities.isEmpty()) {
            List<DynamicObject> innerStocks = new ArrayList(16);
            List<DynamicObject> otherStocks = new ArrayList(16);
            // Only pom_mftstock and prop_mftstock route stocks by transaction type. For other
            // stock entities, and for stocks without a transaction type, every stock goes through
            // the BOTP push.
            if ("pom_mftstock".equals(stockname) || "prop_mftstock".equals(stockname)) {
                for (DynamicObject saveStock : savedataEntities) {
                    DynamicObject tran = saveStock.getDynamicObject("transactiontypeid");
                    if (tran != null) {
                        boolean isinnerprocess = tran.getBoolean("isinnerprocess");
                        if (isinnerprocess) {
                            innerStocks.add(saveStock);
                        } else {
                            otherStocks.add(saveStock);
                        }
                    } else {
                        otherStocks.add(saveStock);
                    }
                }
            } else {
                otherStocks.addAll(savedataEntities);
            }

            if (!otherStocks.isEmpty()) {
                // Pushes, overwrites the pushed bills with the prepared data, saves them, and adds
                // the saved ids to stockIdSet.
                toStockByBotp(otherStocks, stockname, logger, stockIdSet);
            }
            if (!innerStocks.isEmpty()) {
                // Inner-process stocks are saved directly rather than pushed, so their source-link
                // rows are written by hand first to keep the tie to the order.
                addInnerStockLinks(stockname, innerStocks);
                OperateOption create = OperateOption.create();
                // These options save with rights granted and skip warnings and interactive
                // prompts, so the save can run without a user.
                create.setVariableValue("ishasright", "true");
                create.setVariableValue("ignorewarn", "true");
                create.setVariableValue("ignoreinteraction", "true");
                OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, innerStocks.toArray(new DynamicObject[innerStocks.size()]), create);
                if (!saveOperate.isSuccess()) {
                    // The message combines the result's main message with each error or validation
                    // message (see getErrDetail).
                    throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(ResManager.loadKDString("操作失败，保存组件清单异常：%1$s", "OrderOpUtils_8", "bd-mpdm-common", new Object[0]), getErrDetail(saveOperate))), new Object[0]);
                }
                // Collects the ids of the saved inner stocks together with those from the push
                // path.
                StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
            }
        }
        //2.更新组件清单字段
        if (!updatedataEntities.isEmpty()) {
            // The elapsed milliseconds of updateBill are logged as a bare number.
            long start = System.currentTimeMillis();
            updateBill(updatedataEntities);
            long end = System.currentTimeMillis() - start;
            logger.info("" + end);
        }
        //3.调用下游操作
        StockOpUtils.callOrderToStock(stockname, updatedataEntities, stockIdSet);
    }

    // 生成组件清单,补写入单关联数据
    private static void addInnerStockLinks(String stockname, List<DynamicObject> innerStocks) {
        // Source order entity derived from stockname. Its tree entry table is the link source for
        // every row written below.
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(stockname, "stockentry");
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, "treeentryentity");
        // For the stockentry table this is the entry key followed by "_lk", the entry-level link
        // collection.
        String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
        String lkHeadKey = "billhead_lk";
        for (DynamicObject innerStock : innerStocks) {
            DynamicObjectCollection stockEntrys = innerStock.getDynamicObjectCollection("stockentry");
            // With no entries, the link goes on the bill head. Any existing head links are
            // cleared, so exactly one head link row remains.
            if (stockEntrys.size() < 1) {//没有分录时，在单据头写入关联数据
                DynamicObjectCollection linkRows=innerStock.getDynamicObjectCollection(lkHeadKey);
                linkRows.clear();
                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                linkRows.add(linkRow);
                linkRow.set(lkHeadKey + "_stableid", srcTableDefine.getTableId());
                linkRow.set(lkHeadKey + "_sbillid", innerStock.get("orderid"));
                linkRow.set(lkHeadKey + "_sid", innerStock.get("orderentryid"));
                continue;
            }
            for (DynamicObject targetRow : stockEntrys) {
                DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
                // Entries that already have links keep them, so rows are never linked twice.
                // Entries whose link collection has no type are skipped.
                if (!linkRows.isEmpty() || linkRows.getDynamicObjectType() == null) continue;
                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                linkRows.add(linkRow);
                // Each link row records the source table id, the order id as source bill and the
                // order entry id as source row.
                linkRow.set(lkEntryKey + "_stableid", srcTableDefine.getTableId());
                linkRow.set(lkEntryKey + "_sbillid", innerStock.get("orderid"));
                linkRow.set(lkEntryKey + "_sid", innerStock.get("orderentryid"));
            }
        }
    }

    /**
     * Checks lock records only for stocks whose billstatus property exists and equals "A". If any
     * of those are locked, it throws with their bill numbers and saves nothing. Otherwise it
     * writes every stock in the list, checked or not.
     */
    public static void updateBill(List<DynamicObject> updatedataEntities) {
        Map<String, DynamicObject> stockMap = new HashMap<>(16);
        List<String> stockId = new ArrayList<>(16);
        for (DynamicObject updatedataEntitie : updatedataEntities) {
            if (updatedataEntitie.containsProperty("billstatus")
                && "A".equals(updatedataEntitie.getString("billstatus"))) {//状态为A才需要校验
                stockId.add(updatedataEntitie.getPkValue().toString());
                stockMap.put(updatedataEntitie.getPkValue().toString(), updatedataEntitie);
            }
        }
        // Returns the ids of the checked stocks that have a bos_datalock record.
        List<String> stockLockIdList = getStockLock(stockId);
        if (!stockLockIdList.isEmpty()) {
            List<String> errno = new ArrayList<>(stockLockIdList.size());
            for (String stockLockId : stockLockIdList) {
                DynamicObject stock = stockMap.get(stockLockId);
                // The bill numbers are joined by List.toString, giving a message such as "[CL001,
                // CL002]".
                errno.add(stock.getString("billno"));
            }
            throw new KDBizException(new ErrorCode("AutoGenerateStock4", String.format(ResManager.loadKDString("下游单据：%1$s正在被编辑或操作。",
                "OrderOpUtils_10", "bd-mpdm-common", new Object[0]), errno.toString())), new Object[0]);
        }
        // Writes the given objects through update rather than a save operation.
        SaveServiceHelper.update(updatedataEntities.toArray(new DynamicObject[updatedataEntities.size()]));
    }

    /**
     * Pushes one selected order entry per stock through the conversion rule for stockname. It then
     * requires every generated bill to carry orderentryid and replaces each bill's content with
     * its matching prepared stock before saving all of them. Failure at any point throws
     * KDBizException.
     */
    private static void toStockByBotp(List<DynamicObject> saveEntities, String stockname, Log logger, Set<Long> stockIdSet) {
        Map<String, DynamicObject> stockMap = new HashMap<>(16);
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockname);
        pushArgs.setHasRight(true);
        // The conversion rule id is also derived from stockname, alongside the source entity.
        String hashkey = EntityNameUtils.getEntityName(1, 6, stockname);
        pushArgs.setRuleId(hashkey);
        pushArgs.setBuildConvReport(true);

        pushArgs.setSourceEntityNumber(orderName);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (DynamicObject obj : saveEntities) {
            // orderid and orderentryid are parsed as long, so non-numeric text throws
            // NumberFormatException.
            ListSelectedRow srcBill1 = new ListSelectedRow(Long.parseLong(obj.getString("orderid")));
            srcBill1.setEntryEntityKey("treeentryentity");
            // For om_componentlist the source entry collection is "billentry"; for every other
            // stock entity it is "treeentryentity".
            if (stockname.equals("om_componentlist")) {
                srcBill1.setEntryEntityKey("billentry");
            }
            srcBill1.setEntryPrimaryKeyValue(Long.parseLong(obj.getString("orderentryid")));
            needPushRows.add(srcBill1);
            // Keyed by entry id. If two stocks share an entry id, the later one wins the lookup in
            // the loop below.
            stockMap.put(obj.getString("orderentryid"), obj);
        }

        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
        if (!pushResult.isSuccess()) {
            logger.info("下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("AutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)), new Object[0]);
        }
        // Loads the pushed target bills together with their referenced data so they can be edited
        // and saved.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (targetBillObjs.isEmpty()) {
            // A successful push that yields no bills is treated as a conversion-rule problem.
            throw new KDBizException(new ErrorCode("AutoGenerateStock1", ResManager.loadKDString("组件清单未生成，请检查工单生成组件清单的转换规则。", "OrderOpUtils_3", "bd-mpdm-common", new Object[0])), new Object[0]);
        }
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObject orderEntryDym = targetBillObj.getDynamicObject("orderentryid");
            if (orderEntryDym == null) {
                throw new KDBizException(new ErrorCode("AutoGenerateStock2", ResManager.loadKDString("组件清单上的工单分录ID信息为空，请检查工单生成组件清单的转换规则。", "OrderOpUtils_4", "bd-mpdm-common", new Object[0])), new Object[0]);
            }
            // A pushed bill whose entry id has no prepared stock gets null, which compareStock
            // treats as "keep the pushed content".
            compareStock(stockMap.get(orderEntryDym.getPkValue().toString()), targetBillObj, stockname);
        }
        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        // "ordersave" is set only on this push path, not on the direct inner-stock save.
        create.setVariableValue("ordersave", "1");
        OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(ResManager.loadKDString("操作失败，保存组件清单异常：%1$s",
                    "OrderOpUtils_8", "bd-mpdm-common", new Object[0]), getErrDetail(saveOperate))), new Object[0]);
        }
        StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
    }

    /**
     * Makes the pushed bill carry the prepared stock's content. It discards the pushed entries,
     * adds the prepared entries with a source link where one is missing, and copies the header
     * fields.
     */
    private static void compareStock(DynamicObject stock,
                                     DynamicObject targetBillObj, String stockname) {
        if (stock == null) {
            return;
        }
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        // The source table is looked up by the order entity's entry name from CreateStockUtils, so
        // links match the order entry table.
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(orderName, CreateStockUtils.getOrderEntryName(orderName));
        DynamicObjectCollection collection = targetBillObj.getDynamicObjectCollection("stockentry");
        //补写入单关联数据
        DynamicObjectCollection stockCol = stock.getDynamicObjectCollection("stockentry");
        // Cleared first so the pushed entries are replaced, not merged, by the prepared ones.
        collection.clear();
        for (int i = 0; i < stockCol.size(); i++) {
            DynamicObjectCollection linkRows = stockCol.get(i).getDynamicObjectCollection("stockentry_lk");
            // Entries that already link to a source keep their links; only unlinked entries get
            // one.
            if (linkRows.isEmpty()) {
                DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
                linkRow.set("stockentry_lk_stableid", srcTableDefine.getTableId());
                linkRow.set("stockentry_lk_sbillid", stock.get("orderid"));
                linkRow.set("stockentry_lk_sid", stock.get("orderentryid"));
                linkRows.add(linkRow);
            }
            collection.add(stockCol.get(i));
        }
        targetBillObj.set("orderid", stock.get("orderid"));
        targetBillObj.set("billno", stock.get("billno"));
        targetBillObj.set("productmasterid", stock.get("productmasterid"));
        targetBillObj.set("org", stock.get("org"));
        targetBillObj.set("transactiontypeid", stock.get("transactiontypeid"));
        targetBillObj.set("orderno", stock.get("orderno"));
        targetBillObj.set("productid", stock.get("productid"));
        targetBillObj.set("unitid", stock.get("unitid"));
        targetBillObj.set("mftdeptorgid", stock.get("mftdeptorgid"));
        // bomid is copied as-is, then for om_componentlist replaced by the BOM object that
        // MsBomQueryHelper returns for that value.
        targetBillObj.set("bomid", stock.get("bomid"));
        if (stockname.equals("om_componentlist")) {
            targetBillObj.set("bomid", MsBomQueryHelper.getDataCacheByID(stock.get("bomid")));
        }
        targetBillObj.set("replaceno", stock.get("replaceno"));
        targetBillObj.set("auxproperty", stock.get("auxproperty"));
        targetBillObj.set("qty", stock.get("qty"));
        targetBillObj.set("baseqty", stock.get("baseqty"));
        targetBillObj.set("baseunitid", stock.get("baseunitid"));
        targetBillObj.set("billauxqty", stock.get("billauxqty"));
        targetBillObj.set("sourcebillid", stock.get("sourcebillid"));
    }

    /**
     * Concatenates the main message and every error or validation message with no separator. For
     * example, "Save failed" plus "Qty required" gives "Save failedQty required". With no messages
     * it returns "".
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        if (optResult.getMessage() != null) {
            errDetail.append(optResult.getMessage());
        }
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }

    /**
     * Returns the objectid of each bos_datalock row whose objectid is among stockId. An id appears
     * once per matching lock row, so it can repeat.
     */
    public static List<String> getStockLock(List<String> stockId) {
        List<String> stockLockId = new ArrayList<>(16);
        DynamicObject[] loads = BusinessDataServiceHelper.load("bos_datalock", "objectid,entitykey.id", new QFilter[]{new QFilter("objectid", "in", stockId)});
        for (DynamicObject load : loads) {
            stockLockId.add(load.getString("objectid"));
        }
        return stockLockId;
    }

    /**
     * Returns an empty map without querying when ids is empty. Otherwise it loads the orders with
     * the fixed field list from getOrderSelectFields, keyed by their Long pk; if a pk appears
     * twice, the first loaded object is kept.
     */
    public static Map<Long, DynamicObject> getMftOrderDataMap(Set<Long> ids, String entityid) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(20);

        if (ids.isEmpty()) {
            return orderMap;
        }

        // The entity is loaded by the metadata type's name for entityid, not by entityid directly.
        final DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityid);
        String selectFields = getOrderSelectFields();
        DynamicObject[] load = BusinessDataServiceHelper.load(entityType.getName(), selectFields
                , new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dym : load) {
            Long pkValue = (Long) dym.getPkValue();
            if (!orderMap.containsKey(pkValue)) {
                orderMap.put(pkValue, dym);
            }
        }
        return orderMap;
    }

    /**
     * 校验生产订单（分录）数据的BOM是否属于生产事务类型中的BOM类型
     *
     * @param extendedDataEntity 生产订单
     * @param bomMap             生产订单分录中的所有BOM
     * @return 错误信息，校验通过时返回null
     */
    public static String validateBOMType(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> bomMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // 校验BOM
        DynamicObject transactiontype = dataEntity.getDynamicObject("transactiontype");
        // An order without a transaction type passes.
        if (transactiontype == null) {
            return null;
        }

        DynamicObjectCollection transbomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
        // A transaction type with no BOM types allowed also passes; every BOM type is then
        // accepted.
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return null;
        }

        List<Long> transBomTypePkValues = MulBaseDataUtils.getPkValuesByMulData(transbomtypes);

        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Entries are checked in order and the first failing entry's message is returned; entries
        // without a BOM are skipped.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject bom = dynamicObject.getDynamicObject("bomid");
            if (bom == null) {
                continue;
            }

            // bomMap is keyed by BOM pk and must hold the loaded BOM for every entry's BOM, since
            // its type and material are read from it.
            DynamicObject loadBOM = bomMap.get(bom.getPkValue());

            DynamicObject loadBOMType = loadBOM.getDynamicObject("type");
            if (loadBOMType == null) {
                continue;
            }

            // The loaded BOM's type pk must be in the transaction type's list of BOM type pks.
            if (!transBomTypePkValues.contains(loadBOMType.getPkValue())) {
                // 不包含bom对象的类型
                return String.format(ResManager.loadKDString("生产事务类型（%1$s）中的BOM类型与分录BOM（%2$s）的类型不一致，请修改。", "OrderOpUtils_6", "bd-mpdm-common", new Object[0]), transactiontype.getString("name"), bom.getString("number"));
            }
            String producttype = dynamicObject.getString("producttype");
            //产品类型为C时，校验分录的物料与bom的物料是否一致
            if(StringUtils.equals("C", producttype)){
                DynamicObject mftmaterial = dynamicObject.getDynamicObject("material");
                if(mftmaterial == null){
                    continue;
                }
                DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                if(bdmaterial == null){
                    continue;
                }
                String materialName = bdmaterial.getString("number");
                String bomName = bom.getString("number");
                DynamicObject mftMaterialBom = loadBOM.getDynamicObject("material");
                if(mftMaterialBom == null){
                    continue;
                }
                DynamicObject bdmaterialbom = mftMaterialBom.getDynamicObject("masterid");
                if(bdmaterialbom == null){//数据是生产物料，先补充查询出主数据物料
                	 DynamicObject mftInfo = MaterialMftQueryHelper.getDataCacheByID(mftMaterialBom.getPkValue());
                	 bdmaterialbom = mftInfo.getDynamicObject("masterid");
                }
                // Compares master-record pks. For example, entry material master 501 against BOM
                // material master 502 returns the mismatch message.
                if(!bdmaterialbom.getPkValue().equals(bdmaterial.getPkValue())){
                    return String.format(ResManager.loadKDString("主物料BOM“%1$s”与物料“%2$s”无关联关系。", "OrderOpUtils_11", "bd-mpdm-common", new Object[0]), bomName, materialName);
                }
            }
        }
        return null;
    }

    /**
     * Returns the ids of keyEntity rows whose "orderentryid" is in the list. The DataSet is closed
     * by try-with-resources even if reading fails.
     */
    public static List<Long> queryStockIdByOrderEntrys(List<Object> orderEntryIDList, String keyEntity) {
        List<Long> stockIDList = new ArrayList<>(16);
        QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIDList);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-OrderOpUtils-queryStockIdByOrderEntrys", keyEntity, "id", new QFilter[]{qfilter}, "")) {
            while(ds.hasNext()){
                Row dsRow = ds.next();
                stockIDList.add(dsRow.getLong("id"));
            }
        }
        return stockIDList;
    }

    /**
     * Same query pattern as queryStockIdByOrderEntrys, but matches the given ids against
     * "mftentryseq".
     */
    public static List<Long> queryManuTechIdByOrderEntrys(List<Object> orderEntryIDList, String keyEntity) {
        List<Long> technicsIDList = new ArrayList<>(16);
        QFilter qfilter = new QFilter("mftentryseq", "in", orderEntryIDList);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-OrderOpUtils-queryManuTechIdByOrderEntrys", keyEntity, "id", new QFilter[]{qfilter}, "")) {
            while(ds.hasNext()){
                Row dsRow = ds.next();
                technicsIDList.add(dsRow.getLong("id"));
            }
        }
        return technicsIDList;
    }

    /**
     * Joins ids with CHAR_S and no trailing separator. For example, [1, 2, 3] gives "1;2;3" and an
     * empty list gives "".
     */
    public static String listToString(List<Long> lists) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lists.size(); i++) {
            sb.append(lists.get(i));
            if (i != lists.size() - 1) {
                sb.append(CHAR_S);
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of listToString. "1;2;3" gives [1, 2, 3], and empty input gives an immutable empty
     * list. split drops trailing empty parts, so "1;2;" gives [1, 2], but "1;;2" throws
     * NumberFormatException on the empty middle part.
     */
    public static List<Long> stringToList(String ids) {
        if (kd.bos.util.StringUtils.isEmpty(ids)) {
            return Collections.emptyList();
        } else {
            String[] idArray = ids.split(CHAR_S);
            List<Long> lists = new ArrayList<>(idArray.length);
            for (String idString : idArray) {
                lists.add(Long.parseLong(idString));

            }
            return lists;
        }

    }

    /**
     * True only for pom_mftstock when billCount is above the configured event threshold; every
     * other stock entity is always generated inline.
     */
    public static boolean isGenStockByEvent(String stockname, int billCount) {
        boolean flag = false;
        if (stockname.equals("pom_mftstock")) {
            if (isEvtGenStock(billCount)) {
                flag = true;
            }
        }
        return flag;
    }

    private static boolean isEvtGenStock(int billCount) {
        boolean flag = false;
        // The threshold is read from the pom_mftorder bill parameters; zero or less turns event
        // generation off. For example, a threshold of 200 gives true for 201 bills and false for
        // 200.
        int evtgenstockmax = (Integer) (SystemParamServiceHelper.getBillParameter("pom_mftorder", "evtgenstockmax"));
        if (evtgenstockmax > 0) {
            if (billCount > evtgenstockmax) {
                flag = true;
            }
        }
        return flag;
    }

    private static int getEvtGenStockBatch() {
        // Batch size for sendEventGenStock, from the same pom_mftorder parameters.
        int evtgenstockbatch = (Integer) (SystemParamServiceHelper.getBillParameter("pom_mftorder", "evtgenstockbatch"));
        return evtgenstockbatch;
    }

    /**
     * Sends order numbers in events of evtGenStockBatch each, plus one for the remainder. For
     * example, a batch of 100 with 250 numbers sends events of 100, 100 and 50. With a batch of
     * zero or less the counter never matches, so all numbers go in one final event.
     */
    public static void sendEventGenStock(Set<String> orderNos) {
        // 分批发送
        int evtGenStockBatch = getEvtGenStockBatch();
        int count = 0;
        Set<String> billNos = new HashSet<>(16);
        Map<String, Object> calparam = new HashMap<>(16);
        for (String order : orderNos) {
            billNos.add(order);
            count++;
            if (count == evtGenStockBatch) {
                calparam.put("billNos", billNos);
                calparam.put("appId", "pom");
                // The payload is serialized before billNos is cleared, so clearing the reused set
                // does not change the sent message.
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("pom_mftorder.genStockEvent", jsonString);
                count = 0;
                billNos.clear();
            }
        }

        if (!billNos.isEmpty()) {
            calparam.put("billNos", billNos);
            calparam.put("appId", "pom");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("pom_mftorder.genStockEvent", jsonString);
        }
    }

    /**
     * Runs the save-time chain for orders loaded by bill number, outside an operation. Errors are
     * logged instead of cancelling, and the failing orders' new stocks are dropped. Unlike
     * handleStock, only pom_mftstock splits off inner-process stocks here.
     */
    public static void genStockByEvent(Set<String> billNos, String stockname) {
        Log log = LogFactory.getLog("kd.mmc.pom.mftoder.genStockByEvnet");
        QFilter filter = new QFilter("billno", "in", billNos);
        // Orders are always loaded from pom_mftorder with the fixed field list, whatever stockname
        // is.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder", getOrderSelectFields(), filter.toArray());
        List<DynamicObject> orderList = new ArrayList<>(16);
        if (orders != null && orders.length > 0) {
            for (DynamicObject bill : orders) {
                orderList.add(bill);
            }
        }
        List<DynamicObject> savedataEntities = new ArrayList<>();
        List<DynamicObject> updatedataEntities = new ArrayList<>();
        Set<Long> deleteStockIds = new HashSet<>();
        OrderBaseData baseData = CreateStockUtils.getStocks(orderList, "save", stockname);
        savedataEntities.addAll(baseData.getSaveStocks());
        updatedataEntities.addAll(baseData.getUpdateStocks());
        deleteStockIds.addAll(baseData.getDeleteOrderEntryIds());
        Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
        for (DynamicObject bill : orderList) {
            String err = orderErrInfoMap.get((Long) bill.getPkValue());
            if (err != null) {
                // strip removes the surrounding '[' and ']' characters, as in beforeExeData.
                log.error(bill.getString("billno") + ":" + StringUtils.strip(err, "[]"));
                String orderId = bill.getPkValue().toString();
                savedataEntities.removeIf(stock -> orderId.equals(stock.getString("orderid")));
            }
        }
        Set<Long> stockIdSet = new HashSet<>(16);
        // 更新中间表的订单编号
        if (!savedataEntities.isEmpty()) {
            // With no end-transaction stage here, order numbers are stamped before the stocks are
            // deleted, pushed or saved.
            setOrderNo(savedataEntities, orders);
        }
        if (!updatedataEntities.isEmpty()) {
            setOrderNo(updatedataEntities, orders);
        }
        // 先删除中间表数据，再推单生成组件清单数据
        if (!deleteStockIds.isEmpty()) {
            MPDMMftGenStocksUtils.deleteOrderStock(deleteStockIds, stockname);
        }
        if (!savedataEntities.isEmpty()) {
            List<DynamicObject> innerStocks = new ArrayList(16);
            List<DynamicObject> otherStocks = new ArrayList(16);
            if ("pom_mftstock".equals(stockname)) {
                for (DynamicObject saveStock : savedataEntities) {
                    DynamicObject tran = saveStock.getDynamicObject("transactiontypeid");
                    if (tran != null) {
                        boolean isinnerprocess = tran.getBoolean("isinnerprocess");
                        if (isinnerprocess) {
                            innerStocks.add(saveStock);
                        } else {
                            otherStocks.add(saveStock);
                        }
                    } else {
                        otherStocks.add(saveStock);
                    }
                }
            } else {
                otherStocks.addAll(savedataEntities);
            }

            if (!otherStocks.isEmpty()) {
                toStockByBotp(otherStocks, stockname, log, stockIdSet);
            }
            if (!innerStocks.isEmpty()) {
                addInnerStockLinks(stockname, innerStocks);
                OperateOption create = OperateOption.create();
                create.setVariableValue("ishasright", "true");
                create.setVariableValue("ignorewarn", "true");
                create.setVariableValue("ignoreinteraction", "true");
                OperationResult saveOperate = SaveServiceHelper.saveOperate(stockname, innerStocks.toArray(new DynamicObject[innerStocks.size()]), create);
                if (!saveOperate.isSuccess()) {
                    throw new KDBizException(new ErrorCode("AutoGenerateStock3", String.format(ResManager.loadKDString("操作失败，保存组件清单异常：%1$s",
                            "OrderOpUtils_8", "bd-mpdm-common", new Object[0]), getErrDetail(saveOperate))), new Object[0]);
                }
                StockOpUtils.addStockIdToSet(stockIdSet, saveOperate);
            }
        }
        //2.更新组件清单字段
        if (!updatedataEntities.isEmpty()) {
            long start = System.currentTimeMillis();
            updateBill(updatedataEntities);
            long end = System.currentTimeMillis() - start;
            log.info("" + end);
        }
        // Downstream processing gets the update list and the ids from both creation paths.
        StockOpUtils.callOrderToStock(stockname, updatedataEntities, stockIdSet);
    }

    /**
     * Fixed field list for orders loaded by getMftOrderDataMap and genStockByEvent. Any order
     * field those callers read later has to appear here to be loaded.
     */
    private static String getOrderSelectFields() {
        String selectFields = "isinitbill,entrustdept,billtype,id,billno,transactiontype,org,number,billstatus,treeentryentity"
                + ",treeentryentity.id,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pid,treeentryentity.beginbookdate"
                + ",treeentryentity.closebookdate,treeentryentity.startworktime,treeentryentity.transmittime,treeentryentity.endworktime,treeentryentity.closetime"
                + ",treeentryentity.closer,treeentryentity.endcasetime,treeentryentity.inwardept,treeentryentity.bizstatus,treeentryentity.producttype"
                + ",treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.material,treeentryentity.unit"
                + ",treeentryentity.producedept,treeentryentity.bomid,treeentryentity.replaceno"
                + ",treeentryentity.auxproperty,treeentryentity.qty,treeentryentity.baseqty,treeentryentity.baseunit,treeentryentity.auxptyqty"
                + ",treeentryentity.auxptyunit,treeentryentity.processroute,treeentryentity.materielmasterid,treeentryentity.srcorderentryid"
                + ",treeentryentity.oprentryid,treeentryentity.sourcebilltype,treeentryentity.materialspread,treeentryentity.manuversion"
                + ",treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.lot,treeentryentity.batchno"
                + ",treeentryentity.configuredcode,treeentryentity.workcenter,treeentryentity.expendbomtime"
                + ",treeentryentity.tracknumber,treeentryentity.sourceentryseq";
        return selectFields;
    }


}
