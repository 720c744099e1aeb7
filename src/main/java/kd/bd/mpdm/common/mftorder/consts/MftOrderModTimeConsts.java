/*
 * Holds the string keys used for changing order times (entity, field, button and operation keys)
 * and, for each kind of time change, the ordered category names under which rows that fail a check
 * are grouped. Each getter hands back the shared static array itself.
 */
package kd.bd.mpdm.common.mftorder.consts;

public class MftOrderModTimeConsts {

    public final static String KEY_ENTITYID = "mpdm_ordermodetime";
    public final static String KEY_MODD_DATE_ENTITYID = "mpdm_ordermodedate";
    public final static String KEY_DATETIME = "datetime";
    public final static String KEY_MODTYPE = "modtype";
    public final static String KEY_BTNCANCEL = "btncancel";
    public final static String KEY_BTNOK = "btnok";

    public final static String KEY_DATE_COMPARE_BEFORE = "before";// 更改的时间比后面的时间早
    public final static String KEY_DATE_COMPARE_AFTER = "after";// 更改的时间比前面的时间晚

    public final static String KEY_MOD_BEGINBOOKTIME = "modbeginbookdate";
    public final static String KEY_OP_MOD_BEGINBOOKTIME = "modbeginbookdateop";
    public final static String KEY_MOD_CLOSEBOOKTIME = "modclosebookdate";
    public final static String KEY_OP_MOD_CLOSEBOOKTIME = "modclosebookdateop";

    // 校验失败行的分类名称
    private final static String[] CLOSETIME_CHECK_ROWS_NAME = new String[] {
        "modTimeFilterRows",
        "bizStatusFailsRows",
        "closeTimeBeforeTransmitTimeRows",
        "closeTimeBeforeStartworktimeRows",
        "closeTimeBeforeEndworktimeRows" };

    /**
     * The array itself is returned, not a copy, so a caller writing into an element changes it for
     * every later caller; final only stops the field from being reassigned.
     */
    public static String[] getCloseTimeRowName() {
        return CLOSETIME_CHECK_ROWS_NAME;
    }

    /**
     * Every category list here starts with the same two names, "modTimeFilterRows" and
     * "bizStatusFailsRows". This transmit list then adds one name per later time or pushed bill
     * date compared against, giving eleven in all.
     */
    private final static String[] TRANSMITTIME_CHECK_ROWS_NAME = new String[] {
        "modTimeFilterRows",
        "bizStatusFailsRows",
        "transmitAfterStartworkTimeRows",
        "transmitAfterEndworktimeRows",
        "transmitAfterPushProorderBillDateRows",
        "transmitAfterPushReturnorderBillDateRows",
        "transmitAfterPushFeedOrderBillDateRows",
        "transmitAfterPushReportBillDateRows",
        "transmitAfterPushProcessReportBillDateRows",
        "transmitAfterPushMftManuinBillDateRows",
        "transmitAfterPushMftReturnBillDateRows" };

    public static String[] getTransmitTimeRowName() {
        return TRANSMITTIME_CHECK_ROWS_NAME;
    }

    /**
     * The transmit list minus "transmitAfterPushReportBillDateRows" and
     * "transmitAfterPushMftReturnBillDateRows", with the remaining nine names in the same order.
     */
    private final static String[] OM_TRANSMITTIME_CHECK_ROWS_NAME = new String[] {
        "modTimeFilterRows",
        "bizStatusFailsRows",
        "transmitAfterStartworkTimeRows",
        "transmitAfterEndworktimeRows",
        "transmitAfterPushProorderBillDateRows",
        "transmitAfterPushReturnorderBillDateRows",
        "transmitAfterPushFeedOrderBillDateRows",
        "transmitAfterPushProcessReportBillDateRows",
        "transmitAfterPushMftManuinBillDateRows" };

    public static String[] getOmTransmitTimeRowName() {
        return OM_TRANSMITTIME_CHECK_ROWS_NAME;
    }

    /**
     * Holds the same nine names in the same order as the list above, but as a separate array
     * instance, so changing one does not affect the other.
     */
    private final static String[] PROP_TRANSMITTIME_CHECK_ROWS_NAME = new String[] {
        "modTimeFilterRows",
        "bizStatusFailsRows",
        "transmitAfterStartworkTimeRows",
        "transmitAfterEndworktimeRows",
        "transmitAfterPushProorderBillDateRows",
        "transmitAfterPushReturnorderBillDateRows",
        "transmitAfterPushFeedOrderBillDateRows",
        "transmitAfterPushProcessReportBillDateRows",
        "transmitAfterPushMftManuinBillDateRows" };

    public static String[] getPropTransmitTimeRowName() {
        return PROP_TRANSMITTIME_CHECK_ROWS_NAME;
    }

    /**
     * Five names; only this list has "setBookBlankfailRows".
     */
    private final static String[] BEGINBOOKDATE_CHECK_ROWS_NAME =
        new String[] {"modTimeFilterRows", "bizStatusFailsRows", "afterCloseBookDateRows", "afterMaxBookDateRows", "setBookBlankfailRows"};

    public static String[] getBeginbookdateCheckRowsName() {
        return BEGINBOOKDATE_CHECK_ROWS_NAME;
    }

    /**
     * Four names; "beforeBeginBookDateRows" here is the counterpart of "afterCloseBookDateRows" in
     * the begin-book list.
     */
    private final static String[] CLOSEBOOKDATE_CHECK_ROWS_NAME =
        new String[] {"modTimeFilterRows", "bizStatusFailsRows", "beforeBeginBookDateRows", "afterMaxBookDateRows"};

    public static String[] getClosebookdateCheckRowsName() {
        return CLOSEBOOKDATE_CHECK_ROWS_NAME;
    }

}
