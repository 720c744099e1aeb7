/*
 * Collects the entity key and field keys of the SN main file, along with the single-letter and
 * digit codes stored in its status, inventory counter, transfer and uniqueness fields. It holds
 * constants only: no methods and no shared mutable state. Several code sets have the same values
 * as those in SNBillConfigConsts, so the two classes must be kept in step.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * SN摘要
 * bd_snmainfile 主档
 */
public class SNMainFileConsts {
	public static final String KEY_SNMAINFILE = "bd_snmainfile"; // SN
	public static final String MATERIAL = "material"; // 物料
	public static final String SN_STATUS = "snstatus"; // SN库存状态
	public static final String INV_ORG = "invorg"; // 库存组织
	public static final String AUXPTY = "auxpty"; // 辅助属性
	public static final String LOTNUMBER = "lotnumber"; // 批次号
	public static final String BILLID = "billid"; // 来源单据ID
	public static final String ISIMPORT = "isimport"; // 是否导入

	/**
	 * The SN status codes are single uppercase letters, "A" to "E", and are compared as strings.
	 */
	public static final String SN_STATUS_PENDING_IN_INV = "A"; // 待入库
	public static final String SN_STATUS_IN_INV = "B"; // 在库
	public static final String SN_STATUS_PENDING_OUT_INV = "C"; // 待出库
	public static final String SN_STATUS_OUT_INV = "D"; // 已出库
	public static final String SN_STATUS_TRANS_OUT_INV = "E"; // 转移待入库

	public static final String SOURCE_BILL_INV_FLUCTUATE = "sbillinvfluctuation"; // 来源单据库存计数适用性
	public static final String INV_FLU = "invflu"; // 库存计数适用性

	/**
	 * Here "0" means no counter change. Codes "1" to "3" have the same values as
	 * SNBillConfigConsts.INVFLU_ADD, SUB and TRAN, which have no "0" counterpart.
	 */
	public static final String INV_ELUCTUATE_NONE = "0"; // 无
	public static final String INV_ELUCTUATE_INCREASE = "1"; // 增加库存计数器
	public static final String INV_ELUCTUATE_SUBSTRACT = "2"; // 减少库存计数器
	public static final String INV_ELUCTUATE_INCANDSUB = "3"; // 转入转出库存计数器

	/**
	 * There are four counter fields in two pairs: increase/decrease for normal movements and
	 * transfer-in/transfer-out for transfers. They match the counter column names in the fixed
	 * column lists of SNBillConfigConsts.
	 */
	public static final String INCREASE_INV_COUNTER = "increaseinvcounter"; // 增加库存计数器
	public static final String SUBSTRACT_INV_COUNTER = "substractinvcounter"; // 减少库存计数器

	public static final String TRANS_INCREASE_INV_COUNTER = "traincreaseinvcounter"; // 转入库存计数器
	public static final String TRANS_SUBSTRACT_INV_COUNTER = "trasubstractinvcounter"; // 转出库存计数器

	public static final String INV_SCHEME = "invscheme"; // 盘点方案
	public static final String TRANSCEIVERTYPE = "transceivertype"; // 调出调入方
	public static final String TRANSCEIVER = "transceiver"; // 调出调入方主档值
	public static final String BIZDIRECTION = "bizdirection"; // 业务方向

	/**
	 * Code "2" is its own value for transfers that go both in and out, not a merge of "0" and "1".
	 */
	public static final String INVS_TRANSTYPE_TRAN_RECEIPT = "0";		// 转入
	public static final String INVS_TRANSTYPE_TRAN_DELIVERY = "1";		// 转出
	public static final String INVS_TRANSTYPE_TRAN_RECEIPTDELIVERY = "2"; // 转入转出

	public static final String INVS_TRANSTYPE_DIRECTION_POSI = "0";		// 正向
	public static final String INVS_TRANSTYPE_DIRECTION_NEGA = "1";		// 反向

	public static final String CHECK_SUCCESS = "checksuccess"; // SN校验验证是否通过，不是SN校验的实体字段

	// 唯一性选项
	public static final String UNQ_INVORG = "1"; // 库存组织+SN码
	/**
	 * The unique scope widens step by step: code "3" adds the lot number on top of the material
	 * used by code "2".
	 */
	public static final String UNQ_MATERIAL = "2"; // 物料+SN码
	public static final String UNQ_LOT = "3"; // 物料+批号+SN

}
