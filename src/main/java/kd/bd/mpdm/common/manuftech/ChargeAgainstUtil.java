/*
 * Reverses one line of a source bill by generating a charge-off bill for it. copyBill clones the
 * source, keeps only the entry whose seq equals entrySeq, negates its quantity and amount fields,
 * and links that entry back to the source line. startCaServiceOp saves, submits and audits the
 * copy through executeOp, then flags the source line as charged off in memory and in the database;
 * each step is recorded in a CaLogService log. On failure caRollback clears the flag and undoes
 * the copy according to how far its status got. startCaService wraps this and, for process report
 * bills, publishes an event listing dependent report lines.
 */
package kd.bd.mpdm.common.manuftech;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.consts.BillOpEnum;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.service.impl.CaLogServiceImpl;
import kd.bos.ext.scmc.chargeagainst.util.BotpLinkHelper;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 源单行次生成冲销单据
 */
public class ChargeAgainstUtil {
    private static final Log logger = LogFactory.getLog(ChargeAgainstUtil.class);

    /**
     * 复制原始单据数据，生成冲销单据数据
     *
     * @param srcBill      源单
     * @param entrySeq     被冲销行次
     * @param reason       冲销原因
     * @param caDate       冲销日期
     * @param cabookdate   记账日期
     * @param caLogService 冲销日志实现类
     * @return 冲销单据数据
     */
    public static DynamicObject copyBill(final DynamicObject srcBill, final String entrySeq, final String reason,
                                         final Date caDate, final Date cabookdate, final CaLogService caLogService) {
        // 复制单据数据
        long start = System.currentTimeMillis();
        // The clone is edited from here on, so srcBill keeps its values for the link, the log and
        // the status update that follow.
        DynamicObject copyData = (DynamicObject) OrmUtils.clone(srcBill, true, true);
        long end = System.currentTimeMillis();
        logger.info("复制单据时间:" + (end - start));

        // 单据编号
        String billNoKey = ((BillEntityType) copyData.getDataEntityType()).getBillNo();
        String origBillNo = srcBill.getString(billNoKey);
        // Example: source number PR001 with entrySeq "3" gives the charge-off number CX-PR001-3.
        String number = "CX-" + origBillNo + "-" + entrySeq;
        copyData.set(billNoKey, number);
        // 单据备注 单据编号 冲销原因
        String remake = String
                .format(ResManager.loadKDString("冲销%1$s", "ChargeAgainstUtil_3", "bd-mpdm-common", new Object[0]),
                        srcBill.getString(billNoKey));
        StringBuilder sb = new StringBuilder(remake);

        // An empty reason leaves the remark as only the charge-off text for the source number;
        // otherwise a full-width comma and the reason text (for example 原因为:reason) are appended.
        if (StringUtils.isNotEmpty(reason)) {
            sb.append("，");
            sb.append(
                    String.format(ResManager.loadKDString("原因为%1$s%2$s", "ChargeAgainstUtil_1", "bd-mpdm-common",
                            new Object[0]), ":", reason));
        }
        // 给冲销单赋值
        copyData.set("remark", sb.toString());
        // 冲销日期
        copyData.set("reportdate", caDate);
        // 入账日期
        copyData.set("bookdate", cabookdate);
        // Status A marks a freshly created bill; rollbackData relies on this value when only the
        // save has happened.
        copyData.set("billstatus", "A");
        // The ischargeoff flag also lets startCaService's query skip charge-off bills when it
        // looks for dependent report lines.
        copyData.set("ischargeoff", Boolean.TRUE);
        copyData.set("createtime", new Date());
        copyData.set("creator", UserServiceHelper.getCurrentUser("id"));
        //取反被冲销行次分录，移除其他分录
        DynamicObjectCollection copyBillEntryList = copyData.getDynamicObjectCollection("sumentry");
        // The list of amount and quantity fields of sumentry is fetched once and applied only to
        // the matching entry.
        List<String> proList = CommonUtil.getAmoutAndQtyFieldList(copyData, "sumentry");
        // Non-matching entries are removed in place, and the index steps back so the entry shifted
        // into the freed slot is still checked. Example: seqs 1, 2, 3 with entrySeq "2": seq 1 is
        // removed, seq 2 is kept and negated, seq 3 is removed, leaving one entry. If no seq
        // matches, the collection ends up empty.
        for (int i = 0; i < copyBillEntryList.size(); i++) {
            DynamicObject copyEntry = copyBillEntryList.get(i);
            //被冲销行次
            if (copyEntry.getString("seq").equals(entrySeq)) {
                for (String field : proList) {
                    BigDecimal value = copyEntry.getBigDecimal(field);
                    // Negation keeps the magnitude: 5 becomes -5 and 0 stays 0.
                    copyEntry.set(field, BigDecimal.ZERO.subtract(value));
                }
                //取反子分录
                DynamicObjectCollection otherproductentitys = copyEntry
                        .getDynamicObjectCollection("otherproductentity");
                // Other-product sub-entries are negated on their own amount and quantity field
                // list, not the one used for sumentry.
                List<String> otherList = CommonUtil.getAmoutAndQtyFieldList(copyData, "otherproductentity");
                for (DynamicObject otherproductentity : otherproductentitys) {
                    for (String field : otherList) {
                        BigDecimal value = otherproductentity.getBigDecimal(field);
                        otherproductentity.set(field, BigDecimal.ZERO.subtract(value));
                    }
                }
                // Child report rows have only qtyfield negated, and repsubentryentity rows below
                // have only repactualqty negated.
                DynamicObjectCollection childreportentitys = copyEntry.getDynamicObjectCollection("childreportentity");
                for (DynamicObject childreportentity : childreportentitys) {
                    BigDecimal qtyfield = childreportentity.getBigDecimal("qtyfield");
                    childreportentity.set("qtyfield", BigDecimal.ZERO.subtract(qtyfield));
                }
                DynamicObjectCollection repsubentryentitys = copyEntry.getDynamicObjectCollection("repsubentryentity");
                for (int k = 0; k < repsubentryentitys.size(); k++) {
                    DynamicObject repsubentryentity = repsubentryentitys.get(k);
                    BigDecimal repactualqty = repsubentryentity.getBigDecimal("repactualqty");
                    repsubentryentity.set("repactualqty", BigDecimal.ZERO.subtract(repactualqty));
                }

            } else {
                copyBillEntryList.remove(i);
                i--;
            }
        }
        // 清空单据关联关系
        BotpLinkHelper.clearBillLink(copyData);
        // 清空单据行次关联关系
        BotpLinkHelper.clearBillEntryLink(copyBillEntryList);
        // 构建源单行次关系
        buildBillEntryLink(srcBill, copyData);
        // Links are cleared before buildBillEntryLink runs, so the remaining line references only
        // the source line it reverses.
        long end1 = System.currentTimeMillis();
        logger.info("冲销数量取反及建立botp关系时间:" + (end1 - end));
        // The log takes its entry data after the negation and linking, so it records the finished
        // charge-off line.
        caLogService.buildCaLogCaBillEntryData(srcBill, copyData);
        return copyData;
    }

