/*
 * Reapplies a production version to manufacturing order entries and carries the resulting BOM and
 * process route into the related pom_mftstock bills and process bills; it also finds order entries
 * whose bills are locked or already linked downstream. updateOrderEntry sets the expand time and
 * version on the selected entries and fills an entry-id map with every entry. The two updateStock
 * and updateTechnics overloads read that map, so the entries must already carry their refreshed
 * bomid and processroute. The list arguments saveBomStocks and saveTechnics are filled or reused
 * in place, and the caller keeps them for saving. All members are static.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 重读生产版本
 *
 */
public class ReadManuVersionUtils {
    private static Log logger = LogFactory.getLog(ReadManuVersionUtils.class);

    /**
     * Private so the class is used only through its static helpers.
     */
    private ReadManuVersionUtils() {
    }

    /**
     * 获取单据下的全部分录id
     * @param orderentryids
     * @return
     */
    public static List<Long> getLongList(String orderentryids, DynamicObject[] objs){
        // split always yields at least one element, and blank pieces are dropped below, so an
        // empty or all-comma string ends in the fallback branch; a non-numeric piece makes
        // parseLong throw.
        String[] split = orderentryids.split(",");
        List<String> asList = Arrays.asList(split);
        List<Long> orderentryidListOld = new ArrayList<>(16);
        if(!asList.isEmpty()){
            orderentryidListOld = asList.stream().filter(s -> !s.trim().isEmpty()).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        }
        // No explicit ids means every tree entry of every given order is taken, so "" on two
        // orders with 3 and 2 entries gives 5 ids.
        if(orderentryidListOld.isEmpty()){
            for (DynamicObject order : objs) {
                DynamicObjectCollection treeentryentity = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeentryentity) {
                    orderentryidListOld.add((Long) entry.getPkValue());
                }
            }
        }

