/*
 * Holds entity identifier strings in three groups, each with its own prefix: pom_ and sfc_, om_,
 * and prop_. The first group repeats values also held in ManuBillConsts.
 */
package kd.bd.mpdm.common.mftorder.consts;

/**
 * The om_ values mirror the pom_ ones with om_ in place of pom_, except the technics identifier:
 * om_mfttechnics versus sfc_manftech.
 */
public class ManuBillIdentityConsts {

	/**
	 * 生产订单相关实体 标识
	 */
	public static final String ENTITYID_POM_MFTORDER = "pom_mftorder";
	/** 生产订单 实体标识*/
	public static final String ENTITYID_POM_XMFTORDER = "pom_xmftorder";
	/** 生产订单工艺 产品节点*/
	public static final String ENTITYID_POM_MANFTECH ="sfc_manftech";
	/** 生产订单领料单*/
	public static final String ENTITYID_POM_MFTSTOCK = "pom_mftstock";
	
	/**
	 * 委外生产订单相关实体 标识
	 */
	public static final String ENTITYID_OM_MFTORDER = "om_mftorder";
	/** 委外生产订单 实体标识*/
	public static final String ENTITYID_OM_XMFTORDER = "om_xmftorder";
	/** 委外生产订单工艺 产品节点*/
	public static final String ENTITYID_OM_MANFTECH ="om_mfttechnics";
	/** 委外生产订单领料单*/
	public static final String ENTITYID_OM_MFTSTOCK = "om_mftstock";
	
	/**
	 * 生产准备 标识
	 */
	public static final String ENTITYID_PROP_MFTORDER = "prop_mftorder";
	/**
	 * The prop_ counterpart of sfc_manftech, paired with ENTITYID_PROP_MFTORDER.
	 */
	public static final String ENTITYID_PROP_MANFTECH = "prop_manftech";
}