    /**
     * 构建行次关系
     *
     * @param sourceBill 源单
     * @param targetBill 目标单
     */
    public static void buildBillEntryLink(final DynamicObject sourceBill, final DynamicObject targetBill) {
        // The entity name selects the source entry table definition, whose table id goes into each
        // link row.
        String sourceBillType = sourceBill.getDynamicObjectType().getName();
        if (sourceBill == null || targetBill == null) {
            return;
        }
        String entryName = "sumentry";
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, entryName).getTableId();
        DynamicObjectCollection tagBillEntryList = targetBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection billEntryList = sourceBill.getDynamicObjectCollection(entryName);
        for (int i = 0; i < billEntryList.size(); i++) {
            DynamicObject entry = billEntryList.get(i);
            // The target is expected to hold the single entry left by copyBill, so every source
            // entry is compared with index 0 and only the one with the same seq gets a link.
            DynamicObject tagEntry = tagBillEntryList.get(0);
            if (entry.getString("seq").equals(tagEntry.getString("seq"))) {
                // Each link row stores the source entry table id, the source bill pk and the
                // source entry pk. Example: target seq 2 links to the pk of source entry seq 2.
                DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) tagEntry.get("sumentry_lk");
                DynamicObject linkeEntryRow = tagLinkRows.addNew();
                linkeEntryRow.set("sumentry_lk_stableid", srcTableId);
                linkeEntryRow.set("sumentry_lk_sbillid", sourceBill.getPkValue());
                linkeEntryRow.set("sumentry_lk_sid", entry.getPkValue());
            }
        }
    }

    /**
     * 更新源单被冲销行次的冲销状态
     *
     * @param isBilled 源单被冲销行次
     * @param status   状态
     */
    public static void updateCaBilledStatus(final DynamicObject isBilled, final Boolean status) {
        // 更新内存值
        isBilled.set("ischargeoffed", status);
        // 更新DB值
        String dbRouteKey = isBilled.getDataEntityType().getDBRouteKey();
        // The flag is written with a direct SQL update on the table named by the entity alias,
        // keyed by the entry pk, so no bill operation runs and no other column changes.
        String alias = isBilled.getDataEntityType().getAlias();
        String sql = " update " + alias + " set fischargeoffed = ? where fentryid = ?";
        DB.execute(new DBRoute(dbRouteKey), sql, new Object[]{status, isBilled.getPkValue()});
    }

    /**
     * 回滚冲销业务操作
     *
     * @param caBill 冲销单
     */
    public static void rollbackData(final DynamicObject caBill, final CaLogService caLogService) {
        // The operations run in the reverse of the order in which they were applied, each undoing
        // the last step reached. Any status other than A, B or C triggers no operation.
        OperateOption option = CommonUtil.getCaOption();

        // The in-memory status is set by startCaServiceOp after each successful step, so it shows
        // how far that run got: A only saved, B submitted, C audited.
        String billstatus = caBill.getString("billstatus");
        if ("A".equals(billstatus)) {
            executeOp(caBill, option, BillOpEnum.DELETE, caLogService);
        } else if ("B".equals(billstatus)) {
            executeOp(caBill, option, BillOpEnum.UNSUBMIT, caLogService);
            executeOp(caBill, option, BillOpEnum.DELETE, caLogService);
        } else if ("C".equals(billstatus)) {
            // isSysCall is set only on the audited path; the same option object is then passed to
            // the delete as well.
            option.setVariableValue("isSysCall", "true");
            executeOp(caBill, option, BillOpEnum.UNAUDIT, caLogService);
            executeOp(caBill, option, BillOpEnum.DELETE, caLogService);
        }
    }

    /**
     * 冲销回滚操作
     *
     * @param srcBill      源单
     * @param entrySeq     被冲销行次
     * @param caBill       冲销单
     * @param caLogService 日志
     */
    public static void caRollback(final DynamicObject srcBill, final String entrySeq, final DynamicObject caBill,
                                  final CaLogService caLogService) {
        // The source line's flag is reset before the charge-off bill is undone, and only the first
        // entry with a matching seq is touched.
        logger.info("开始冲销回滚操作caRollback");
        try {
            DynamicObjectCollection sumentitys = srcBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (obj.getString("seq").equals(entrySeq)) {
                    updateCaBilledStatus(obj, Boolean.FALSE);
                    break;
                }
            }
            rollbackData(caBill, caLogService);
            // Status 3 records a successful rollback, while status 2 below records a failed one.
            caLogService.getCaLogVo().setCastatus("3");
        } catch (Exception e1) {
            logger.error("回滚冲销单据失败：" + e1.getMessage());
            caLogService.getCaLogVo().setCastatus("2");
            // This cause replaces the stack trace stored by startCaServiceOp, and the rethrown
            // exception carries only the message.
            caLogService.getCaLogVo().setCaBillFailcause(
                    String.format(ResManager.loadKDString("冲销回滚失败,%1$s", "ChargeAgainstUtil_4", "bd-mpdm-common",
                            new Object[0]), e1.getMessage()));
            throw new KDBizException(e1.getMessage());
        }
    }

    /**
     * 冲销单据操作
     *
     * @param generatBill  生成单据
     * @param option       操作参数
     * @param op           操作类型
     * @param caLogService 日志
     */
    public static void executeOp(final DynamicObject generatBill, final OperateOption option, final BillOpEnum op,
                                 final CaLogService caLogService) {
        // Save receives the whole object because the bill has no stored row yet; the other
        // operations receive only the pk.
        String name = generatBill.getDataEntityType().getName();
        IDataEntityType dataEntityType = generatBill.getDataEntityType();
        String billNoKey = ((BillEntityType) dataEntityType).getBillNo();
        String billNo = generatBill.getString(billNoKey);
        OperationResult result;
        if (op == BillOpEnum.SAVE) {
            result = OperationServiceHelper.executeOperate(op.getOpKey(), name,
                    new DynamicObject[]{generatBill}, option);
        } else {
            result = OperationServiceHelper.executeOperate(op.getOpKey(), name,
                    new Object[]{generatBill.getPkValue()}, option);
        }
        List<Object> successPkIds = result.getSuccessPkIds();
        String billType = generatBill.getDataEntityType().getName();
        // Successful pks are logged before the result is checked, so a failed operation still
        // leaves its partial result in the log.
        caLogService.getCaLogVo().setGenerateBillEntry(billType, successPkIds, op);
        if (!result.isSuccess()) {
            logger.error(op.getOpName() + "冲销单据" + name + "失败：" + generatBill.getPkValue()
                    + OrderOpUtils.getErrDetail(result));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s冲销单据%2$s失败：%3$s", "ChargeAgainstUtil_2",
                                    "bd-mpdm-common", new Object[0]), op.getOpName(), billNo,
                            OrderOpUtils.getErrDetail(result)));
        } else {
            if (op == BillOpEnum.SAVE) {
                // Only one bill is passed, so the first successful pk is the new id; writing it
                // back lets the pk-based submit, audit and rollback operations address the saved
                // bill.
                generatBill.set("id", successPkIds.get(0));
            }
        }
    }

    /**
     * Each charge-off run gets its own log service, so log state is not shared between calls.
     */
    private static CaLogService getCaLogService() {
        return new CaLogServiceImpl();
    }

    /**
     * Returns the charge-off bill number, or its pk as text when the number is empty. The log head
     * is filled from the source before copyBill, which adds entry data to the same log.
     */
    public static String startCaServiceOp(final DynamicObject srcBill, final String entrySeq, final String reason,
                                          final Date caDate, final Date cabookdate) {
        long start = System.currentTimeMillis();
        CaLogService caLogService = getCaLogService();
        caLogService.setCaLogHead(srcBill);
        DynamicObject caBill = copyBill(srcBill, entrySeq, reason, caDate, cabookdate, caLogService);

        // The number is read before saving; if it is empty, the pk at that moment is used.
        String cxBillNo = caBill.getString("billno");
        if (kd.bos.util.StringUtils.isEmpty(cxBillNo)) {
            cxBillNo = String.valueOf(caBill.getPkValue());
        }

        try {
            OperateOption option = CommonUtil.getCaOption();
            // 保存
            executeOp(caBill, option, BillOpEnum.SAVE, caLogService);
            // The log is saved with status 2 right after the bill is saved, and status 1 is only
            // set once all steps succeed.
            caLogService.getCaLogVo().setCastatus("2");
            caLogService.saveCaLog();
            // 提交
            executeOp(caBill, option, BillOpEnum.SUBMIT, caLogService);
            // The status is updated in memory after each step so that rollbackData chooses the
            // right undo sequence if a later step fails.
            caBill.set("billstatus", "B");
            // 审核
            executeOp(caBill, option, BillOpEnum.AUDIT, caLogService);
            caBill.set("billstatus", "C");
            long end6 = System.currentTimeMillis();
            logger.info("冲销单据总时间:" + (end6 - start));
            // 更新源单的被冲销行次为已被冲销状态
            DynamicObjectCollection sumentitys = srcBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (obj.getString("seq").equals(entrySeq)) {
                    updateCaBilledStatus(obj, Boolean.TRUE);
                    // For the two process report bill types, report rows linked to this line are
                    // also removed from the manufacturing tech bill.
                    if ("sfc_processreportbill".equals(srcBill.getDataEntityType().getName())
                            || "prop_processreportbill".equals(srcBill.getDataEntityType().getName())) {
                        removeRep(obj, srcBill.getDataEntityType().getName());
                    }
                    break;
                }
            }
            caLogService.getCaLogVo().setCastatus("1");
        } catch (Exception e) {
            logger.error("冲销单据操作失败 !", e);
            // The full stack trace becomes both the logged failure cause and the thrown message;
            // if caRollback itself throws, its exception propagates in place of this one.
            String failMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            caLogService.getCaLogVo().setCaBillFailcause(failMessage);
            // 回滚
            caRollback(srcBill, entrySeq, caBill, caLogService);
            throw new KDBizException(failMessage);
        } finally {
            // The log is saved on both success and failure paths.
            caLogService.saveCaLog();
        }
        return cxBillNo;
    }

    /**
     * 冲销源单行次，工序汇报单另触发后续冲销事件
     *
     * @param srcBill    源单
     * @param entrySeq   被冲销行次
     * @param reason     冲销原因
     * @param caDate     冲销日期
     * @param cabookdate 记账日期
     * @return 冲销单据编号
     */
    public static String startCaService(final DynamicObject srcBill, final String entrySeq, final String reason,
                                        final Date caDate, final Date cabookdate) {

        // Any failure in the charge-off throws before the event code, so the event is published
        // only after a completed charge-off.
        String startCaServiceOp = startCaServiceOp(srcBill, entrySeq, reason, caDate, cabookdate);
        IDataEntityType dataEntityType = srcBill.getDataEntityType();
        String entityName = dataEntityType.getName();
        if ("sfc_processreportbill".equals(entityName) || "prop_processreportbill".equals(entityName)) {
            DynamicObjectCollection srcSumentrys = srcBill.getDynamicObjectCollection("sumentry");
            // entryValue stays 0 when no seq matches; without a break, the last matching entry's
            // pk wins.
            Long entryValue = 0L;
            for (DynamicObject sumentry : srcSumentrys) {
                if (entrySeq.equals(sumentry.getString("seq"))) {
                    entryValue = (Long) sumentry.getPkValue();
                }
            }
            // Selects audited, non-charge-off bills whose sumentry lines reference the reversed
            // line through processentryid and are not yet charged off.
            QFilter qFilter = new QFilter("sumentry.processentryid", "=", entryValue);
            qFilter.and(new QFilter("billstatus", "=", "C"));
            qFilter.and(new QFilter("ischargeoff", "=", false));
            qFilter.and(new QFilter("sumentry.ischargeoffed", "=", false));
            // The query returns one row per matching entry, so the sets remove repeated bill ids.
            DynamicObjectCollection querys =
                    QueryServiceHelper.query(entityName, "billno,id,sumentry.id", new QFilter[]{qFilter});
            Set<Long> billidSet = new HashSet<>(16);
            Set<Long> billentryidSet = new HashSet<>(16);
            for (DynamicObject load : querys) {
                billidSet.add(load.getLong("id"));
                billentryidSet.add(load.getLong("sumentry.id"));
            }
            Map<String, Object> calparam = new HashMap<>(16);
            calparam.put("billid", billidSet);
            calparam.put("billentryid", billentryidSet);
            calparam.put("reason", reason);
            calparam.put("cadate", caDate);
            calparam.put("cabookdate", cabookdate);
            calparam.put("appId", "mpdm");
            calparam.put("entityName", entityName);
            // The subscriber receives the bill and entry id sets plus the reason, dates, app id
            // and entity name as one JSON string.
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("mpdm_processreportchargeAgainst", jsonString);
        }
        return startCaServiceOp;
    }

    /**
     * Fills the source type, number, pk and the current request trace id onto the given log
     * object.
     */
    private static void buildLogHead(final DynamicObject calog, final DynamicObject srcBill) {
        // 源单编号
        String billNo = CommonUtil.getBillNo(srcBill);
        // 源单类型
        String billType = srcBill.getDataEntityType().getName();
        calog.set("caSourceType", billType);
        calog.set("caSourceBillno", billNo);
        calog.set("caSourceId", srcBill.getPkValue());
        calog.set("traceId", RequestContext.get().getTraceId());
    }

    /**
     * Finds the manufacturing tech bill holding the report line's operation entry and removes
     * every report row there whose srcentryid equals the pk of one of the line's repsubentryentity
     * rows, then saves it. Returns without change if no such bill exists.
     */
    private static void removeRep(final DynamicObject reportbill, final String entityName) {
        DynamicObjectCollection repsubentryentitys = reportbill.getDynamicObjectCollection("repsubentryentity");
        Long oprentryid = 0L;
        String manuftechEntityName = "sfc_manftech";
        // prop bills read the operation entry id through oprentry.id and use prop_manftech; all
        // other names read oprentryid and use sfc_manftech.
        if ("prop_processreportbill".equalsIgnoreCase(entityName)) {
            oprentryid = Long.valueOf(reportbill.getString("oprentry.id"));
            manuftechEntityName = "prop_manftech";
        } else {
            oprentryid = Long.valueOf(reportbill.getString("oprentryid"));
        }
        // Only the fields listed by selectProperties are loaded, and the bill is saved with that
        // loaded data.
        DynamicObject manftech = BusinessDataServiceHelper.loadSingle(manuftechEntityName, selectProperties(),
                new QFilter[]{new QFilter("oprentryentity.id", "=", oprentryid)});
        if (manftech == null) {
            return;
        }
        DynamicObjectCollection manftechentrys = manftech.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject manftechentry : manftechentrys) {
            // Pks are compared as strings, so the Long id from the report and the entry pk match
            // regardless of their numeric types.
            if (manftechentry.getPkValue().toString().equals(oprentryid.toString())) {
                DynamicObjectCollection repentitys = manftechentry.getDynamicObjectCollection("repsubentryentity");
                for (int k = 0; k < repsubentryentitys.size(); k++) {
                    DynamicObject repentry = repsubentryentitys.get(k);
                    for (int i = 0; i < repentitys.size(); i++) {
                        if (repentry.getPkValue().toString()
                                .equals(repentitys.get(i).getString("srcentryid"))) {
                            repentitys.remove(i);
                            // The index steps back after each removal so the next row, shifted
                            // into this slot, is still compared.
                            i--;
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{manftech});
    }

    /**
     * Builds a comma-separated field list for loadSingle, with sub-entry fields written as
     * entity.field; the last field has no trailing comma.
     */
    private static String selectProperties() {
        StringBuilder strBuilder = new StringBuilder();
        final char dot = '.';
        strBuilder.append("id,");
        strBuilder.append("qty").append(',');
        strBuilder.append("processroute").append(',');
        strBuilder.append("planstarttime").append(',');
        strBuilder.append("planfinishtime").append(',');
        strBuilder.append("baseqty").append(',');
        strBuilder.append("mftentryseq").append(',');
        strBuilder.append("billno").append(',');
        strBuilder.append("billstatus").append(',');
        strBuilder.append("modifytime").append(',');
        strBuilder.append("modifier").append(',');
        strBuilder.append("manufactureorderseq").append(',');
        strBuilder.append("proentryentity").append(dot)
                .append("processseqqty").append(',');
        strBuilder.append("proentryentity").append(dot)
                .append("processseq").append(',');
        strBuilder.append("proentryentity").append(dot)
                .append("processplanbegintime").append(',');
        strBuilder.append("proentryentity").append(dot)
                .append("processplanendtime").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprplanbegintime").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprno").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprplanfinishtime").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("headqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("operationqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("operationunit").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprstandardqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprproductionqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprstatus").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oproperation").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprtotalqualifiedqty").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprparent").append(',');

        strBuilder.append("repsubentryentity").append(dot)
                .append("repactivity").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("repbaseqty").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("repactualqty").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("repactualbegintime").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("repactualfinishtime").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("srcentryid").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("represources").append(',');
        strBuilder.append("repsubentryentity").append(dot)
                .append("seq").append(',');
        strBuilder.append("oprentryentity").append(dot)
                .append("oprinvalid");
        return strBuilder.toString();
    }
}