        return orderentryidListOld;
    }

    /**
     * 筛选传入id所确定的分录
     * @param orderentryidListOld
     * @param objs
     * @return
     */
    public static List<Long> filterList(List<Long> orderentryidListOld, DynamicObject[] objs) {
        // Walks the orders rather than the input list, so the result keeps the bills' entry order
        // and drops ids that belong to none of the given orders.
        List<Long> orderentryidList = new ArrayList<>(16);
        for (DynamicObject order : objs) {
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                Long orderEntryId = (Long) orderEntry.getPkValue();
                // An empty filter list selects every entry, the same convention updateOrderEntry
                // uses.
                if (orderentryidListOld.isEmpty() || orderentryidListOld.contains(orderEntryId)) {
                    orderentryidList.add(orderEntryId);
                }
            }
        }
        return orderentryidList;
    }

    /**
     * 查询物料清单
     *
     * @param stockMap
     * @param saveBomStocks
     * @param orderentryidList
     */
    public static void setStockValue(
            Map<Long, DynamicObject> stockMap,
            List<DynamicObject> saveBomStocks,
            List<Long> orderentryidList) {
        // Loads pom_mftstock bills for the chosen order entries, with the pom_xmftstock field list
        // plus pid.
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock",
                StockChangeUtils.selectStockProperties("pom_xmftstock") + ",pid",
                new QFilter[] {new QFilter("orderentryid", "in", orderentryidList)});
        for (DynamicObject stock : stocks) {
            DynamicObject orderentryid = stock.getDynamicObject("orderentryid");
            DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
            // The material rows are emptied here so that expandBomStocks can rebuild them from the
            // newly set BOM; a bill is cleared even when it has no order entry and is then neither
            // mapped nor saved.
            stockentrys.clear();
            if (orderentryid != null) {
                // Keyed by order entry id; if two bills point at the same entry, the later one
                // wins in the map, but both are added to saveBomStocks.
                stockMap.put((Long) orderentryid.getPkValue(), stock);
                saveBomStocks.add(stock);
            }
        }
    }

    /**
     * 更新物料确认单
     * 
     * @param stockMap
     */
    public static void updateStock(Map<Long, DynamicObject> orderEntryMap,
            Map<Long, DynamicObject> stockMap) {
        // One timestamp and user are taken for the whole batch, so all updated bills get the same
        // modify values.
        Date now = TimeServiceHelper.now();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        for (Map.Entry<Long, DynamicObject> entry : stockMap.entrySet()) {
            Long orderEntryId = entry.getKey();
            DynamicObject stock = entry.getValue();
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            if (orderEntry != null && stock != null) {
                stock.set("modifytime", now);
                stock.set("modifier", currentUser);
                // Copies the BOM that setManuVersion put on the order entry; entries missing from
                // orderEntryMap leave their bill untouched.
                stock.set("bomid", orderEntry.get("bomid"));
            }
        }
    }

    /**
     * 刷新物料清单分录序列号
     * 
     * @param saveBomStock
     * @param entryKey
     */
    public static void updateSeq(DynamicObject saveBomStock, String entryKey) {
        // Renumbers rows 1..n in collection order, e.g. three rows become 1, 2, 3, which closes
        // gaps left after rows are cleared and re-added.
        DynamicObjectCollection entrys = saveBomStock.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < entrys.size(); i++) {
            entrys.get(i).set("seq", i + 1);
        }
    }

    /**
     * 对子单物料分录初始化
     * 
     * @param order
     * @param expendbomtime
     * @param orderentryidList
     * @param orderEntryMap
     */
    public static void updateOrderEntry(DynamicObject order, String expendbomtime,
            List<Long> orderentryidList, Map<Long, DynamicObject> orderEntryMap,
            DynamicObject manuversion) {
        // expendbomtime must be epoch milliseconds as a string; getVariableValue supplies the
        // current time in that form when the option is missing.
        Date expendbomtimeDate = new Date(Long.parseLong(expendbomtime));
        DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {
            Long orderEntryId = (Long) orderEntry.getPkValue();
            // Only selected entries, or all of them when the list is empty, get the new expand
            // time and version.
            if (orderentryidList.isEmpty() || orderentryidList.contains(orderEntryId)) {
                orderEntry.set("expendbomtime", expendbomtimeDate);
                setManuVersion(orderEntry, manuversion);
            }
            // Every entry is mapped, selected or not, so later lookups by entry id find any entry
            // of the order.
            orderEntryMap.put(orderEntryId, orderEntry);
        }
    }

    /**
     * 设置生产版本数据
     * 
     * @param orderEntry
     */
    public static void setManuVersion(DynamicObject orderEntry, DynamicObject manuversionNew) {
        // With no new version given, the entry keeps its current manuversion and only its derived
        // fields are refreshed below.
        if (manuversionNew != null) {
            orderEntry.set("manuversion", manuversionNew);
            orderEntry.set("scheduler", manuversionNew.get("person"));
        }
        DynamicObject manuversion = orderEntry.getDynamicObject("manuversion");
        // The BOM, route and scheduler come from whatever version the entry now holds; a null BOM
        // or route on the version leaves the entry's old value in place.
        if (manuversion != null) {
            DynamicObject bom = manuversion.getDynamicObject("bom");
            DynamicObject processroute = manuversion.getDynamicObject("processroute");
            if (bom != null) {
                orderEntry.set("bomid", bom);
            }
            if (processroute != null) {
                orderEntry.set("processroute", processroute);
            }
            orderEntry.set("scheduler", manuversion.get("person"));
        }
    }

    /**
     * 单据查询封装
     * 
     * @param entityName
     * @param technicsMap
     * @param saveTechnics
     * @param orderentryidList
     */
    public static void setTechnicsValue(String entityName, Map<Long, DynamicObject> technicsMap,
            List<DynamicObject> saveTechnics, List<Long> orderentryidList) {
        // With an empty list, the bills are loaded by the mftentryseq reference and appended to
        // the caller's list; otherwise the caller's bills are only indexed and nothing is loaded.
        if (saveTechnics.isEmpty()) {// 未保存前进行查询
            DynamicObject[] technics =
                    BusinessDataServiceHelper.load(entityName, selectTechnicsProperties(),
                            new QFilter[] {new QFilter("mftentryseq", "in", orderentryidList)});
            for (DynamicObject technic : technics) {
                DynamicObject orderentryid = technic.getDynamicObject("mftentryseq");
                if (orderentryid != null) {
                    // Keyed by the order entry id held in mftentryseq; bills without that
                    // reference are skipped in both branches.
                    technicsMap.put((Long) orderentryid.getPkValue(), technic);
                    saveTechnics.add(technic);
                }
            }
        } else {// 已保存，直接封装
            for (DynamicObject technic : saveTechnics) {
                DynamicObject orderentryid = technic.getDynamicObject("mftentryseq");
                if (orderentryid != null) {
                    technicsMap.put((Long) orderentryid.getPkValue(), technic);
                }
            }
        }
        logger.info("重读生产版本updateTechnics setTechnicsValue size:" + technicsMap.size());
    }


    /**
     * 拼接工艺单据查询字段
     * 
     * @return
     */
    public static String selectTechnicsProperties() {
        // Field keys are read from the sfc_manftech metadata whatever entity name setTechnicsValue
        // was given, and each is appended bare after the fixed header and seq fields.
        Set<String> entryFields = getAllEntryFields("proentryentity");
        Set<String> allEntryFields = getAllEntryFields("oprentryentity");
        Set<String> actsubentryentityFields = getAllEntryFields("actsubentryentity");
        StringBuilder sb = new StringBuilder(
                "id,billno,org,billstatus,mftentryseq,manufactureorderid,material,qty,unit,"
                        + "baseqty,baseunit,processroute,transactiontype,modifytime,modifier,proentryentity.seq,oprentryentity.seq");
        for (String entryField : entryFields) {
            sb.append(",");
            sb.append(entryField);
        }
        for (String entryField : allEntryFields) {
            sb.append(",");
            sb.append(entryField);
        }
        for (String entryField : actsubentryentityFields) {
            sb.append(",");
            sb.append(entryField);
        }
        return sb.toString();
    }


    /**
     * 获取分录的所有字段
     * 
     * @param entryKey
     * @return
     */
    public static Set<String> getAllEntryFields(String entryKey) {
        // Throws if entryKey is not an entity of sfc_manftech, because get returns null.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("sfc_manftech");
        EntityType subEntryType = mainType.getAllEntities().get(entryKey);
        return subEntryType.getFields().keySet();
    }

    /**
     * 更新工艺单据
     * 
     * @param orderEntryMap
     * @param technicsMap
     * @param processRouteIds
     */
    public static void updateTechnics(Map<Long, DynamicObject> orderEntryMap,
            Map<Long, DynamicObject> technicsMap, Set<Object> processRouteIds) {
        Date now = TimeServiceHelper.now();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("id");
        logger.info("重读生产版本updateTechnics updateTechnics size:" + technicsMap.size());

        // Whether plan scope is enabled is asked once per call from the mpscmm msplan service;
        // when it is true, a route change alone is enough to trigger rebuilding.
        boolean isEnablePlanScope = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", 
                "IPlanScopeService", "isEnablePlanScope", new Object[0]);

        for (Map.Entry<Long, DynamicObject> entry : technicsMap.entrySet()) {
            Long orderEntryId = entry.getKey();
            DynamicObject technic = entry.getValue();
            DynamicObject trans = technic == null ? null : technic.getDynamicObject("transactiontype");
            // A bill without a transaction type counts as versionreq false.
            boolean versionreq = trans != null && trans.getBoolean("versionreq");
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            if (orderEntry != null && technic != null) {
                technic.set("modifytime", now);
                technic.set("modifier", currentUser);
                DynamicObject newprocessroute = orderEntry.getDynamicObject("processroute");
                DynamicObject oldprocessroute = technic.getDynamicObject("processroute");
                // A missing route is compared as "0", so old route 100 and new null differ, but
                // the null new route still blocks the rebuild below.
                String newprocessrouteId =
                        newprocessroute == null ? "0" : newprocessroute.getPkValue().toString();
                String oldprocessrouteId =
                        oldprocessroute == null ? "0" : oldprocessroute.getPkValue().toString();
                // The route is overwritten on every matched bill, even with null and even when the
                // rebuild condition fails.
                technic.set("processroute", newprocessroute);
                String oldprocessnum = oldprocessroute == null ? "null" : oldprocessroute.getString("number");
                String newprocessnum = newprocessroute == null ? "null" : newprocessroute.getString("number");
                logger.info("重读生产版本updateTechnics updateTechnics :oldprocessroute:"+oldprocessnum+"/newprocessroute:"+newprocessnum);
                logger.info("重读生产版本updateTechnics updateTechnics :"+(newprocessroute != null)+"/"+!newprocessrouteId.equals(oldprocessrouteId)+"/"+(versionreq || isEnablePlanScope));
                // Rebuild only when the new route exists, its id differs from the old one, and
                // either the transaction type requires a version or plan scope is on; e.g. old
                // 100, new 200, versionreq false, plan scope true rebuilds.
                if (newprocessroute != null && !newprocessrouteId.equals(oldprocessrouteId) && (versionreq || isEnablePlanScope)) {
                    DynamicObjectCollection proentryentity = technic.getDynamicObjectCollection("proentryentity");
                    DynamicObjectCollection oprentryentity = technic.getDynamicObjectCollection("oprentryentity");
                    // Both entries are cleared so the caller can re-add rows from the new route;
                    // the route id is collected so it is loaded once per batch.
                    proentryentity.clear();
                    oprentryentity.clear();
                    processRouteIds.add(newprocessroute.getPkValue());
                    logger.info("重读生产版本updateTechnics updateTechnics 满足重新展开条件。");
                }
            }
        }
    }

    /**
     * 更新工艺单据
     * 
     * @param entityName
     * @param orderEntryMap
     * @param saveTechnics
     */
    public static void updateTechnics(String entityName, Map<Long, DynamicObject> orderEntryMap,
            List<DynamicObject> saveTechnics, List<Long> orderentryidList) {
        Map<Long, DynamicObject> technicsMap = new HashMap<>(16);
        Set<Object> processRouteIds = new HashSet<>(16);
        logger.info("重读生产版本updateTechnics  saveTechnics size :" + saveTechnics.size());
        // Fills technicsMap and, if it was empty, saveTechnics before updateTechnics changes
        // routes and gathers the ids to rebuild.
        setTechnicsValue(entityName, technicsMap, saveTechnics, orderentryidList);
        updateTechnics(orderEntryMap, technicsMap, processRouteIds);
        logger.info("重读生产版本updateTechnics processRouteIds size " + processRouteIds.size());
        // Nothing is rebuilt when no bill was found or no route needs rebuilding.
        if (!saveTechnics.isEmpty() && !processRouteIds.isEmpty()) {
            Map<Object, DynamicObject> processRoutes = BusinessDataServiceHelper.loadFromCache(
                    processRouteIds.toArray(new Object[processRouteIds.size()]), "pdm_route");
            logger.info("重读生产版本updateTechnics processRoutes size " + processRoutes.size());
            for (DynamicObject saveTechnic : saveTechnics) {
                // After updateTechnics this field already holds the new route copied from the
                // order entry, so it selects the freshly loaded route.
                DynamicObject processRouteold = saveTechnic.getDynamicObject("processroute");
                DynamicObject mftentryseq = saveTechnic.getDynamicObject("mftentryseq");
                DynamicObject orderEntryObj = orderEntryMap.get(mftentryseq.getPkValue());
                if (processRouteold != null && orderEntryObj != null) {
                    DynamicObject processRoute = processRoutes.get(processRouteold.getPkValue());
                    // Bills whose route was not collected for rebuilding are skipped here.
                    if (processRoute == null) {
                        continue;
                    }
                    DynamicObjectCollection entryentity =
                            processRoute.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection proentryentitys =
                            saveTechnic.getDynamicObjectCollection("proentryentity");
                    for (DynamicObject entry : entryentity) {
                        DynamicObject newEntryObj = proentryentitys.addNew();
                        ManuftechCreateBillUtil.setProEntryEntityValue(entry, orderEntryObj,
                                newEntryObj);
                        // seq is the row count right after addNew, so rows are numbered 1..n in
                        // route order.
                        newEntryObj.set("seq", proentryentitys.getRowCount());
                    }
                    DynamicObjectCollection processentry =
                            processRoute.getDynamicObjectCollection("processentry");
                    DynamicObjectCollection oprentryentitys =
                            saveTechnic.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject entry : processentry) {
                        DynamicObject newEntryObj = oprentryentitys.addNew();
                        createOprentryentityRow(saveTechnic, newEntryObj, orderEntryObj, entry,
                                oprentryentitys.getRowCount());
                    }
                }
            }
        }
    }

    /**
     * 操作分录
     * 
     * @param saveTechnic
     * @param oprentryentity
     * @param orderEntryObj
     * @param entry
     * @param seq
     */
    public static void createOprentryentityRow(DynamicObject saveTechnic,
            DynamicObject oprentryentity, DynamicObject orderEntryObj,
            DynamicObject entry, int seq) {
        // Planned quantity comes from the bill header qty before the route-based values are copied
        // in.
        oprentryentity.set("oprproductionqty", saveTechnic.getBigDecimal("qty"));
        ManuftechCreateBillUtil.setOprEntryEntityValue(entry, orderEntryObj, oprentryentity);
        // A seq of 0 leaves the row's seq as it is.
        if(seq != 0){
            oprentryentity.set("seq", seq);
        }
        ManuftechCreateBillUtil.setActSubEntryEntityValue(entry, orderEntryObj, oprentryentity);
    }


    /**
     * 序列化更新物料确认单
     * 
     * @param orderEntryMap
     * @param saveBomStocks
     * @param orderentryidList
     */
    public static void updateStock(Map<Long, DynamicObject> orderEntryMap,
            List<DynamicObject> saveBomStocks,
            List<DynamicObject> orderList,
            List<Long> orderentryidList) {
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        // Loading clears each bill's material rows, then the BOM ids are copied from the order
        // entries before the rows are regenerated.
        setStockValue(stockMap, saveBomStocks, orderentryidList);
        updateStock(orderEntryMap, stockMap);
        if (!saveBomStocks.isEmpty()) {
            OrderBaseData baseData = new OrderBaseData();
            // Builds the order data that the BOM expansion needs from the given orders.
            CreateStockUtils.putOrderMap(orderList, baseData, "pom_mftstock");

            CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            // Renumbers the regenerated material rows 1..n on each bill.
            for (DynamicObject saveBomStock : saveBomStocks) {
                ReadManuVersionUtils.updateSeq(saveBomStock, "stockentry");
            }
        }
    }

    /**
     * 获取参数数值
     * 
     * @param option
     * @param keyName
     * @return
     */
    public static Object getVariableValue(OperateOption option, String keyName) {
        if ("expendbomtime".equals(keyName)) {
            // A missing expand time falls back to the current time in milliseconds, so the result
            // is always a parseable number string unless the option holds non-numeric text.
            String expendbomtime = option.getVariableValue(keyName, "");
            if ("".equals(expendbomtime)) {
                expendbomtime = String.valueOf(TimeServiceHelper.now().getTime());
            }
            return expendbomtime;
        } else if ("manuversion".equals(keyName)) {
            // "0" is the default and means no version was passed, which makes the method return
            // null.
            String manuversionId = option.getVariableValue("manuversion", "0");
            DynamicObject manuversion = null;
            if (!"0".equals(manuversionId)) {
                // Loads only the fields setManuVersion and the stock logic read; a non-numeric id
                // makes Long.valueOf throw.
                manuversion = BusinessDataServiceHelper.loadSingleFromCache("pdm_manuversion",
                        "bom,processroute,begindate,enddate,person,supwarehouseid",
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(manuversionId))});
            }
            return manuversion;
        }
        // Any other key yields an empty string.
        return "";
    }

    /**
     * 获取下推数据包含表单
     * 
     * @param dataEntities
     * @return
     */
    public static Set<Long> getPushOrderIdSet(ExtendedDataEntity[] dataEntities) {
        List<Long> orderIdList = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject order = rowDataEntity.getDataEntity();
            orderIdList.add((Long) order.getPkValue());
        }
        Long[] array = orderIdList.toArray(new Long[0]);
        //目标单据实体+单据id集合
        Map<String, HashSet<Long>> findTargetBills =
                BFTrackerServiceHelper.findTargetBills("pom_mftorder", array);

        //源单id+目标行列表
        Map<Long, List<BFRow>> findDirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("pom_mftorder",
                array);
        // Links to pom_mftstock and sfc_manftech are ignored, so only other downstream bills make
        // an order count as pushed.
        findTargetBills.keySet().remove("pom_mftstock");
        findTargetBills.keySet().remove("sfc_manftech");
        Set<Long> pushOrderIdSet = new HashSet<>(16);
        // When only those two kinds of bill are linked, the result is empty without inspecting
        // rows.
        if (findTargetBills.size() > 0) {
            HashSet<Long> targetBillIdSet = new HashSet<>();
            for (Map.Entry<String, HashSet<Long>> entry : findTargetBills.entrySet()) {
                targetBillIdSet.addAll(entry.getValue());
            }
            for (Long orderId : orderIdList) {
                List<BFRow> lists = findDirtTargetBills.get(orderId);
                for (BFRow bfRow : lists) {
                    BFRowId bFRowId = bfRow.getId();
                    BFRowId sId = bfRow.getSId();
                    Long billId = bFRowId.getBillId();
                    // A source order is recorded when any of its direct target rows belongs to one
                    // of the remaining target bills.
                    if (targetBillIdSet.contains(billId)) {
                        pushOrderIdSet.add(sId.getBillId());
                    }
                }
            }
        }
        return pushOrderIdSet;
    }

    /**
     * 获取下推数据包含表单entryId
     * 
     * @param dataEntities
     * @return
     */
    public static Set<Long> getPushOrderEntryIdSet(ExtendedDataEntity[] dataEntities) {
        List<Long> orderIdList = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject order = rowDataEntity.getDataEntity();
            orderIdList.add((Long) order.getPkValue());
        }
        Long[] orderIdArr = orderIdList.toArray(new Long[0]);
        OperateOption createOption = OperateOption.create();
        // Each node is an order row; its target nodes are checked by the entity of their main
        // table.
        List<BFRowLinkDownNode> linkDownNodes =
                BFTrackerServiceHelper.loadLinkDownNodes("pom_mftorder", orderIdArr, createOption);
        Set<Long> entryIdsExistLink = new HashSet<Long>(linkDownNodes.size());
        for (BFRowLinkDownNode node : linkDownNodes) {
            BFRowId rowId = node.getRowId();
            Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
            for (Map.Entry<BFRowId, BFRowLinkDownNode> tNode : tNodes.entrySet()) {
                BFRowId key = tNode.getKey();
                Long mainTableId = key.getMainTableId();
                String ename =
                        EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
                // The order entry is recorded once any target is outside pom_mftstock and
                // sfc_manftech; the set absorbs repeats from several targets.
                if (!"pom_mftstock".equals(ename) && !"sfc_manftech".equals(ename)) {
                    entryIdsExistLink.add(node.getRowId().getEntryId());
                }
            }
        }
        return entryIdsExistLink;
    }

    /**
     * 获取锁定的物料清单待确认单id
     *
     * @param orderEntryKey
     * @param querys        pom_xmftstock ; pom_mftstock
     * @return
     */
    public static List<Long> getLockListByName(String orderEntryKey, DynamicObjectCollection querys) {
        List<Long> orderentryidStockList = new ArrayList<>(16);
        List<String> stockIdList = new ArrayList<>(16);
        Map<String, Long> stockIdMap = new HashMap<>(16);
        for (DynamicObject query : querys) {
            // Only bills whose billstatus is "A" are checked for locks.
            if ("A".equals(query.getString("billstatus"))) {
                String stockId = query.get("id").toString();
                stockIdList.add(stockId);
                // Ids are kept as strings because getStockLock takes and returns string ids, and
                // the map turns a locked id back into its order entry id.
                stockIdMap.put(stockId, query.getLong(orderEntryKey));
            }
        }

        List<String> stockLockIdList = OrderOpUtils.getStockLock(stockIdList);
        for (String stockLockId : stockLockIdList) {
            // Several locked bills on one order entry put that entry id in more than once.
            orderentryidStockList.add(stockIdMap.get(stockLockId));
        }
        return orderentryidStockList;
    }

    /**
     * 将extendedDataEntities转成dym
     *
     * @param dataEntities
     * @return
     */
    public static DynamicObject[] getDym(ExtendedDataEntity[] dataEntities) {
        // Unwraps the data entities in their given order.
        List<DynamicObject> orders = new ArrayList<>(16);
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            orders.add(rowDataEntity.getDataEntity());
        }
        return orders.toArray(new DynamicObject[0]);
    }

    /**
     * 判断待确认单是否被下推
     *
     * @param querys
     * @param entryKeyName
     * @param entityName
     * @return
     */
    public static List<Long> getPushOrderEntryIdSet(DynamicObjectCollection querys,
                                                    String entryKeyName, String entityName) {
        List<Long> orderentryidStockList = new ArrayList<>(16);
        Set<Long> stockIdList = new HashSet<>(16);
        Map<Long, Long> stockIdMap = new HashMap<>(16);
        for (DynamicObject query : querys) {
            stockIdList.add(query.getLong("id"));
            // Maps each bill id to its order entry id read from entryKeyName; a bill id seen twice
            // keeps the last value.
            stockIdMap.put(query.getLong("id"), query.getLong(entryKeyName));
        }
        OperateOption createOption = OperateOption.create();
        List<BFRowLinkDownNode> linkDownNodes =
                BFTrackerServiceHelper.loadLinkDownNodes(entityName, stockIdList.toArray(new Long[0]),
                        createOption);
        Set<Long> entryIdsExistLink = new HashSet<Long>(linkDownNodes.size());
        for (BFRowLinkDownNode node : linkDownNodes) {
            // Records the bill id of every node returned for the given bills.
            entryIdsExistLink.add(node.getRowId().getBillId());
        }

        // For pom_mftstock bills, a row in the entry lock table also counts, so those bills are
        // added even without a link.
        if(stockIdList.size() > 0 && StringUtils.equals("pom_mftstock", entityName)){
            // 单据分录锁定表
            SqlBuilder sql = new SqlBuilder();
            Set<String> collect = stockIdList.stream().map(k -> k.toString()).collect(Collectors.toSet());
            // appendIn builds the IN list from the string ids, so the query is parameterised
            // instead of concatenated.
            sql.appendIn("select fstockid from t_pom_xmanustockentry_b where fstockid ", collect.toArray());
            try(DataSet dataSet = DB.queryDataSet(ReadManuVersionUtils.class.getName() + "getPushOrderEntryIdSet", DBRoute.of("scm"), sql)){
                for(Row row : dataSet){
                    entryIdsExistLink.add(row.getLong("fstockid"));
                }
            }
        }

        for (Long stockLockId : entryIdsExistLink) {
            // Translates each bill id back to its order entry id; ids come only from the queried
            // bills, and repeats are kept as separate list items.
            orderentryidStockList.add(stockIdMap.get(stockLockId));
        }
        return orderentryidStockList;
    }

    public static List<Long> getProductConfigure(List<Object> orderEntryIdList){
        Set<Long> masterIdSet = new HashSet<>(16);
        Set<Long> configuredcodeSet = new HashSet<>(16);
        Set<Long> orgIdSet = new HashSet<>(16);
        // Reads material master, configured code and org for each given order entry.
        DynamicObjectCollection querys = QueryServiceHelper.query("pom_mftorder","treeentryentity.materielmasterid,treeentryentity.configuredcode,org",new QFilter[]{new QFilter("treeentryentity.id","in",orderEntryIdList)});
        for (DynamicObject query : querys) {
            masterIdSet.add(query.getLong("treeentryentity.materielmasterid"));
            configuredcodeSet.add(query.getLong("treeentryentity.configuredcode"));
            orgIdSet.add(query.getLong("org"));
        }
        // The three filters are applied as independent IN sets, so entries (m1, c1) and (m2, c2)
        // also match a configuration with m1 and c2.
        QFilter q = new QFilter("materielno","in", masterIdSet);
        q.and(new QFilter("prodorgid","in", orgIdSet));
        q.and(new QFilter("masterconfigcode","in",configuredcodeSet));
        DynamicObjectCollection productconfigures = QueryServiceHelper.query("pdm_productconfigure", "id", new QFilter[]{q});
        List<Long> queryIdSet = new ArrayList<>(16);
        for (DynamicObject productconfigure : productconfigures) {
            queryIdSet.add(productconfigure.getLong("id"));
        }
        // Returns the matching pdm_productconfigure ids in query order.
        return queryIdSet;

    }
}
